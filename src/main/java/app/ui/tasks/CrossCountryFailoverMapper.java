/*
 * Three-argument coroutine block that combines a failover value and a connection state into one
 * Pair, completing at once without suspending.
 */
package app.ui.tasks;

import com.fendanex.core.engine.VpnSharedState;
import com.fendanex.data.model.ConnectionState;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function3;

import kotlin.coroutines.Continuation;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.ResultKt;

/**
 * Three-argument combiner that pairs a failover value and a connection state into one
 * Pair.
 */
public final class CrossCountryFailoverMapper extends SuspendLambda implements Function3<Object, Object, Object, Object> {

    public VpnSharedState.CrossCountryFailover failover;

    public ConnectionState state;

    /**
     * The caller passes the arity; invoke always uses 3, which covers both values and the
     * continuation.
     */
    public CrossCountryFailoverMapper(int arity, Continuation continuation)
    {super(arity, continuation);}

    /**
     * Each call makes a new instance, so the failover and state fields are set on that copy only
     * and separate calls never share them.
     */
    @Override
    public final Object invoke(Object failover, Object state, Object continuation)
    {CrossCountryFailoverMapper crossCountryFailoverMapper = new CrossCountryFailoverMapper(3, (Continuation) continuation);
     crossCountryFailoverMapper.failover = (VpnSharedState.CrossCountryFailover) failover;
     crossCountryFailoverMapper.state = (ConnectionState) state;
     return crossCountryFailoverMapper.invokeSuspend(Unit.INSTANCE);}

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        VpnSharedState.CrossCountryFailover failover = this.failover;
        ConnectionState state = this.state;
        // Either component is null if the caller passed null, because the casts in invoke accept
        // null.
        return new Pair(failover, state);
    }
}
