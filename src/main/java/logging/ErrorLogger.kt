package logging

import android.util.Log

/**
 * Log helpers that join a message prefix and a detail (often an exception message, so nullable)
 * and write them under the caller's tag.
 */
object ErrorLogger {

    /** Logs a failure at error level. */
    @JvmStatic
    fun log(prefix: String, detail: String?, tag: String) {
        Log.e(tag, prefix + detail)
    }

    /** Logs a recoverable problem at warning level. */
    @JvmStatic
    fun warn(prefix: String, detail: String?, tag: String) {
        Log.w(tag, prefix + detail)
    }

    /** Logs a failure at error level. */
    @JvmStatic
    fun logFailure(prefix: String, detail: String?, tag: String) {
        Log.e(tag, prefix + detail)
    }

    /** Logs a failure at error level. */
    @JvmStatic
    fun logPrefixed(prefix: String, detail: String?, tag: String) {
        Log.e(tag, prefix + detail)
    }
}

/** A short SHA-256 prefix, so logs can tell values apart without naming them. */
fun String.hashForLog(): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(toByteArray())
        .take(4).joinToString("") { "%02x".format(it) }
