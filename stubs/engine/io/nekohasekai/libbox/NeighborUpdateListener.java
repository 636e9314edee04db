// Stand-in for io.nekohasekai.libbox.NeighborUpdateListener (sing-box libbox, gomobile). Opaque here.
package io.nekohasekai.libbox;

public interface NeighborUpdateListener {
}
