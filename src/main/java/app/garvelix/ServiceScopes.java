package app.garvelix;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.SupervisorKt;

import kotlinx.coroutines.CoroutineDispatcher;

import kotlinx.coroutines.CoroutineScope;


public final class ServiceScopes {
    public static final ServiceScopes INSTANCE = new ServiceScopes();
    public static Job debounce = null;
    public static final CoroutineScope scope;
    public static final NetworkGuardCallback callback;
    public static volatile boolean registered;
    public static volatile int lastTransport = -1;

    static {
        CompletableJob serviceJob = SupervisorKt.SupervisorJob(null);
        CoroutineDispatcher defaultScheduler = Dispatchers.getDefault();
        scope = CoroutineScopeKt.CoroutineScope(serviceJob.plus(Dispatchers.getMain().getImmediate()));
        callback = new NetworkGuardCallback(1);
    }
}
