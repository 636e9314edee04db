package app.coroutines;

import coroutines.RestrictedContinuation;

import kotlin.coroutines.Continuation;

import util.CharUtils;

/**
 * Adds nothing to RestrictedContinuation except an invokeSuspend that passes its result through.
 */
public final class NoReceiverSuspendLambda extends RestrictedContinuation {
    public NoReceiverSuspendLambda(Continuation continuation) { super(continuation); }

    @Override
    public final Object invokeSuspend(Object o) {
        CharUtils.throwOnFailure(o);
        return o;
    }
}
