package com.fendanex.core.engine

import android.content.Context
import android.util.Log
import com.fendanex.core.engine.ProtocolCoordinator.enterRevokedTerminal
import com.fendanex.data.api.DeviceStatusStore

private const val TAG = "ProtocolCoordinator"

private suspend fun kickDeviceStatusRefresh(ctx: Context) {
    val ds = DeviceStatusStore.refresh(ctx)
    // Only a revoked result acts here; active or unknown status leaves the connection untouched.
    if (ds.isRevoked) {
        Log.w(TAG, "device-status refresh → REVOKED (${ds.reason}) — forcing terminal re-login")
        enterRevokedTerminal()
    }
}
