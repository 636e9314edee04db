/*
 * Collects auth states into the view model's UI state, replacing only its auth field.
 */
package vpn.viewmodel;

import com.fendanex.data.api.AuthManager;

import kotlin.coroutines.Continuation;

import kotlin.Unit;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class AuthStateCollector implements FlowCollector {

    public final VpnViewModel viewModel;


    public AuthStateCollector(VpnViewModel vpnViewModel) {
        this.viewModel = vpnViewModel;
    }


    @Override
    public final Object emit(Object obj, Continuation continuation) {
        AuthManager.AuthState authState = (AuthManager.AuthState) obj;
        MutableStateFlow flow;
        Object value;
        // If another writer changes stateFlow between getValue and compareAndSet, the loop
        // rebuilds the copy from the newer value so that write is kept.
        do {
            flow = viewModel.stateFlow;
            value = flow.getValue();
        } while (!flow.compareAndSet(value, ConnectionUiState.copy$default((ConnectionUiState) value, null, null, null, false, null, null, authState, false, false, false, null, 1983)));
        return Unit.INSTANCE;
    }
}
