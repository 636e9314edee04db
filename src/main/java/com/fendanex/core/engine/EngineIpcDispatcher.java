package com.fendanex.core.engine;

import kotlin.jvm.functions.Function1;

/**
 * Maps kind to one engine call. Numbers are positional, so renumbering changes what existing
 * instances do. Any value from 15 upward or below 0 runs unregisterCallbackAction, so a new case
 * needs the default moved.
 */
public final class EngineIpcDispatcher implements Function1 {
    // Selects which service call runs.
    public final int kind;

    public EngineIpcDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (this.kind) {
            case 0:
                return ProtocolCoordinator$armDisconnectWatchdog$1.watchdogAction((IEngineService) p0);
            case 1:
                return EngineIpc.fetchStateAction((IEngineService) p0);
            case 2:
                return EngineIpc.fetchStatsAction((IEngineService) p0);
            case 3:
                return EngineIpc.fetchUptimeAction((IEngineService) p0);
            case 4:
                return EngineIpc.fetchServerAction((IEngineService) p0);
            case 5:
                return EngineIpc.fetchProtocolAction((IEngineService) p0);
            case 6:
                return EngineIpc.fetchLastErrorAction((IEngineService) p0);
            case 7:
                return EngineIpc.fetchVersionAction((IEngineService) p0);
            case 8:
                return EngineIpc.fetchLogsAction((IEngineService) p0);
            case 9:
                return EngineIpc.fetchPingAction((IEngineService) p0);
            case 10:
                return EngineIpc.fetchTrafficAction((IEngineService) p0);
            case 11:
                // Only case whose input is a String rather than an IEngineService.
                return EngineIpcKt.discardEvent((String) p0);
            case 12:
                return ProtocolCoordinator.pauseVpnAction((IEngineService) p0);
            case 13:
                return ProtocolCoordinator.resumeVpnAction((IEngineService) p0);
            case 14:
                return ProtocolCoordinator.stopVpnAction((IEngineService) p0);
            default:
                return ProtocolCoordinator.unregisterCallbackAction((IEngineService) p0);
        }
    }
}
