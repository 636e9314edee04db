// Stand-in for io.nekohasekai.libbox.ShellSession (sing-box libbox, gomobile). Opaque here.
package io.nekohasekai.libbox;

public class ShellSession {
}
