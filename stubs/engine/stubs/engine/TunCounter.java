// Host-side helper of the engine stand-ins (libv2ray, libbox): what a native core does with the
// TUN fd it is handed, reduced to reading it and counting the bytes; and the HTTP GET a core
// times for a delay test. Linux host: the fd is reached through /proc/self/fd.
package stubs.engine;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public final class TunCounter {
    /** Bytes read from the TUN (packets the device sent into the tunnel). */
    public final AtomicLong uplink = new AtomicLong();
    /** Bytes written back into the TUN; the stand-ins write none. */
    public final AtomicLong downlink = new AtomicLong();
    private volatile boolean running = true;

    public TunCounter(final int fd) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65536];
            try (InputStream in = new FileInputStream("/proc/self/fd/" + fd)) {
                while (running) {
                    int n = in.read(buf);
                    if (n > 0) uplink.addAndGet(n);
                    else Thread.sleep(20);
                }
            } catch (Exception e) {
                // fd closed or unreadable: the core stops counting.
            }
        }, "stand-in-tun-" + fd);
        t.setDaemon(true);
        t.start();
    }

    public void stop() { running = false; }

    /** Times an HTTP GET of {@code url}: ms (at least 1) for an answer below 400, else throws. */
    public static long timeGet(String url) throws Exception {
        long start = System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try {
            int code = c.getResponseCode();
            if (code >= 400) throw new Exception("HTTP " + code);
        } finally {
            c.disconnect();
        }
        return Math.max(1L, (System.nanoTime() - start) / 1_000_000L);
    }
}
