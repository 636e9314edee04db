/*
 * Coroutine block run once for each emitted connection state. create copies the state onto a fresh
 * instance, and the body applies that state to the activity and then refreshes the banner,
 * completing without suspending.
 */
package app.ui.tasks;

import com.fendanex.data.model.ConnectionState;
import com.fendanex.ui.MainActivity;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import kotlin.ResultKt;

public final class MainConnectionStateObserver
        extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Only create sets this field; it is held as Object and cast back to ConnectionState in
     * invokeSuspend.
     */
    public Object state;

    public final MainActivity activity;

    public MainConnectionStateObserver(MainActivity activity, Continuation continuation)
    {super(2, continuation); this.activity = activity;}

    @Override
    public final Continuation create(Object state, Continuation continuation) {
        MainConnectionStateObserver observer = new MainConnectionStateObserver(this.activity, continuation);
        observer.state = state;
        return observer;
    }

    @Override
    public final Object invoke(Object state, Object continuation) {
        MainConnectionStateObserver observer = (MainConnectionStateObserver) create((ConnectionState) state, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // invoke returns Unit no matter what invokeSuspend yields.
        observer.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        ConnectionState state = (ConnectionState) this.state;
        MainActivity activity = this.activity;
        // The state is applied first, so the banner refresh runs after the activity already holds
        // the new state.
        activity.applyConnectionState(state);
        activity.updateBanner();
        return Unit.INSTANCE;
    }
}
