/*
 * Runs a VPN session in the service process. A CONNECT intent is parsed into a config and
 * split-tunnel settings, the service goes foreground, and one connect job stops any previous
 * session, builds the TUN and starts the core through the subclass. Every state change goes
 * through setState, which stores the state and tells each registered callback under the callbacks
 * lock; a stats loop pushes session byte counts once a second while CONNECTED. Pause and resume
 * arrive by intent or binder and are chained through inOrder, so they run in arrival order, using
 * the warm engine when the subclass offers one. Disconnect, revoke and destroy share
 * teardownEngine, and native overrides travel from the sender's registry to this one on the
 * CONNECT intent.
 */
package com.fendanex.core.engine

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.RemoteCallbackList
import android.net.VpnService
import android.util.Log
import app.tunnel.WarmEngine
import com.fendanex.core.telemetry.detectNetworkType
import com.fendanex.core.telemetry.tunMtuForNetwork
import com.fendanex.core.water.NativeConfigOverrideRegistry
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ServerConfig
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicInteger

/**
 * The VpnService shell both engines run in (the `:engine` process): reads the CONNECT intent,
 * builds the TUN (split tunnel by mode), holds the foreground notification, starts and stops
 * the native core through the abstract members, and answers the main process over
 * [IEngineService], pushing state and counters to every registered [IEngineCallback].
 */
abstract class BaseEngineVpnService : VpnService() {

    /**
     * Log tag of the concrete engine; every log line of this class uses it.
     */
    abstract fun getTag(): String

    /** Starts the core on [tunPfd] (still owned by this class unless the engine detaches it). */
    abstract suspend fun startEngine(config: ServerConfig, tunPfd: ParcelFileDescriptor): Boolean
    /**
     * It is called by teardownEngine, with any throw caught and logged, and by pause without a
     * warm engine inside runCatching. It can run when no core was started, as on the first
     * CONNECT.
     */
    abstract fun stopEngine()
    abstract fun engineIsRunning(): Boolean
    /** >0 alive (ms), -1 dead, 0 no probe possible. */
    abstract fun probeTunnelHealth(): Long
    /**
     * Called with "uplink" or "downlink" by the binder's total getters. querySessionBytes gets the
     * same arguments from the session getters and from the stats loop, which counts a throw as 0.
     */
    abstract fun queryEngineStats(direction: String): Long
    abstract fun querySessionBytes(direction: String): Long

    /** The warm-tunnel controller, null when the engine cannot pause warm. */
    open fun warmEngine(): WarmEngine? = null
    /** Raw TUN fd held by the engine; -1 when none. */
    open fun warmTunRawFd(): Int = -1

    /**
     * SupervisorJob means a failing connect, stats or pause job does not cancel its siblings;
     * launched work runs on the IO pool, and onDestroy cancels the whole scope.
     */
    protected val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** The last pause or resume: the next one waits for it, so they run in the order they came. */
    private var pauseResumeJob: Job? = null

    /**
     * Set by connect before the TUN exists and cleared by disconnect; resume restarts the core
     * with it. A failed establish leaves it set while vpnInterface stays null.
     */
    @Volatile var currentConfig: ServerConfig? = null
        protected set
    /**
     * The TUN descriptor. Only closeTun clears and closes it, and resume reuses it to restart the
     * core after a pause that stopped the core.
     */
    @Volatile var vpnInterface: ParcelFileDescriptor? = null
        protected set
    /**
     * True from the start of connect until startEngine returns, establish fails, or disconnect
     * runs.
     */
    @Volatile var isConnectInFlight: Boolean = false
        protected set

    /**
     * Written only in setState, under the callbacks lock.
     */
    @Volatile private var state: ConnectionState = ConnectionState.DISCONNECTED
    /**
     * Cleared on each connect and set by reportEngineFault.
     */
    @Volatile private var lastError: String? = null
    /**
     * Not reset by disconnect, so it keeps the id of the last CONNECT.
     */
    @Volatile private var activeConnectId: Long = 0L
    @Volatile private var connectJob: Job? = null
    @Volatile private var statsJob: Job? = null
    /**
     * Split-tunnel mode from the last CONNECT. Besides shaping the TUN, a non-null value lets
     * IMPULSE_PAUSE through even when impulse is off.
     */
    @Volatile private var bypassMode: String? = null
    @Volatile private var bypassApps: List<String> = emptyList()
    @Volatile private var vpnOnlyApps: List<String> = emptyList()
    @Volatile private var impulseEnabled: Boolean = false
    /**
     * RemoteCallbackList drops callbacks whose process has died; its monitor also serialises
     * setState and broadcast.
     */
    private val callbacks = RemoteCallbackList<IEngineCallback>()
    /**
     * The same counter is passed to every probeBounded call, so its value carries from one probe
     * to the next.
     */
    private val probeStuck = AtomicInteger()
    private val gson = Gson()

    private val binder = object : IEngineService.Stub() {
        override fun getEnginePid(): Int = Process.myPid()
        override fun getUplink(): Long = queryEngineStats("uplink")
        override fun getDownlink(): Long = queryEngineStats("downlink")
        override fun getSessionUplink(): Long = querySessionBytes("uplink")
        override fun getSessionDownlink(): Long = querySessionBytes("downlink")
        // runBlocking holds the binder thread until the bounded probe ends; probe events are
        // logged as warnings.
        override fun probeTunnel(): Long = runBlocking {
            probeBounded(probeStuck, onEvent = { Log.w(getTag(), it) }) { probeTunnelHealth() }
        }
        // These run on binder threads: pause and resume queue their work through inOrder, and
        // disconnect launches its teardown, so each call returns at once.
        override fun stopVpn() = disconnect("stopVpn")
        override fun pauseVpn() = pause()
        override fun resumeVpn() = resume()
        override fun registerCallback(callback: IEngineCallback?) {
            if (callback != null) callbacks.register(callback)
        }
        override fun unregisterCallback(callback: IEngineCallback?) {
            if (callback != null) callbacks.unregister(callback)
        }
        override fun getActiveConnectId(): Long = this@BaseEngineVpnService.activeConnectId
        // The state is sent as an ordinal, as in onStateChanged, so the order of ConnectionState
        // is something both processes read alike.
        override fun getConnectionState(): Int = state.ordinal
        override fun getLastError(): String? = this@BaseEngineVpnService.lastError
    }

    override fun onBind(intent: Intent?): IBinder? =
        // The system binds with android.net.VpnService; everyone else gets the engine binder.
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    /**
     * A restart with a null intent matches no branch and returns START_NOT_STICKY, as do every
     * action other than CONNECT and a CONNECT whose config is unreadable.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                val config = try {
                    // A missing extra makes fromJson return null, and malformed JSON throws; both
                    // end at the null check below.
                    gson.fromJson(intent.getStringExtra(EXTRA_CONFIG_JSON), ServerConfig::class.java)
                } catch (e: Exception) {
                    Log.e(getTag(), "CONNECT: unreadable config: ${e.message}"); null
                }
                // The fault is reported before goForeground, so this intent never puts the service
                // in the foreground.
                if (config == null) {
                    reportEngineFault("CONNECT without a config")
                    return START_NOT_STICKY
                }
                // These fields are stored before connect because establishTun reads them; pause
                // later reads impulseEnabled and bypassMode.
                bypassMode = intent.getStringExtra(EXTRA_BYPASS_MODE)
                bypassApps = intent.getStringArrayListExtra(EXTRA_BYPASS_APPS_LIST) ?: emptyList()
                vpnOnlyApps = intent.getStringArrayListExtra(EXTRA_VPN_ONLY_APPS) ?: emptyList()
                impulseEnabled = intent.getBooleanExtra(EXTRA_IMPULSE_ENABLED, false)
                // Publishes or clears this engine's native override before the core can start.
                applyNativeOverrideExtras(intent)
                // The id is 0 when the extra is absent.
                val connectId = intent.getLongExtra(EXTRA_CONNECT_ID, 0L)
                goForeground()
                connect(config, connectId)
                return START_STICKY
            }
            ACTION_DISCONNECT -> disconnect("DISCONNECT intent")
            // Pause is ignored unless impulse was enabled or a split-tunnel mode came with the
            // last CONNECT. Resume has no such check, but it returns early unless the state is
            // PAUSED.
            ACTION_IMPULSE_PAUSE -> if (impulseEnabled || bypassMode != null) pause()
            ACTION_IMPULSE_RESUME -> resume()
        }
        return START_NOT_STICKY
    }

    /**
     * CONNECTING is reported on the caller's thread; the launched job does the rest, so this call
     * returns before the TUN exists.
     */
    private fun connect(config: ServerConfig, connectId: Long) {
        val previous = connectJob
        isConnectInFlight = true
        activeConnectId = connectId
        lastError = null
        setState(ConnectionState.CONNECTING, "connecting ${config.protocol}")
        connectJob = serviceScope.launch {
            // Joining waits until the old job has fully ended, so two connect jobs never set up
            // the core at the same time.
            previous?.cancel()
            previous?.join()
            // A new CONNECT replaces the running session.
            teardownEngine()
            // This is set before the TUN exists, so a failed establish leaves the config set with
            // vpnInterface null.
            currentConfig = config
            val pfd = try {
                establishTun()
            } catch (e: Exception) {
                Log.e(getTag(), "establish threw: ${e.message}"); null
            }
            // Builder.establish gives null when the app is not prepared as the VPN, and a throw is
            // folded into the same null.
            if (pfd == null) {
                isConnectInFlight = false
                reportEngineFault(ENGINE_ERR_ESTABLISH_NULL)
                return@launch
            }
            // The TUN is stored before startEngine, so teardown can close it even if the start
            // fails.
            vpnInterface = pfd
            val ok = try {
                startEngine(config, pfd)
            } catch (e: Exception) {
                Log.e(getTag(), "startEngine threw: ${e.javaClass.simpleName}: ${e.message}"); false
            }
            // The flag is cleared before the isActive check, so a cancelled attempt does not leave
            // it set.
            isConnectInFlight = false
            // A CancellationException thrown inside startEngine is caught above as an Exception
            // and gives ok = false; this check then returns without reporting a start failure.
            if (!isActive) return@launch
            if (ok) {
                setState(ConnectionState.CONNECTED, "engine started")
                startStatsPush()
            } else {
                // On a failed start the TUN is closed, so no interface stays up without a core
                // behind it.
                closeTun()
                reportEngineFault("engine start failed (${config.protocol})")
            }
        }
    }

    /** TUN with the MTU of the current network; STEALTH bypasses apps, ECONOMY tunnels only the listed ones. */
    private fun establishTun(): ParcelFileDescriptor? {
        // The network type is detected once for each establish, and the MTU follows from it.
        val mtu = tunMtuForNetwork(detectNetworkType(this))
        // Full IPv4 and IPv6 default routes with one local address each, so all traffic enters the
        // TUN unless an app is excluded below.
        val builder = Builder()
            .setSession("Fendanex")
            .setMtu(mtu)
            .addAddress(TUN_LOCAL_ADDRESS, 32)
            .addAddress(TUN_LOCAL_ADDRESS_V6, 128)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer(TUN_DNS)
        val allowed = vpnOnlyApps.filter { it != packageName }
        // A Builder cannot mix allowed and disallowed apps, hence two exclusive branches. Example:
        // ECONOMY with vpnOnly = [this package] filters to an empty list, so the else branch runs
        // and tunnels every app but this one.
        if (bypassMode == MODE_ECONOMY && allowed.isNotEmpty()) {
            // runCatching skips a package the builder rejects, such as one that is not installed,
            // instead of failing the whole TUN.
            allowed.forEach { pkg -> runCatching { builder.addAllowedApplication(pkg) } }
        } else {
            // The engine's own sockets never go through its own TUN.
            runCatching { builder.addDisallowedApplication(packageName) }
            // STEALTH adds the user's bypass apps to the exclusions; any other mode, null
            // included, excludes only this package.
            if (bypassMode == MODE_STEALTH) {
                bypassApps.filter { it != packageName }
                    .forEach { pkg -> runCatching { builder.addDisallowedApplication(pkg) } }
            }
        }
        // On API 29 and later a VPN network counts as metered by default, and false clears that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        Log.i(getTag(), "establish: mtu=$mtu mode=${bypassMode ?: "none"} bypass=${bypassApps.size} vpnOnly=${vpnOnlyApps.size}")
        return builder.establish()
    }

    /** Cumulative session bytes to the main process once a second while CONNECTED. */
    private fun startStatsPush() {
        // A previous loop is cancelled first, so two resumes in a row never leave two loops
        // pushing.
        statsJob?.cancel()
        statsJob = serviceScope.launch {
            // The state is checked before each delay, so one more push can still go out after the
            // state has left CONNECTED; the first push comes one interval after the start.
            while (isActive && state == ConnectionState.CONNECTED) {
                delay(STATS_PUSH_INTERVAL_MS)
                // A throw counts as 0 bytes for this push instead of ending the loop.
                val up = runCatching { querySessionBytes("uplink") }.getOrDefault(0L)
                val down = runCatching { querySessionBytes("downlink") }.getOrDefault(0L)
                broadcast { it.onStatsUpdate(up, down) }
            }
        }
    }

    /**
     * With a warm engine the core stays up and idle; without one, the core stops and the stats
     * loop is cancelled. Either way the state becomes PAUSED, even when warmUp returns 0 because
     * nothing changed.
     */
    private fun pause() {
        val warm = warmEngine()
        inOrder {
            if (warm != null) {
                val took = warm.warmUp()
                Log.i(getTag(), "pause: warm engine (${took}ms)")
            } else {
                // No warm path: the core stops, the TUN stays up, so nothing leaks in clear.
                runCatching { stopEngine() }
                statsJob?.cancel()
            }
            setState(ConnectionState.PAUSED, "paused")
        }
    }

    /** Runs [block] once the last pause or resume has ended; binder threads chain here one at a time. */
    private fun inOrder(block: suspend CoroutineScope.() -> Unit) = synchronized(this) {
        // The lock guards only the swap of the job reference; the block itself runs later on
        // serviceScope.
        val previous = pauseResumeJob
        // Each job joins the one before it, so pause, resume, pause run in that order. Join does
        // not rethrow, so a previous job that failed or was cancelled still lets the next one run.
        pauseResumeJob = serviceScope.launch { previous?.join(); block() }
    }

    /**
     * The warm hand-back is tried first. When there is no warm engine or it returns -1, the core
     * restarts on the kept TUN with the kept config.
     */
    private fun resume() {
        inOrder launch@{
            // Checked after a pause that came first has set PAUSED.
            if (state != ConnectionState.PAUSED) return@launch
            val warm = warmEngine()
            // The engine's raw TUN fd, -1 when there is none, is passed as requestAccess's action.
            // Any result of 0 or more, the 0 that WarmEngine documents for COLD included, reports
            // CONNECTED without restarting the core.
            if (warm != null && warm.requestAccess(warmTunRawFd()) >= 0L) {
                setState(ConnectionState.CONNECTED, "resumed")
                startStatsPush()
                return@launch
            }
            val config = currentConfig
            val pfd = vpnInterface
            // Guards a PAUSED state that has no kept config or TUN; it reports a fault instead of
            // starting.
            if (config == null || pfd == null) {
                reportEngineFault("resume without a session")
                return@launch
            }
            // runCatching turns a throw into a failed restart.
            val ok = runCatching { startEngine(config, pfd) }.getOrDefault(false)
            if (ok) {
                setState(ConnectionState.CONNECTED, "resumed")
                startStatsPush()
            } else {
                reportEngineFault("engine restart on resume failed")
            }
        }
    }

    /**
     * A pending connect is cancelled and DISCONNECTING is reported on the caller's thread.
     * Teardown, DISCONNECTED and leaving the foreground follow in a launched job.
     */
    private fun disconnect(why: String) {
        Log.i(getTag(), "disconnect: $why")
        connectJob?.cancel()
        isConnectInFlight = false
        setState(ConnectionState.DISCONNECTING, why)
        serviceScope.launch {
            teardownEngine()
            currentConfig = null
            setState(ConnectionState.DISCONNECTED, why)
            // The notification goes away with the foreground; stopSelf then ends the service once
            // no client is bound.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * The stats loop stops first, then the core, and the TUN is closed last. A throw from
     * stopEngine is logged, so the TUN is still closed.
     */
    private fun teardownEngine() {
        statsJob?.cancel()
        try {
            stopEngine()
        } catch (t: Throwable) {
            Log.w(getTag(), "stopEngine threw: ${t.message}")
        }
        closeTun()
    }

    private fun closeTun() {
        // The field is read and cleared before closing, so a later call finds null and closes
        // nothing.
        val pfd = vpnInterface
        vpnInterface = null
        try { pfd?.close() } catch (_: Exception) {}
    }

    /** The engine failed on its own: ERROR with [message], reported to the main process. */
    fun reportEngineFault(message: String) {
        // Only the stats loop is cancelled; the TUN and the foreground notification are left as
        // they are.
        Log.e(getTag(), "engine fault: $message")
        lastError = message
        statsJob?.cancel()
        setState(ConnectionState.ERROR, message)
    }

    private fun setState(newState: ConnectionState, message: String) {
        // Set and told under one lock: callbacks arrive in the order the states were set.
        synchronized(callbacks) {
            state = newState
            broadcast { it.onStateChanged(newState.ordinal, message) }
        }
    }

    /**
     * Holds the callbacks lock because RemoteCallbackList broadcasts must not nest. Java monitors
     * are reentrant, so the call from inside setState does not block.
     */
    private fun broadcast(block: (IEngineCallback) -> Unit) {
        synchronized(callbacks) {
            val n = callbacks.beginBroadcast()
            try {
                for (i in 0 until n) {
                    // A callback that throws is skipped, so the rest still get the event.
                    try { block(callbacks.getBroadcastItem(i)) } catch (_: Exception) {}
                }
            } finally {
                // In finally, so an interrupted loop still ends the broadcast and the next
                // beginBroadcast can start.
                callbacks.finishBroadcast()
            }
        }
    }

    private fun goForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        // Channels exist from API 26 on. Creating an existing channel again changes nothing, so
        // this can run on every CONNECT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm?.createNotificationChannel(
                android.app.NotificationChannel(VPN_CHANNEL_ID, "ExampleApp", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = Notification.Builder(this, VPN_CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setOngoing(true)
            .build()
        // Runs on every CONNECT; with the same id the notification is replaced, not added again.
        startForeground(FOREGROUND_ID, notification)
    }

    /** Publishes the override carried by the CONNECT intent into this process's registry. */
    private fun applyNativeOverrideExtras(intent: Intent) {
        // A service class with no namespace leaves the registry untouched.
        val ns = namespaceOf(javaClass) ?: return
        val id = intent.getStringExtra(EXTRA_OVERRIDE_ID)
        val json = intent.getStringExtra(EXTRA_OVERRIDE_JSON)
        // A CONNECT missing either the id or the JSON clears the namespace, so an older override
        // does not carry into the new session; the version defaults to 0.
        if (id == null || json == null) {
            NativeConfigOverrideRegistry.clear(ns)
            return
        }
        NativeConfigOverrideRegistry.publish(id, ns, json, intent.getIntExtra(EXTRA_OVERRIDE_VERSION, 0))
    }

    override fun onRevoke() {
        // Another VPN took over or the user revoked consent.
        disconnect("revoked by the system")
    }

    /**
     * Teardown runs synchronously here. Cancelling the scope also ends any queued pause or resume
     * job, and kill drops every registered callback.
     */
    override fun onDestroy() {
        connectJob?.cancel()
        teardownEngine()
        serviceScope.cancel()
        callbacks.kill()
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "com.fendanex.engine.CONNECT"
        const val ACTION_DISCONNECT = "com.fendanex.engine.DISCONNECT"
        const val ACTION_IMPULSE_PAUSE = "com.fendanex.IMPULSE_PAUSE"
        const val ACTION_IMPULSE_RESUME = "com.fendanex.IMPULSE_RESUME"
        const val EXTRA_CONFIG_JSON = "com.fendanex.engine.CONFIG_JSON"
        const val EXTRA_BYPASS_MODE = "com.fendanex.engine.BYPASS_MODE"
        const val EXTRA_BYPASS_APPS_LIST = "com.fendanex.engine.BYPASS_APPS_LIST"
        const val EXTRA_VPN_ONLY_APPS = "com.fendanex.engine.VPN_ONLY_APPS"
        const val EXTRA_IMPULSE_ENABLED = "com.fendanex.engine.IMPULSE_ENABLED"
        /** Long; the coordinator's connect id, answered by getActiveConnectId (0 = none). */
        const val EXTRA_CONNECT_ID = "com.fendanex.engine.CONNECT_ID"
        const val EXTRA_OVERRIDE_ID = "com.fendanex.engine.NATIVE_OVERRIDE_ID"
        const val EXTRA_OVERRIDE_VERSION = "com.fendanex.engine.NATIVE_OVERRIDE_VERSION"
        const val EXTRA_OVERRIDE_JSON = "com.fendanex.engine.NATIVE_OVERRIDE_JSON"

        private const val MODE_STEALTH = "STEALTH"
        private const val MODE_ECONOMY = "ECONOMY"
        private const val TUN_LOCAL_ADDRESS_V6 = "fd00:1:2:3::2"
        private const val TUN_DNS = "1.1.1.1"
        private const val VPN_CHANNEL_ID = "fendanex_vpn"
        private const val FOREGROUND_ID = 1
        /**
         * Period of the stats loop in startStatsPush.
         */
        private const val STATS_PUSH_INTERVAL_MS = 1_000L

        /** Override namespace of each engine service. */
        private fun namespaceOf(cls: Class<*>): String? = when (cls.simpleName) {
            "XrayVpnService" -> "xray"
            "RalsaVoVpnService" -> "ralsavo"
            else -> null
        }

        /** Carries this process's native override for [target]'s engine onto a CONNECT intent. */
        @JvmStatic
        fun attachNativeOverrideExtras(intent: Intent, target: Class<out BaseEngineVpnService>) {
            // Namespaces are matched by simple class name, so only the two engine classes listed
            // in namespaceOf carry an override.
            val ns = namespaceOf(target) ?: return
            // When this process has no override for the namespace, nothing is attached, and the
            // engine side then clears its registry entry.
            val override = NativeConfigOverrideRegistry.find(ns) ?: return
            intent.putExtra(EXTRA_OVERRIDE_ID, override.id)
            intent.putExtra(EXTRA_OVERRIDE_VERSION, override.version)
            // configJson is sent as its string form and the version as an int, which the engine
            // reads back with a default of 0.
            intent.putExtra(EXTRA_OVERRIDE_JSON, override.configJson.toString())
        }
    }
}
