// Stand-in for io.nekohasekai.libbox.InterfaceUpdateListener (sing-box libbox, gomobile). Default-interface updates from the platform.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained);
}
