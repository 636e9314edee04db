package com.fendanex.core.water

import secureprefs.MasterKeyFactory
import secureprefs.EncryptedPrefs

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Persistent quarantine for WATER modules. A quarantined module id is
 * recorded with a release timestamp; until that timestamp passes,
 * [isQuarantined] returns true.
 *
 * Backoff schedule:
 *  - [quarantine]: 30 minutes, escalation reset to 0.
 *  - [extend]: first extension 60 minutes, then doubling per
 *    extension, capped at 24 hours.
 *
 * Server override: [setServerOverride] replaces the default schedule
 * for every subsequent [quarantine] / [extend] call in this process.
 *
 * Stored in encrypted shared preferences when available.
 */
class QuarantineState(
    private val prefs: SharedPreferences,
    private val isSecure: Boolean,
) {

    /**
     * Open the secure prefs, or a plaintext fallback.
     *
     * On a successful secure open the plaintext fallback file left
     * over from an earlier run is wiped, so module fingerprints and
     * escalation counters don't persist in cleartext.
     */
    constructor(context: Context) : this(fromContext(context))

    /**
     * Lets the Context constructor open the prefs once and hand over both the store and its secure
     * flag.
     */
    private constructor(opened: Pair<SharedPreferences, Boolean>) : this(opened.first, opened.second)

    /** Module ids we refused to persist because the secure prefs were
     *  unavailable. In-memory only — dies with the process. */
    private val refusedQuarantine = Collections.newSetFromMap(
        ConcurrentHashMap<String, Boolean>(),
    )

    /**
     * Volatile so an override set on one thread is seen by quarantine and extend running on
     * another.
     */
    @Volatile
    private var overrideMs: Long? = null

    /** Once set, every new quarantine or extension in this process uses
     *  this duration instead of the default schedule. */
    fun setServerOverride(seconds: Long?) {
        // Null restores the default schedule. For example, 90 seconds becomes 90000 ms.
        overrideMs = seconds?.let { TimeUnit.SECONDS.toMillis(it) }
        Log.i(TAG, "server override set to ${overrideMs}ms")
    }

    fun isQuarantined(moduleId: String): Boolean {
        // Checked first because refused ids have no stored entry, so readEntry alone would report
        // them free.
        if (moduleId in refusedQuarantine) return true
        // An unreadable entry counts as not quarantined.
        val entry = readEntry(moduleId) ?: return false
        return now() < entry.releaseAtMs
    }

    /**
     * Record a fresh quarantine for the initial duration (or the server
     * override), with the escalation counter reset to 0.
     *
     * Refuses to persist if secure prefs are unavailable, since the
     * module fingerprint would leak to plain prefs. The id is recorded
     * in-memory via [refusedQuarantine] so [isQuarantined] still
     * returns true for the rest of the process lifetime.
     */
    fun quarantine(moduleId: String) {
        if (!isSecure) {
            Log.w(TAG, "quarantine_refuse_write_esp_unavailable: WATER module fingerprint (" +
                "$moduleId) would leak to plain prefs. Recording in-memory only — " +
                "survives until process death.")
            refusedQuarantine.add(moduleId)
            return
        }
        val durationMs = overrideMs ?: INITIAL_DURATION_MS
        val entry = Entry(
            releaseAtMs = now() + durationMs,
            escalation = 0,
        )
        writeEntry(moduleId, entry)
        Log.w(TAG, "$moduleId quarantined for ${durationMs / 1000}s (initial)")
    }

    /**
     * Removes the quarantine entry and any in-memory refusal mark.
     */
    fun clear(moduleId: String) {
        refusedQuarantine.remove(moduleId)
        prefs.edit().remove(key(moduleId)).apply()
        Log.i(TAG, "$moduleId quarantine cleared")
    }

    /**
     * Refreshes the release timestamp at the next escalation level
     * instead of clearing the entry, so repeated failures keep
     * climbing the backoff schedule: the first extension lasts
     * [EXTENDED_DURATION_MS], later ones double, capped at
     * [MAX_DURATION_MS]. The server override, when set, replaces
     * the duration.
     */
    fun extend(moduleId: String) {
        if (!isSecure) {
            Log.w(
                TAG,
                "quarantine_extend_refuse_write_esp_unavailable: WATER module " +
                    "fingerprint ($moduleId) would leak to plain prefs. " +
                    "In-memory refused-quarantine mark retained.",
            )
            // Keep the module in memory-quarantine so isQuarantined
            // still reports true. Matches the quarantine() refuse path.
            refusedQuarantine.add(moduleId)
            return
        }
        val previous = readEntry(moduleId)
        // Extending a module with no stored entry starts at escalation 1, that is 60 minutes.
        val currentEscalation = previous?.escalation ?: 0
        val nextEscalation = currentEscalation + 1
        // Schedule by new level: 1 → 60 min, 2 → 120, 3 → 240, 4 → 480, 5 → 960, 6 → 1920, capped
        // to 1440 (24 h). An override replaces the duration, but the level still climbs.
        val durationMs = overrideMs
            ?: if (nextEscalation == 1) {
                EXTENDED_DURATION_MS
            } else {
                minOf(EXTENDED_DURATION_MS shl currentEscalation, MAX_DURATION_MS)
            }
        val refreshed = Entry(
            releaseAtMs = now() + durationMs,
            escalation = nextEscalation,
        )
        writeEntry(moduleId, refreshed)
        Log.w(
            TAG,
            "$moduleId quarantine extended (${durationMs / 1000}s, " +
                "escalation=$nextEscalation)",
        )
    }

    /**
     * Decide whether a re-attempt on quarantined [moduleId] is due.
     *
     * Returns true when either:
     *   - the release timestamp has elapsed, OR
     *   - at least [MAX_DURATION_MS] has passed since the start of the
     *     current window, as derived from the stored escalation level.
     */
    fun forceRetryDue(moduleId: String): Boolean {
        val entry = readEntry(moduleId) ?: return false
        val nowMs = now()
        if (nowMs >= entry.releaseAtMs) return true
        // Subtracting the scheduled duration for the stored level gives the window start.
        // Scheduled durations never exceed 24 h, so this test can pass before release only when
        // the stored window was longer than the schedule, such as an override above 24 h.
        val expectedInitialRelease = entry.releaseAtMs - currentDurationMs(entry.escalation)
        return nowMs - expectedInitialRelease >= MAX_DURATION_MS
    }

    /**
     * Must match what extend writes for the same level. Level n ≥ 2 gives 60 min shl (n − 1), the
     * same as extend's shl currentEscalation, where currentEscalation is n − 1.
     */
    private fun currentDurationMs(escalation: Int): Long = when (escalation) {
        0 -> INITIAL_DURATION_MS
        1 -> EXTENDED_DURATION_MS
        else -> {
            // Doubling per escalation level, capped at 24h.
            minOf(EXTENDED_DURATION_MS shl (escalation - 1), MAX_DURATION_MS)
        }
    }

    /**
     * View of the persisted quarantine table. Each entry exposes the
     * release-at deadline and current escalation level.
     */
    fun snapshot(): Map<String, Entry> {
        val out = mutableMapOf<String, Entry>()
        // Only string values under "q:" are entries, and corrupt ones are dropped. In-memory
        // refusals never appear here.
        for ((k, v) in prefs.all) {
            if (!k.startsWith("q:")) continue
            val json = v as? String ?: continue
            try {
                val obj = JSONObject(json)
                out[k.removePrefix("q:")] = Entry(
                    releaseAtMs = obj.getLong("release_at_ms"),
                    escalation = obj.optInt("escalation", 0),
                )
            } catch (_: Throwable) {}
        }
        return out
    }

    data class Entry(val releaseAtMs: Long, val escalation: Int)

    private fun key(moduleId: String): String = "q:$moduleId"

    private fun now(): Long = System.currentTimeMillis()

    private fun readEntry(moduleId: String): Entry? {
        val raw = prefs.getString(key(moduleId), null) ?: return null
        return try {
            val obj = JSONObject(raw)
            Entry(
                releaseAtMs = obj.getLong("release_at_ms"),
                escalation = obj.optInt("escalation", 0),
            )
        } catch (_: Throwable) {
            null
        }
    }

    private fun writeEntry(moduleId: String, entry: Entry) {
        val obj = JSONObject().apply {
            put("release_at_ms", entry.releaseAtMs)
            put("escalation", entry.escalation)
        }
        // apply() writes to disk asynchronously, but later reads through the same prefs already
        // see the new value.
        prefs.edit().putString(key(moduleId), obj.toString()).apply()
    }

    companion object {
        private const val TAG = "QuarantineState"
        private const val PREFS = "fendanex_water_quarantine"
        private const val PLAIN_PREFS = "fendanex_water_quarantine_plain"

        /** Fresh quarantine: 30 minutes. */
        val INITIAL_DURATION_MS: Long = TimeUnit.MINUTES.toMillis(30)

        /** First extension: 60 minutes. */
        val EXTENDED_DURATION_MS: Long = TimeUnit.MINUTES.toMillis(60)

        /** Later extensions double up to this cap: 24 hours. */
        val MAX_DURATION_MS: Long = TimeUnit.HOURS.toMillis(24)

        /**
         * Uses the application context, so the prefs never hold a shorter-lived Context.
         */
        private fun fromContext(context: Context): Pair<SharedPreferences, Boolean> =
            openPrefs(context.applicationContext)

        private fun openPrefs(ctx: Context): Pair<SharedPreferences, Boolean> {
            val masterKey = runCatching { MasterKeyFactory.create(ctx) }.getOrElse { t ->
                Log.w(
                    TAG,
                    "MasterKey build failed — plain prefs fallback: ${t.message}",
                )
                // A false flag makes quarantine and extend refuse to persist anything.
                return ctx.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE) to false
            }
            return try {
                EncryptedPrefs.open(ctx, PREFS, masterKey).also {
                    // The plaintext file is removed only after the secure store has opened.
                    wipeLegacyPlainPrefs(ctx)
                } to true
            } catch (t: Throwable) {
                Log.w(TAG, "ESP open failed, wiping + retry: ${t.message}")
                try {
                    // Deleting the file discards everything in it, stored quarantines included,
                    // before the single retry.
                    ctx.deleteSharedPreferences(PREFS)
                    val retry = EncryptedPrefs.open(ctx, PREFS, masterKey)
                    wipeLegacyPlainPrefs(ctx)
                    retry to true
                } catch (t2: Throwable) {
                    Log.e(
                        TAG,
                        "ESP retry failed — plain prefs fallback: ${t2.message}",
                    )
                    ctx.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE) to false
                }
            }
        }

        /**
         * Best-effort cleanup of the plaintext fallback file once the
         * secure path is proven healthy.
         */
        private fun wipeLegacyPlainPrefs(ctx: Context) {
            runCatching {
                if (ctx.deleteSharedPreferences(PLAIN_PREFS)) {
                    Log.i(
                        TAG,
                        "fendanex_water_quarantine_plain_wiped: " +
                            "legacy cleartext store removed",
                    )
                }
            }.onFailure { t ->
                Log.w(
                    TAG,
                    "fendanex_water_quarantine_plain_wipe_failed: " +
                        "${t.message}",
                )
            }
        }
    }
}
