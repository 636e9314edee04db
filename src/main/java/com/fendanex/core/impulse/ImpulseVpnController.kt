package com.fendanex.core.impulse

import com.fendanex.data.model.ConnectionState
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * True when the VPN is still paused for a stealth app ([pausedForApp] set and
 * [state] is PAUSED), so a VPN revoke should be answered with a resume.
 */
internal fun stealthPauseNeedsResumeOnRevoke(
    state: ConnectionState,
    pausedForApp: String?,
): Boolean = pausedForApp != null && state == ConnectionState.PAUSED

/**
 * Stealth ("Impulse") controller: a foreground service that watches which app is in front and
 * pauses the tunnel while a bypass app is there, resuming it when that app leaves. Needs usage
 * access; when it is revoked the controller resumes a tunnel it paused and stops.
 */
class ImpulseVpnController : android.app.Service() {

    enum class State { STOPPED, WATCHING, PAUSED_FOR_APP }

    private val notificationManager by lazy { getSystemService(android.app.NotificationManager::class.java) }
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default)
    private var loop: kotlinx.coroutines.Job? = null
    @Volatile private var pausedForApp: String? = null

    override fun onBind(intent: android.content.Intent?): android.os.IBinder? = null

    override fun onStartCommand(intent: android.content.Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        notificationManager?.createNotificationChannel(com.fendanex.core.engine.NotificationFactory.createVpnChannel())
        val notification = com.fendanex.core.engine.NotificationFactory.createImpulseVpnBuilder(this)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setOngoing(true)
            .build()
        startForeground(FOREGROUND_ID, notification)
        if (intent?.action == ACTION_RECHECK) scope.launch { tick() }
        if (loop?.isActive != true) {
            loop = scope.launch {
                while (isActive) {
                    tick()
                    kotlinx.coroutines.delay(POLL_MS)
                }
            }
        }
        _state.value = if (pausedForApp != null) State.PAUSED_FOR_APP else State.WATCHING
        return START_STICKY
    }

    /** One look at the app in front: pause for a bypass app, resume when it has left. */
    private fun tick() {
        val connection = com.fendanex.core.engine.VpnSharedState.connectionState.value
        if (!ForegroundAppDetector.hasPermission(this)) {
            if (stealthPauseNeedsResumeOnRevoke(connection, pausedForApp)) resumeTunnel()
            android.util.Log.w(TAG, "usage access revoked — stopping")
            BypassAppsStorage.setStealthDisabledByPermissionRevoke(this, true)
            PermissionRevokeNotifier.notify(this)
            stopSelf()
            return
        }
        if (!BypassAppsStorage.isImpulseEnabled(this) ||
            BypassAppsStorage.getModeType(this) != BypassAppsStorage.ModeType.STEALTH
        ) {
            if (pausedForApp != null) resumeTunnel()
            return
        }
        val front = ForegroundAppDetector.foregroundPackage(this) ?: return
        val bypass = BypassAppsStorage.getBypassApps(this)
        val paused = pausedForApp
        if (front in bypass) {
            if (paused == null && connection == com.fendanex.data.model.ConnectionState.CONNECTED) {
                android.util.Log.i(TAG, "bypass app in front — pausing tunnel")
                if (com.fendanex.core.engine.EngineIpc.command("pauseVpn") { it.pauseVpn() }) {
                    pausedForApp = front
                    _state.value = State.PAUSED_FOR_APP
                }
            }
        } else if (paused != null && front != packageName) {
            resumeTunnel()
        }
    }

    private fun resumeTunnel() {
        android.util.Log.i(TAG, "bypass app left — resuming tunnel")
        com.fendanex.core.engine.EngineIpc.command("resumeVpn") { it.resumeVpn() }
        pausedForApp = null
        _state.value = State.WATCHING
    }

    override fun onDestroy() {
        if (pausedForApp != null) resumeTunnel()
        scope.cancel()
        _state.value = State.STOPPED
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ImpulseVpnController"
        private const val ACTION_STOP = "com.fendanex.impulse.STOP"
        private const val ACTION_RECHECK = "com.fendanex.impulse.RECHECK"
        private const val FOREGROUND_ID = 4230
        private const val POLL_MS = 1_500L

        private val _state = kotlinx.coroutines.flow.MutableStateFlow(State.STOPPED)
        val state: kotlinx.coroutines.flow.StateFlow<State> = _state

        fun start(context: android.content.Context) {
            val intent = android.content.Intent(context, ImpulseVpnController::class.java)
            runCatching { context.startForegroundService(intent) }
                .onFailure { android.util.Log.w(TAG, "start refused: ${it.message}") }
        }

        fun stop(context: android.content.Context) {
            if (_state.value == State.STOPPED) return
            runCatching {
                context.startService(
                    android.content.Intent(context, ImpulseVpnController::class.java).setAction(ACTION_STOP),
                )
            }
        }

        /** Looks at the app in front now (after a permission or list change). */
        fun recheckNow(context: android.content.Context) {
            if (_state.value == State.STOPPED) return
            runCatching {
                context.startService(
                    android.content.Intent(context, ImpulseVpnController::class.java).setAction(ACTION_RECHECK),
                )
            }
        }
    }
}
