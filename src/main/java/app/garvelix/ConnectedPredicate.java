package app.garvelix;

import util.CharUtils;

import functions.AsyncAction;

import app.coroutines.CoroutineSuspendMarker;

import com.fendanex.data.model.ConnectionState;

import coroutines.ContinuationImpl;

import kotlin.coroutines.Continuation;

import core.UnitValue;

public final class ConnectedPredicate extends ContinuationImpl implements AsyncAction {
    public Object state;

    @Override
    public final Continuation create(Object connectionState, Continuation continuation) {
        ConnectedPredicate predicate = new ConnectedPredicate(2, continuation);
        predicate.state = connectionState;
        return predicate;
    }

    @Override
    public final Object invoke(Object connectionState, Object continuation) {
        return ((ConnectedPredicate) create((ConnectionState) connectionState, (Continuation) continuation)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSuspendMarker suspended = CoroutineSuspendMarker.COROUTINE_SUSPENDED;
        CharUtils.checkResult(result);
        ConnectionState connectionState = (ConnectionState) state;
        return connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.DISCONNECTED;
    }

    public ConnectedPredicate(int arity, Continuation continuation) {
        super(arity, continuation);
    }
}
