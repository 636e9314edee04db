package com.fendanex.core.engine

import android.content.Context
import android.util.Log

/**
 * Local cache of the bucket priority order. Reads bucket order from:
 *
 *   1. Per-network key `order_<network>`.
 *   2. The order stored for the last network written.
 *   3. Global key `order`.
 *   4. Null when nothing is cached.
 */
object BucketPriorityCache {

    private const val TAG = "BucketPriorityCache"
    private const val PREFS = "fendanex_bucket_priority"
    private const val KEY_ORDER = "order"
    private const val KEY_LAST_NETWORK = "last_network"
    private const val KEY_TIMESTAMP = "ts"

    // Per-network key prefix.
    private const val KEY_ORDER_PREFIX = "order_"

    /**
     * Normalise a network identifier to lowercase, null-safe,
     * for use as a cache key suffix. A `null` / blank value collapses to
     * `unknown`.
     */
    private fun normalise(network: String?): String =
        network?.trim()?.lowercase()?.ifEmpty { "unknown" } ?: "unknown"

    /**
     * Parse a comma-separated bucket order, or return null if the value
     * is missing or holds no entries.
     */
    fun parseHeader(raw: String?): List<String>? {
        if (raw.isNullOrEmpty()) return null
        // " A, ,b " yields ["a", "b"]. "," leaves no entries and returns null.
        val parsed = raw.split(",")
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
        return parsed.ifEmpty { null }
    }

    /**
     * A null or blank network reads the "unknown" key.
     */
    fun get(context: Context, network: String? = null): List<String>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // 1. Exact per-network match.
        val normalised = normalise(network)
        val perNetwork = prefs.getString(KEY_ORDER_PREFIX + normalised, null)
        // A stored value that parses to no entries returns null here without trying the later
        // fallbacks.
        if (perNetwork != null) return parseHeader(perNetwork)
        // 2. Cross-network substitution: use the order stored for the
        //    network that was written last, and log the substitution.
        val lastNet = prefs.getString(KEY_LAST_NETWORK, null)
        if (lastNet != null) {
            // set stores the last network already normalised, so it is used as the key suffix
            // directly.
            val lastOrder = prefs.getString(KEY_ORDER_PREFIX + lastNet, null)
            if (lastOrder != null) {
                Log.i(
                    TAG,
                    "no hint for network=$normalised — substituting the one from network=$lastNet"
                )
                return parseHeader(lastOrder)
            }
        }
        // 3. Global key fallback.
        val global = prefs.getString(KEY_ORDER, null)
        if (global != null) return parseHeader(global)
        return null
    }

    /**
     * Whether an order has been stored for this exact network.
     */
    fun isAuthoritativeFor(context: Context, network: String?): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unlike get there is no fallback. A null network matches only an order stored under
        // "unknown".
        return prefs.getString(KEY_ORDER_PREFIX + normalise(network), null) != null
    }

    /** Persist the hint keyed by the network it was seen on. */
    fun set(context: Context, order: List<String>, network: String?) {
        // An empty order is ignored, so it never overwrites an existing hint.
        if (order.isEmpty()) return
        val normalised = normalise(network)
        // The global order, per-network order, last network and timestamp go through one editor
        // and are written together. apply writes to disk asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ORDER, order.joinToString(","))
            .putString(KEY_ORDER_PREFIX + normalised, order.joinToString(","))
            .putString(KEY_LAST_NETWORK, normalised)
            .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
            .apply()
        Log.i(TAG, "bucket priority hint cached for network=$normalised: $order")
    }

    /** Clears everything cached. */
    fun clear(context: Context) {
        // Removes the per-network orders, the last-network marker and the global order alike.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
