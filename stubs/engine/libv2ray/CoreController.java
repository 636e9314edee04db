// Stand-in for libv2ray.CoreController (AndroidLibXrayLite): one Xray core instance.
// It takes the config JSON and the TUN fd, refuses what is not a JSON object, and reports
// start, stop and errors through the registered CoreCallbackHandler. It counts the bytes read
// from the TUN fd (queryStats) and times an HTTP GET of the URL for measureDelay.
package libv2ray;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;
    private volatile stubs.engine.TunCounter tun;
    /** The config JSON the core runs. */
    public volatile String config;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public synchronized void startLoop(String configJson, int tunFd) throws Exception {
        if (running) {
            throw new Exception("core already running");
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(configJson == null ? "" : configJson);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonObject()) {
            emit(1, "infra/conf: failed to load config: not a JSON object");
            throw new Exception("failed to load config: not a JSON object");
        }
        if (!parsed.getAsJsonObject().has("outbounds")) {
            emit(1, "infra/conf: config has no outbounds");
            throw new Exception("config has no outbounds");
        }
        if (tunFd < 0) {
            emit(1, "tun: invalid fd " + tunFd);
            throw new Exception("invalid tun fd " + tunFd);
        }
        running = true;
        config = configJson;
        tun = new stubs.engine.TunCounter(tunFd);
        if (handler != null) handler.startup();
        emit(0, "Xray core started (stand-in)");
    }

    public synchronized void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        if (tun != null) tun.stop();
        if (handler != null) handler.shutdown();
        emit(0, "Xray core stopped (stand-in)");
    }

    public boolean getIsRunning() {
        return running;
    }

    /** Read-and-reset counter of the outbound {@code tag} in {@code direction}. */
    public long queryStats(String tag, String direction) {
        stubs.engine.TunCounter t = tun;
        if (t == null || !"proxy".equals(tag)) return 0L;
        if ("uplink".equals(direction)) return t.uplink.getAndSet(0L);
        if ("downlink".equals(direction)) return t.downlink.getAndSet(0L);
        return 0L;
    }

    /** Delay in ms of an HTTP GET of {@code url}; throws when it gets no answer. */
    public long measureDelay(String url) throws Exception {
        if (!running) throw new Exception("core not running");
        return stubs.engine.TunCounter.timeGet(url);
    }

    private void emit(long status, String message) {
        if (handler != null) handler.onEmitStatus(status, message);
    }
}
