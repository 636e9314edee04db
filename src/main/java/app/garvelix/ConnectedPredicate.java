/*
 * Two-argument suspend lambda that tests whether a ConnectionState is either CONNECTED or
 * DISCONNECTED. invoke makes a fresh instance through create, which stores the state in the state
 * field, and then runs invokeSuspend with Unit. invokeSuspend never suspends and returns the boxed
 * Boolean directly.
 */
package app.garvelix;

import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;

import com.fendanex.data.model.ConnectionState;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

public final class ConnectedPredicate extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * invokeSuspend casts this back to ConnectionState, so a value of any other type fails with
     * ClassCastException.
     */
    public Object state;

    @Override
    public final Continuation create(Object connectionState, Continuation continuation) {
        // Arity 2 counts the state and the continuation.
        ConnectedPredicate predicate = new ConnectedPredicate(2, continuation);
        predicate.state = connectionState;
        return predicate;
    }

    @Override
    public final Object invoke(Object connectionState, Object continuation) {
        return ((ConnectedPredicate) create((ConnectionState) connectionState, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // This throws only when the resume value is a failure, which the Unit passed from invoke
        // is not.
        ResultKt.throwOnFailure(result);
        ConnectionState connectionState = (ConnectionState) state;
        // For example, CONNECTED or DISCONNECTED gives true, while any other state or null gives
        // false.
        return connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.DISCONNECTED;
    }

    public ConnectedPredicate(int arity, Continuation continuation) {
        super(arity, continuation);
    }
}
