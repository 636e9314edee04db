// Stand-in for io.nekohasekai.libbox.ConnectionEvents (sing-box libbox, gomobile). Opaque here.
package io.nekohasekai.libbox;

public class ConnectionEvents {
}
