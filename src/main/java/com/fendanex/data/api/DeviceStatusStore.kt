package com.fendanex.data.api

import android.content.Context
import android.util.Log
import com.fendanex.data.model.DeviceStatusResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DeviceStatusStore {

    private const val TAG = "DeviceStatusStore"

    /**
     * Status of THIS device, returned by `GET /api/v1/clients/device-status`.
     *
     *  - ACTIVE   → the server reports the device as active.
     *  - REVOKED  → the server reports the device as revoked.
     *  - UNKNOWN  → no known status yet, or an unrecognised token.
     */
    enum class Status { ACTIVE, REVOKED, UNKNOWN }

    /**
     * WHY the device is revoked.
     *
     *  - USER_ACTION     → wire token "user_action"
     *  - ACCOUNT_DELETED → wire token "account_deleted"
     *  - LRU_EVICTED     → wire tokens "lru_evicted" / "lru_evicted_by_new_device"
     *  - NONE            → status not revoked, or no known reason.
     */
    enum class Reason { USER_ACTION, ACCOUNT_DELETED, LRU_EVICTED, NONE }

    /**
     * Status + reason bundled as one unit.
     *
     * [isRevoked] is a convenience predicate for callers.
     */
    data class Result(val status: Status, val reason: Reason) {
        val isRevoked: Boolean get() = status == Status.REVOKED
    }

    /**
     * Last stored [Result] and the epoch millis it was stamped at (0 = never).
     * Mirrored in SharedPreferences so it survives process death.
     */
    data class Snapshot(val result: Result, val stampedAt: Long)
    /**
     * Written as one immutable Snapshot, so a reader never sees a status from one store paired
     * with a stamp from another. A stamp of 0 means nothing has been stored yet.
     */
    @Volatile private var snap = Snapshot(Result(Status.UNKNOWN, Reason.NONE), 0L)
        set(value) { field = value; _status.value = value.result }

    private val _status = MutableStateFlow(Result(Status.UNKNOWN, Reason.NONE))
    /** The cached [Result], emitted on every seed, persist and clear. */
    val status: StateFlow<Result> = _status.asStateFlow()
    /** Has the in-process snap cache been seeded from SharedPreferences yet? */
    @Volatile private var seeded = false

    /**
     * If the cached stamp is less than 3 s old, [refresh] skips the network
     * call and returns the cached [Result].
     */
    private const val DEDUPE_WINDOW_MS = 3_000L

    /**
     * Reasons older than this are reported as [Reason.NONE] by [freshReason].
     */
    private const val REASON_FRESHNESS_WINDOW_MS = 5 * 60_000L



    /** Atomic persist of (status, reason, fetchedAt). Updates the in-process
     *  `snap` (which `cachedResult`/`freshReason` read) AND the persisted prefs. */
    private fun persist(context: Context, result: Result, atMs: Long) {
        // The in-memory value is set first, so readers see the new state at once. apply() commits
        // to the prefs map immediately and writes to disk asynchronously.
        snap = Snapshot(result, atMs)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_STATUS, result.status.name.lowercase())
            .putString(KEY_REASON, result.reason.name.lowercase())
            .putLong(KEY_FETCHED_AT, atMs)
            .apply()
    }

    /** Hydrates the in-process cache from SharedPreferences once per process,
     *  so the first read after process death returns the persisted view. */
    private fun seed(context: Context) {
        if (seeded) return
        synchronized(this) {
            if (seeded) return
            // Set inside the lock so concurrent callers never reload prefs and overwrite a newer
            // snap written by persist.
            seeded = true
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val rawStatus = prefs.getString(KEY_STATUS, null)
            if (rawStatus != null) {
                // Round-trips the lowercased enum names that persist writes. "unknown" and "none"
                // fall through to UNKNOWN and NONE.
                val s = statusFromWire(rawStatus)
                val r = reasonFromWire(prefs.getString(KEY_REASON, null))
                snap = Snapshot(Result(s, r), prefs.getLong(KEY_FETCHED_AT, 0L))
            }
        }
    }

    /** Parse the wire `status` token. Anything but "active" / "revoked"
     *  maps to UNKNOWN. */
    private fun statusFromWire(raw: String?): Status =
        when (raw?.trim()?.lowercase()) {
            "active" -> Status.ACTIVE
            "revoked" -> Status.REVOKED
            else -> Status.UNKNOWN
        }

    /** Returns the cached [Result]; UNKNOWN until a status has been stored. */
    fun cachedResult(context: Context): Result {
        seed(context); return snap.result
    }
    /** Convenience for callers that only want the status. */
    fun cachedStatus(context: Context): Status {
        seed(context); return snap.result.status
    }

    /** Wipe all cached and persisted state. */
    fun clear(context: Context) {
        snap = Snapshot(Result(Status.UNKNOWN, Reason.NONE), 0L)
        // Marked seeded so a later seed() cannot repopulate the reset snapshot from prefs.
        seeded = true
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    /**
     * Returns the cached reason IFF (a) we have one and (b) it was fetched
     * within [REASON_FRESHNESS_WINDOW_MS] of now. Otherwise NONE.
     */
    fun freshReason(context: Context): Reason {
        seed(context)
        val s = snap
        return freshReasonOf(s.result, s.stampedAt, System.currentTimeMillis())
    }

    internal fun freshReasonOf(result: Result, fetchedAtMs: Long, nowMs: Long): Reason {
        if (result.reason == Reason.NONE) return Reason.NONE
        // A stamp of 0 means nothing was ever stored, so there is no age to measure.
        if (fetchedAtMs <= 0L) return Reason.NONE
        val age = nowMs - fetchedAtMs
        // Negative age (clock skew) is treated as stale, as are aged reasons.
        if (age < 0L || age > REASON_FRESHNESS_WINDOW_MS) return Reason.NONE
        return result.reason
    }

    /**
     * Hit `GET /api/v1/clients/device-status` for this device, single-flight
     * under [fetchMutex]. Deduplicates within 3 s of the previous stamp and
     * returns the cached [Result] when no device id is known.
     *
     * SEMANTICS:
     *   200      → map the body, persist and return it; an empty body keeps
     *              the cached [Result].
     *   422      → keep a cached REVOKED; otherwise persist ACTIVE.
     *   anything else / network error → keep the cached [Result].
     */
    private val fetchMutex = Mutex()
    suspend fun refresh(context: Context): Result = fetchMutex.withLock {
        val app = context.applicationContext
        seed(app)
        val nowMs = System.currentTimeMillis()
        val previous = snap.result
        // This is checked before the device id lookup. A stamp within the last 3 s returns the
        // cached result with no request.
        if (shouldDedupe(snap.stampedAt, nowMs)) return@withLock previous

        val deviceId = DeviceManager.peekDeviceId(app) ?: return@withLock previous
        val resp = try {
            ApiClient.api.getDeviceStatus(deviceId)
        } catch (e: Exception) {
            // Network error — keep the cached result without restamping.
            Log.w(TAG, "device-status fetch failed: ${e.javaClass.simpleName} — keeping cached=${previous.status}")
            // No restamp here, so the next refresh is not deduped and retries straight away.
            return@withLock previous
        }
        when (resp.raw().code) {
            200 -> {
                val body = resp.body() ?: run {
                    Log.w(TAG, "device-status 200 empty body — keeping cached=${previous.status}")
                    return@withLock previous
                }
                val newResult = mapBody(body)
                // The stamp is the time the request started, not when the response arrived.
                persist(app, newResult, nowMs)
                newResult
            }
            422 -> {
                // A 422 never downgrades a stored REVOKED to ACTIVE.
                if (previous.status == Status.REVOKED) {
                    Log.w(TAG, "device-status 422 — keeping cached REVOKED (won't un-revoke on bad id)")
                    previous
                } else {
                    Log.w(TAG, "device-status 422 (bad X-Device-Id) — treating as active")
                    val r = Result(Status.ACTIVE, Reason.NONE)
                    persist(app, r, nowMs)
                    r
                }
            }
            429 -> {
                Log.w(TAG, "device-status 429 rate-limited — keeping cached=${previous.status}")
                previous
            }
            else -> {
                Log.w(TAG, "device-status code=${resp.raw().code} — keeping cached=${previous.status}")
                previous
            }
        }
    }

    /**
     * Converts a [DeviceStatusResponse] into a [Result].
     *
     *  - status=active             → Result(ACTIVE, NONE)
     *  - status=revoked, reason=…  → Result(REVOKED, parsed)
     *  - status=unknown-token      → Result(UNKNOWN, NONE)
     */
    internal fun mapBody(body: DeviceStatusResponse): Result {
        val s = statusFromWire(body.status)
        // The reason is kept only for REVOKED. An ACTIVE body that carries a reason still maps to
        // NONE.
        val r = if (s == Status.REVOKED) reasonFromWire(body.reason) else Reason.NONE
        return Result(s, r)
    }

    /** Records THIS device as ACTIVE now, without a network call. */
    fun markActive(context: Context) {
        val app = context.applicationContext
        persist(app, Result(Status.ACTIVE, Reason.NONE), System.currentTimeMillis())
    }

    /** Debug hook; does nothing in this build. */
    @Suppress("unused", "UNUSED_PARAMETER")
    fun debugForceStatus(context: Context, status: Status, reason: Reason = Reason.NONE) {
    }

    internal fun shouldDedupe(stampedMs: Long, nowMs: Long): Boolean {
        // Nothing stored yet means there is nothing to dedupe against.
        if (stampedMs == 0L) return false
        val age = nowMs - stampedMs
        // age in [0, WINDOW) skips the fetch.
        return age in 0L until DEDUPE_WINDOW_MS
    }

    private fun reasonFromWire(raw: String?): Reason = when (raw?.trim()?.lowercase()) {
        "user_action" -> Reason.USER_ACTION
        "account_deleted" -> Reason.ACCOUNT_DELETED
        "lru_evicted", "lru_evicted_by_new_device" -> Reason.LRU_EVICTED
        else -> Reason.NONE
    }

    private const val PREFS = "fendanex_device_status"
    private const val KEY_STATUS = "status"
    private const val KEY_REASON = "reason"
    private const val KEY_FETCHED_AT = "fetched_at_ms"

}
