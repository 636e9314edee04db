package app.ui.tasks;

import com.fendanex.data.model.ConnectionState;
import com.fendanex.ui.MainActivity;

import coroutines.LambdaContinuation;

import functions.AsyncAction;

import app.coroutines.CoroutineSuspendMarker;

import kotlin.coroutines.Continuation;

import lang.UnitValue;

import util.CharUtils;

/**
 * Two-argument suspend callback that receives each ConnectionState and refreshes MainActivity from
 * it.
 */
public final class MainConnectionStateObserver
        extends LambdaContinuation implements AsyncAction {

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
        // A fresh instance holds the state, so this one is never mutated and can take the next
        // value.
        MainConnectionStateObserver observer = (MainConnectionStateObserver) create((ConnectionState) state, (Continuation) continuation);
        UnitValue unit = UnitValue.INSTANCE;
        observer.invokeSuspend(unit);
        // invokeSuspend never returns the suspend marker here, so Unit is returned directly.
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSuspendMarker marker = CoroutineSuspendMarker.COROUTINE_SUSPENDED;
        CharUtils.throwOnFailure(result);
        ConnectionState state = (ConnectionState) this.state;
        MainActivity activity = this.activity;
        // The state is applied before the banner is updated.
        MainActivity.applyConnectionState(activity, state);
        activity.updateBanner();
        return UnitValue.INSTANCE;
    }
}
