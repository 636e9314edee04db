package com.fendanex.core.engine.impl

import logging.ErrorLogger

import app.ralsavo.XrayConfigBuilder

import com.fendanex.core.engine.AlwaysOnRouter
import com.fendanex.core.engine.BaseEngineVpnService
import com.fendanex.core.engine.SessionByteAccumulator
import com.fendanex.data.model.ServerConfig
import com.google.gson.Gson

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import java.security.SecureRandom

import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Xray-core VpnService implementation — runs in `:xray` process.
 *
 * Consumes XrayConfigBuilder to produce config, then starts the Xray Core loop.
 */
class XrayVpnService : BaseEngineVpnService() {
    private val tag = "XrayVpnService"

    @Volatile private var controller: CoreController? = null

    /**
     * Always-on dispatch scope on the main dispatcher, supervised by a fresh
     * [SupervisorJob] that is cancelled in [onDestroy].
     */
    private val dispatcherScope = CoroutineScope(
        Dispatchers.Main.immediate + SupervisorJob(),
    )

    // Per-direction session byte counters fed from Xray-core's stats.
    private val sessionUp = SessionByteAccumulator()
    private val sessionDown = SessionByteAccumulator()

    // Serialises queryStats() with accumulate() so concurrent drains don't interleave.
    private val statsDrainLock = Any()

    private fun accumulatorFor(direction: String): SessionByteAccumulator? = when (direction) {
        "uplink" -> sessionUp
        "downlink" -> sessionDown
        else -> null
    }

    private fun drainCounter(direction: String) {
        // An unknown direction never touches the core, and both query methods then return 0.
        val acc = accumulatorFor(direction) ?: return
        synchronized(statsDrainLock) {
            // Counter of the "proxy" outbound; 0 when no controller is running.
            val delta = try {
                controller?.queryStats("proxy", direction) ?: 0L
            } catch (e: Exception) {
                Log.w(tag, "queryStats($direction) threw: ${e.message}")
                0L
            }
            acc.accumulate(delta)
        }
    }

    override fun engineIsRunning(): Boolean = controller?.isRunning ?: false

    override fun getTag(): String = tag

    override fun queryEngineStats(direction: String): Long {
        // Drains first so the accumulator includes the core's latest counter before it is read.
        drainCounter(direction)
        return accumulatorFor(direction)?.legacyDelta() ?: 0L
    }

    override fun querySessionBytes(direction: String): Long {
        drainCounter(direction)
        return accumulatorFor(direction)?.total() ?: 0L
    }

    // Always-on cold-start dispatch: any action other than the known ones comes
    // from the system and is resolved through AlwaysOnRouter.

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        val isFullIntent = action == "com.fendanex.engine.CONNECT" ||
                action == "com.fendanex.engine.DISCONNECT" ||
                action == "com.fendanex.IMPULSE_PAUSE" ||
                action == "com.fendanex.IMPULSE_RESUME"
        if (isFullIntent) return super.onStartCommand(intent, flags, startId)

        Log.i(getTag(), "Always-on cold-start path (action=$action) — querying persisted config")
        // The base handler still runs on this path, but its result is discarded. START_NOT_STICKY
        // stops the system from restarting with a null intent, because the route dispatch
        // re-issues CONNECT itself when a config exists.
        super.onStartCommand(intent, flags, startId)
        dispatchAlwaysOnRoute()
        return Service.START_NOT_STICKY
    }

    // Tries each probe target in order within the total budget; returns the first
    // positive delay, or -1 when the core isn't running or nothing answered.
    override fun probeTunnelHealth(): Long {
        val ctrl = controller ?: return -1L
        if (!ctrl.isRunning) return -1L
        // The deadline is checked only before each target, so one slow measureDelay call can run
        // past the 8000 ms budget.
        val deadline = System.currentTimeMillis() + PROBE_TOTAL_BUDGET_MS
        for (target in PROBE_TARGETS) {
            if (System.currentTimeMillis() >= deadline) {
                Log.w(getTag(), "probeTunnelHealth DIAG budget: ${PROBE_TOTAL_BUDGET_MS}ms spent, " +
                    "targets left unprobed — dead")
                return -1L
            }
            // A throwing measurement counts as no answer.
            val delay = try { ctrl.measureDelay(target) } catch (e: Exception) { -1L }
            // A delay of zero or less counts as no answer and moves on to the next target.
            if (delay > 0L) {
                Log.i(getTag(), "probeTunnelHealth DIAG fresh: delay=${delay} target=$target")
                return delay
            }
        }
        Log.w(getTag(), "probeTunnelHealth DIAG dead: no target answered (${PROBE_TARGETS.size} tried)")
        return -1L
    }

    override suspend fun startEngine(config: ServerConfig, tunPfd: android.os.ParcelFileDescriptor): Boolean {
        ensureCoreInitialized(applicationContext)

        val xrayJson = try {
            XrayConfigBuilder.buildConfigJson(config)
        } catch (e: Exception) {
            Log.e(getTag(), "XrayConfigBuilder.build failed: ${e.message}", e)
            return false
        }

        Log.i(getTag(), "Xray config built: ${xrayJson.length} chars")

        val handler = object : CoreCallbackHandler {
            override fun startup(): Long {
                Log.i(getTag(), "Xray callback: startup()")
                return 0L
            }
            override fun shutdown(): Long {
                Log.i(getTag(), "Xray callback: shutdown()")
                return 0L
            }
            override fun onEmitStatus(status: Long, message: String): Long {
                return 0L
            }
        }

        val newController = Libv2ray.newCoreController(handler)
        return try {
            val tunFd = tunPfd.fd
            Log.i(getTag(), "startLoop(config, tunFd=$tunFd)")
            // Fresh session counters for the new loop.
            sessionUp.reset()
            sessionDown.reset()
            newController.startLoop(xrayJson, tunFd)
            // Published only after startLoop returns. If startLoop throws, controller stays null,
            // so engineIsRunning() and the stats queries never see a half-started core.
            controller = newController
            Log.i(getTag(), "Xray startLoop OK, isRunning=${newController.isRunning}")
            true
        } catch (e: Exception) {
            Log.e(getTag(), "startLoop threw: ${e.javaClass.simpleName}: ${e.message}", e)
            controller = null
            false
        }
    }

    override fun stopEngine() {
        controller?.let { ctrl ->
            try {
                if (ctrl.isRunning) {
                    ctrl.stopLoop()
                    Log.i(getTag(), "Xray Core stopped")
                }
            } catch (e: Exception) {
                Log.e(getTag(), "Error stopping Xray", e)
            } finally {
                // Cleared in finally, so the controller is dropped even if stopLoop throws or the
                // loop had already stopped.
                controller = null
            }
        }
    }

    /** Cancel the always-on dispatch scope's [SupervisorJob] before tearing down. */
    override fun onDestroy() {
        // Cancelling before super.onDestroy also cancels a route dispatch that has not run yet, so
        // it cannot start or stop services after teardown.
        runCatching { dispatcherScope.coroutineContext[Job]?.cancel() }
        super.onDestroy()
    }

    /**
     * Resolve the persisted always-on route and act on it:
     * Empty → graceful self-stop; Own → fresh ACTION_CONNECT;
     * Handoff → fire the other engine's intent then stopSelf.
     */
    private fun dispatchAlwaysOnRoute() {
        // Main.immediate runs the block at once when already on the main thread, as onStartCommand
        // is.
        dispatcherScope.launch {
            val appCtx = applicationContext

            // A failing lookup is treated like a missing config.
            val route = try {
                AlwaysOnRouter.route(appCtx, XrayVpnService::class.java)
            } catch (t: Throwable) {
                ErrorLogger.logPrefixed("AlwaysOnRouter.route threw: ", t.message, getTag())
                // Any Throwable, not only Exception, leads to a graceful self-stop.
                AlwaysOnRouter.Route.Empty
            }
            when (route) {
                is AlwaysOnRouter.Route.Empty -> {
                    Log.w(getTag(), "Always-on: no persisted config, graceful self-stop")
                    stopSelf()
                }
                is AlwaysOnRouter.Route.Own -> {
                    Log.i(getTag(), "Always-on: own-engine match — re-delivering ACTION_CONNECT")
                    val intent = Intent(appCtx, XrayVpnService::class.java).apply {
                        action = "com.fendanex.engine.CONNECT"
                        putExtra("com.fendanex.engine.CONFIG_JSON", Gson().toJson(route.config))
                    }
                    AlwaysOnRouter.attachBypassExtras(intent, route.bypass)
                    // startForegroundService is required on Android O and later to start a service
                    // from the background. The started service must then call startForeground
                    // promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        appCtx.startForegroundService(intent)
                    else appCtx.startService(intent)
                }
                is AlwaysOnRouter.Route.Handoff -> {
                    Log.i(tag, "Always-on: handoff to ${route.targetClass.simpleName} — fire ACTION_CONNECT then self-stop")
                    AlwaysOnRouter.handoff(appCtx, route.targetClass, route.config, route.bypass)
                    stopSelf()
                }
            }
        }
    }

    companion object {
        // One-shot Xray Core environment init per process, before the first startLoop.
        @Volatile private var coreInitialized = false

        // URLs tried in order by probeTunnelHealth().
        @JvmStatic var PROBE_TARGETS = listOf(
            "https://cp.cloudflare.com/",
            "https://connectivitycheck.gstatic.com/generate_204",
            "https://www.google.com/generate_204",
        )
        // Total time budget for one probeTunnelHealth() pass.
        private const val PROBE_TOTAL_BUDGET_MS = 8000L

        /**
         * Synchronized on the companion, so concurrent startEngine calls initialise the core
         * environment only once per process.
         */
        @Synchronized
        private fun ensureCoreInitialized(context: Context) {
            if (coreInitialized) return
            // Generated only on the first call, because later calls return at the coreInitialized
            // check.
            val xudpKey = generateXudpKey()
            Libv2ray.initCoreEnv(context.filesDir.absolutePath, xudpKey)
            coreInitialized = true
            Log.i("XrayVpnService", "Xray Core initialised in :xray, version: ${Libv2ray.checkVersionX()}")
        }

        // Random 32-byte XUDP key, generated once per process.
        private fun generateXudpKey(): String {
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // 32 bytes encode to 43 characters. The output has no '=' padding and no line breaks,
            // and uses '-' and '_' in place of '+' and '/'.
            return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
    }
}
