/*
 * Holds the VPN screen's UI state in a MutableStateFlow and one-off UI events in a SharedFlow; the
 * constructor starts four collectors in viewModelScope, which the framework cancels when the view
 * model is cleared, and setErrorMessage updates state and events together.
 */
package vpn.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlinx.coroutines.channels.BufferOverflow;

import kotlinx.coroutines.flow.StateFlowKt;
import kotlinx.coroutines.flow.SharedFlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.SharedFlow;

public final class VpnViewModel extends ViewModel {

    public final MutableSharedFlow eventFlow;
    public final MutableStateFlow stateFlow;
    public final StateSource stateSource;
    public final SharedFlow readOnlyEvents;


    public VpnViewModel() {
        this.stateSource = StateFlows.instance;
        // Both flows are assigned before the launches below, since collectors such as
        // AuthStateCollector read viewModel.stateFlow.
        this.stateFlow = StateFlowKt.MutableStateFlow(ConnectionUiState.INITIAL);
        // No replay and four buffered slots: with no subscriber an event is dropped, and tryEmit
        // returns false once four events are waiting on a slow subscriber.
        this.eventFlow = SharedFlowKt.MutableSharedFlow(0, 4, BufferOverflow.SUSPEND);
        this.readOnlyEvents = FlowKt.asSharedFlow(eventFlow);
        BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConnectionStateCollector(this,  null));
        BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AuthCollector(this));
        BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ModeRebindingCollector(this));
        BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,  new PersistenceCollector(this));
    }


    public final MutableStateFlow<ConnectionUiState> getState() {
        return stateFlow;
    }


    public final MutableSharedFlow<UiEvent> getEvents() {
        return eventFlow;
    }


    public final void setErrorMessage(String message) {

        Object value;
        MutableStateFlow flow;
        // Same compare-and-set retry as AuthStateCollector; mask 1023 leaves only bit 10 clear, so
        // message alone replaces its field.
        do {
            flow = this.stateFlow;
            value = flow.getValue();
        } while (!flow.compareAndSet(value, ConnectionUiState.copy$default((ConnectionUiState) value, null, null, null, false, null, null, null, false, false, false, message, 1023)));
        // A null message clears the stored text but emits no event.
        if (message != null) {
            this.eventFlow.tryEmit(new ErrorMessageEvent(message));
        }
    }
}
