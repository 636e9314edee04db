// Stand-in for io.nekohasekai.libbox.NetworkInterfaceIterator (sing-box libbox, gomobile).
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
