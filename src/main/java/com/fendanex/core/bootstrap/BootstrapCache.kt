package com.fendanex.core.bootstrap

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import secureprefs.MasterKeyFactory
import logging.ErrorLogger
import secureprefs.EncryptedPrefs

/**
 * Holds one signed bundle as four keys that put writes in a single edit.
 */
class BootstrapCache(
    private val prefs: SharedPreferences,
    /**
     * Whether [prefs] is the encrypted store. If false we're sitting on the plain
     * fendanex_bootstrap_cache_plain fallback, so [put] refuses to write.
     * Reads are still allowed.
     */
    private val isSecure: Boolean,
) {

    /**
     * Count of corruption events observed since process start.
     */
    @Volatile
    var corruptReadsSeen: Int = 0
        /**
         * Only the read paths increment this; callers can observe it but not reset it.
         */
        private set

    /**
     * Read one SharedPreferences field with per-field corruption recovery.
     * A throw or a missing value is counted as corruption and yields null.
     */
    private fun readField(key: String): String? = try {
        val v = prefs.getString(key, null)
        // peek reads fields only after a positive fetched-at, so a missing field means a partial
        // or damaged store.
        if (v == null) {
            // null-where-non-null: treat same as cache corruption, re-fetch triggered.
            Log.e(TAG, "cache_corrupt: '$key' missing while the store reports a FRESH bundle — partial write or damage; re-fetching (seen=${corruptReadsSeen + 1})")
            corruptReadsSeen++
        }
        v
    } catch (t: Throwable) {
        Log.e(TAG, "cache_corrupt: '$key' unreadable (${t.javaClass.simpleName}) — re-fetching")
        corruptReadsSeen++
        null
    }

    /**
     * Erase every field in the cache store.
     */
    fun clear() {
        try {
            prefs.edit().clear().apply()
        } catch (t: Throwable) {
            ErrorLogger.log("clear threw: ", t.message, TAG)
        }
    }

    /**
     * Returns last successfully fetched bundle, or null if cache missing, stale, or the
     * stored signature no longer verifies under the binary's embedded trust anchors.
     */
    fun peek(): SignedBundle? {
        val fetchedAt = try {
            prefs.getLong(KEY_FETCHED_AT, 0L)
        } catch (t: Throwable) {
            Log.e(TAG, "cache_corrupt: fetched-at unreadable (${t.javaClass.simpleName}) — treating as absent")
            corruptReadsSeen++
            0L
        }
        // Zero means never written or unreadable; nothing is cleared in that case.
        if (fetchedAt <= 0L) return null
        // A clock set backwards gives a negative age, which is not treated as stale.
        val ageMs = System.currentTimeMillis() - fetchedAt
        // Stale data clears the whole store, not just the timestamp.
        if (ageMs > MAX_AGE_MS) {
            Log.i(TAG, "cache stale (ageMs=$ageMs) — drop")
            clear()
            return null
        }
        // A missing field returns null without clearing, so the next put overwrites it.
        val canonical = readField(KEY_CANONICAL) ?: return null
        val sig = readField(KEY_SIG) ?: return null
        val channel = readField(KEY_CHANNEL) ?: return null

        // Re-verify the stored signature with the same SubscriptionSignatureVerifier as the
        // network path; a verify failure drops the cache.
        val unsigned = SubscriptionSignatureVerifier.stripSignatureField(canonical)
        // The signature covers the canonical JSON with its signature field removed, so
        // verification uses the stripped form.
        if (!SubscriptionSignatureVerifier.verify(appContext, unsigned, sig, channel)) {
            Log.w(TAG, "cache signature no longer verifies — drop (trust-anchor rotation?)")
            clear()
            return null
        }
        return SignedBundle(canonical, sig, channel)
    }

    /**
     * Persist a bundle.
     *
     * Refuses to write when `isSecure=false` — without the encrypted store there's no safe
     * destination for node IPs + UUIDs + Reality pubkeys + Hy2 PSKs.
     */
    fun put(bundle: SignedBundle): Boolean {
        if (!isSecure) {
            Log.e(
                TAG,
                "bootstrap_cache_refuse_write_esp_unavailable: ESP creation failed at boot, refusing to spill " +
                    "bundle (node IPs + UUIDs + Reality pubkeys + Hy2 PSKs) to plain prefs. Bootstrap fast-path " +
                    "disabled; next launch will race channels fresh.",
            )
            return false
        }
        return try {
            // apply() writes asynchronously, so true means the edit was queued, not that it
            // reached disk.
            prefs.edit()
                .putString(KEY_CANONICAL, bundle.canonicalJson)
                .putString(KEY_SIG, bundle.sigB64)
                .putString(KEY_CHANNEL, bundle.sourceChannel)
                .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                .apply()
            true
        } catch (t: Throwable) {
            ErrorLogger.log("put threw: ", t.message, TAG)
            false
        }
    }

    companion object {
        const val PREFS_NAME = "fendanex_bootstrap_cache"
        /**
         * Legacy plain-prefs filename; wiped whenever the encrypted store opens.
         */
        const val PLAIN_PREFS_NAME = "fendanex_bootstrap_cache_plain"
        private const val KEY_CANONICAL = "canonical_json"
        private const val KEY_SIG = "sig_b64"
        private const val KEY_CHANNEL = "channel"
        private const val KEY_FETCHED_AT = "fetched_at_ms"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
         */
        private const val MAX_AGE_MS = 24L * 60 * 60 * 1000
        private const val TAG = "BootstrapCache"

        @Volatile
        private var instance: BootstrapCache? = null

        @Volatile
        private lateinit var appContext: Context

        /**
         * Factory — backs the cache with the encrypted store. If the master key cannot be
         * built or the store cannot be opened even after a wipe, it falls back to plain prefs
         * in read-only mode (isSecure=false): peek() still works, put() refuses to write.
         *
         * @param context any [Context] — `applicationContext` is extracted to avoid leaking an
         *   Activity or Service context into the process-wide singleton.
         */
        fun get(context: Context): BootstrapCache {
            // The fast path reads the volatile field without taking the lock; creation happens
            // only inside it.
            instance?.let { return it }
            return synchronized(this) {
                instance ?: run {
                    // The first caller's context decides the store; later contexts are ignored.
                    val appCtx = context.applicationContext
                    appContext = appCtx
                    val (openedPrefs, secure) = openPrefs(appCtx)
                    BootstrapCache(openedPrefs, secure).also { instance = it }
                }
            }
        }

        /**
         * Returns the prefs for the bootstrap cache and whether they are encrypted. Prefers
         * the encrypted store; on failure opens plain prefs in read-only mode. When the
         * encrypted open succeeds, also wipes the legacy plain-prefs file.
         */
        private fun openPrefs(ctx: Context): Pair<SharedPreferences, Boolean> {
            // If the master key fails, the legacy plain file is kept and opened read-only.
            val master = try {
                MasterKeyFactory.create(ctx)
            } catch (t: Throwable) {
                ErrorLogger.log("MasterKey build failed — plain prefs fallback (read-only): ", t.message, TAG)
                return Pair(ctx.getSharedPreferences(PLAIN_PREFS_NAME, Context.MODE_PRIVATE), false)
            }
            // Attempt 1: open existing ESP file.
            return try {
                val first = EncryptedPrefs.create(ctx, PREFS_NAME, master)
                // ESP opened — now safe to wipe the orphan plain file if present.
                wipeLegacyPlainPrefs(ctx)
                Pair(first, true)
            } catch (t: Throwable) {
                ErrorLogger.log("ESP open failed, wiping + retry: ", t.message, TAG)
                // Attempt 2: wipe the ESP file and re-open.
                try {
                    // Deleting the encrypted file discards any cached bundle, so the next peek
                    // returns null and forces a fresh fetch.
                    ctx.deleteSharedPreferences(PREFS_NAME)
                    val second = EncryptedPrefs.create(ctx, PREFS_NAME, master)
                    wipeLegacyPlainPrefs(ctx)
                    Pair(second, true)
                } catch (retryError: Throwable) {
                    // ESP refuses on both attempts — fall back to plain prefs, read-only
                    // because put() guards on isSecure=false.
                    Log.e(TAG, "ESP retry failed — plain prefs fallback (read-only): ${retryError.message}")
                    Pair(ctx.getSharedPreferences(PLAIN_PREFS_NAME, Context.MODE_PRIVATE), false)
                }
            }
        }

        /**
         * Removes the legacy unencrypted prefs file.
         */
        private fun wipeLegacyPlainPrefs(ctx: Context) {
            try {
                // Logs only when a file was actually removed.
                if (ctx.deleteSharedPreferences(PLAIN_PREFS_NAME)) {
                    Log.i(TAG, "bootstrap_cache_plain_wiped: legacy cleartext store removed")
                }
            } catch (t: Throwable) {
                ErrorLogger.log("bootstrap_cache_plain_wipe_failed: ", t.message, TAG)
            }
        }
    }
}
