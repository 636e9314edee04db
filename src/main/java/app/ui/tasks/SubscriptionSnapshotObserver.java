/*
 * Coroutine block run once for each emitted subscription snapshot. create copies the snapshot onto
 * a fresh instance and invoke resumes it with Unit. The body asks the activity to refresh its
 * subscription gate without suspending.
 */
package app.ui.tasks;

import com.fendanex.core.subscription.SubscriptionStatusStore;
import com.fendanex.ui.MainActivity;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import java.util.Set;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import kotlin.ResultKt;

public final class SubscriptionSnapshotObserver
        extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Only create sets this field, on the new instance, and the instance that created it keeps its
     * own value.
     */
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
        // The cast rejects any value that is not a Snapshot with ClassCastException before a new
        // instance is made.
        SubscriptionSnapshotObserver observer = (SubscriptionSnapshotObserver) create((SubscriptionStatusStore.Snapshot) snapshot, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        observer.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown before the refresh.
        ResultKt.throwOnFailure(result);
        SubscriptionStatusStore.Snapshot snapshot = (SubscriptionStatusStore.Snapshot) this.snapshot;
        activity.refreshSubscriptionGate();
        return Unit.INSTANCE;
    }
}
