/*
 * Counts auto-connect failures in static fields that every caller shares. On each failure,
 * onConnectionFailed clears the validated Wi-Fi network. It then either sets the suppressed flag
 * or records a backoff deadline on the elapsed-realtime clock. scope is built once, at class load,
 * from a supervisor job on the IO dispatcher.
 */
package app.garvelix;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;
import android.util.Log;

import com.fendanex.data.model.ErrorReason;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.SupervisorKt;


import kotlinx.coroutines.CoroutineScope;
public final class WifiAutoConnector {
    public static final CoroutineScope scope;
    public static Job debounce;
    public static final WifiAutoConnector INSTANCE = new WifiAutoConnector();
    public static final NetworkGuardCallback callback = new NetworkGuardCallback(2);
    public static volatile Context appContext;
    public static volatile Network validatedWifiNet;
    public static volatile boolean registered;
    public static volatile boolean autoConnectedThisWifi;
    public static volatile boolean suppressed;
    public static long lastAttemptMs;
    public static int consecutiveFailures;
    public static long retryBackoffUntilMs;

    static {
        // A supervisor job keeps a failing child coroutine from cancelling its siblings or the
        // scope.
        CompletableJob serviceJob = SupervisorKt.SupervisorJob(null);
        scope = CoroutineScopeKt.CoroutineScope(serviceJob.plus(Dispatchers.getIO()));
    }

    public static final void onConnectionFailed(ErrorReason reason) {
        validatedWifiNet = null;
        // A revoked device returns before the counter is touched, so consecutiveFailures stays
        // unchanged.
        if (reason == ErrorReason.DEVICE_REVOKED) {
            suppressed = true;
            Log.i("WifiAutoConnect", "auto-connect suppressed — device revoked (re-auth required)");
            return;
        }
        // The pre-increment value drives the shift below, so the first failure waits for the base
        // delay.
        int count = consecutiveFailures;
        consecutiveFailures = count + 1;
        // The fifth failure in a row suppresses auto-connect before any delay is computed.
        if (consecutiveFailures >= 5) {
            suppressed = true;
            Log.i("WifiAutoConnect", "auto-connect suppressed — " + consecutiveFailures + " consecutive failures");
            return;
        }
        // exponential backoff, doubling from 5 s and capped at 5 min
        long delayMs = Math.min(5000L << count, 300000L);
        // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not move
        // the deadline.
        retryBackoffUntilMs = SystemClock.elapsedRealtime() + delayMs;
        Log.i("WifiAutoConnect", "auto-connect backoff " + delayMs + "ms (failure #" + consecutiveFailures + ")");
    }
}
