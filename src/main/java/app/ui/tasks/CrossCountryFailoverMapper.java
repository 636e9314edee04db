package app.ui.tasks;

import com.fendanex.core.engine.VpnSharedState;
import com.fendanex.data.model.ConnectionState;

import coroutines.LambdaContinuation;

import functions.TripleFunction;

import app.coroutines.CoroutineSuspendMarker;

import kotlin.coroutines.Continuation;

import lang.BypassAppEntry;
import lang.UnitValue;

import util.CharUtils;

/**
 * Three-argument combiner that pairs a failover value and a connection state into one
 * BypassAppEntry.
 */
public final class CrossCountryFailoverMapper extends LambdaContinuation implements TripleFunction {

    public VpnSharedState.CrossCountryFailover failover;

    public ConnectionState state;

    public CrossCountryFailoverMapper(int arity, Continuation continuation)
    {super(arity, continuation);}

    @Override
    public final Object invoke(Object failover, Object state, Object continuation)
    {CrossCountryFailoverMapper crossCountryFailoverMapper = new CrossCountryFailoverMapper(3, (Continuation) continuation);
     crossCountryFailoverMapper.failover = (VpnSharedState.CrossCountryFailover) failover;
     crossCountryFailoverMapper.state = (ConnectionState) state;
     return crossCountryFailoverMapper.invokeSuspend(UnitValue.INSTANCE);}

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSuspendMarker marker = CoroutineSuspendMarker.COROUTINE_SUSPENDED;
        CharUtils.throwOnFailure(result);
        VpnSharedState.CrossCountryFailover failover = this.failover;
        ConnectionState state = this.state;
        // Neither field is checked, so a null passed in ends up in the entry.
        return new BypassAppEntry(failover, state);
    }
}
