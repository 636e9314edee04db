package vpn.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import scope.CoroutineHelpers;

import channels.BufferOverflow;

import flow.FlowCombiner;
import flow.MutableSharedFlow;
import flow.MutableState;
import flow.ReadOnlySharedFlow;

public final class VpnViewModel extends ViewModel {

    public final MutableSharedFlow eventFlow;
    public final MutableState stateFlow;
    public final StateSource stateSource;
    public final ReadOnlySharedFlow readOnlyEvents;


    public VpnViewModel() {
        this.stateSource = StateFlows.instance;
        this.stateFlow = FlowCombiner.stateOf(ConnectionUiState.INITIAL);
        this.eventFlow = new MutableSharedFlow(4, BufferOverflow.SUSPEND);
        this.readOnlyEvents = new ReadOnlySharedFlow(eventFlow);
        // The four collectors run in the view model scope, so they are cancelled when the view
        // model is cleared.
        CoroutineHelpers.launch(ViewModelKt.getViewModelScope(this), null, null, new InitialStateCollector(this,  null), 3);
        CoroutineHelpers.launch(ViewModelKt.getViewModelScope(this), null, null, new ErrorStateCollector(this,  null), 3);
        CoroutineHelpers.launch(ViewModelKt.getViewModelScope(this), null, null, new ModeRebindingCollector(this,  null), 3);
        CoroutineHelpers.launch(ViewModelKt.getViewModelScope(this), null, null,  new PersistenceCollector(this, null), 3);
    }


    public final void setErrorMessage(String message) {

        Object value;
        MutableState mutableState2;
        // Compare-and-set loop that retries until no concurrent writer has changed the state in
        // between.
        do {
            mutableState2 = this.stateFlow;
            value = mutableState2.getValue();
        } while (!mutableState2.compareAndSet(value, ConnectionUiState.copy$default((ConnectionUiState) value, null, null, null, false, null, null, null, false, false, false, message, 1023)));
        // An event is sent only for a non-null message; clearing the message sends none.
        if (message != null) {
            ErrorMessageEvent event = new ErrorMessageEvent(message);
            this.eventFlow.tryEmit(event);
        }
    }
}
