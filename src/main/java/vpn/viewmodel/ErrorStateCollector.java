package vpn.viewmodel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Collects AuthManager's auth state into the UI state through {@link AuthStateCollector}.
 */
public final class ErrorStateCollector extends SuspendLambda implements Function2<Object, Object, Object> {

    public int label;
    public final VpnViewModel viewModel;


    public ErrorStateCollector(VpnViewModel vpnViewModel, Continuation continuation) {
        super(2, continuation);
        this.viewModel = vpnViewModel;
    }


    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ErrorStateCollector(viewModel, continuation);
    }


    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ErrorStateCollector) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }


    @Override
    public final Object invokeSuspend(Object obj) {
        Object coroutineSuspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(obj);
                label = 1;
                if (StateFlows.authStateFlow.collect(new AuthStateCollector(viewModel), this) == coroutineSuspended) {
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
