package app.garvelix;

import concurrent.CoroutineHelpers;
import concurrent.DispatcherHolder;
import concurrent.JobHandle;
import concurrent.ParentJob;

import dispatch.Scheduler;

import scopes.AppCoroutineScope;
import scopes.DispatcherLoader;

import support.ByteStreams;

public final class ServiceScopes {
    public static final ServiceScopes INSTANCE = new ServiceScopes();
    public static JobHandle store = null;
    public static final AppCoroutineScope scope;
    public static final NetworkGuardCallback dispatcher;
    public static volatile boolean ready;
    public static volatile int retryCount = -1;

    static {
        ParentJob serviceJob = new ParentJob();
        Scheduler defaultScheduler = DispatcherHolder.defaultScheduler;
        scope = CoroutineHelpers.createScope(ByteStreams.combine(serviceJob, DispatcherLoader.dispatcher.element));
        dispatcher = new NetworkGuardCallback(1);
    }
}
