// Stand-in for io.nekohasekai.libbox.CommandServerHandler (sing-box libbox, gomobile).
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus();
    void serviceReload() throws Exception;
    void serviceStop() throws Exception;
    void triggerNativeCrash() throws Exception;
    void setSystemProxyEnabled(boolean isEnabled) throws Exception;
    void writeDebugMessage(String message);
    int connectSSHAgent() throws Exception;
}
