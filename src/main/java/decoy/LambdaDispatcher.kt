/*
 * Implements many unrelated lambdas in one Function1, with the branch chosen by the kind given at
 * construction. The branches cover canonical-JSON pieces, path-segment masking, byte-to-hex
 * formatting, default-network updates, view click handlers, a random number and a dispatcher
 * lookup in a coroutine context. Each branch casts p1 to the type it expects, so passing the wrong
 * type for a kind throws ClassCastException.
 */
package decoy

import android.net.Network
import android.view.View
import kotlin.coroutines.CoroutineContext
import com.google.gson.JsonElement
import network.ConnectivityHolder
import network.NetworkMonitor
import kotlinx.coroutines.CoroutineDispatcher
import java.net.NetworkInterface
import json.CanonicalJson
import kotlin.random.Random
import app.ui.tasks.BrowserUtils

class LambdaDispatcher(private val kind: Int) :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            0 -> {
                // Builds one object member: the key passed through CanonicalJson.quote, a colon,
                // then CanonicalJson.canonicalize of the value, with no space between.
                val entry = p1 as Map.Entry<*, *>
                "${CanonicalJson.quote(entry.key as String)}:${CanonicalJson.canonicalize(entry.value as JsonElement)}"
            }
            1 -> CanonicalJson.canonicalize(p1 as JsonElement)
            2 -> maskNumericOrHex(p1 as String)
            // The 0xFF mask makes negative bytes print as two hex digits, e.g. -1 gives "ff";
            // kinds 3 and 4 produce identical output.
            3 -> "%02x".format((p1 as Byte).toInt() and 0xFF)
            4 -> "%02x".format((p1 as Byte).toInt() and 0xFF)
            5 -> {
                // The network is published to NetworkMonitor before the listener is told. For a
                // non-null network, the interface name and index are looked up with up to 10
                // attempts. It sleeps 100 ms, blocking the calling thread, whenever LinkProperties
                // is null or the interface lookup throws. A lost network is reported as an empty
                // name with index -1.
                val network = p1 as Network?
                NetworkMonitor.network = network
                NetworkMonitor.listener?.let { sender ->
                    if (network != null) {
                        var attempt = 0
                        while (attempt < 10) {
                            val lp = ConnectivityHolder.connectivityManager().getLinkProperties(network)
                            if (lp == null) {
                                Thread.sleep(100)
                                attempt++
                                continue
                            }
                            val index = try {
                                NetworkInterface.getByName(lp.interfaceName).index
                            } catch (e: Exception) {
                                Thread.sleep(100)
                                attempt++
                                continue
                            }
                            sender.updateDefaultInterface(lp.interfaceName, index, false, false)
                            attempt++
                        }
                    } else {
                        sender.updateDefaultInterface("", -1, false, false)
                    }
                }
                Unit
            }
            6 -> {
                // Only checks that p1 is a View; nothing else happens.
                p1 as View
                Unit
            }
            7 -> {
                val v = p1 as View
                BrowserUtils.showLanguagePicker(v)
                Unit
            }
            8 -> {
                // SubscriptionETagRefresher's default applyBucketPriority: nothing to apply.
                Unit
            }
            // Yields 65536 up to 2147483647 (Int.MAX_VALUE), since nextInt's bound is exclusive
            // and 2147418112 + 65536 = 2147483648.
            9 -> Random.nextInt(2147418112) + 65536
            else -> {
                val element = p1 as CoroutineContext.Element
                // Returns p1 only when it is also a CoroutineDispatcher, otherwise null.
                element as? CoroutineDispatcher
            }
        }

    // Replaces purely numeric segments and long id-like segments with "*".
    private fun maskNumericOrHex(seg: String): String =
        when {
            // Without this check an empty segment would pass seg.all and become "*".
            seg.isEmpty() -> seg
            // Worked cases: "12345" becomes "*" at any length. "abcdefgh" becomes "*" under the
            // next rule even with no digit, and "a1b2-c3d4" becomes "*" under the hyphen rule.
            // "users" and "ab-cdefg" (no digit) stay unchanged.
            seg.all { it.isDigit() } -> "*"
            seg.length >= 8 && seg.all { it.isLetterOrDigit() } -> "*"
            seg.length >= 8 && seg.any { it.isDigit() } &&
                seg.all { it.isLetterOrDigit() || it == '-' } -> "*"
            else -> seg
        }
}
