/*
 * Process-wide state of the network-handover guard: one shared instance, a coroutine scope, a
 * callback built with argument 1, a slot for a pending debounce job, and the last transport seen,
 * which starts at -1. The flags are volatile, so a write on one thread is seen by readers on any
 * other.
 */
package app.garvelix;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.SupervisorKt;

import kotlinx.coroutines.CoroutineScope;


public final class NetworkHandoverGuard {
    public static final NetworkHandoverGuard INSTANCE = new NetworkHandoverGuard();
    public static Job debounce = null;
    public static final CoroutineScope scope;
    public static final NetworkGuardCallback callback;
    public static volatile boolean registered;
    public static volatile int lastTransport = -1;

    static {
        CompletableJob serviceJob = SupervisorKt.SupervisorJob(null);
        // SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs
        // launched work at once when the caller is already on the main thread.
        scope = CoroutineScopeKt.CoroutineScope(serviceJob.plus(Dispatchers.getMain().getImmediate()));
        callback = new NetworkGuardCallback(1);
    }
}
