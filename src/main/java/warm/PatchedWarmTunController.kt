package warm

import android.util.Log
import app.tunnel.PatchedMethods
import io.nekohasekai.libbox.CommandServer

/**
 * Controller for a patched libbox whose CommandServer has `pauseAndroid()` and `wakeAndroid(int)`.
 * [server] is read on every call, so it sees the current server, or null after a stop.
 */
class PatchedWarmTunController(private val server: () -> CommandServer?) : WarmTunController {

    /** Idle when a server is there to be paused. */
    override fun isIdle(): Boolean = server() != null

    /** Pauses the core in place (keeping its server handshake); false when it cannot. */
    override fun hasHandshake(): Boolean {
        val methods = patchedMethods ?: return false
        val s = server() ?: return false
        return try {
            methods.pauseAndroid.invoke(s); true
        } catch (t: Throwable) {
            Log.w(TAG, "pauseAndroid failed: ${t.cause?.message ?: t.message}"); false
        }
    }

    /** Wakes the paused core on the TUN fd [action]. */
    override fun grantAccess(action: Int): Boolean {
        val methods = patchedMethods ?: return false
        val s = server() ?: return false
        return try {
            methods.wakeAndroid.invoke(s, action); true
        } catch (t: Throwable) {
            Log.w(TAG, "wakeAndroid($action) failed: ${t.cause?.message ?: t.message}"); false
        }
    }

    companion object {
        private const val TAG = "LibboxWarmTun"

        /** The patched methods, looked up once by reflection; null on a stock libbox. */
        internal val patchedMethods: PatchedMethods? by lazy {
            try {
                val cls = CommandServer::class.java
                val pause = cls.getMethod("pauseAndroid")
                val wake = cls.getMethod("wakeAndroid", Integer.TYPE)
                Log.i(TAG, "patched libbox detected: ${pause.name} / ${wake.name}")
                PatchedMethods(pause, wake)
            } catch (e: NoSuchMethodException) {
                Log.i(TAG, "patched libbox NOT present — falling back to Noop semantics")
                null
            } catch (t: Throwable) {
                Log.w(TAG, "patched libbox probe failed (treating as unpatched)", t)
                null
            }
        }
    }
}
