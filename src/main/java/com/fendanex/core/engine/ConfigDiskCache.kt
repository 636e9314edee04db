package com.fendanex.core.engine

import keystore.StorageKeyProvider
import secureprefs.EncryptedPrefs
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.fendanex.data.model.ServerConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Disk cache for server configs, kept in encrypted shared preferences.
 *
 * FAIL-SAFE: if the encrypted store can't be created, even after wiping the
 * file and retrying, the cache is DISABLED rather than written in cleartext.
 * There is intentionally no fallback branch: [prefs] returning `null` is the
 * "secure storage unavailable" signal, and nothing else.
 */
object ConfigDiskCache {

    private const val TAG = "ConfigDiskCache"
    private const val PREFS_NAME = "fendanex_config_cache"
    private const val KEY_CONFIGS = "configs_json"
    private const val KEY_TIMESTAMP = "cached_at"
    /**
     * 24 × 60 × 60,000 = 86,400,000 ms, which is one day.
     */
    private const val MAX_AGE_MS = 24 * 60 * 60_000L

    private val gson = Gson()

    // Created at most once per process; stays null if secure storage failed.
    @Volatile
    private var prefs: SharedPreferences? = null

    @Volatile
    private var prefsInitAttempted = false

    private fun prefs(context: Context): SharedPreferences? {
        // Once an attempt has been made, its outcome (the store or null) is returned as is, so a
        // failed init is never retried in this process. A call while the store is being built
        // waits for it on the lock.
        prefs?.let { return it }
        synchronized(this) {
            // Checked again under the lock so that only one thread ever builds the store.
            if (!prefsInitAttempted) {
                prefsInitAttempted = true
                val appContext = context.applicationContext
                val masterKey = StorageKeyProvider.build(appContext)
                prefs = try {
                    EncryptedPrefs.create(appContext, PREFS_NAME, masterKey)
                } catch (e: Exception) {
                    Log.e(TAG, "ESP failed, wiping and retrying", e)
                    // Deleting the file drops whatever it held, so a successful retry starts with
                    // an empty cache.
                    appContext.deleteSharedPreferences(PREFS_NAME)
                    try {
                        EncryptedPrefs.create(appContext, PREFS_NAME, masterKey)
                    } catch (e2: Exception) {
                        // FAIL-SAFE: keep prefs = null. No cleartext fallback.
                        Log.e(TAG, "ESP retry failed — cache disabled, no plaintext fallback")
                        null
                    }
                }
            }
        }
        return prefs
    }


    /**
     * False means every load() returns null and every save() is a no-op for
     * the whole process lifetime. This tells "secure storage unavailable"
     * apart from "cache just hasn't been populated yet", which look identical
     * through cachedAt()/load().
     */
    fun isSecureStorageAvailable(context: Context): Boolean = prefs(context) != null


    fun save(context: Context, configs: List<ServerConfig>) {
        // With storage unavailable, save is a silent no-op and nothing is written anywhere.
        val p = prefs(context) ?: return
        // Never overwrite an existing cache with an empty list.
        if (configs.isEmpty()) {
            Log.w(TAG, "Skipping save: nothing to persist (empty config list)")
            return
        }
        try {
            // Serialization failures are logged and swallowed. apply() writes to disk
            // asynchronously, so disk errors don't surface here.
            val json = gson.toJson(configs)
            p.edit()
                .putString(KEY_CONFIGS, json)
                .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                .apply()
            Log.i(TAG, "Saved ${configs.size} configs to disk cache")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save config cache: ${e.message}")
        }
    }

    fun load(context: Context): List<ServerConfig>? {
        return try {
            val p = prefs(context) ?: return null
            val ts = p.getLong(KEY_TIMESTAMP, 0L)
            val age = System.currentTimeMillis() - ts
            // A timestamp of 0 means the cache was never written. An entry older than MAX_AGE_MS
            // is treated the same as a missing cache.
            if (ts == 0L || age > MAX_AGE_MS) {
                Log.w(TAG, "Cache expired or empty (age=${age / 1000}s)")
                return null
            }
            val json = p.getString(KEY_CONFIGS, null) ?: return null
            val type = object : TypeToken<List<ServerConfig>>() {}.type
            val configs: List<ServerConfig> = gson.fromJson(json, type)
            Log.i(TAG, "Loaded ${configs.size} configs from disk cache (age=${age / 1000}s)")
            // A stored empty list also reads back as null, so callers see a single "no cache"
            // result.
            configs.ifEmpty { null }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load config cache: ${e.message}")
            null
        }
    }

    /** Timestamp of last successful cache write (0 = never). */
    fun cachedAt(context: Context): Long = prefs(context)?.getLong(KEY_TIMESTAMP, 0L) ?: 0L

    /** Age string like "3 ч. назад" or "5 мин. назад". */
    fun ageString(context: Context): String {
        val ts = cachedAt(context)
        if (ts == 0L) return ""
        // For example, a write 90 minutes ago gives ageMin 90, ageHr 1 and ageDay 0, which takes
        // the hour branch. Under one minute takes the last branch.
        val ageMin = (System.currentTimeMillis() - ts) / 60_000
        val ageHr = ageMin / 60
        val ageDay = ageHr / 24
        return when {
            ageDay > 0 -> "$ageDay дн. назад"
            ageHr > 0 -> "$ageHr ч. назад"
            ageMin > 0 -> "$ageMin мин. назад"
            else -> "только что"
        }
    }

    /** Clears everything in the encrypted store. */
    fun clear(context: Context) {
        // This does nothing when secure storage is unavailable, but the log line is still written.
        prefs(context)?.edit()?.clear()?.apply()
        Log.i(TAG, "Disk cache cleared")
    }
}
