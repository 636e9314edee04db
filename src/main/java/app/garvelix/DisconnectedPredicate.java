package app.garvelix;

import util.CharUtils;

import functions.AsyncAction;

import app.coroutines.CoroutineSuspendMarker;

import com.fendanex.data.model.ConnectionState;

import coroutines.ContinuationImpl;

import kotlin.coroutines.Continuation;

import core.UnitValue;

public final class DisconnectedPredicate extends ContinuationImpl implements AsyncAction {
    public Object state;

    @Override
    public final Continuation create(Object connectionState, Continuation continuation) {
        DisconnectedPredicate predicate = new DisconnectedPredicate(2, continuation);
        predicate.state = connectionState;
        return predicate;
    }

    @Override
    public final Object invoke(Object connectionState, Object continuation) {
        return ((DisconnectedPredicate) create((ConnectionState) connectionState, (Continuation) continuation)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSuspendMarker suspended = CoroutineSuspendMarker.COROUTINE_SUSPENDED;
        CharUtils.checkResult(result);
        return (ConnectionState) state == ConnectionState.DISCONNECTED;
    }

    public DisconnectedPredicate(int arity, Continuation continuation) {
        super(arity, continuation);
    }
}
