// Stand-in for io.nekohasekai.libbox.PlatformUser (sing-box libbox, gomobile). Opaque here.
package io.nekohasekai.libbox;

public class PlatformUser {
}
