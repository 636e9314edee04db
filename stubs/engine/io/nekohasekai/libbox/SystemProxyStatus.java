// Stand-in for io.nekohasekai.libbox.SystemProxyStatus (sing-box libbox, gomobile).
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    private boolean available;
    private boolean enabled;

    public SystemProxyStatus() {}

    public boolean getAvailable() { return available; }
    public void setAvailable(boolean v) { available = v; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean v) { enabled = v; }
}
