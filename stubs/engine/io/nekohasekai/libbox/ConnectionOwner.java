// Stand-in for io.nekohasekai.libbox.ConnectionOwner (sing-box libbox, gomobile). Opaque here.
package io.nekohasekai.libbox;

public class ConnectionOwner {
}
