package app.garvelix

import android.content.Context
import android.net.Network
import android.os.SystemClock
import android.util.Log
import com.fendanex.data.model.ErrorReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** Wi-Fi auto-connect (kind 2 of [NetworkGuardCallback], on validated Wi-Fi networks). */
object WifiAutoConnector {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile var debounce: Job? = null
    val callback = NetworkGuardCallback(2)
    @Volatile var appContext: Context? = null
    @Volatile var validatedWifiNet: Network? = null
    @Volatile var registered = false
    @Volatile var autoConnectedThisWifi = false
    @Volatile var suppressed = false
    @Volatile var lastAttemptMs = 0L
    @Volatile var consecutiveFailures = 0
    @Volatile var retryBackoffUntilMs = 0L

    fun onConnectionFailed(kdSetErrorMessage: ErrorReason?) {
        validatedWifiNet = null
        if (kdSetErrorMessage == ErrorReason.DEVICE_REVOKED) {
            suppressed = true
            Log.i("WifiAutoConnect", "auto-connect suppressed — device revoked (re-auth required)")
            return
        }
        val count = consecutiveFailures
        consecutiveFailures = count + 1
        if (consecutiveFailures >= 5) {
            suppressed = true
            Log.i("WifiAutoConnect", "auto-connect suppressed — $consecutiveFailures consecutive failures")
            return
        }
        // exponential backoff, doubling from 5 s and capped at 5 min
        val delayMs = minOf(5000L shl count, 300000L)
        retryBackoffUntilMs = SystemClock.elapsedRealtime() + delayMs
        Log.i("WifiAutoConnect", "auto-connect backoff ${delayMs}ms (failure #$consecutiveFailures)")
    }
}
