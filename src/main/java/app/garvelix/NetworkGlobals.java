package app.garvelix;

import android.content.Context;

public final class NetworkGlobals {
    public static final NetworkGlobals INSTANCE = new NetworkGlobals();
    public static final NetworkGuardCallback callback = new NetworkGuardCallback(0);
    public static volatile Context appContext;
    public static volatile boolean captiveDetected;
    public static volatile boolean tunnelPaused;
    public static volatile boolean registered;
}
