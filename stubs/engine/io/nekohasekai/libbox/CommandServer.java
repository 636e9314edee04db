// Stand-in for io.nekohasekai.libbox.CommandServer (sing-box libbox): hosts the service.
// startOrReloadService takes the sing-box config JSON, refuses what is not a JSON object with
// outbounds, opens the TUN through PlatformInterface.openTun when the config has a tun inbound,
// reads and counts the bytes of that TUN fd (the status totals), and reports through the
// CommandServerHandler.
package io.nekohasekai.libbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;
    private boolean serviceRunning;
    private int tunFd = -1;
    /** The running service's config and TUN byte counter. */
    public volatile JsonObject config;
    volatile stubs.engine.TunCounter tun;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) throws Exception {
        if (handler == null || platform == null) throw new Exception("command server: nil handler or platform");
        this.handler = handler;
        this.platform = platform;
    }

    public synchronized void start() throws Exception {
        if (started) throw new Exception("command server already started");
        started = true;
        // This only sets a flag, where sing-box's server starts listening for command clients.
        handler.writeDebugMessage("command server started (stand-in)");
    }

    public synchronized void startOrReloadService(String configJson, OverrideOptions options) throws Exception {
        if (!started) throw new Exception("command server not started");
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(configJson == null ? "" : configJson);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonObject()) {
            handler.writeDebugMessage("decode config: not a JSON object");
            throw new Exception("decode config: not a JSON object");
        }
        JsonObject config = parsed.getAsJsonObject();
        // Only the outbounds type is checked, whereas sing-box decodes the whole config against
        // its options schema, so configs accepted here can still fail there.
        if (!config.has("outbounds") || !config.get("outbounds").isJsonArray()) {
            handler.writeDebugMessage("decode config: missing outbounds");
            throw new Exception("decode config: missing outbounds");
        }
        if (serviceRunning) {
            // A reload replaces the running service.
            stopService();
            handler.serviceReload();
        }
        JsonObject tun = tunInbound(config);
        if (tun != null) {
            final int mtu = tun.has("mtu") ? tun.get("mtu").getAsInt() : 9000;
            final boolean autoRoute = tun.has("auto_route") && tun.get("auto_route").getAsBoolean();
            // Of the tun inbound, only mtu and auto_route reach openTun; the addresses, routes and
            // DNS that sing-box passes are left out.
            tunFd = platform.openTun(new TunOptions() {
                @Override public int getMTU() { return mtu; }
                @Override public boolean getAutoRoute() { return autoRoute; }
            });
            if (tunFd < 0) throw new Exception("open tun: invalid fd " + tunFd);
            this.tun = new stubs.engine.TunCounter(tunFd);
        }
        this.config = config;
        serviceRunning = true;
        Libbox.setCurrent(this);
        handler.writeDebugMessage("service started (stand-in)");
    }

    public synchronized void closeService() throws Exception {
        if (!serviceRunning) return;
        stopService();
        handler.serviceStop();
    }

    public synchronized void close() {
        if (serviceRunning) stopService();
        started = false;
    }

    synchronized boolean isServiceRunning() {
        return serviceRunning;
    }

    private void stopService() {
        serviceRunning = false;
        tunFd = -1;
        if (tun != null) tun.stop();
        tun = null;
        Libbox.clearCurrent(this);
    }

    private static JsonObject tunInbound(JsonObject config) {
        JsonElement inbounds = config.get("inbounds");
        if (inbounds == null || !inbounds.isJsonArray()) return null;
        for (JsonElement e : (JsonArray) inbounds) {
            if (e.isJsonObject() && e.getAsJsonObject().has("type")
                    && "tun".equals(e.getAsJsonObject().get("type").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
