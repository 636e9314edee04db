/*
 * Holds a lazily built shared OkHttpClient and a case-insensitive comparison that lowercases both
 * strings and checks their UTF-8 bytes with MessageDigest.isEqual.
 */
package app.update

import app.probe.ProbeSupplier
import okhttp3.OkHttpClient
import java.security.MessageDigest
import java.util.Locale

object Strings {
    /**
     * Built on first access only; the supplier's result is cast, so any other type throws
     * ClassCastException then.
     */
    val downloadClient: OkHttpClient by lazy { ProbeSupplier(3)() as OkHttpClient }

    // Compares the lowercased strings in constant time
    fun equalsIgnoreCase(str1: String, str2: String): Boolean {
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        val target2: String = str1.lowercase(Locale.ROOT)
        val target3: String = str2.lowercase(Locale.ROOT)
        var result = target2.length == target3.length
        if (result) {
            val charset = Charsets.UTF_8
            result = MessageDigest.isEqual(target2.toByteArray(charset), target3.toByteArray(charset))
        }
        return result
    }

}
