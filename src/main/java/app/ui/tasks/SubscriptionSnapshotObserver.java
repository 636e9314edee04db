package app.ui.tasks;

import com.fendanex.core.subscription.SubscriptionStatusStore;
import com.fendanex.ui.MainActivity;

import coroutines.LambdaContinuation;

import functions.AsyncAction;

import app.coroutines.CoroutineSuspendMarker;

import java.util.Set;

import kotlin.coroutines.Continuation;

import lang.UnitValue;

import util.CharUtils;

/**
 * Runs on each subscription Snapshot and refreshes the subscription gate in MainActivity.
 */
public final class SubscriptionSnapshotObserver
        extends LambdaContinuation implements AsyncAction {

    public Object snapshot;

    public final MainActivity activity;

    public SubscriptionSnapshotObserver(MainActivity activity, Continuation continuation)
    {super(2, continuation); this.activity = activity;}

    @Override
    public final Continuation create(Object any, Continuation continuation)
    {SubscriptionSnapshotObserver subscriptionSnapshotObserver = new SubscriptionSnapshotObserver(this.activity, continuation);
     subscriptionSnapshotObserver.snapshot = any;
     return subscriptionSnapshotObserver;}

    @Override
    public final Object invoke(Object snapshot, Object continuation) {
        // The cast throws ClassCastException if anything other than a Snapshot is passed.
        SubscriptionSnapshotObserver observer = (SubscriptionSnapshotObserver) create((SubscriptionStatusStore.Snapshot) snapshot, (Continuation) continuation);
        UnitValue unit = UnitValue.INSTANCE;
        observer.invokeSuspend(unit);
        // invokeSuspend always finishes without suspending, so Unit is returned here.
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSuspendMarker marker = CoroutineSuspendMarker.COROUTINE_SUSPENDED;
        CharUtils.throwOnFailure(result);
        SubscriptionStatusStore.Snapshot snapshot = (SubscriptionStatusStore.Snapshot) this.snapshot;
        Set set = MainActivity.companion;
        activity.refreshSubscriptionGate();
        return UnitValue.INSTANCE;
    }
}
