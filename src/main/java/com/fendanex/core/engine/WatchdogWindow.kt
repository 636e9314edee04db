package com.fendanex.core.engine

/**
 * Uplink and downlink byte counts together with the time stamp they
 * were taken at.
 */
data class WatchdogWindow(val up: Long, val down: Long, val stamp: Long)
