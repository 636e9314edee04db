package com.fendanex.core.engine

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Multihop entry→exit pair management for chained connections.
 */
object MultihopController {

    const val PREF_MULTIHOP_ENABLED = "multihop_enabled"
    private const val PREF_CACHED_PAIRS = "multihop_pairs_cached_json"

    /**
     * Server-recommended multihop flag. Default `false` until the server
     * says otherwise.
     */
    private const val PREF_SERVER_RECOMMENDED = "multihop_server_recommended"

    /**
     * Enabled means only that a non-empty pair cache is present.
     */
    fun isEnabled(context: Context): Boolean = hasPairs(context)

    fun hasPairs(context: Context): Boolean {
        // All multihop keys live in the "fendanex_consent" preferences file.
        val prefs = context.getSharedPreferences("fendanex_consent", Context.MODE_PRIVATE)
        val json = prefs.getString(PREF_CACHED_PAIRS, null) ?: return false
        // "[]" and "null" are the JSON forms of an empty array and of null, so both count as no
        // pairs.
        return !json.isBlank() && json != "[]" && json != "null"
    }

    /**
     * Persist the pair array as raw JSON; a null or blank value clears
     * the cache.
     */
    fun cachePairs(context: Context, jsonArray: String?) {
        val prefs = context.getSharedPreferences("fendanex_consent", Context.MODE_PRIVATE)
        if (jsonArray.isNullOrBlank()) {
            // Removing the key instead of storing a blank keeps hasPairs and pickPair treating the
            // cache as absent. apply() writes asynchronously.
            prefs.edit().remove(PREF_CACHED_PAIRS).apply()
        } else {
            prefs.edit().putString(PREF_CACHED_PAIRS, jsonArray).apply()
        }
    }

    /**
     * Persist the server-recommended flag. `null` leaves the previous
     * cached value.
     */
    fun cacheServerHint(context: Context, serverHint: Boolean?) {
        // A missing server value skips the write, so it never resets a stored true to false.
        if (serverHint == null) return
        val prefs = context.getSharedPreferences("fendanex_consent", Context.MODE_PRIVATE)
        prefs.edit().putBoolean(PREF_SERVER_RECOMMENDED, serverHint).apply()
    }

    fun isServerRecommended(context: Context): Boolean {
        val prefs = context.getSharedPreferences("fendanex_consent", Context.MODE_PRIVATE)
        return prefs.getBoolean(PREF_SERVER_RECOMMENDED, false)
    }


    /**
     * Pick a pair from the cache: the highest-quality pair with
     * `differentAsn`, else the first cached pair, or `null` if none
     * is cached or the JSON can't be parsed.
     */
    fun pickPair(context: Context): MultihopPair? {
        val prefs = context.getSharedPreferences("fendanex_consent", Context.MODE_PRIVATE)
        val json = prefs.getString(PREF_CACHED_PAIRS, null) ?: return null
        return try {
            // Gson gives null for empty input, which also yields null here. Any parse exception is
            // caught below.
            val arr = Gson().fromJson(json, Array<MultihopPair>::class.java) ?: return null
            // Pairs with differentAsn come first; maxByOrNull keeps the earliest pair on a quality
            // tie. If no pair has differentAsn, the first pair is used regardless of quality.
            arr.filter { it.differentAsn }.maxByOrNull { it.quality }
                ?: arr.firstOrNull()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * SerializedName maps each field to the snake_case JSON key of a cached pair.
     */
    data class MultihopPair(
        @SerializedName("pair_id") val pairId: String,
        @SerializedName("entry_node_id") val entryNodeId: String,
        @SerializedName("exit_node_id") val exitNodeId: String,
        @SerializedName("entry_country") val entryCountry: String? = null,
        @SerializedName("exit_country") val exitCountry: String? = null,
        @SerializedName("different_asn") val differentAsn: Boolean = false,
        @SerializedName("quality") val quality: Int = 0,
    )
}
