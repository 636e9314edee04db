package com.fendanex.core.engine;

import kotlin.jvm.functions.Function0;

public final class EngineSupplier implements Function0 {
    // Selects which supplier body runs.
    public final int kind;

    public EngineSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // kind 0 returns newProbeCallExecutor's result; every other value returns
        // cancelSoftRetryAction's.
        switch (this.kind) {
            case 0:
                return EngineIpcKt.newProbeCallExecutor();
            default:
                return ProtocolCoordinator.cancelSoftRetryAction();
        }
    }
}
