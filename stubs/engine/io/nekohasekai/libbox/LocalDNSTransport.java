// Stand-in for io.nekohasekai.libbox.LocalDNSTransport (sing-box libbox, gomobile). Opaque here: implemented by the app's network monitor.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
