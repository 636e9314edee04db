// Stand-in for io.nekohasekai.libbox.Libbox (sing-box libbox, gomobile): static entry points.
// Only the members RalsaVoVpnService calls. No sing-box core runs here.
package io.nekohasekai.libbox;

public abstract class Libbox {
    private static volatile SetupOptions setup;
    /** The server whose service is running, if any; CommandClients attach to it. */
    private static volatile CommandServer current;

    private Libbox() {}

    public static void setup(SetupOptions options) throws Exception {
        if (options == null || options.getBasePath() == null || options.getBasePath().isEmpty()) {
            throw new Exception("setup: missing base path");
        }
        setup = options;
    }

    public static void prepareCrashSignalHandlers() {}

    public static String version() {
        return "stand-in (no sing-box core)";
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }

    static void setCurrent(CommandServer server) { current = server; }

    static void clearCurrent(CommandServer server) {
        if (current == server) current = null;
    }

    static CommandServer current() { return current; }
}
