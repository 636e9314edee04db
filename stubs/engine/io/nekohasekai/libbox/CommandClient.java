// Stand-in for io.nekohasekai.libbox.CommandClient (sing-box libbox): a subscription to the
// running service's streams. connect() fails without a running service; the status stream
// reports zero totals (no traffic moves here); urlTest has no route out, so no result arrives.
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
        CommandServer server = Libbox.current();
        if (server == null || !server.isServiceRunning()) {
            throw new Exception("connect command server: service not running");
        }
        connected = true;
        handler.connected();
        if (options != null && options.has(1)) {
            handler.writeStatus(new StatusMessage(0L, 0L));
        }
    }

    public void disconnect() throws Exception {
        if (!connected) return;
        connected = false;
        handler.disconnected(null);
    }

    public void urlTest(String groupTag) throws Exception {
        if (!connected) throw new Exception("command client not connected");
    }
}
