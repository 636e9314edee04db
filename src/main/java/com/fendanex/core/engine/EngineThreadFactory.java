package com.fendanex.core.engine;

import java.util.concurrent.ThreadFactory;

public final class EngineThreadFactory implements ThreadFactory {
    // Selects which thread factory method is used.
    public final int kind;

    public EngineThreadFactory(int kind) {
        this.kind = kind;
    }

    /**
     * kind 0 yields IPC threads; every other value yields probe threads.
     */
    @Override
    public final Thread newThread(Runnable p0) {
        switch (this.kind) {
            case 0:
                return EngineIpc.newIpcThread(p0);
            default:
                return EngineIpcKt.newProbeThread(p0);
        }
    }
}
