package com.fendanex.core.engine;

import com.fendanex.core.engine.IEngineCallback;

/** Binder of the engine process (BaseEngineVpnService.onBind). */
interface IEngineService {
    int getEnginePid();
    long getUplink();
    long getDownlink();
    long getSessionUplink();
    long getSessionDownlink();
    /** >0 alive (ms), -1 dead, 0 unknown. */
    long probeTunnel();
    void stopVpn();
    void pauseVpn();
    void resumeVpn();
    void registerCallback(IEngineCallback callback);
    void unregisterCallback(IEngineCallback callback);
    long getActiveConnectId();
    /** ConnectionState ordinal. */
    int getConnectionState();
    String getLastError();
}
