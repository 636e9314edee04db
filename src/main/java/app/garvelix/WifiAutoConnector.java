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
import kotlinx.coroutines.CoroutineDispatcher;

public final class WifiAutoConnector {
    public static final CoroutineScope scope;
    public static Job store;
    public static final WifiAutoConnector INSTANCE = new WifiAutoConnector();
    public static final NetworkGuardCallback dispatcher = new NetworkGuardCallback(2);
    public static volatile Context appContext;
    public static volatile Network network;
    public static volatile boolean running;
    public static volatile boolean connected;
    public static volatile boolean suppressed;
    public static long lastAttempt;
    public static int failureCount;
    public static long backoffUntil;

    static {
        CompletableJob serviceJob = SupervisorKt.SupervisorJob(null);
        CoroutineDispatcher defaultScheduler = Dispatchers.getDefault();
        scope = CoroutineScopeKt.CoroutineScope(serviceJob.plus(Dispatchers.getIO()));
    }

    public static final void onConnectionFailed(ErrorReason kdSetErrorMessage) {
        network = null;
        if (kdSetErrorMessage == ErrorReason.DEVICE_REVOKED) {
            suppressed = true;
            Log.i("WifiAutoConnect", "auto-connect suppressed — device revoked (re-auth required)");
            return;
        }
        int count = failureCount;
        failureCount = count + 1;
        if (failureCount >= 5) {
            suppressed = true;
            Log.i("WifiAutoConnect", "auto-connect suppressed — " + failureCount + " consecutive failures");
            return;
        }
        // exponential backoff, doubling from 5 s and capped at 5 min
        long delayMs = Math.min(5000L << count, 300000L);
        backoffUntil = SystemClock.elapsedRealtime() + delayMs;
        Log.i("WifiAutoConnect", "auto-connect backoff " + delayMs + "ms (failure #" + failureCount + ")");
    }
}
