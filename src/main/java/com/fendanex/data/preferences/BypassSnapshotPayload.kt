/*
 * Bypass mode name, its two app lists and the impulse flag.
 */
package com.fendanex.data.preferences

data class BypassSnapshotPayload(
    val mode: String,
    val bypassApps: List<String>,
    val vpnOnlyApps: List<String>,
    val impulseEnabled: Boolean,
)
