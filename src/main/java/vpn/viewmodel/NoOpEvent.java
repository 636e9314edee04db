package vpn.viewmodel;

public final class NoOpEvent implements UiEvent {

    /**
     * Shared instance; the class declares no members of its own.
     */
    public static final NoOpEvent INSTANCE = new NoOpEvent();
}
