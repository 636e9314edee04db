package vpn.viewmodel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * Collects AuthManager's persistence-degraded flag (secure storage unreadable) into the UI state.
 */
public final class PersistenceCollector extends SuspendLambda implements Function2<Object, Object, Object> {

    public int label;
    public final VpnViewModel viewModel;


    public PersistenceCollector(VpnViewModel vpnViewModel, Continuation continuation) {
        super(2, continuation);
        this.viewModel = vpnViewModel;
    }


    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PersistenceCollector(viewModel, continuation);
    }


    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((PersistenceCollector) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }


    @Override
    public final Object invokeSuspend(Object obj) {
        Object coroutineSuspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(obj);
                label = 1;
                FlowCollector collector = (value, continuation) -> {
                    MutableStateFlow mutableState2;
                    Object current;
                    // Compare-and-set loop, as in AuthStateCollector: only field 9 (persistenceDegraded) is replaced.
                    do {
                        mutableState2 = viewModel.stateFlow;
                        current = mutableState2.getValue();
                    } while (!mutableState2.compareAndSet(current, ConnectionUiState.copy$default((ConnectionUiState) current, null, null, null, false, null, null, null, false, false, (Boolean) value, null, 1535)));
                    return Unit.INSTANCE;
                };
                if (StateFlows.persistenceDegradedFlow.collect(collector, this) == coroutineSuspended) {
                    return coroutineSuspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(obj);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // A state flow never completes, so this is reached only if the collection ends.
        return Unit.INSTANCE;
    }
}
