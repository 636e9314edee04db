/*
 * Coordinates VPN connection attempts across engine services and is the single writer of the
 * shared connection state. connect and connectChain arm a config through beginConnect, which
 * starts the engine service for its protocol and binds to it. The traffic poll then judges payload
 * from session byte growth and probes; on success it hands over to the health checker loop.
 * Failures advance the candidate chain, fall back from multihop to single-hop, or reach a terminal
 * disposition that refreshes device status and schedules exponentially delayed soft retries.
 * Several shared values tie the steps together: autoStartGen invalidates pending retries,
 * stateEpoch lets a disconnect notice newer state changes, and disconnectGate holds new binds
 * until a disconnect settles. init must run before connect, disconnect and the other entry points,
 * which otherwise return without doing anything.
 */
package com.fendanex.core.engine

import android.content.Context
import android.util.Log
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.PowerManager
import com.fendanex.core.impulse.BypassAppsStorage
import com.fendanex.core.server.NodeSniDirectory
import com.fendanex.core.server.ServerSelector
import com.fendanex.core.server.countryCodeOf
import com.fendanex.core.telemetry.tunMtuForNetwork
import com.fendanex.data.model.ErrorReason
import com.google.gson.Gson
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import com.fendanex.core.subscription.SubscriptionStatusStore
import com.fendanex.data.api.DeviceStatusStore
import com.fendanex.data.model.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import com.fendanex.data.model.ConnectionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import com.fendanex.core.telemetry.ConnEventClient
import com.fendanex.core.telemetry.detectNetworkType

/**
 * Drives the connect negotiation walk:
 *
 *  - [kickWalkRevokePoll]: a bounded (≤2s) early revoke-poll that catches a revoked
 *    device before a walk that is bound to fail.
 *  - [scheduleSoftRetry]: a delayed re-walk that re-checks the same gates as auto-start
 *    before connecting again.
 */
object ProtocolCoordinator {

    private const val TAG = "ProtocolCoordinator"
    /**
     * How long the watchdog waits before checking whether a disconnect is still stuck in
     * DISCONNECTING for the same epoch.
     */
    private const val DISCONNECT_WATCHDOG_MS = 7_000L
    /**
     * Pause after a disconnect's stop attempt before the disconnect gate opens and queued binds
     * may proceed.
     */
    private const val INTERNAL_DELAY_MS = 750L
    /**
     * Soft retries are scheduled only while the failure count handed to the terminal disposition
     * is below this. With the doubling delay, the six allowed retries wait 5, 10, 20, 40, 60 and
     * 60 seconds.
     */
    private const val SOFT_RETRY_WALK_CEILING = 6
    /**
     * Interval between counter reads in the traffic poll after an arm.
     */
    private const val TRAFFIC_POLL_INTERVAL_MS = 500L

    // ── State shared with StateCallback, EngineServiceConnection and the loops below ──
    @Volatile var appContext: Context? = null
    /**
     * Bumped by every explicit connect, disconnect, chain start and revoked terminal. A soft retry
     * remembers the value it was scheduled under and drops itself once the counter has moved.
     */
    val autoStartGen = AtomicLong(0L)
    /**
     * Incremented only when applyState really changes the visible state, so a disconnect that
     * captured the value can tell whether anything happened since.
     */
    val stateEpoch = AtomicLong(0L)
    /**
     * Incremented for every bind attempt, including refused ones. The new number is handed to the
     * EngineServiceConnection it creates.
     */
    val bindGeneration = AtomicInteger(0)
    /**
     * Nanosecond timestamp of the latest arm, sent with the connect intent as EXTRA_CONNECT_ID.
     * Adoption overwrites it with the engine's own activeConnectId.
     */
    @Volatile var currentConnectId: Long = 0L
    /**
     * Set when a disconnect starts and cleared only in releaseDisconnectGate, so it stays true
     * through the whole settling delay.
     */
    val disconnectInFlight = AtomicBoolean(false)
    /**
     * Engine class of the latest arm or adoption. beginConnect compares it to spot a protocol
     * switch, and a queued bind checks it before binding.
     */
    @Volatile var activeServiceClass: Class<out BaseEngineVpnService>? = null
    /**
     * Bind queued behind a closed disconnect gate; disconnect cancels it.
     */
    @Volatile var pendingBindJob: Job? = null
    val stateCallback = StateCallback()
    /**
     * The watcher's callback delivers average and sample count, and the lambda passes them to
     * onThroughputDegraded in the opposite parameter order.
     */
    val degradeWatcher = ThroughputDegradeWatcher { avgBps, samples -> onThroughputDegraded(samples, avgBps) }
    /**
     * These three fields describe the arm in progress. beginConnect sets the config and start time
     * and clears the flag; the traffic poll runs only while the flag is true and clears all three
     * once it reaches a verdict.
     */
    @Volatile var pendingTelemetryConfig: ServerConfig? = null
    @Volatile var pendingConnectStartedAtMs: Long = 0L
    @Volatile var pendingSuccessReady: Boolean = false
    /**
     * Candidates of the current walk. tryAdvanceChain's coroutine compares this reference to
     * notice that a newer chain or a disconnect replaced it.
     */
    @Volatile var activeChain: List<ColdStartChain.Candidate>? = null
    /** Bare node id of the multihop entry of the armed config; null when single-hop. */
    @Volatile var activeMultihopEntry: String? = null
    /** The single-hop config to fall back to when the multihop arm carries nothing. */
    @Volatile var multihopFallbackConfig: ServerConfig? = null
    /**
     * Time payload was last confirmed for the arm, reset to zero by each beginConnect.
     * startTrafficPoll reads whether it is non-zero, and the deadline path derives silence time
     * from it.
     */
    @Volatile var lastArmActivityAtMs: Long = 0L
    /**
     * Downlink baseline of the arm, reset to zero by beginConnect. The health loop compares
     * session downlink against it to choose how many failed probes declare death.
     */
    @Volatile var armedDownlink: Long = 0L
    /**
     * Health-loop counters, all zeroed by startHealthChecker. They hold consecutive probe
     * failures, the last decision time and the counters of the previous tick.
     */
    @Volatile var healthCheckFailCount: Int = 0
    @Volatile var lastHealthDecisionAtMs: Long = 0L
    @Volatile var lastHealthUplink: Long = 0L
    @Volatile var lastHealthDownlink: Long = 0L
    /**
     * Updated whenever a tick sees traffic or an alive probe.
     */
    @Volatile var lastTrafficSeenAtMs: Long = 0L
    /**
     * Consecutive strangled ticks; this only feeds logging and never triggers a teardown.
     */
    @Volatile var strangleTicks: Int = 0
    /** Network type the TUN was built for (its MTU follows it). */
    @Volatile var establishedNetworkType: String? = null

    /**
     * Main-thread scope with a SupervisorJob, so one failing child does not cancel the others.
     * Blocking IPC is moved off with Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val gson = Gson()
    /**
     * Latch fed to and updated by ConnectionStateReducer.decide on every applyState call; refusals
     * are logged as latched engine states.
     */
    @Volatile private var terminalLatched = false
    /**
     * Config of the latest arm. reconnectCurrentCandidate, emitArmDeathRow and soft retries reuse
     * it.
     */
    @Volatile private var activeConfig: ServerConfig? = null
    /**
     * Index of the armed candidate within activeChain.
     */
    @Volatile private var chainCursor = 0
    /**
     * Terminal dispositions since the last chain start or confirmed payload; it sets the
     * soft-retry delay and ceiling.
     */
    @Volatile private var walkFails = 0
    /**
     * Start time of the last health-loop revoke poll, used for rate limiting.
     */
    @Volatile private var lastEarlyPollAtMs = 0L
    /**
     * The single connection treated as current; handleEngineDeath ignores deaths reported by any
     * other.
     */
    @Volatile private var boundConnection: ServiceConnection? = null
    /**
     * Completed when a disconnect has settled; a new one is installed by each disconnect.
     */
    @Volatile private var disconnectGate: CompletableJob? = null
    /**
     * Handles kept so each loop or timer can be cancelled before a replacement starts.
     */
    private var trafficJob: Job? = null
    private var healthJob: Job? = null
    private var softRetryJob: Job? = null
    private var watchdogJob: Job? = null

    fun init(ctx: Context) {
        // Keeps the application context of the first call only; later calls change nothing.
        if (appContext == null) appContext = ctx.applicationContext
    }

    /**
     * The one writer of [VpnSharedState.connectionState]: the coordinator is authoritative, the
     * engine's own transitions go through [ConnectionStateReducer]. True when applied.
     */
    @Synchronized
    fun applyState(state: ConnectionState, fromCoordinator: Boolean): Boolean {
        // The reducer receives the latch, the requested state and its origin, and returns the new
        // latch plus an accept flag. The latch is stored even when the state is refused.
        val d = ConnectionStateReducer.decide(terminalLatched, state, fromCoordinator)
        terminalLatched = d.terminalLatched
        if (!d.accept) {
            Log.i(TAG, "state $state refused (latched, from engine)")
            return false
        }
        // The epoch moves only on a real change, so re-applying the current state leaves pending
        // disconnect checks valid.
        if (VpnSharedState.connectionState.value != state) stateEpoch.incrementAndGet()
        VpnSharedState.connectionState.value = state
        return true
    }

    /** Single-shot connect, no chain. */
    fun connect(config: ServerConfig) {
        // Without init there is no context and the call does nothing.
        val ctx = appContext ?: return
        // With the chain cleared, later failures cannot advance; they go to the multihop fallback
        // or the terminal disposition instead.
        activeChain = null
        VpnSharedState.chainProgress.value = null
        // Bumping the generation makes any soft retry already waiting drop itself.
        autoStartGen.incrementAndGet()
        cancelSoftRetry()
        beginConnect(ctx, config)
    }

    /**
     * Walks the cold-start chain built from [configs]. False when no chain can be built and
     * the cold-start fallback (connect the first config) is disallowed.
     */
    fun connectChain(
        configs: List<ServerConfig>,
        country: String? = null,
        preferredCountry: String? = null,
        disableALPN: Boolean = false,
        disallowColdStartFallback: Boolean = false,
    ): Boolean {
        val ctx = appContext ?: return false
        // An explicit country takes precedence over the preferred one.
        val wanted = country ?: preferredCountry
        val chain = ColdStartChain.build(ctx, configs, wanted)
        if (chain.isEmpty()) {
            // Returns false without connecting when fallback is barred or there are no configs.
            // Otherwise the first config is armed through connect, which also clears any older
            // chain.
            if (disallowColdStartFallback || configs.isEmpty()) return false
            Log.w(TAG, "connectChain: empty chain — cold-start fallback to the first config")
            connect(configs.first())
            return true
        }
        Log.i(TAG, "connectChain: ${chain.size} candidates (country=${wanted ?: "any"}, disableALPN=$disableALPN)")
        autoStartGen.incrementAndGet()
        cancelSoftRetry()
        // A new walk starts with a zero backoff count and cursor 0. Progress is published as
        // (index, size), e.g. (0, 4) for a four-candidate chain.
        walkFails = 0
        activeChain = chain
        chainCursor = 0
        VpnSharedState.chainProgress.value = VpnSharedState.ChainProgress(0, chain.size)
        // Flags a cross-country failover when the first candidate's country differs from the one
        // asked for.
        noteCrossCountry(wanted, chain[0].config)
        beginConnect(ctx, chain[0].config)
        return true
    }

    /** Silent reconnect with the new settings (mode or country change). */
    fun rebind(ctx: Context, configs: List<ServerConfig>, country: String?) {
        init(ctx)
        // Fallback is barred, so an empty chain returns false here. The first config is then
        // connected directly, and nothing happens when configs is empty.
        if (!connectChain(configs, preferredCountry = country, disallowColdStartFallback = true)) {
            configs.firstOrNull()?.let { connect(it) }
        }
    }

    /** Moves to the next chain candidate; false when there is no chain or it is exhausted. */
    fun tryAdvanceChain(reason: String): Boolean {
        val ctx = appContext ?: return false
        val chain = activeChain ?: return false
        // Example: in a three-candidate chain, cursor 1 advances to 2. At cursor 2, next would be
        // 3, so the walk ends and the chain and its progress are cleared.
        val next = chainCursor + 1
        if (next >= chain.size) {
            Log.w(TAG, "chain exhausted after ${chain.size} candidates ($reason)")
            activeChain = null
            VpnSharedState.chainProgress.value = null
            return false
        }
        Log.i(TAG, "chain advance ${chainCursor} -> $next ($reason)")
        chainCursor = next
        VpnSharedState.chainProgress.value = VpnSharedState.ChainProgress(next, chain.size)
        val cfg = chain[next].config
        // The arm is deferred to a coroutine so the revoke poll can suspend. Cursor and progress
        // are already updated, so true is returned at once.
        scope.launch {
            // Every few candidates, a bounded revoke poll before walking on.
            if (next % WALK_REVOKE_POLL_AFTER_CANDIDATES == 0) kickWalkRevokePoll(ctx)
            // While the poll ran, a newer chain, a further advance or a disconnect may have
            // changed the walk; this stale advance then arms nothing. A revocation found by the
            // poll also stops it.
            if (activeChain !== chain || chainCursor != next) return@launch
            if (VpnSharedState.lastErrorReason.value == ErrorReason.DEVICE_REVOKED) return@launch
            // Compares against the currently selected country, not the country the chain was built
            // for.
            noteCrossCountry(ServerSelector.getSelectedCountry(ctx), cfg)
            beginConnect(ctx, cfg)
        }
        return true
    }

    private fun noteCrossCountry(wanted: String?, cfg: ServerConfig) {
        // Failover is flagged only when both countries are known and differ ignoring case;
        // otherwise any earlier flag is cleared.
        val actual = countryCodeOf(cfg)
        VpnSharedState.crossCountryFailover.value =
            if (wanted != null && actual != null && !wanted.equals(actual, ignoreCase = true))
                VpnSharedState.CrossCountryFailover(wanted, actual) else null
    }

    /** Arms [cfg]: starts its engine service with CONNECT and binds to it. */
    fun beginConnect(ctx: Context, cfg: ServerConfig) {
        // Order matters. Per-arm state is reset and CONNECTING applied, then a different previous
        // engine is told to disconnect, and only then is the new service started and bound.
        init(ctx)
        val cls = AlwaysOnRouter.serviceClassFor(cfg.protocol)
        // Loops left over from the previous arm must not judge the new one.
        trafficJob?.cancel()
        healthJob?.cancel()
        currentConnectId = System.nanoTime()
        activeConfig = cfg
        pendingTelemetryConfig = cfg
        pendingConnectStartedAtMs = System.currentTimeMillis()
        pendingSuccessReady = false
        // For a multihop config the fallback is the same config without its entry; single-hop
        // configs get none.
        activeMultihopEntry = cfg.multihopEntry?.let { bareNodeIdOf(it) }
        multihopFallbackConfig = if (cfg.multihopEntry != null) cfg.copy(multihopEntry = null) else null
        lastArmActivityAtMs = 0L
        armedDownlink = 0L
        // The network type recorded here fixes the MTU reported by activeTunMtu until the next
        // arm.
        establishedNetworkType = detectNetworkType(ctx)
        VpnSharedState.currentProtocol.value = cfg.protocol
        // The previous error reason is cleared before CONNECTING, so it does not persist into the
        // new attempt.
        VpnSharedState.lastErrorReason.value = null
        applyState(ConnectionState.CONNECTING, true)

        val previous = activeServiceClass
        if (previous != null && previous != cls) {
            // The other engine must let go of the TUN before this one takes it.
            unbindEngine(ctx)
            runCatching { ctx.startService(Intent(ctx, previous).setAction(BaseEngineVpnService.ACTION_DISCONNECT)) }
        }
        activeServiceClass = cls
        val intent = Intent(ctx, cls).apply {
            action = BaseEngineVpnService.ACTION_CONNECT
            // The whole config travels as Gson JSON, together with this arm's connect id. Bypass
            // and native override extras are added below.
            putExtra(BaseEngineVpnService.EXTRA_CONFIG_JSON, gson.toJson(cfg))
            putExtra(BaseEngineVpnService.EXTRA_CONNECT_ID, currentConnectId)
        }
        AlwaysOnRouter.attachBypassExtras(intent, bypassSnapshot(ctx))
        BaseEngineVpnService.attachNativeOverrideExtras(intent, cls)
        try {
            // From API 26 a foreground start is required for background callers; the started
            // service must then enter the foreground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "engine start refused: ${e.javaClass.simpleName}: ${e.message}")
            applyState(ConnectionState.ERROR, true)
            // Boot/background callers defer to BootConnectWorker on this one.
            if (e.javaClass.name.contains("ForegroundServiceStartNotAllowed")) throw e
            return
        }
        // An absent or completed gate binds straight away.
        val gate = disconnectGate
        if (gate != null && !gate.isCompleted) {
            // A disconnect is still settling: bind once its gate opens.
            pendingBindJob = scope.launch { bindToService(gate, cls, ctx) }
        } else {
            doBind(ctx, cls)
        }
    }

    /** The bypass settings the engine needs, read as the persistence service serves them. */
    private fun bypassSnapshot(ctx: Context): AlwaysOnRouter.BypassSnapshot? = try {
        // Any exception while reading storage yields null, which is what attachBypassExtras then
        // receives.
        val mode = BypassAppsStorage.getModeType(ctx)
        val impulse = BypassAppsStorage.isImpulseEnabled(ctx)
        AlwaysOnRouter.BypassSnapshot(
            mode = mode.name,
            bypassApps = if (mode == BypassAppsStorage.ModeType.STEALTH && impulse)
                BypassAppsStorage.getBypassApps(ctx).toList() else emptyList(),
            vpnOnlyApps = if (mode == BypassAppsStorage.ModeType.ECONOMY)
                BypassAppsStorage.getVpnOnlyApps(ctx).toList() else emptyList(),
            impulseEnabled = impulse,
        )
    } catch (t: Throwable) {
        Log.w(TAG, "bypass snapshot unreadable: ${t.message}"); null
    }

    fun doBind(ctx: Context, cls: Class<out BaseEngineVpnService>) {
        // Any existing binding is released first, so at most one connection is held. The
        // generation is bumped even if the bind is then refused.
        unbindEngine(ctx)
        val gen = bindGeneration.incrementAndGet()
        val conn = EngineServiceConnection(gen, adopting = false)
        // BIND_AUTO_CREATE creates the service when needed. On refusal boundConnection stays null
        // after the unbind above.
        if (ctx.bindService(Intent(ctx, cls), conn, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)) {
            boundConnection = conn
        } else {
            Log.e(TAG, "bindService(${cls.simpleName}) refused")
        }
    }

    private fun unbindEngine(ctx: Context) {
        // The field is cleared before unbinding, so a later death report for this connection no
        // longer matches in handleEngineDeath.
        val conn = boundConnection ?: return
        boundConnection = null
        // Callback removal and IPC detach run before unbindService. Unbind errors, such as a
        // binding already dropped, are ignored.
        EngineIpc.command("unregisterCallback") { it.unregisterCallback(stateCallback) }
        EngineIpc.attach(null)
        runCatching { ctx.unbindService(conn) }
    }

    /** Re-arms the current candidate (dead probe, MTU change after a handover). */
    fun reconnectCurrentCandidate(ctx: Context, notifyFiredCleanup: Boolean = false) {
        // Does nothing before the first arm.
        val cfg = activeConfig ?: return
        Log.i(TAG, "reconnect current candidate ${bareNodeIdOf(cfg)} (cleanup=$notifyFiredCleanup)")
        beginConnect(ctx, cfg)
    }

    /** Multihop arm carried nothing: arm its single-hop fallback. */
    fun connectSingleHop(ctx: Context, cfg: ServerConfig) {
        // Removing multihopEntry makes beginConnect clear the multihop fields, leaving this arm
        // with no further fallback.
        beginConnect(ctx, cfg.copy(multihopEntry = null))
    }

    fun disconnect(forceInterfaceTeardown: Boolean = false) {
        // Order: invalidate retries and loops, mark the disconnect in flight, apply DISCONNECTING,
        // capture the epoch, install a fresh gate, then arm the watchdog and stop the engine
        // asynchronously.
        val ctx = appContext ?: return
        autoStartGen.incrementAndGet()
        cancelSoftRetry()
        trafficJob?.cancel()
        healthJob?.cancel()
        pendingBindJob?.cancel()
        activeChain = null
        VpnSharedState.chainProgress.value = null
        pendingSuccessReady = false
        disconnectInFlight.set(true)
        applyState(ConnectionState.DISCONNECTING, true)
        // The epoch is read after DISCONNECTING, so only changes made after that count as newer.
        val epoch = stateEpoch.get()
        // beginConnect calls made while this gate is open queue their binds behind it.
        val gate = Job()
        disconnectGate = gate
        watchdogJob?.cancel()
        watchdogJob = scope.launch { armDisconnectWatchdog(epoch) }
        val cls = activeServiceClass
        scope.launch {
            // stopVpn runs on IO. Its boolean result, together with forceInterfaceTeardown,
            // decides whether an explicit ACTION_DISCONNECT intent is also sent.
            val stopped = withContext(Dispatchers.IO) { EngineIpc.command("stopVpn") { it.stopVpn() } }
            // A connect begun after this disconnect (a newer epoch) keeps its engine.
            if ((forceInterfaceTeardown || !stopped) && cls != null && stateEpoch.get() == epoch) {
                runCatching { ctx.startService(Intent(ctx, cls).setAction(BaseEngineVpnService.ACTION_DISCONNECT)) }
            }
            if (stateEpoch.get() == epoch) applyState(ConnectionState.DISCONNECTED, true)
            // Runs even when the epoch has moved, so the gate always opens 750 ms after the stop
            // attempt.
            disconnectInternalDelay()
        }
    }

    /** Opens the disconnect gate: queued binds proceed and engine transitions count again. */
    fun releaseDisconnectGate() {
        // With no gate installed, this only clears the in-flight flag.
        disconnectGate?.complete()
        disconnectInFlight.set(false)
    }

    fun pause() {
        scope.launch {
            // PAUSED is applied only when the engine reports that the pause succeeded.
            if (withContext(Dispatchers.IO) { EngineIpc.command("pauseVpn") { it.pauseVpn() } }) {
                applyState(ConnectionState.PAUSED, true)
            }
        }
    }

    fun resume() {
        scope.launch {
            // The result is ignored and no state is applied here.
            withContext(Dispatchers.IO) { EngineIpc.command("resumeVpn") { it.resumeVpn() } }
        }
    }

    /** The engine went away under us. */
    fun handleEngineDeath(conn: ServiceConnection, reason: String) {
        // Reports from a connection that is no longer current are ignored.
        if (conn !== boundConnection) return
        boundConnection = null
        EngineIpc.attach(null)
        // While armed, a death advances the chain. When it cannot, ERROR and a non-retracting
        // terminal disposition follow. In any other state, the death simply means DISCONNECTED.
        when (VpnSharedState.connectionState.value) {
            ConnectionState.CONNECTED, ConnectionState.CONNECTING, ConnectionState.PAUSED -> {
                Log.w(TAG, "engine death while armed: $reason")
                if (!tryAdvanceChain(reason)) {
                    applyState(ConnectionState.ERROR, true)
                    dispositionChainTerminal(reason, false)
                }
            }
            else -> applyState(ConnectionState.DISCONNECTED, true)
        }
    }

    /** Main process restarted: bind to an engine that is still running. */
    fun adoptRunningEngine(ctx: Context) {
        init(ctx)
        // getRunningServices is deprecated, and from API 26 it lists only the caller's own
        // services; a failed query counts as none running.
        val am = ctx.getSystemService(android.app.ActivityManager::class.java) ?: return
        @Suppress("DEPRECATION")
        val running = runCatching { am.getRunningServices(Int.MAX_VALUE) }.getOrDefault(emptyList())
        // The vless class is checked before hysteria2. The first one the guard accepts is bound,
        // and the method returns whether or not that bind succeeds.
        for (cls in listOf(AlwaysOnRouter.serviceClassFor("vless"), AlwaysOnRouter.serviceClassFor("hysteria2"))) {
            val alive = running.any { it.service.className == cls.name && it.started }
            if (!EngineAdoptionGuard.shouldAdopt(boundConnection != null, alive)) continue
            Log.i(TAG, "adopting running engine ${cls.simpleName}")
            activeServiceClass = cls
            val gen = bindGeneration.incrementAndGet()
            val conn = EngineServiceConnection(gen, adopting = true)
            // Without BIND_AUTO_CREATE, the bind attaches only to an engine that already exists.
            if (ctx.bindService(Intent(ctx, cls), conn, Context.BIND_IMPORTANT)) boundConnection = conn
            return
        }
    }

    /** Takes the adopted engine's state as ours. */
    fun adoptEngineState(engine: IEngineService) {
        try {
            // The engine reports the state as an ordinal of ConnectionState. An out-of-range
            // number gives null instead of throwing.
            val reported = ConnectionState.entries.getOrNull(engine.connectionState)
            val running = reported == ConnectionState.CONNECTED || reported == ConnectionState.PAUSED ||
                reported == ConnectionState.CONNECTING
            currentConnectId = engine.activeConnectId
            val state = EngineAdoptionGuard.stateToApply(running, reported)
            applyState(state, true)
            // Health checking starts only when the guard settles on CONNECTED.
            if (state == ConnectionState.CONNECTED) startHealthChecker()
        } catch (e: android.os.RemoteException) {
            Log.e(TAG, "adopt: engine state unreadable: ${e.message}")
        }
    }

    fun startTrafficPoll(ctx: Context, cfg: ServerConfig, startedAt: Long) {
        trafficJob?.cancel()
        // A non-zero last activity time selects the after-activity variant of the jittered
        // first-byte deadline.
        val afterActivity = lastArmActivityAtMs > 0L
        trafficJob = scope.launch(Dispatchers.IO) {
            runTrafficPoll(jitteredFirstByteDeadlineMs(afterRecentActivity = afterActivity), TRAFFIC_POLL_INTERVAL_MS, startedAt, ctx, cfg)
        }
    }

    fun startHealthChecker() {
        // Counters restart for each checker, so strangle and fail counts never carry over from an
        // earlier arm.
        healthJob?.cancel()
        healthCheckFailCount = 0
        strangleTicks = 0
        lastHealthDecisionAtMs = 0L
        lastHealthUplink = 0L
        lastHealthDownlink = 0L
        healthJob = scope.launch(Dispatchers.IO) { healthCheckerLoop() }
    }

    /** Chain terminal: revocation check, then a soft retry while under the walk ceiling. */
    fun dispositionChainTerminal(reason: String, retractCascader: Boolean) {
        val ctx = appContext ?: return
        // With retractCascader, the engine is stopped on IO and ERROR applied before the
        // disposition runs.
        if (retractCascader) {
            // The dead arm is taken down rather than left holding the TUN.
            scope.launch(Dispatchers.IO) { EngineIpc.command("stopVpn") { it.stopVpn() } }
            applyState(ConnectionState.ERROR, true)
        }
        // Post-increment: the first terminal after a reset passes 0, so its soft retry waits 5 s.
        val fails = walkFails++
        val gen = autoStartGen.get()
        cancelSoftRetry()
        // The disposition runs as the soft-retry job, so cancelSoftRetry also stops its
        // device-status refresh and any delay it schedules.
        softRetryJob = scope.launch { dispositionChainTerminal(ctx, reason, fails, gen) }
    }

    fun cancelSoftRetry() {
        softRetryJob?.cancel()
        softRetryJob = null
    }

    fun resetReconnectBackoff() {
        // Called after confirmed payload, so the next terminal again starts from the 5 s delay.
        walkFails = 0
    }

    fun enterRevokedTerminal() {
        // Bumps the generation and cancels every loop, so no retry or poll re-arms after
        // revocation. The engine stop runs on IO after ERROR is applied.
        autoStartGen.incrementAndGet()
        cancelSoftRetry()
        trafficJob?.cancel()
        healthJob?.cancel()
        activeChain = null
        VpnSharedState.chainProgress.value = null
        VpnSharedState.lastErrorReason.value = ErrorReason.DEVICE_REVOKED
        applyState(ConnectionState.ERROR, true)
        scope.launch(Dispatchers.IO) { EngineIpc.command("stopVpn") { it.stopVpn() } }
    }

    /**
     * Only REVOKED counts. A null from a timeout, or any other status, lets the caller carry on.
     */
    fun earlyPollTriggersRecognition(status: DeviceStatusStore.Status?): Boolean =
        status == DeviceStatusStore.Status.REVOKED

    /** Bounded, rate-limited revoke poll from the health loop; true when it went terminal. */
    suspend fun earlyRevokePollTriggersTerminal(ctx: Context): Boolean {
        val now = System.currentTimeMillis()
        // A call within the minimum interval of the previous attempt returns false without
        // polling. The timestamp is set before polling, so a timed-out poll still counts toward
        // the limit.
        if (now - lastEarlyPollAtMs < EARLY_REVOKE_POLL_MIN_INTERVAL_MS) return false
        lastEarlyPollAtMs = now
        val status = withTimeoutOrNull(EARLY_REVOKE_POLL_TIMEOUT_MS) { earlyRevokeStatus(ctx) }?.status
        if (!earlyPollTriggersRecognition(status)) return false
        withContext(Dispatchers.Main.immediate) { earlyRevokePollTerminal() }
        return true
    }

    /** Telemetry failure row for an arm that died. */
    fun emitArmDeathRow(reason: String) {
        // Skipped without a context or before any arm.
        val ctx = appContext ?: return
        val cfg = activeConfig ?: return
        // Without a pending start time the row uses now, giving a duration close to zero.
        val startedAt = pendingConnectStartedAtMs.takeIf { it > 0L } ?: System.currentTimeMillis()
        scope.launch(Dispatchers.IO) {
            try {
                ConnEventClient.record(
                    ctx,
                    bareNodeIdOf(cfg),
                    cfg.protocol,
                    cfg.sni,
                    startedAt,
                    System.currentTimeMillis() - startedAt,
                    false,
                    reason,
                    legacyUpBytes(),
                    legacyDownBytes(),
                    EngineIpc.sessionUplinkBlocking(),
                    EngineIpc.sessionDownlinkBlocking(),
                    null,
                    activeMultihopEntry != null,
                    activeMultihopEntry,
                )
            } catch (e: Throwable) {
                Log.w(TAG, "conn_event arm-death threw: ${e.message}")
            }
        }
    }

    @JvmStatic
    fun onThroughputDegraded(samples: Int, avgBps: Long) {
        // Example: an average of 250000 bps is logged as 250 kbps.
        Log.w(TAG, "throughput degraded (${avgBps / 1000} kbps, $samples samples) — rotating")
        scope.launch {
            // Rotates to the next candidate; when the chain cannot advance, the same candidate is
            // re-armed.
            if (!tryAdvanceChain("throughput_degraded")) appContext?.let { reconnectCurrentCandidate(it) }
        }
    }

    /**
     * Telemetry and logs identify nodes by the bare id from NodeSniDirectory, not the raw
     * serverId.
     */
    fun bareNodeIdOf(cfg: ServerConfig): String = NodeSniDirectory.bareNodeId(cfg.serverId)

    /**
     * Unreadable counters read as zero, so a detached engine looks the same as one that moved no
     * bytes.
     */
    suspend fun sessionUpBytes(): Long = EngineIpc.sessionUplink() ?: 0L
    suspend fun sessionDownBytes(): Long = EngineIpc.sessionDownlink() ?: 0L
    suspend fun legacyUpBytes(): Long = EngineIpc.uplink() ?: 0L
    suspend fun legacyDownBytes(): Long = EngineIpc.downlink() ?: 0L

    /** MTU the TUN was built with (it follows the network type at establish time). */
    fun activeTunMtu(): Int? = establishedNetworkType?.let { tunMtuForNetwork(it) }

    /**
     * Counts the screen as on when PowerManager is unavailable, which keeps the on-screen probe
     * interval.
     */
    fun isScreenOn(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)?.isInteractive ?: true

    /**
     * Early revoke-poll on the connect path, bounded to 2s by [withTimeoutOrNull].
     *
     * Fail-open: a timeout or any status other than one that triggers recognition lets the
     * walk continue. A recognised revocation goes straight to the revoked terminal state on
     * the main thread.
     */
    suspend fun kickWalkRevokePoll(ctx: Context) {
        // Unlike the health-loop poll, this one is not rate limited.
        val status = withTimeoutOrNull(EARLY_REVOKE_POLL_TIMEOUT_MS) { DeviceStatusStore.refresh(ctx) }?.status
        if (ProtocolCoordinator.earlyPollTriggersRecognition(status)) {
            Log.w("ProtocolCoordinator", "walk-revoke-poll -> REVOKED — cutting the walk, surfacing re-login")
            withContext(Dispatchers.Main.immediate) { ProtocolCoordinator.enterRevokedTerminal() }
        } else {
            Log.i("ProtocolCoordinator", "walk-revoke-poll -> ${status ?: "timeout"} — fail-open, walk continues")
        }
    }

    /**
     * Waits [delayMs], then re-walks via [beginConnect] unless the auto-start generation has
     * moved on, the cached device status is revoked (enters the revoked terminal state), or the
     * subscription gate blocks bring-up (goes DISCONNECTED).
     */
    suspend fun scheduleSoftRetry(
        delayMs: Long,
        walkFails: Int,
        myGen: Long,
        ctx: Context,
        cfg: ServerConfig,
    ) {
        Log.i("ProtocolCoordinator", "soft-retry re-walk scheduled in ${delayMs}ms (walk #$walkFails)")
        delay(delayMs)
        // First generation check, made right after the delay; a second check on the main thread
        // follows, because a connect may land in between.
        if (ProtocolCoordinator.autoStartGen.get() != myGen) {
            Log.i("ProtocolCoordinator", "soft-retry superseded — dropping")
            return
        }
        // Re-check the cached revocation before a walk.
        if (DeviceStatusStore.cachedStatus(ctx) == DeviceStatusStore.Status.REVOKED) {
            withContext(Dispatchers.Main.immediate) { ProtocolCoordinator.enterRevokedTerminal() }
            return
        }
        // The cached subscription may have turned terminal after the original walk was kicked;
        // never re-walk then.
        if (SubscriptionStatusStore.bringUpVerdict(ctx) ==
            SubscriptionStatusStore.GateVerdict.BLOCKED
        ) {
            Log.w("ProtocolCoordinator", "soft-retry: subscription cached-terminal — refusing re-walk")
            withContext(Dispatchers.Main.immediate) {
                ProtocolCoordinator.applyState(
                    ConnectionState.DISCONNECTED,
                    true,
                )
            }
            return
        }
        withContext(Dispatchers.Main.immediate) {
            // Re-check the generation and the current connection state on the main thread.
            val go =
                softRetryShouldProceed(
                    myGen,
                    ProtocolCoordinator.autoStartGen.get(),
                    VpnSharedState.connectionState.value,
                )
            // Re-walks the config passed in, which the disposition took from activeConfig when it
            // scheduled the retry.
            if (go) ProtocolCoordinator.beginConnect(ctx, cfg)
        }
    }

    // Forces DISCONNECTED and stops the engine if a disconnect of this epoch never completes.
    private suspend fun armDisconnectWatchdog(epoch: Long) {
        // Acts only if no state change happened since the disconnect captured its epoch and the
        // state still reads DISCONNECTING.
        delay(DISCONNECT_WATCHDOG_MS)
        if (stateEpoch.get() != epoch) return
        if (VpnSharedState.connectionState.value != ConnectionState.DISCONNECTING) return

        Log.w(TAG, "disconnect watchdog fired — forcing DISCONNECTED (epoch=$epoch)")

        applyState(ConnectionState.DISCONNECTED, true)

        EngineIpc.command("stopVpn") { engine -> engine.stopVpn() }
    }

    private suspend fun bindToService(
        gate: Job,
        cls: Class<out BaseEngineVpnService>,
        ctx: Context,
    ) {
        // Wait until the gate opens; a failure here drops the queued bind.
        try {
            // Cancellation of this job by disconnect surfaces as an exception here and drops the
            // queued bind.
            gate.join()
        } catch (e: Throwable) {
            return
        }
        // A later beginConnect for another engine class supersedes this queued bind.
        if (activeServiceClass != cls) {
            Log.i(TAG, "queued bindToService(${cls.simpleName}): activeServiceClass changed — drop")
            return
        }
        doBind(ctx, cls)
        pendingBindJob = null
    }

    private suspend fun disconnectInternalDelay() {
        delay(INTERNAL_DELAY_MS)
        // Opening the gate lets binds queued by beginConnect proceed and clears
        // disconnectInFlight.
        releaseDisconnectGate()
    }

    private suspend fun dispositionChainTerminal(
        ctx: Context,
        reason: String,
        walkFails: Int,
        dispositionGen: Long,
    ) {
        // A fresh device status decides. Revoked stops retrying and sets the error reason without
        // changing state; otherwise a soft retry follows while under the ceiling, and above it
        // nothing more happens.
        val ds = DeviceStatusStore.refresh(ctx)
        when {
            ds.isRevoked -> {
                Log.w(TAG, "walk terminal ($reason): device-status REVOKED (${ds.reason}) — re-login required")

                // Bumping the generation makes any other pending retry drop itself.
                autoStartGen.incrementAndGet()
                cancelSoftRetry()
                VpnSharedState.lastErrorReason.value =
                    ErrorReason.DEVICE_REVOKED
            }
            walkFails < SOFT_RETRY_WALK_CEILING -> {
                Log.i(TAG, "walk terminal ($reason): device active/unknown (walk #$walkFails) — soft-retry")
                // The delay is 5 s doubled per earlier failure, capped at 60 s; for example,
                // walkFails 3 gives 40 s and 4 gives 60 s. Without an active config no retry is
                // scheduled.
                scheduleSoftRetry(minOf(5_000L shl walkFails, 60_000L), walkFails, dispositionGen, ctx, activeConfig ?: return)
            }
            else -> {
                Log.w(TAG, "walk terminal ($reason): device active/unknown, ceiling ($walkFails) reached — stop")
            }
        }
    }

    private suspend fun earlyRevokePollTerminal() {
        enterRevokedTerminal()
    }

    private suspend fun earlyRevokeStatus(ctx: Context): DeviceStatusStore.Result =
        DeviceStatusStore.refresh(ctx)

    /**
     * Refreshes device status and enters the revoked terminal when revoked; any other result
     * changes nothing.
     */
    private suspend fun kickDeviceStatusRefresh(ctx: Context) {
        val ds = DeviceStatusStore.refresh(ctx)
        if (ds.isRevoked) {
            Log.w(TAG, "device-status refresh → REVOKED (${ds.reason}) — forcing terminal re-login")
            enterRevokedTerminal()
        }
    }

    private suspend fun kickSubscriptionRefresh(ctx: Context) {
        SubscriptionStatusStore.refresh(ctx, true)
    }

    @Suppress("CognitiveComplexMethod", "CyclomaticComplexMethod")
    internal suspend fun CoroutineScope.healthCheckerLoop() {
        // Ticks at a screen-dependent interval. Ticks outside CONNECTED skip all work and keep the
        // counters as they were.
        while (isActive) {
            val ctx = appContext ?: return
            delay(healthProbeIntervalMs(isScreenOn(ctx)))
            if (VpnSharedState.connectionState.value != ConnectionState.CONNECTED) continue

            val down = sessionDownBytes()
            val up = sessionUpBytes()
            val now = System.currentTimeMillis()
            // Deltas are taken against the previous tick. Right after startHealthChecker zeroes
            // the baselines, the first delta equals the whole session count.
            val downDelta = down - lastHealthDownlink
            val upDelta = up - lastHealthUplink

            // A strangled tick is only logged and counted; it never mutates
            // VpnSharedState. The liveness probe below remains the single teardown gate.
            if (tickLooksStrangled(downDelta, upDelta)) {
                // The count resets after reaching STRANGLE_TICKS_TO_DECLARE, and any non-strangled
                // tick also resets it.
                strangleTicks++
                Log.w("ProtocolCoordinator", "health-tick: demand going unanswered (down=$downDelta up=$upDelta) — strangled tick " +
                    "$strangleTicks/$STRANGLE_TICKS_TO_DECLARE")
                if (strangleTicks >= STRANGLE_TICKS_TO_DECLARE) {
                    Log.w("ProtocolCoordinator", "health-tick: $strangleTicks consecutive strangled ticks " +
                        "(down=$downDelta up=$upDelta) — NOT a teardown; the probe remains the only teardown gate")
                    strangleTicks = 0
                }
            } else {
                strangleTicks = 0
            }

            if (trafficMaySilenceProbe(downDelta, upDelta)) {
                // Traffic that may silence the probe skips it and counts the tick as healthy.
                lastHealthDownlink = down
                lastHealthUplink = up
                healthCheckFailCount = 0
                lastTrafficSeenAtMs = now
                lastHealthDecisionAtMs = now
                continue
            }

            lastHealthDownlink = down
            lastHealthUplink = up
            // Dead and Unknown both map to latency -1 for healthTickDecision.
            val verdict = EngineIpc.probe()
            val lat = when (verdict) {
                is ProbeVerdict.Alive -> verdict.rttMs
                is ProbeVerdict.Dead, is ProbeVerdict.Unknown -> -1L
            }
            val decision = healthTickDecision(lat)
            // How many failed probes declare death depends on whether the armed
            // window has delivered any downlink bytes yet.
            val failsToDeclareDead = probeFailsToDeclareDead(down > armedDownlink)
            // The outcome carries the updated consecutive fail count, the decision time and
            // whether death has been reached.
            val outcome = applyHealthTick(
                decision, healthCheckFailCount, System.currentTimeMillis(),
                failsToDeclareDead,
            )
            lastHealthDecisionAtMs = outcome.reportedAtMs
            healthCheckFailCount = outcome.failCount
            if (outcome.decision == HealthTickDecision.ALIVE_PROBED) {
                Log.i("ProtocolCoordinator", "health-tick: probe OK ${lat}ms")
            }
            if (outcome.decision == HealthTickDecision.ALIVE_PROBED) {
                lastTrafficSeenAtMs = now
            } else if (outcome.decision == HealthTickDecision.DEAD_TICK) {
                Log.w("ProtocolCoordinator", "tunnel health probe FAIL #$healthCheckFailCount (latency=-1)")
                // A bounded, rate-limited revoke poll runs on exactly the second consecutive
                // failure. If it goes terminal the loop ends.
                if (healthCheckFailCount == 2 && earlyRevokePollTriggersTerminal(ctx)) {
                    return
                }
                // On death a failure row is emitted and the chain advances; if it cannot, the
                // terminal disposition retracts the engine. The loop ends either way, so
                // startHealthChecker must run again for a new checker.
                if (outcome.deathReached) {
                    healthCheckFailCount = 0
                    Log.w("ProtocolCoordinator", "tunnel health probe: ${outcome.failCount} consecutive fail(s) — chain advance" +
                        if (down > armedDownlink) "" else " (arm never delivered a byte — one miss is enough)")
                    emitArmDeathRow("tunnel_health_probe_failed")
                    if (!tryAdvanceChain("tunnel_health_probe_failed")) {
                        Log.w("ProtocolCoordinator", "tunnel health probe: chain advance refused — terminal disposition")
                        dispositionChainTerminal("tunnel_health_probe_failed", true)
                    }
                    return
                }
            }
        }
    }

    internal suspend fun CoroutineScope.runTrafficPoll(
        deadlineMs: Long,
        pollIntervalMs: Long,
        connectStartedAtMs: Long,
        ctx: Context,
        config: ServerConfig,
    ) {
        // Absolute deadline: with, say, a 10000 ms deadline and the 500 ms interval, the poll gets
        // about 20 ticks.
        val trafficPollDeadlineAbs = System.currentTimeMillis() + deadlineMs
        // Baseline taken at the first observed downlink byte; payload confirmation
        // is judged by the growth since that point, not by absolute counters.
        var firstActivityDownlinkMs = 0L
        var firstActivityBaseBytes = 0L
        var firstActivityUpBaseBytes = 0L
        while (isActive && System.currentTimeMillis() < trafficPollDeadlineAbs) {
            delay(pollIntervalMs)
            // A false flag means the arm was superseded or already judged, and the poll quits
            // without a verdict.
            if (!ProtocolCoordinator.pendingSuccessReady) {
                return
            }
            val up = ProtocolCoordinator.sessionUpBytes()
            val down = ProtocolCoordinator.sessionDownBytes()
            // Confirmation is computed before the baseline is captured. On the tick that first
            // sees downlink, the baselines are still null and the elapsed time is 0.
            val confirmed = payloadConfirmed(
                down,
                if (firstActivityDownlinkMs > 0L) firstActivityBaseBytes else null,
                if (firstActivityDownlinkMs > 0L) System.currentTimeMillis() - firstActivityDownlinkMs else 0L,
                up,
                if (firstActivityDownlinkMs > 0L) firstActivityUpBaseBytes else null,
            )
            // The baseline is captured once, at the first tick with non-zero downlink.
            if (down > 0L && firstActivityDownlinkMs == 0L) {
                firstActivityDownlinkMs = System.currentTimeMillis()
                firstActivityBaseBytes = down
                firstActivityUpBaseBytes = up
            }

            if (confirmed) {
                // Real payload is flowing — any pending multi-hop fallback is obsolete.
                ProtocolCoordinator.multihopFallbackConfig = null
                // Marks the activity time used later for silence checks and by the next
                // startTrafficPoll.
                ProtocolCoordinator.lastArmActivityAtMs = System.currentTimeMillis()
                val nowMs = System.currentTimeMillis()
                val startedAtMs = if (connectStartedAtMs > 0L) connectStartedAtMs else nowMs
                val connectDurationMs = if (connectStartedAtMs > 0L) nowMs - connectStartedAtMs else null
                val verdict = EngineIpc.probe()
                val rttMs = when (verdict) {
                    is ProbeVerdict.Alive -> verdict.rttMs
                    is ProbeVerdict.Dead, is ProbeVerdict.Unknown -> -1L
                }
                // An RTT outside 0..60000 ms, including the -1 of a dead or unknown probe, is
                // reported as null.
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
                // Success resets the backoff, clears the pending arm and hands over to the health
                // checker.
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
        // At the deadline, a state other than CONNECTED (paused or torn down) ends the poll
        // without a failure row.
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
        // With both counters at zero, a fresh device-status refresh runs first; revoked ends in
        // the revoked terminal.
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
            // Null when the arm never had confirmed activity. silenceVerdict uses it to tell an
            // idle tunnel from one that went silent after moving bytes.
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
        // Only a positive RTT rescues; 0 or -1 falls through to the dead-arm path. The flag is
        // checked again because the probe suspends and the arm may have been replaced meanwhile.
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
                bytesUpSession = EngineIpc.sessionUplinkBlocking(),
                bytesDownSession = EngineIpc.sessionDownlinkBlocking(),
                isMultihop = ProtocolCoordinator.activeMultihopEntry != null,
                entryNodeId = ProtocolCoordinator.activeMultihopEntry,
            )
        } catch (e: Throwable) {
            Log.w(TAG, "conn_event traffic-poll timeout threw: ${e.message}")
        }
        // Pending state is cleared before handing over, so the next arm starts without leftovers
        // from this one.
        ProtocolCoordinator.pendingSuccessReady = false
        ProtocolCoordinator.pendingTelemetryConfig = null
        ProtocolCoordinator.pendingConnectStartedAtMs = 0L
        // Fallback order: the next chain candidate, then the multihop single-hop fallback, then a
        // terminal disposition that retracts the engine.
        if (ProtocolCoordinator.tryAdvanceChain("no_traffic_after_connect")) {
            VpnSharedState.lastErrorReason.value = null
        } else if (ProtocolCoordinator.multihopFallbackConfig != null) {
            val fallback = ProtocolCoordinator.multihopFallbackConfig
            // Cleared before connecting, so a multihop arm falls back to single-hop at most once.
            ProtocolCoordinator.multihopFallbackConfig = null
            Log.w(TAG, "multi-hop no_traffic — single-hop fallback to ${fallback?.serverId}")
            val appCtx = ProtocolCoordinator.appContext
            if (fallback != null && appCtx != null) {
                ProtocolCoordinator.connectSingleHop(appCtx, fallback)
            }
        } else {
            Log.w(TAG, "all transports no_traffic_after_connect — terminal disposition via device-status")
            ProtocolCoordinator.dispositionChainTerminal("no_traffic_after_connect", true)
        }
    }

    /**
     * Fast health check after a confirmed network handover. Rebinds when the tun
     * MTU does not fit the new transport; otherwise probes and reconnects if the
     * tunnel is dead.
     */
    suspend fun triggerImmediateProbe(transportHint: String? = null) {
        // A freshly bound network has to fit the tun's MTU. If it doesn't, a probe
        // over the old tunnel can't tell us anything useful, so rebind instead.
        val ctx = ProtocolCoordinator.appContext
        // Without a context the MTU check is skipped and only the probe runs.
        if (ctx != null) {
            val actual = detectNetworkType(ctx)
            // resolveHandoverTransport combines the caller's hint with the detected network type.
            val transport = resolveHandoverTransport(transportHint, actual)
            val currentMtu = ProtocolCoordinator.activeTunMtu()
            // Without a readable MTU and a recorded transport we cannot tell
            // whether the tun fits; leave that case to the probe.
            if (currentMtu == null && ProtocolCoordinator.establishedNetworkType == null) {
                Log.w(TAG, "handover: tun MTU unreadable and no established transport recorded — leaving it to the probe")
            }
            // When the MTU does not fit the transport, the current candidate is re-armed instead
            // of probed.
            if (shouldRebindForMtu(
                    currentTunMtu = currentMtu,
                    establishedNetworkType = ProtocolCoordinator.establishedNetworkType,
                    networkType = transport,
                )
            ) {
                Log.w(
                    TAG,
                    "handover: tun MTU " + (currentMtu ?: "?") + " does not fit $transport (want ${tunMtuForNetwork(transport)}) — rebinding, not probing",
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
        // A positive RTT resets the health fail count, and -1 (dead or unknown) re-arms the
        // current candidate. An Alive verdict of 0 ms does neither.
        if (rtt > 0) {
            Log.i(TAG, "immediate probe OK (${rtt}ms) — tunnel survived network change")
            ProtocolCoordinator.healthCheckFailCount = 0
        } else if (rtt == -1L) {
            Log.w(TAG, "immediate probe FAIL — reconnecting engine")
            val ctx = ProtocolCoordinator.appContext ?: return
            ProtocolCoordinator.reconnectCurrentCandidate(ctx)
        }
    }
}
