/*
 * Coroutine block run once for each emitted cross-country failover value. create builds a fresh
 * instance per call and invoke resumes it with Unit. The body refreshes the activity's server
 * label without suspending.
 */
package app.ui.tasks;

import com.fendanex.core.engine.VpnSharedState;
import com.fendanex.ui.MainActivity;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import java.util.Set;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import kotlin.ResultKt;

public final class FailoverStateObserver
        extends SuspendLambda
        implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public FailoverStateObserver(MainActivity activity, Continuation continuation)
    {super(2, continuation); this.activity = activity;}

    @Override
    public final Continuation create(Object any, Continuation continuation) {
        return new FailoverStateObserver(activity, continuation);
    }

    /**
     * The value is cast to CrossCountryFailover and then dropped, so a value of another type
     * throws ClassCastException here.
     */
    @Override public final Object invoke(Object o, Object o2) { return ((FailoverStateObserver) create((VpnSharedState.CrossCountryFailover) o, (Continuation) o2)).invokeSuspend(Unit.INSTANCE); }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown, so the label is refreshed only on success.
        ResultKt.throwOnFailure(result);
        activity.updateServerLabel();
        return Unit.INSTANCE;
    }
}
