package com.fendanex.core.engine

import com.fendanex.data.model.ConnectionState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide engine state, held as state flows.
 *
 * Defaults:
 *  - [connectionState] defaults to DISCONNECTED
 *  - [currentProtocol] defaults to null
 *  - [lastErrorReason] defaults to null
 *  - [chainProgress] defaults to null
 *  - [modeRebinding] defaults to false
 *  - [crossCountryFailover] defaults to null
 */
object VpnSharedState {
    /**
     * A single object, so every reader in the process sees the same flows.
     */
    val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val currentProtocol = MutableStateFlow<String?>(null)
    val lastErrorReason = MutableStateFlow<com.fendanex.data.model.ErrorReason?>(null)

    /**
     * Progress through the connection chain: current [cursor] out of
     * [size] entries. Null when no chain is in progress.
     */
    data class ChainProgress(val cursor: Int, val size: Int)
    /**
     * A state flow skips a value equal to the current one, so setting an equal ChainProgress
     * notifies no collector.
     */
    val chainProgress = MutableStateFlow<ChainProgress?>(null)

    // Mode-rebind flag.
    val modeRebinding = MutableStateFlow(false)

    /** Connect attempts left before the retry budget runs out; 0 when none are pending. */
    val retriesLeft = MutableStateFlow(0)

    /**
     * Cross-country failover event. Non-null means the connection uses a
     * country other than the preferred one.
     */
    val crossCountryFailover = MutableStateFlow<CrossCountryFailover?>(null)

    /**
     * Bumped each time the per-app list is saved, so observers re-read the stored selection.
     */
    val appsSelectionVersion = MutableStateFlow(0)

    /**
     * Cross-country failover record: the [preferred] country and the
     * [actual] one in use.
     */
    data class CrossCountryFailover(
        val preferred: String,   // requested country code
        val actual: String,      // country code actually used
    )
}
