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
    public static Job store = null;
    public static final CoroutineScope scope;
    public static final NetworkGuardCallback dispatcher;
    public static volatile boolean ready;
    public static volatile int retryCount = -1;

    static {
        CompletableJob serviceJob = SupervisorKt.SupervisorJob(null);
        CoroutineDispatcher defaultScheduler = Dispatchers.getDefault();
        scope = CoroutineScopeKt.CoroutineScope(serviceJob.plus(Dispatchers.getMain().getImmediate()));
        dispatcher = new NetworkGuardCallback(1);
    }
}
