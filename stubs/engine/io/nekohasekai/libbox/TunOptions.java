// Stand-in for io.nekohasekai.libbox.TunOptions (sing-box libbox, gomobile). What libbox passes to PlatformInterface.openTun.
package io.nekohasekai.libbox;

public interface TunOptions {
    int getMTU();
    boolean getAutoRoute();
}
