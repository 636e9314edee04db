package app.garvelix;

import android.content.Context;

public final class NetworkGlobals {
    public static final NetworkGlobals INSTANCE = new NetworkGlobals();
    public static final NetworkGuardCallback dispatcher = new NetworkGuardCallback(0);
    public static volatile Context appContext;
    public static volatile boolean notified;
    public static volatile boolean connectivityReady;
    public static volatile boolean started;
}
