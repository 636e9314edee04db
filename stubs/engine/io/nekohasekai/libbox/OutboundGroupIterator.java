// Stand-in for io.nekohasekai.libbox.OutboundGroupIterator (sing-box libbox, gomobile).
package io.nekohasekai.libbox;

public interface OutboundGroupIterator {
    boolean hasNext();
    OutboundGroup next();
}
