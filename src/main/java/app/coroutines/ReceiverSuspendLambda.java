package app.coroutines;

import context.CoroutineContextHolder;

import coroutines.ContextContinuation;

import kotlin.coroutines.Continuation;

import util.CharUtils;

/**
 * Same body as NoReceiverSuspendLambda, but built on ContextContinuation, so it also carries a
 * CoroutineContextHolder.
 */
public final class ReceiverSuspendLambda
        extends ContextContinuation {

    public ReceiverSuspendLambda(
            CoroutineContextHolder ctx,
            Continuation continuation
    ) {
        super(ctx, continuation);
    }

    @Override
    public final Object invokeSuspend(Object o) {
        CharUtils.throwOnFailure(o);
        return o;
    }

}
