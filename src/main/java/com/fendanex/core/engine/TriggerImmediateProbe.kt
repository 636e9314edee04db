package com.fendanex.core.engine

import android.util.Log
import com.fendanex.core.telemetry.detectNetworkType

private const val TAG = "ProtocolCoordinator"

/**
 * Fast health check after a confirmed network handover. Rebinds when the tun
 * MTU does not fit the new transport; otherwise probes and reconnects if the
 * tunnel is dead.
 */
suspend fun triggerImmediateProbe(transportHint: String? = null) {
    // A freshly bound network has to fit the tun's MTU. If it doesn't, a probe
    // over the old tunnel can't tell us anything useful, so rebind instead.
    val ctx = ProtocolCoordinator.appContext
    if (ctx != null) {
        val actual = detectNetworkType(ctx)
        val transport = resolveHandoverTransport(transportHint, actual)
        val currentMtu = ProtocolCoordinator.activeTunMtu()
        // Without a readable MTU and a recorded transport we cannot tell
        // whether the tun fits; leave that case to the probe.
        if (currentMtu == null && ProtocolCoordinator.establishedNetworkType == null) {
            Log.w(TAG, "handover: tun MTU unreadable and no established transport recorded — leaving it to the probe")
        }
        // The MTU check runs before the probe. On a rebind the function returns, so no probe is
        // sent.
        if (com.fendanex.core.engine.shouldRebindForMtu(
                tunMtu = currentMtu,
                establishedTransport = ProtocolCoordinator.establishedNetworkType,
                actualTransport = transport,
            )
        ) {
            Log.w(
                TAG,
                "handover: tun MTU " + (currentMtu ?: "?") + " does not fit $transport (want ${com.fendanex.core.telemetry.tunMtuForNetwork(transport)}) — rebinding, not probing",
            )
            ProtocolCoordinator.reconnectCurrentCandidate(ctx, notifyFiredCleanup = true)
            return
        }
    }

    val probe = EngineIpc.probe()
    val rtt = when (probe) {
        is ProbeVerdict.Alive -> probe.rttMs
        is ProbeVerdict.Dead, is ProbeVerdict.Unknown -> -1L
    }
    // An Alive verdict with rttMs 0 or below matches neither branch, so neither the fail count nor
    // the tunnel is touched.
    if (rtt > 0) {
        Log.i(TAG, "immediate probe OK (${rtt}ms) — tunnel survived network change")
        ProtocolCoordinator.healthCheckFailCount = 0
    } else if (rtt == -1L) {
        Log.w(TAG, "immediate probe FAIL — reconnecting engine")
        // The context is read again here. If it is null, the dead verdict is logged but no
        // reconnect happens.
        val ctx = ProtocolCoordinator.appContext ?: return
        ProtocolCoordinator.reconnectCurrentCandidate(ctx)
    }
}
