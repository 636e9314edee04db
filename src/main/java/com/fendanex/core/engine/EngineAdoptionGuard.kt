package com.fendanex.core.engine

import com.fendanex.data.model.ConnectionState

/**
 * Pure decisions for adopting an already running engine service and the
 * state it reports.
 */
object EngineAdoptionGuard {

    /** Adopt only a running engine service that isn't bound yet. */
    fun shouldAdopt(alreadyBound: Boolean, engineServiceRunning: Boolean): Boolean =
        !alreadyBound && engineServiceRunning

    /**
     * The state to apply for a reported state. A missing report means
     * DISCONNECTED; CONNECTED or PAUSED only stand while the engine is
     * running, otherwise DISCONNECTED. Every other state passes through.
     */
    fun stateToApply(engineRunning: Boolean, reported: ConnectionState?): ConnectionState {
        // A missing report means DISCONNECTED, whether or not the engine is running.
        if (reported == null) return ConnectionState.DISCONNECTED
        // States like CONNECTING or ERROR pass through even when the engine is stopped. Only
        // CONNECTED and PAUSED are checked against engineRunning.
        if (reported != ConnectionState.CONNECTED && reported != ConnectionState.PAUSED) return reported
        if (!engineRunning) return ConnectionState.DISCONNECTED
        return reported
    }
}
