// Stand-in for io.nekohasekai.libbox.LogIterator (sing-box libbox, gomobile). Opaque here.
package io.nekohasekai.libbox;

public interface LogIterator {
}
