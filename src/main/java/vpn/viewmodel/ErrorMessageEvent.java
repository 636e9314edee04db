package vpn.viewmodel;

/**
 * Sent by {@link VpnViewModel#setErrorMessage} when a non-null message is set.
 */
public final class ErrorMessageEvent implements UiEvent {

    public final String message;


    public ErrorMessageEvent(String message) {
        this.message = message;
    }
}
