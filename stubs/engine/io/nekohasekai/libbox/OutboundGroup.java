// Stand-in for io.nekohasekai.libbox.OutboundGroup (sing-box libbox, gomobile).
package io.nekohasekai.libbox;

public final class OutboundGroup {
    private final String tag;
    private final java.util.List<OutboundGroupItem> items;

    /**
     * Package-private, unlike the public no-arg constructor gomobile gives Go structs.
     */
    OutboundGroup(String tag, java.util.List<OutboundGroupItem> items) {
        this.tag = tag;
        this.items = items;
    }

    public String getTag() { return tag; }

    public OutboundGroupItemIterator getItems() {
        final java.util.Iterator<OutboundGroupItem> it = items.iterator();
        return new OutboundGroupItemIterator() {
            @Override public boolean hasNext() { return it.hasNext(); }
            @Override public OutboundGroupItem next() { return it.next(); }
        };
    }
}
