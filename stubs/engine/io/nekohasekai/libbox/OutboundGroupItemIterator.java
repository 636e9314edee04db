// Stand-in for io.nekohasekai.libbox.OutboundGroupItemIterator (sing-box libbox, gomobile).
package io.nekohasekai.libbox;

public interface OutboundGroupItemIterator {
    boolean hasNext();
    OutboundGroupItem next();
}
