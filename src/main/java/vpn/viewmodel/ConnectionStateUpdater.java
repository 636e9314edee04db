/*
 * Six-argument suspend lambda that maps five connection values to a ConnectionUiState: invoke
 * stores them in a fresh instance and runs invokeSuspend, which copies the view model's current
 * state with them and returns it without writing to stateFlow.
 */
package vpn.viewmodel;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function6;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import com.fendanex.core.engine.VpnSharedState;
import com.fendanex.data.model.ConnectionState;
import com.fendanex.data.model.ErrorReason;

import kotlin.coroutines.Continuation;

public final class ConnectionStateUpdater extends SuspendLambda implements Function6<Object, Object, Object, Object, Object, Object, Object> {

    public ConnectionState connectionState;
    public ErrorReason errorReason;
    public boolean modeRebinding;
    public VpnSharedState.ChainProgress chainProgress;
    public VpnSharedState.CrossCountryFailover crossCountryFailover;
    public final VpnViewModel viewModel;


    public ConnectionStateUpdater(VpnViewModel vpnViewModel, Continuation continuation) {
        super(6, continuation);
        this.viewModel = vpnViewModel;
    }


    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6) {
        // A fresh instance per call keeps the values of separate calls apart; obj6 is the
        // continuation.
        ConnectionStateUpdater updater = new ConnectionStateUpdater(viewModel, (Continuation) obj6);
        updater.connectionState = (ConnectionState) obj;
        updater.errorReason = (ErrorReason) obj2;
        // Unboxing means a null obj3 throws NullPointerException.
        updater.modeRebinding = (Boolean) obj3;
        updater.chainProgress = (VpnSharedState.ChainProgress) obj4;
        updater.crossCountryFailover = (VpnSharedState.CrossCountryFailover) obj5;
        return updater.invokeSuspend(kotlin.Unit.INSTANCE);
    }


    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        ConnectionUiState connectionUiState = (ConnectionUiState) viewModel.stateFlow.getValue();
        // In mask 1988 only bits 0, 1, 3, 4 and 5 are clear, so by Kotlin's copy$default rule just
        // these five arguments replace fields, and the rest keep their current values.
        return ConnectionUiState.copy$default(connectionUiState, connectionState, errorReason, null, modeRebinding,
                chainProgress, crossCountryFailover, null, false, false, false, null, 1988);
    }

}
