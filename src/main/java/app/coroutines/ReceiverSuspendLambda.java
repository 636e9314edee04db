/*
 * Continuation bound to an explicit coroutine context, whose resume step rethrows a failed result
 * or else returns the value as is.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.coroutines.Continuation;

import kotlin.ResultKt;

public final class ReceiverSuspendLambda
        extends ContinuationImpl {

    public ReceiverSuspendLambda(
            CoroutineContext ctx,
            Continuation continuation
    ) {
        // The continuation is the completion to resume, and ctx becomes this frame's context.
        super(continuation, ctx);
    }

    @Override
    public final Object invokeSuspend(Object o) {
        ResultKt.throwOnFailure(o);
        return o;
    }

}
