// Stand-in for io.nekohasekai.libbox.CommandClient (sing-box libbox): a subscription to the
// running service's streams. connect() fails without a running service; the status stream
// pushes the TUN byte totals every statusInterval; urlTest times an HTTP GET of the urltest
// group's url and pushes the group with each member's delay (no push when it gets no answer).
package io.nekohasekai.libbox;

public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private volatile boolean connected;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        final CommandServer server = Libbox.current();
        if (server == null || !server.isServiceRunning()) {
            throw new Exception("connect command server: service not running");
        }
        connected = true;
        handler.connected();
        if (options != null && options.has(1)) {
            final long periodMs = Math.max(100L, options.getStatusInterval() / 1_000_000L);
            Thread t = new Thread(() -> {
                while (connected) {
                    stubs.engine.TunCounter tun = server.tun;
                    // Only the TUN byte totals are sent, whereas sing-box's status also reports
                    // memory, goroutine and connection figures.
                    handler.writeStatus(new StatusMessage(tun == null ? 0L : tun.uplink.get(),
                            tun == null ? 0L : tun.downlink.get()));
                    try { Thread.sleep(periodMs); } catch (InterruptedException e) { return; }
                }
            }, "stand-in-status");
            t.setDaemon(true);
            t.start();
        }
    }

    public void disconnect() throws Exception {
        if (!connected) return;
        connected = false;
        handler.disconnected(null);
    }

    public void urlTest(final String groupTag) throws Exception {
        if (!connected) throw new Exception("command client not connected");
        CommandServer server = Libbox.current();
        com.google.gson.JsonObject group = null;
        if (server != null && server.config != null && server.config.has("outbounds")) {
            for (com.google.gson.JsonElement e : server.config.getAsJsonArray("outbounds")) {
                com.google.gson.JsonObject o = e.getAsJsonObject();
                if (o.has("tag") && groupTag.equals(o.get("tag").getAsString()) && o.has("url")) group = o;
            }
        }
        if (group == null) throw new Exception("outbound group not found: " + groupTag);
        final com.google.gson.JsonObject g = group;
        Thread t = new Thread(() -> {
            int delay;
            try { delay = (int) stubs.engine.TunCounter.timeGet(g.get("url").getAsString()); }
            catch (Exception e) { return; }
            long now = System.currentTimeMillis();
            java.util.List<OutboundGroupItem> items = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement m : g.getAsJsonArray("outbounds")) {
                // Every member gets the delay and time of the one GET to the group's url, unlike
                // sing-box, which tests each outbound on its own.
                items.add(new OutboundGroupItem(m.getAsString(), delay, now));
            }
            final java.util.Iterator<OutboundGroup> it =
                    java.util.Collections.singletonList(new OutboundGroup(groupTag, items)).iterator();
            if (connected) handler.writeGroups(new OutboundGroupIterator() {
                @Override public boolean hasNext() { return it.hasNext(); }
                @Override public OutboundGroup next() { return it.next(); }
            });
        }, "stand-in-urltest");
        t.setDaemon(true);
        t.start();
    }
}
