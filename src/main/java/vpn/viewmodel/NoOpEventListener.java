package vpn.viewmodel;

public final class NoOpEventListener implements EventListener {

    /**
     * Shared instance; the class declares no members of its own.
     */
    public static final NoOpEventListener INSTANCE = new NoOpEventListener();
}
