// Stand-in for io.nekohasekai.libbox.OutboundGroupItem (sing-box libbox, gomobile).
package io.nekohasekai.libbox;

public final class OutboundGroupItem {
    private final String tag;
    private final int urlTestDelay;
    private final long urlTestTime;

    /**
     * No setters or public constructor, unlike gomobile struct bindings.
     */
    OutboundGroupItem(String tag, int urlTestDelay, long urlTestTime) {
        this.tag = tag;
        this.urlTestDelay = urlTestDelay;
        this.urlTestTime = urlTestTime;
    }

    public String getTag() { return tag; }
    public int getURLTestDelay() { return urlTestDelay; }
    public long getURLTestTime() { return urlTestTime; }
}
