package vpn.viewmodel;

/**
 * Supertype of the one-off UI events {@link VpnViewModel} sends on its event flow.
 */
public interface UiEvent {
}
