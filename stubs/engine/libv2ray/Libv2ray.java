// Stand-in for libv2ray.Libv2ray (AndroidLibXrayLite, gomobile): static entry points of the Xray core.
// Only the members XrayVpnService calls. No Xray core runs here.
package libv2ray;

public abstract class Libv2ray {
    private static volatile String envPath;

    private Libv2ray() {}

    /** Records the asset/working directory; the real core also takes the XUDP base key. */
    public static void initCoreEnv(String path, String xudpKey) {
        envPath = path;
    }

    public static String checkVersionX() {
        return "stand-in (no Xray core)";
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    static String envPath() {
        return envPath;
    }
}
