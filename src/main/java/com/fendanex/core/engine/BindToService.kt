package com.fendanex.core.engine

import android.content.Context
import android.util.Log
import com.fendanex.core.engine.ProtocolCoordinator.activeServiceClass
import com.fendanex.core.engine.ProtocolCoordinator.doBind
import com.fendanex.core.engine.ProtocolCoordinator.pendingBindJob
import kotlinx.coroutines.Job

private const val TAG = "ProtocolCoordinator"

private suspend fun bindToService(
    gate: Job,
    cls: Class<out BaseEngineVpnService>,
    ctx: Context,
) {
    // Wait until the gate opens; a failure here drops the queued bind.
    try {
        gate.join()
    } catch (e: Throwable) {
        return
    }
    // The chosen service class may change while the gate is closed, and binding the old class
    // would attach the wrong engine.
    if (activeServiceClass != cls) {
        Log.i(TAG, "queued bindToService(${cls.simpleName}): activeServiceClass changed — drop")
        return
    }
    doBind(ctx, cls)
    // This is cleared only after doBind; the early returns leave it set.
    pendingBindJob = null
}
