package com.fendanex.core.engine

import android.util.Log
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ErrorReason

private const val TAG = "ProtocolCoordinator"

/**
 * Обратный вызов от движка для управления состоянием.
 */
class StateCallback : IEngineCallback.Stub() {
    /**
     * Order matters: the ordinal is range-checked first, then the disconnect gate, then
     * applyState. Side effects run only for accepted transitions, so a rejected transition changes
     * no shared state.
     */
    override fun onStateChanged(stateOrdinal: Int, message: String?) {
        // Range-check the ordinal instead of trusting the engine to send a
        // value inside the ConnectionState enum. Unknown states are logged
        // and dropped instead of crashing the callback binder thread.
        val state = ConnectionState.entries.getOrNull(stateOrdinal)
        if (state == null) {
            Log.w(TAG, "onStateChanged: unknown ordinal $stateOrdinal msg=$message")
            return
        }

        // While a disconnect is in flight the coordinator owns the terminal
        // state, so engine transitions are ignored.
        if (ProtocolCoordinator.disconnectInFlight.get()) {
            Log.i(TAG, "engine → $state ignored (disconnect in flight — coordinator owns terminal state)")
            return
        }

        // `applyState` decides whether the engine's transition is accepted;
        // everything below only runs for accepted transitions.
        val appliedNow = ProtocolCoordinator.applyState(state, fromCoordinator = false)
        if (appliedNow) {
            // Give ERROR a typed reason for the UI, without overwriting a
            // more specific reason that was already set.
            if (state == ConnectionState.ERROR && VpnSharedState.lastErrorReason.value == null) {
                VpnSharedState.lastErrorReason.value = ErrorReason.PROTOCOL_FAILED
            }
            // Clear the protocol indicator once we are disconnected.
            if (state == ConnectionState.DISCONNECTED) {
                VpnSharedState.currentProtocol.value = null
            }
            ProtocolCoordinator.degradeWatcher.onConnectionState(state)

            Log.i(TAG, "engine → $state ($message)")

            // Telemetry for the pending connect attempt: CONNECTED arms the
            // deferred success record, ERROR records the failure.
            val cfg = ProtocolCoordinator.pendingTelemetryConfig
            val ctx = ProtocolCoordinator.appContext
            if (cfg != null && ctx != null) {
                val startedAt = ProtocolCoordinator.pendingConnectStartedAtMs
                val now = System.currentTimeMillis()
                // Null when no start time is recorded (0) or the clock moved backwards. Example:
                // startedAt 1_000, now 4_500 gives 3_500 ms.
                val elapsed = if (startedAt > 0 && now >= startedAt) now - startedAt else null
                when (state) {
                    ConnectionState.CONNECTED -> {
                        // Each step is isolated so one failure can't skip the rest.
                        runCatching {
                            com.fendanex.core.telemetry.SensorCollector.onConnectionSuccess(ctx, cfg)
                        }.onFailure { Log.w(TAG, "telemetry onConnectionSuccess threw: ${it.message}") }
                        // Persist the config so the engine can be resumed later.
                        runCatching {
                            com.fendanex.data.preferences.EnginePersistence
                                .get(ctx)
                                .saveLastConfig(cfg)
                        }.onFailure { Log.w(TAG, "EnginePersistence.saveLastConfig threw: ${it.message}") }
                        // The success record is deferred to the first
                        // onStatsUpdate that shows downlink bytes.
                        ProtocolCoordinator.pendingSuccessReady = true
                        // The CONNECTED branch leaves pendingTelemetryConfig set, so onStatsUpdate
                        // can still read it when it writes the deferred success row.
                        ProtocolCoordinator.startTrafficPoll(ctx, cfg, startedAt)
                    }
                    ConnectionState.ERROR -> {
                        runCatching {
                            com.fendanex.core.telemetry.SensorCollector.onConnectionFailure(
                                ctx, cfg, RuntimeException(message ?: "engine reported error"),
                            )
                        }.onFailure { Log.w(TAG, "telemetry onConnectionFailure threw: ${it.message}") }
                        // Flatten line breaks and cap the length of the raw
                        // engine message before it is recorded.
                        val safeMessage = (message ?: "engine_error")
                            .replace('\n', ' ')
                            .replace('\r', ' ')
                            .trim()
                            .take(64)
                            .ifEmpty { "engine_error" }
                        runCatching {
                            // When there is no connect start time, use `now` as
                            // the anchor so the failure row carries a real timestamp.
                            val anchor = if (startedAt <= 0) now else startedAt
                            // These blocking engine reads run on the callback thread inside
                            // runCatching. If one throws, only the failure record is skipped; the
                            // pending fields below are still cleared.
                            val bytesUpAtFailure = EngineIpc.sessionUplinkBlocking()
                            val bytesDownAtFailure = EngineIpc.sessionDownlinkBlocking()
                            com.fendanex.core.telemetry.ConnEventClient.record(
                                context = ctx,
                                nodeId = ProtocolCoordinator.bareNodeIdOf(cfg),
                                protocol = cfg.protocol,
                                sni = cfg.sni,
                                startedAtEpochMs = anchor,
                                durationMs = elapsed,
                                success = false,
                                errorCode = safeMessage,
                                bytesUpSession = bytesUpAtFailure,
                                bytesDownSession = bytesDownAtFailure,
                                isMultihop = ProtocolCoordinator.activeMultihopEntry != null,
                                entryNodeId = ProtocolCoordinator.activeMultihopEntry,
                            )
                        }.onFailure { Log.w(TAG, "conn_event failure record threw: ${it.message}") }
                        // Clearing the config ends this attempt. A later CONNECTED without a new
                        // config takes the resume path at the bottom of this method instead of the
                        // telemetry branch.
                        ProtocolCoordinator.pendingTelemetryConfig = null
                        ProtocolCoordinator.pendingConnectStartedAtMs = 0L
                        // No success row for this attempt.
                        ProtocolCoordinator.pendingSuccessReady = false

                        // «establish null» means the platform refused establish():
                        // no chain hop can fix that, so skip the chain advance and
                        // hand the permission state to the UI.
                        if (isEstablishDenied(message)) {
                            Log.w(
                                TAG,
                                "engine ERROR = отказ платформы в establish(): обход ЦЕПОЧКИ ПРОПУЩЕН — ни одно плечо этого не исправит; отдаю состояние разрешения в UI",
                            )
                            // The state is set directly here and chain teardown is not called, so
                            // the chain is dropped but not disposed through
                            // dispositionChainTerminal.
                            VpnSharedState.lastErrorReason.value = ErrorReason.VPN_PERMISSION
                            VpnSharedState.connectionState.value = ConnectionState.ERROR
                            // Without the consent no connect can succeed in the background: ask the user.
                            AutoConnectNotifier.notify(ctx)
                            ProtocolCoordinator.activeChain = null
                            return
                        }
                        // Try the next chain candidate; if the chain is
                        // exhausted, tear down.
                        if (ProtocolCoordinator.tryAdvanceChain("engine ERROR: ${message ?: "no msg"}")) {
                            // Clears the reason set above for this ERROR, so it does not linger
                            // while the next candidate connects.
                            VpnSharedState.lastErrorReason.value = null
                        } else {
                            Log.w(
                                TAG,
                                "engine ERROR — chain exhausted; tearing down tun + device-status disposition",
                            )
                            ProtocolCoordinator.dispositionChainTerminal(
                                "engine ERROR: ${message ?: "no msg"}",
                                retractCascader = true,
                            )
                        }
                    }
                    else -> Unit
                }
            }
            // cfg was read before the telemetry branch, so this runs only when no config was
            // pending on entry, not right after a normal CONNECTED.
            if (state == ConnectionState.CONNECTED && cfg == null && ctx != null) {
                // CONNECTED without a pending telemetry config (a resume):
                // the block above does nothing, so re-arm the health checker here.
                if (EngineIpc.isAttached) {
                    Log.i(TAG, "CONNECTED w/o pending telemetry (Stealth resume) — re-arming health checker")
                    ProtocolCoordinator.startHealthChecker()
                }
            }
        }
    }

    override fun onStatsUpdate(bytesUp: Long, bytesDown: Long) {
        ProtocolCoordinator.degradeWatcher.onStats(bytesUp, bytesDown)

        // The deferred success row is written once, on the first callback
        // that shows downlink bytes while a connect attempt is pending.
        if (ProtocolCoordinator.pendingSuccessReady && bytesDown > 0L) {
            val cfg = ProtocolCoordinator.pendingTelemetryConfig
            val ctx = ProtocolCoordinator.appContext
            if (cfg != null && ctx != null) {
                val now = System.currentTimeMillis()
                val startedAt = ProtocolCoordinator.pendingConnectStartedAtMs
                val elapsedMs = if (startedAt > 0 && now >= startedAt) now - startedAt else null
                // Passive RTT from the engine probe; dead/unknown verdicts and
                // values outside 0..60 s are recorded as null.
                val probe = EngineIpc.probeBlocking()
                val passiveRttMs = (probe as? ProbeVerdict.Alive)?.rttMs
                // The range is inclusive. 60_000 is kept and 60_001 becomes null. A Dead or
                // Unknown verdict also gives null.
                val rttMs: Int? = passiveRttMs?.takeIf { it in 0..60_000L }?.toInt()
                runCatching {
                    com.fendanex.core.telemetry.ConnEventClient.record(
                        context = ctx,
                        nodeId = ProtocolCoordinator.bareNodeIdOf(cfg),
                        protocol = cfg.protocol,
                        sni = cfg.sni,
                        // Anchor on the connect start time; fall back to `now`
                        // when it is missing, as the ERROR branch does.
                        startedAtEpochMs = if (startedAt > 0) startedAt else now,
                        durationMs = elapsedMs,
                        success = true,
                        errorCode = null,
                        bytesUp = bytesUp,
                        bytesDown = bytesDown,
                        bytesUpSession = EngineIpc.sessionUplinkBlocking(),
                        bytesDownSession = EngineIpc.sessionDownlinkBlocking(),
                        rttMs = rttMs,
                        isMultihop = ProtocolCoordinator.activeMultihopEntry != null,
                        entryNodeId = ProtocolCoordinator.activeMultihopEntry,
                    )
                }.onFailure { Log.w(TAG, "conn_event deferred-success record threw: ${it.message}") }
                // A session that carried traffic resets the reconnect backoff.
                ProtocolCoordinator.resetReconnectBackoff()
                // All three are cleared together so the success row is written at most once per
                // attempt.
                ProtocolCoordinator.pendingSuccessReady = false
                ProtocolCoordinator.pendingTelemetryConfig = null
                ProtocolCoordinator.pendingConnectStartedAtMs = 0L
            } else {
                // Without a config or context no row can be written, so the flag is dropped
                // instead of being re-checked on every stats tick.
                ProtocolCoordinator.pendingSuccessReady = false
            }
        }
    }
}
