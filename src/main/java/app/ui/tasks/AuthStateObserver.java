package app.ui.tasks;

import com.fendanex.data.api.AuthManager;
import com.fendanex.ui.MainActivity;

import coroutines.LambdaContinuation;

import functions.AsyncAction;

import app.coroutines.CoroutineSuspendMarker;

import java.util.Set;

import kotlin.coroutines.Continuation;

import lang.UnitValue;

import util.CharUtils;

/**
 * Runs on each AuthState. The value is never read; only the banner is redrawn.
 */
public final class AuthStateObserver
        extends LambdaContinuation
        implements AsyncAction {
    public final MainActivity activity;

    public AuthStateObserver(MainActivity activity, Continuation continuation)
    {super(2, continuation); this.activity = activity;}

    @Override
    public final Continuation create(Object any, Continuation continuation) {
        // The emitted value is not stored because invokeSuspend does not use it.
        return new AuthStateObserver(activity, continuation);
    }

    @Override
    public final Object invoke(Object o, Object o2) { return ((AuthStateObserver) create((AuthManager.AuthState) o, (Continuation) o2)).invokeSuspend(UnitValue.INSTANCE); }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSuspendMarker marker = CoroutineSuspendMarker.COROUTINE_SUSPENDED;
        CharUtils.throwOnFailure(result);
        Set set = MainActivity.companion;
        activity.updateBanner();
        return UnitValue.INSTANCE;
    }
}
