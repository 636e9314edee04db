/*
 * Process-wide state of the captive-portal guard: one shared instance, a callback built with
 * argument 0, and volatile flags whose writes on one thread are seen by readers on others.
 */
package app.garvelix;

import android.content.Context;

public final class CaptivePortalGuard {
    public static final CaptivePortalGuard INSTANCE = new CaptivePortalGuard();
    public static final NetworkGuardCallback callback = new NetworkGuardCallback(0);
    public static volatile Context appContext;
    public static volatile boolean captiveDetected;
    public static volatile boolean tunnelPaused;
    public static volatile boolean registered;
}
