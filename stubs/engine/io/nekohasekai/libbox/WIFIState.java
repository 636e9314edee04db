// Stand-in for io.nekohasekai.libbox.WIFIState (sing-box libbox, gomobile). Opaque here.
package io.nekohasekai.libbox;

public class WIFIState {
}
