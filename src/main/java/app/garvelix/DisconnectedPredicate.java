/*
 * Two-argument suspend lambda that tests whether a ConnectionState equals DISCONNECTED. invoke
 * passes the state through create into a new instance's state field and then calls invokeSuspend
 * with Unit. invokeSuspend completes without suspending.
 */
package app.garvelix;

import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;

import com.fendanex.data.model.ConnectionState;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

public final class DisconnectedPredicate extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * This is read once by invokeSuspend and compared by reference against the enum constant.
     */
    public Object state;

    @Override
    public final Continuation create(Object connectionState, Continuation continuation) {
        // Each call gets its own instance, so evaluations don't overwrite one another's state.
        DisconnectedPredicate predicate = new DisconnectedPredicate(2, continuation);
        predicate.state = connectionState;
        return predicate;
    }

    @Override
    public final Object invoke(Object connectionState, Object continuation) {
        return ((DisconnectedPredicate) create((ConnectionState) connectionState, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // A null state yields false.
        return (ConnectionState) state == ConnectionState.DISCONNECTED;
    }

    public DisconnectedPredicate(int arity, Continuation continuation) {
        super(arity, continuation);
    }
}
