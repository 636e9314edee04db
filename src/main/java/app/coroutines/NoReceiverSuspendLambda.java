/*
 * Continuation whose resume step rethrows a failed result and otherwise hands the incoming value
 * back unchanged.
 */
package app.coroutines;

import coroutines.RestrictedContinuation;

import kotlin.coroutines.Continuation;

import kotlin.ResultKt;

public final class NoReceiverSuspendLambda extends RestrictedContinuation {
    public NoReceiverSuspendLambda(Continuation continuation) { super(continuation); }

    @Override
    public final Object invokeSuspend(Object o) {
        // A failure Result is rethrown here, and a success passes straight through.
        ResultKt.throwOnFailure(o);
        return o;
    }
}
