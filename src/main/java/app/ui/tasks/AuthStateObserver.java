/*
 * Coroutine block run once for each emitted authentication state. Each call builds a fresh
 * instance through create and resumes it with Unit, and the body refreshes the activity's banner
 * without suspending.
 */
package app.ui.tasks;

import com.fendanex.data.api.AuthManager;
import com.fendanex.ui.MainActivity;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import java.util.Set;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import kotlin.ResultKt;

public final class AuthStateObserver
        extends SuspendLambda
        implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    /**
     * Arity 2 covers the emitted value and the continuation.
     */
    public AuthStateObserver(MainActivity activity, Continuation continuation)
    {super(2, continuation); this.activity = activity;}

    @Override
    public final Continuation create(Object any, Continuation continuation) {
        return new AuthStateObserver(activity, continuation);
    }

    @Override
    public final Object invoke(Object o, Object o2) { return ((AuthStateObserver) create((AuthManager.AuthState) o, (Continuation) o2)).invokeSuspend(Unit.INSTANCE); }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        activity.updateBanner();
        return Unit.INSTANCE;
    }
}
