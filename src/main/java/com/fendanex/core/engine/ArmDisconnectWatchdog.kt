package com.fendanex.core.engine

import android.util.Log
import com.fendanex.core.engine.ProtocolCoordinator.applyState
import com.fendanex.core.engine.ProtocolCoordinator.stateEpoch
import com.fendanex.data.model.ConnectionState
import kotlinx.coroutines.delay

private const val TAG = "ProtocolCoordinator"
private const val DISCONNECT_WATCHDOG_MS = 7_000L

// Forces DISCONNECTED and stops the engine if a disconnect of this epoch never completes.
private suspend fun armDisconnectWatchdog(epoch: Long) {
    delay(DISCONNECT_WATCHDOG_MS)
    // A changed epoch means a newer cycle owns the state, so this stale watchdog leaves it alone.
    if (stateEpoch.get() != epoch) return
    if (VpnSharedState.connectionState.value != ConnectionState.DISCONNECTING) return

    Log.w(TAG, "disconnect watchdog fired — forcing DISCONNECTED (epoch=$epoch)")

    applyState(ConnectionState.DISCONNECTED, true)

    // State is forced before stopVpn, so DISCONNECTED is shown without waiting on the engine.
    EngineIpc.command("stopVpn") { engine -> engine.stopVpn() }
}
