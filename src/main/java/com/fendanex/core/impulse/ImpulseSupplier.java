package com.fendanex.core.impulse;

import kotlin.jvm.functions.Function0;

/**
 * Selects what to build for the controller: kind 0 the notification manager, 1 the connectivity
 * manager, any other value the wake lock.
 */
public final class ImpulseSupplier implements Function0 {
    // Selects which supplier body runs.
    public final int kind;
    public final ImpulseVpnController controller;

    public ImpulseSupplier(ImpulseVpnController impulseVpnController, int kind) {
        this.kind = kind;
        this.controller = impulseVpnController;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ImpulseVpnController.initNotificationManager(this.controller);
            case 1:
                return ImpulseVpnController.initConnectivityManager(this.controller);
            default:
                return ImpulseVpnController.initWakeLock(this.controller);
        }
    }
}
