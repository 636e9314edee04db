package com.fendanex.core.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.fendanex.data.api.AuthManager
import com.fendanex.data.model.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
        const val PREF_AUTO_CONNECT_ON_BOOT = "auto_connect_on_boot"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        // Ignore a BOOT_COMPLETED that arrives more than five minutes after boot.
        if (SystemClock.elapsedRealtime() > 5 * 60 * 1000L) {
            return
        }

        // Only auto-connect if the user opted in and a user is logged in.
        val prefs = context.getSharedPreferences("fendanex_consent", Context.MODE_PRIVATE)
        // A missing preference counts as opted in.
        if (!prefs.getBoolean(PREF_AUTO_CONNECT_ON_BOOT, true)) return
        if (!AuthManager.hasToken(context)) return


        // The connect runs asynchronously via goAsync(); the pending result
        // is finished once the attempt completes.
        val appContext = context.applicationContext
        ProtocolCoordinator.init(appContext)

        val currentState = VpnSharedState.connectionState.value
        if (currentState == ConnectionState.CONNECTED || currentState == ConnectionState.CONNECTING) {
            // This return happens before goAsync, so there is no pending result to finish.
            return
        }

        Log.i(TAG, "BOOT_COMPLETED — auto-connecting VPN")
        val pending = goAsync()
        // Each broadcast gets a new scope. Its SupervisorJob is tied to no other work.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            try {
                val config = AIProtocolEngine.getBestConfig(appContext)
                if (config != null) {
                    ProtocolCoordinator.connect(config)
                    Log.i(TAG, "auto-connect dispatched")
                } else {
                    Log.w(TAG, "auto-connect: no config available")
                }
            } catch (e: Exception) {
                // When the foreground service start is refused at boot, the
                // attempt is retried later through WorkManager.
                if (e.javaClass.name.contains("ForegroundServiceStartNotAllowed")) {
                    Log.w(TAG, "auto-connect FGS refused at boot — " +
                        "deferring retry via WorkManager")
                    // Enqueue errors are caught here so nothing escapes the coroutine. The finally
                    // below still finishes the broadcast.
                    try {
                        BootConnectWorker.enqueue(appContext)
                    } catch (we: Exception) {
                        Log.w(TAG, "failed to enqueue boot retry: ${we.message}")
                    }
                } else {
                    Log.w(TAG, "auto-connect failed: ${e.message}")
                }
            } finally {
                // This runs on every path, success or exception, so the pending result is always
                // finished exactly once.
                pending.finish()
            }
        }
    }
}
