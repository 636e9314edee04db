/*
 * Runs as a foreground service that polls the app in front every 1.5 seconds. In stealth mode it
 * pauses the shared VPN tunnel through engine IPC while a listed bypass app is in front, and
 * resumes it once some other app comes forward. pausedForApp is the only record of a pause this
 * service made: every resume path clears it and sets the companion state flow back to WATCHING.
 * Callers use start, stop and recheckNow, and the last two do nothing while the published state is
 * STOPPED. If usage access is lost, tick undoes its own pause, flags storage, posts the revoke
 * notice and stops the service.
 */
package com.fendanex.core.impulse

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.fendanex.core.engine.EngineIpc
import com.fendanex.core.engine.NotificationFactory
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.data.model.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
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
class ImpulseVpnController : Service() {

    /**
     * Published through the companion flow. PAUSED_FOR_APP tracks pausedForApp being non-null, as
     * set by tick, resumeTunnel and onStartCommand.
     */
    enum class State { STOPPED, WATCHING, PAUSED_FOR_APP }

    private val notificationManager by lazy { getSystemService(NotificationManager::class.java) }
    /**
     * With SupervisorJob, one failing child coroutine does not cancel the polling loop. onDestroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loop: Job? = null
    /**
     * Written from coroutines on Dispatchers.Default and read on the main thread in onStartCommand
     * and onDestroy, hence volatile. Null means this service has no pause outstanding.
     */
    @Volatile private var pausedForApp: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop arrives through startService, so the service stops without posting its
        // notification. onDestroy still resumes any pause it made.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        notificationManager?.createNotificationChannel(NotificationFactory.createVpnChannel())
        val notification = NotificationFactory.createImpulseVpnBuilder(this)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setOngoing(true)
            .build()
        // Called on every non-stop start, because start() uses startForegroundService and the
        // system expects the service to go foreground promptly.
        startForeground(FOREGROUND_ID, notification)
        // A recheck runs one extra tick now, next to the loop, instead of waiting up to POLL_MS.
        if (intent?.action == ACTION_RECHECK) scope.launch { tick() }
        // Keeps a single polling loop. Repeated start or recheck intents reuse the running one.
        if (loop?.isActive != true) {
            loop = scope.launch {
                while (isActive) {
                    tick()
                    delay(POLL_MS)
                }
            }
        }
        // The published state is derived again on each start, so a start during a pause still
        // reports PAUSED_FOR_APP.
        _state.value = if (pausedForApp != null) State.PAUSED_FOR_APP else State.WATCHING
        return START_STICKY
    }

    /** One look at the app in front: pause for a bypass app, resume when it has left. */
    private fun tick() {
        val connection = VpnSharedState.connectionState.value
        // Permission is checked before anything else. Without usage access the front app cannot be
        // read, so the service gives up rather than polling blindly.
        if (!ForegroundAppDetector.hasPermission(this)) {
            if (stealthPauseNeedsResumeOnRevoke(connection, pausedForApp)) resumeTunnel()
            Log.w(TAG, "usage access revoked — stopping")
            BypassAppsStorage.setStealthDisabledByPermissionRevoke(this, true)
            PermissionRevokeNotifier.notify(this)
            stopSelf()
            return
        }
        // When stealth is switched off or the mode is no longer STEALTH, it only undoes its own
        // pause and keeps running idle.
        if (!BypassAppsStorage.isImpulseEnabled(this) ||
            BypassAppsStorage.getModeType(this) != BypassAppsStorage.ModeType.STEALTH
        ) {
            if (pausedForApp != null) resumeTunnel()
            return
        }
        // An unknown front app skips this tick and leaves any pause as it is.
        val front = ForegroundAppDetector.foregroundPackage(this) ?: return
        val bypass = BypassAppsStorage.getBypassApps(this)
        val paused = pausedForApp
        if (front in bypass) {
            // It pauses only from CONNECTED and only once, and records the pause only when the
            // command returns true, so a failed pause is retried next tick. Switching from one
            // bypass app to another keeps the existing pause.
            if (paused == null && connection == ConnectionState.CONNECTED) {
                Log.i(TAG, "bypass app in front — pausing tunnel")
                if (EngineIpc.command("pauseVpn") { it.pauseVpn() }) {
                    pausedForApp = front
                    _state.value = State.PAUSED_FOR_APP
                }
            }
        } else if (paused != null && front != packageName) {
            resumeTunnel()
        }
    }

    private fun resumeTunnel() {
        Log.i(TAG, "bypass app left — resuming tunnel")
        // pausedForApp is cleared whatever the command returns.
        EngineIpc.command("resumeVpn") { it.resumeVpn() }
        pausedForApp = null
        _state.value = State.WATCHING
    }

    override fun onDestroy() {
        // Resuming happens before the scope is cancelled, so a tunnel this service paused is not
        // left paused after it ends.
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

        private val _state = MutableStateFlow(State.STOPPED)
        val state: StateFlow<State> = _state

        fun start(context: Context) {
            val intent = Intent(context, ImpulseVpnController::class.java)
            // startForegroundService can throw when the system refuses the start. The failure is
            // only logged and the state stays STOPPED.
            runCatching { context.startForegroundService(intent) }
                .onFailure { Log.w(TAG, "start refused: ${it.message}") }
        }

        fun stop(context: Context) {
            // Skipped when nothing is running, so a stop request never starts the service just to
            // stop it.
            if (_state.value == State.STOPPED) return
            runCatching {
                context.startService(
                    Intent(context, ImpulseVpnController::class.java).setAction(ACTION_STOP),
                )
            }
        }

        /** Looks at the app in front now (after a permission or list change). */
        fun recheckNow(context: Context) {
            if (_state.value == State.STOPPED) return
            runCatching {
                context.startService(
                    Intent(context, ImpulseVpnController::class.java).setAction(ACTION_RECHECK),
                )
            }
        }
    }
}
