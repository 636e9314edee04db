/*
 * Stores the latest ServerConfig as JSON with a write timestamp, behind a process-wide instance
 * returned by get. create tries an encrypted preferences file first. If that fails, it falls back
 * to plain preferences with the flag off, which turns saveLastConfig into a no-op while
 * readLastConfig and clear still operate. Every operation catches Throwable and logs it rather
 * than throwing, so callers only ever see a null read or a skipped write.
 */
package com.fendanex.data.preferences

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.fendanex.data.model.ServerConfig
import com.google.gson.Gson

/**
 * When built through create, espAvailable is true only if prefs is the encrypted store.
 */
class EnginePersistence(
    private val prefs: SharedPreferences,
    private val espAvailable: Boolean,
) {
    private val gson = Gson()
    fun clear() {
        try {
            // Removes only the config and timestamp keys; apply commits to memory at once and
            // writes to disk in the background, so a disk failure is not reported here.
            prefs.edit()
                .remove(KEY_LAST_CONFIG)
                .remove(KEY_LAST_CONFIG_TS)
                .apply()
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "clear failed: ${t.message}")
        }
    }
    fun saveLastConfig(config: ServerConfig) {
        // ESP failure → refuse persist (Reality privkey + UUID + node
        // IP — credential-class secrets).
        if (!espAvailable) {
            android.util.Log.w(TAG,
                "engine_persistence_refuse_write_esp_unavailable: ESP creation failed, plain prefs " +
                "would leak Reality privkey + UUID + node IP. Always-on persistence disabled на этом устройстве.")
            // Returning here leaves any previously stored config and timestamp untouched.
            return
        }
        try {
            // Config and timestamp go through one editor, so they are applied together.
            prefs.edit()
                .putString(KEY_LAST_CONFIG, gson.toJson(config))
                .putLong(KEY_LAST_CONFIG_TS, System.currentTimeMillis())
                .apply()
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "saveLastConfig failed: ${t.message}")
        }
    }
    fun readLastConfig(): ServerConfig? {
        return try {
            // A missing key returns null straight out of the try; malformed JSON or a mismatched
            // shape throws and is caught below, which also yields null.
            val json = prefs.getString(KEY_LAST_CONFIG, null) ?: return null
            gson.fromJson(json, ServerConfig::class.java)
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "readLastConfig failed: ${t.message}")
            null
        }
    }

    companion object {
        private const val KEY_LAST_CONFIG = "last_config_json"
        private const val KEY_LAST_CONFIG_TS = "last_config_ts"
        private const val TAG = "EnginePersistence"
        private const val PREFS_NAME = "engine_persistence"
        /**
         * Volatile so the unlocked read in get sees an instance fully published by another thread.
         */
        @Volatile private var instance: EnginePersistence? = null

        fun get(context: Context): EnginePersistence =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing callers from each
                // building a store; applicationContext keeps the cached instance from holding a
                // shorter-lived context.
                instance ?: create(context.applicationContext).also { instance = it }
            }

        // Prefers EncryptedSharedPreferences; if it cannot be created, plain prefs are used with writes disabled.
        private fun create(context: Context): EnginePersistence =
            try {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val esp = EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                EnginePersistence(esp, true)
            } catch (t: Throwable) {
                // Because the instance is cached for the process, this fallback with espAvailable
                // false keeps writes refused until the process restarts; there is no retry of the
                // encrypted store.
                EnginePersistence(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), false)
            }
    }
}
