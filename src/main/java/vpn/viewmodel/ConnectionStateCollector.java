/*
 * The view model launches this as a coroutine body. On its first run it merges five shared flows
 * from StateFlows through a ConnectionStateUpdater and collects the result straight into the view
 * model's stateFlow. The label field records progress, so a resume after a suspended collect lands
 * in the second case. Any other label value is an error.
 */
package vpn.viewmodel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.FlowKt;

/**
 * Combines the five shared VPN state flows through {@link ConnectionStateUpdater} and writes each resulting UI state into the view model's state flow.
 */
public final class ConnectionStateCollector extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * 0 means the body has not run; 1 means collect suspended and the next invokeSuspend call is
     * its resumption.
     */
    public int label;
    public final VpnViewModel viewModel;


    public ConnectionStateCollector(VpnViewModel vpnViewModel, Continuation continuation) {
        super(2, continuation);
        this.viewModel = vpnViewModel;
    }


    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each start gets a fresh instance, so label begins at 0; the obj argument is not used.
        return new ConnectionStateCollector(viewModel, continuation);
    }


    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ConnectionStateCollector) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }


    @Override
    public final Object invokeSuspend(Object obj) {
        Object coroutineSuspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (label) {
            case 0:
                // Rethrows if the coroutine was resumed with a failure rather than a value.
                ResultKt.throwOnFailure(obj);
                // Set before collect so that, if collect suspends, the next resume takes case 1
                // instead of starting the collection again.
                label = 1;
                // combine emits once every flow has a value, then again on each change; each
                // emitted state is passed to viewModel.stateFlow, which acts as the collector.
                if (FlowKt.combine(StateFlows.connectionStateFlow, StateFlows.lastErrorReasonFlow,
                        StateFlows.modeRebindingFlow, StateFlows.chainProgressFlow,
                        StateFlows.crossCountryFailoverFlow, new ConnectionStateUpdater(viewModel, null))
                        .collect(viewModel.stateFlow, this) == coroutineSuspended) {
                    return coroutineSuspended;
                }
                break;
            case 1:
                // Resumed after collect ended; a failure is rethrown here, otherwise the body
                // returns Unit.
                ResultKt.throwOnFailure(obj);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // A state flow never completes, so this is reached only if the collection ends.
        return Unit.INSTANCE;
    }
}
