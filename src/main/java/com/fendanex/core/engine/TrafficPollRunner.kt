package com.fendanex.core.engine

import android.content.Context
import android.util.Log
import com.fendanex.core.telemetry.ConnEventClient
import com.fendanex.data.api.DeviceStatusStore
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val TAG = "ProtocolCoordinator"

internal suspend fun CoroutineScope.runTrafficPoll(
    deadlineMs: Long,
    pollIntervalMs: Long,
    connectStartedAtMs: Long,
    ctx: Context,
    config: ServerConfig,
) {
    // The deadline is absolute and fixed once. Each sample comes after a delay, so with a 10000 ms
    // deadline and 500 ms interval there are at most about 20 samples.
    val trafficPollDeadlineAbs = System.currentTimeMillis() + deadlineMs
    // Baseline taken at the first observed downlink byte; payload confirmation
    // is judged by the growth since that point, not by absolute counters.
    var firstActivityDownlinkMs = 0L
    var firstActivityBaseBytes = 0L
    var firstActivityUpBaseBytes = 0L
    while (isActive && System.currentTimeMillis() < trafficPollDeadlineAbs) {
        delay(pollIntervalMs)
        // Another path already settled this connect attempt, so polling stops without recording
        // any event.
        if (!ProtocolCoordinator.pendingSuccessReady) {
            return
        }
        val up = ProtocolCoordinator.sessionUpBytes()
        val down = ProtocolCoordinator.sessionDownBytes()
        // This is judged before the baseline below is captured. On the poll that first sees
        // downlink bytes, payloadConfirmed gets null baselines and 0 ms elapsed. Growth is only
        // measured from the next poll on.
        val confirmed = payloadConfirmed(
            down,
            if (firstActivityDownlinkMs > 0L) firstActivityBaseBytes else null,
            if (firstActivityDownlinkMs > 0L) System.currentTimeMillis() - firstActivityDownlinkMs else 0L,
            up,
            if (firstActivityDownlinkMs > 0L) firstActivityUpBaseBytes else null,
        )
        // A firstActivityDownlinkMs of zero means no baseline yet. It is set once, at the first
        // nonzero downlink, and never moved.
        if (down > 0L && firstActivityDownlinkMs == 0L) {
            firstActivityDownlinkMs = System.currentTimeMillis()
            firstActivityBaseBytes = down
            firstActivityUpBaseBytes = up
        }

        if (confirmed) {
            // Real payload is flowing — any pending multi-hop fallback is obsolete.
            ProtocolCoordinator.multihopFallbackConfig = null
            ProtocolCoordinator.lastArmActivityAtMs = System.currentTimeMillis()
            val nowMs = System.currentTimeMillis()
            // A connectStartedAtMs of 0 means the start is unknown. The event then uses now as its
            // start and a null duration.
            val startedAtMs = if (connectStartedAtMs > 0L) connectStartedAtMs else nowMs
            val connectDurationMs = if (connectStartedAtMs > 0L) nowMs - connectStartedAtMs else null
            val verdict = EngineIpc.probe()
            val rttMs = when (verdict) {
                is ProbeVerdict.Alive -> verdict.rttMs
                is ProbeVerdict.Dead, is ProbeVerdict.Unknown -> -1L
            }
            // Dead and Unknown map to -1, which falls outside 0..60000. Any RTT outside that range
            // is reported as null.
            val probeRttMs = if (rttMs in 0L..60000L) rttMs.toInt() else null
            val upBytes = ProtocolCoordinator.legacyUpBytes()
            val downBytes = ProtocolCoordinator.legacyDownBytes()
            try {
                ConnEventClient.record(
                    ctx,
                    ProtocolCoordinator.bareNodeIdOf(config),
                    config.protocol,
                    config.sni,
                    startedAtMs,
                    connectDurationMs,
                    true,
                    null,
                    upBytes,
                    downBytes,
                    EngineIpc.sessionUplinkBlocking(),
                    EngineIpc.sessionDownlinkBlocking(),
                    probeRttMs,
                    ProtocolCoordinator.activeMultihopEntry != null,
                    ProtocolCoordinator.activeMultihopEntry,
                )
            } catch (e: Throwable) {
                Log.w(TAG, "conn_event traffic-poll success threw: ${e.message}")
            }
            // Pending state is cleared only after the event is recorded. A throwing record is
            // logged and never blocks the success path.
            ProtocolCoordinator.resetReconnectBackoff()
            ProtocolCoordinator.pendingSuccessReady = false
            ProtocolCoordinator.pendingTelemetryConfig = null
            ProtocolCoordinator.pendingConnectStartedAtMs = 0L
            ProtocolCoordinator.startHealthChecker()
            return
        }
    }

    // Deadline reached (or scope no longer active) without confirmed payload.
    if (!ProtocolCoordinator.pendingSuccessReady) {
        return
    }
    // A deadline hit while not CONNECTED clears the pending attempt without telemetry, fallback or
    // health checker.
    val state = VpnSharedState.connectionState.value
    if (state != ConnectionState.CONNECTED) {
        Log.i(
            TAG,
            "traffic-poll deadline: state=$state (not CONNECTED) — benign (engine paused/torn down), not a dead arm"
        )
        ProtocolCoordinator.pendingSuccessReady = false
        ProtocolCoordinator.pendingTelemetryConfig = null
        ProtocolCoordinator.pendingConnectStartedAtMs = 0L
        return
    }
    val up = ProtocolCoordinator.sessionUpBytes()
    val down = ProtocolCoordinator.sessionDownBytes()
    // With zero bytes both ways, revocation is checked before the idle and dead decisions, so a
    // revoked device goes terminal instead of looking idle.
    if (up == 0L && down == 0L) {
        val appCtx = ProtocolCoordinator.appContext
        if (appCtx != null) {
            val status = DeviceStatusStore.refresh(appCtx)
            if (status.isRevoked) {
                Log.w(
                    TAG,
                    "traffic-poll idle deadline: device-status REVOKED — terminal re-login (was fake idle CONNECTED)"
                )
                ProtocolCoordinator.pendingSuccessReady = false
                ProtocolCoordinator.pendingTelemetryConfig = null
                ProtocolCoordinator.pendingConnectStartedAtMs = 0L
                ProtocolCoordinator.enterRevokedTerminal()
                return
            }
        }
        // This is null when the arm never saw activity (lastArmActivityAtMs is 0), which
        // silenceVerdict can treat differently from silence after traffic.
        val sinceLastActivityMs = ProtocolCoordinator.lastArmActivityAtMs
            .takeIf { it > 0L }
            ?.let { System.currentTimeMillis() - it }
        if (silenceVerdict(up, down, sinceLastActivityMs) == SilenceVerdict.IDLE) {
            Log.i(
                TAG,
                "traffic-poll deadline: zero uplink AND zero downlink — idle tunnel (device active/unknown, e.g. Economy allowlist), not dead; keeping arm + health checker"
            )
            ProtocolCoordinator.pendingSuccessReady = false
            ProtocolCoordinator.pendingTelemetryConfig = null
            ProtocolCoordinator.pendingConnectStartedAtMs = 0L
            ProtocolCoordinator.startHealthChecker()
            return
        }
        // There is no return here. Silence after earlier traffic falls through to the active probe
        // below.
        Log.w(
            TAG,
            "traffic-poll deadline: zero uplink AND zero downlink, but this session moved bytes " +
                "${System.currentTimeMillis() - ProtocolCoordinator.lastArmActivityAtMs}" +
                "ms ago — silence after activity is death, not rest; falling through to the dead-arm path"
        )
    }

    // Active probe decides between an idle-but-alive tunnel and a dead arm.
    val verdict = EngineIpc.probe()
    val rttMs = when (verdict) {
        is ProbeVerdict.Alive -> verdict.rttMs
        is ProbeVerdict.Dead, is ProbeVerdict.Unknown -> -1L
    }
    Log.i(TAG, "traffic-poll deadline: zero downlink — active probe = ${rttMs}ms (>0 ⇒ idle-rescue, ≤0 ⇒ dead arm)")
    // Only a positive RTT rescues. Zero, -1 (Dead/Unknown) or a cleared pending flag lead to the
    // dead-arm report.
    if (rttMs > 0L && ProtocolCoordinator.pendingSuccessReady) {
        val nowMs = System.currentTimeMillis()
        val startedAtMs = if (connectStartedAtMs > 0L) connectStartedAtMs else nowMs
        val connectDurationMs = if (connectStartedAtMs > 0L) nowMs - connectStartedAtMs else null
        val upBytes = ProtocolCoordinator.legacyUpBytes()
        val downBytes = ProtocolCoordinator.legacyDownBytes()
        val probeRttMs = if (rttMs in 0L..60000L) rttMs.toInt() else null
        try {
            ConnEventClient.record(
                ctx,
                ProtocolCoordinator.bareNodeIdOf(config),
                config.protocol,
                config.sni,
                startedAtMs,
                connectDurationMs,
                true,
                null,
                upBytes,
                downBytes,
                EngineIpc.sessionUplinkBlocking(),
                EngineIpc.sessionDownlinkBlocking(),
                probeRttMs,
                ProtocolCoordinator.activeMultihopEntry != null,
                ProtocolCoordinator.activeMultihopEntry,
            )
        } catch (e: Throwable) {
            Log.w(TAG, "conn_event probe-rescue success threw: ${e.message}")
        }
        // A live probe makes any multi-hop fallback obsolete, the same as confirmed payload does.
        ProtocolCoordinator.multihopFallbackConfig = null
        ProtocolCoordinator.pendingSuccessReady = false
        ProtocolCoordinator.pendingTelemetryConfig = null
        ProtocolCoordinator.pendingConnectStartedAtMs = 0L
        Log.i(TAG, "traffic-poll: zero downlink but active probe OK (${rttMs}ms) — idle tunnel, not dead")
        ProtocolCoordinator.startHealthChecker()
        return
    }

    // Dead arm: report the failure and hand over to the chain / fallback / terminal path.
    val nowMs = System.currentTimeMillis()
    val startedAtMs = if (connectStartedAtMs > 0L) connectStartedAtMs else nowMs
    val connectDurationMs = if (connectStartedAtMs > 0L) nowMs - connectStartedAtMs else null
    try {
        ConnEventClient.record(
            ctx,
            ProtocolCoordinator.bareNodeIdOf(config),
            config.protocol,
            config.sni,
            startedAtMs,
            connectDurationMs,
            false,
            "no_traffic_after_connect",
            sessionUpBytes = EngineIpc.sessionUplinkBlocking(),
            sessionDownBytes = EngineIpc.sessionDownlinkBlocking(),
            multihop = ProtocolCoordinator.activeMultihopEntry != null,
            multihopEntry = ProtocolCoordinator.activeMultihopEntry,
        )
    } catch (e: Throwable) {
        Log.w(TAG, "conn_event traffic-poll timeout threw: ${e.message}")
    }
    // Pending state is cleared before the chain advance, fallback or terminal call below.
    ProtocolCoordinator.pendingSuccessReady = false
    ProtocolCoordinator.pendingTelemetryConfig = null
    ProtocolCoordinator.pendingConnectStartedAtMs = 0L
    // On a chain advance the last error is cleared, since a new transport is being tried.
    if (ProtocolCoordinator.tryAdvanceChain("no_traffic_after_connect")) {
        VpnSharedState.lastErrorReason.value = null
    } else if (ProtocolCoordinator.multihopFallbackConfig != null) {
        // The fallback is taken once and nulled before connecting, so the next no-traffic failure
        // cannot reuse it.
        val fallback = ProtocolCoordinator.multihopFallbackConfig
        ProtocolCoordinator.multihopFallbackConfig = null
        Log.w(TAG, "multi-hop no_traffic — single-hop fallback to ${fallback?.serverId}")
        val appCtx = ProtocolCoordinator.appContext
        if (fallback != null && appCtx != null) {
            ProtocolCoordinator.connectSingleHop(appCtx, fallback)
        }
    } else {
        // This is reached only when no chain step and no multi-hop fallback remain.
        Log.w(TAG, "all transports no_traffic_after_connect — terminal disposition via device-status")
        ProtocolCoordinator.dispositionChainTerminal("no_traffic_after_connect", true)
    }
}
