// Stand-in for libv2ray.CoreCallbackHandler (gomobile interface; Go int -> long).
package libv2ray;

public interface CoreCallbackHandler {
    long startup();
    long shutdown();
    long onEmitStatus(long status, String message);
}
