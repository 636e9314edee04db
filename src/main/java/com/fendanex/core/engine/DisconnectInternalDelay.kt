package com.fendanex.core.engine

import com.fendanex.core.engine.ProtocolCoordinator.releaseDisconnectGate
import kotlinx.coroutines.delay

private const val INTERNAL_DELAY_MS = 750L

/**
 * Keeps the disconnect gate closed for 750 ms, then releases it.
 */
private suspend fun disconnectInternalDelay() {
    delay(INTERNAL_DELAY_MS)
    releaseDisconnectGate()
}
