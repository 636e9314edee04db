// Stand-in for io.nekohasekai.libbox.StatusMessage (sing-box libbox, gomobile). Traffic totals of the running service.
package io.nekohasekai.libbox;

public final class StatusMessage {
    private final long uplinkTotal;
    private final long downlinkTotal;

    StatusMessage(long uplinkTotal, long downlinkTotal) {
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    public long getUplinkTotal() { return uplinkTotal; }
    public long getDownlinkTotal() { return downlinkTotal; }
}
