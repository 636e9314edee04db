// Stand-in for io.nekohasekai.libbox.OverrideOptions (sing-box libbox, gomobile). No overrides are used.
package io.nekohasekai.libbox;

public final class OverrideOptions {
    public OverrideOptions() {}
}
