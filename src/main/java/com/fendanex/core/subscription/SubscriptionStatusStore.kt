package com.fendanex.core.subscription

import android.content.Context
import android.util.Log
import com.fendanex.data.api.ApiClient
import com.fendanex.data.api.AuthManager
import com.fendanex.data.api.DeviceManager
import com.fendanex.data.model.SubscriptionStatusResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Durable cache of the last subscription-status verdict fetched from the server.
 *
 * [gateVerdict] only arms the data-plane gate when a status was cached AND this device is registered.
 * A device that never fetched a status has [cached] == null → [GateVerdict.UNKNOWN] → the gate skips.
 * A network failure keeps whatever was cached.
 */
object SubscriptionStatusStore {

    private const val TAG = "SubStatusStore"
    /**
     * These names are the on-disk format; renaming any of them orphans previously stored values,
     * and clear() must list every key.
     */
    private const val PREFS = "fendanex_sub_status"
    private const val KEY_STATE = "state"
    private const val KEY_MSG = "message_ru"
    private const val KEY_CHECKOUT = "checkout_url"
    private const val KEY_PLAN = "plan"
    private const val KEY_EXPIRES = "expires_at"
    private const val KEY_HOURS = "hours_remaining"
    private const val KEY_GRACE_ENDS = "grace_period_ends_at"
    private const val KEY_FETCHED_AT = "fetched_at_ms"

    // TTL: ACTIVE polls slowly, any non-ACTIVE state polls fast.
    /** active → poll at most every 24 h. */
    private const val ACTIVE_MIN_AGE_MS = 24L * 60L * 60L * 1000L
    /** any non-active → poll at most every 6 h. */
    private const val WARN_MIN_AGE_MS = 6L * 60L * 60L * 1000L

    private const val DEFAULT_CHECKOUT_URL = "https://checkout.example/pay"

    enum class State {
        ACTIVE, EXPIRING_SOON, GRACE_PERIOD, EXPIRED, NO_SUBSCRIPTION, UNKNOWN;

        companion object {
            /**
             * Tolerant parse: " Active " maps to ACTIVE. A null or unrecognised value maps to
             * UNKNOWN, which the gate treats as fail-open.
             */
            fun fromWire(raw: String?): State = when (raw?.trim()?.lowercase()) {
                "active" -> ACTIVE
                "expiring_soon" -> EXPIRING_SOON
                "grace_period" -> GRACE_PERIOD
                "expired" -> EXPIRED
                "no_subscription" -> NO_SUBSCRIPTION
                else -> UNKNOWN
            }
        }
    }

    /** Data-plane verdict enforced by the VPN bring-up gate. */
    enum class GateVerdict { BLOCKED, UNKNOWN, ACTIVE }

    /**
     * Cached subscription verdict. [messageRu]/[checkoutUrl] are server-authored. [hoursRemaining]
     * lets a near-expiry client warn.
     */
    data class Snapshot(
        val state: State,
        val messageRu: String,
        val checkoutUrl: String,
        val plan: String?,
        val expiresAt: String?,
        val hoursRemaining: Double?,
        val gracePeriodEndsAt: String?,
        val fetchedAtMs: Long,
    )

    private val _flow = MutableStateFlow<Snapshot?>(null)
    val flow: StateFlow<Snapshot?> = _flow.asStateFlow()

    /** Is this state one the client refuses the data plane for? Only EXPIRED / NO_SUBSCRIPTION block. */
    fun isDataPlaneBlocked(state: State): Boolean =
        state == State.EXPIRED || state == State.NO_SUBSCRIPTION

    /**
     * Decide the data-plane gate from a cached snapshot alone, without regard to device registration.
     * No snapshot or an UNKNOWN state → UNKNOWN (the gate fails open).
     */
    fun gateVerdict(snap: Snapshot?): GateVerdict = when {
        snap == null -> GateVerdict.UNKNOWN
        // An unrecognised server state never blocks; it is handled like having no snapshot.
        snap.state == State.UNKNOWN -> GateVerdict.UNKNOWN
        isDataPlaneBlocked(snap.state) -> GateVerdict.BLOCKED
        else -> GateVerdict.ACTIVE
    }

    /**
     * The bring-up gate's composition: an unregistered device always gets [GateVerdict.UNKNOWN];
     * otherwise the verdict comes from the snapshot.
     */
    fun gateVerdict(snap: Snapshot?, deviceRegistered: Boolean): GateVerdict =
        if (!deviceRegistered) GateVerdict.UNKNOWN else gateVerdict(snap)

    /** Current verdict for the bring-up gate (cached + register-verified composition). */
    fun bringUpVerdict(context: Context): GateVerdict =
        gateVerdict(cached(context), DeviceManager.isRegistered(context))

    /** Last cached snapshot, or null if none. Also seeds [flow] on first read. */
    fun cached(context: Context): Snapshot? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // KEY_STATE alone marks whether a snapshot exists; clear() removes it, so a cleared store
        // reads as null and the gate reads UNKNOWN.
        val stateRaw = prefs.getString(KEY_STATE, null) ?: return null
        val s = Snapshot(
            state = State.fromWire(stateRaw),
            messageRu = prefs.getString(KEY_MSG, "") ?: "",
            checkoutUrl = (prefs.getString(KEY_CHECKOUT, DEFAULT_CHECKOUT_URL) ?: "").ifBlank { DEFAULT_CHECKOUT_URL },
            plan = prefs.getString(KEY_PLAN, null),
            expiresAt = prefs.getString(KEY_EXPIRES, null),
            hoursRemaining = prefs.getFloat(KEY_HOURS, -1f).takeIf { it >= 0f }?.toDouble(),
            gracePeriodEndsAt = prefs.getString(KEY_GRACE_ENDS, null),
            fetchedAtMs = prefs.getLong(KEY_FETCHED_AT, 0L),
        )
        // Seeds the flow only when it is empty, so a read never replaces a snapshot already
        // emitted by write().
        if (_flow.value == null) _flow.value = s
        return s
    }

    /** Debug hook for injecting a synthetic status; does nothing in this build. */
    fun debugEmit(
        context: Context, state: State,
        plan: String? = "TRIAL", messageRu: String = "",
    ) { }

    /**
     * Fetches the subscription status unless the cached one is still fresh (or [force] is set).
     * 401/404/429 and fetch failures keep the cached snapshot; 403 persists an EXPIRED verdict.
     */
    suspend fun refresh(context: Context, force: Boolean = false): Snapshot? {
        val app = context.applicationContext
        val prev = cached(app)
        // A snapshot fetched at time t stays fresh until t + 86 400 000 ms if ACTIVE, or t + 21
        // 600 000 ms otherwise.
        if (!force && prev != null && !shouldPoll(prev, System.currentTimeMillis())) return prev
        val token = AuthManager.getToken(app)
        if (token == null) {
            Log.i(TAG, "no token \u2014 cannot poll status, keeping cached=${prev?.state}")
            return prev
        }
        val response = try {
            ApiClient.retryCall { ApiClient.api.getSubscriptionStatus("Bearer $token") }
        } catch (e: Exception) {
            Log.w(TAG, "refresh fetch failed: ${e.javaClass.simpleName}: ${e.message}")
            return prev
        }
        val code = response.code()
        // 401 and 429 skip this block and keep the cached snapshot; 404 enters it but also falls
        // through to keep the cache.
        if (code != 401 && code != 429) {
            if (code == 403) {
                Log.w(TAG, "403 device_revoked \u2014 persisting EXPIRED gate")
                // A persisted EXPIRED verdict makes the gate BLOCKED until a later fetch
                // overwrites it. Being non-ACTIVE, it is re-polled after 6 h.
                return persistRevoked(app)
            }
            if (code != 404) {
                val body = response.body()
                // Any other code needs both a 2xx status and a non-null body before it replaces
                // the cache.
                if (response.isSuccessful && body != null) {
                    return persist(app, body)
                }
                Log.w(TAG, "status code=${response.code()} empty/!ok \u2014 keeping cached")
                return prev
            }
        }
        Log.w(TAG, "$code from status \u2014 keeping cached=${prev?.state}")
        return prev
    }

    /** Turn a status body into a Snapshot, falling back to the default checkout URL when it is blank, and store it. */
    private fun persist(context: Context, body: SubscriptionStatusResponse): Snapshot {
        val state = State.fromWire(body.state)
        val snap = Snapshot(
            state = state,
            messageRu = body.messageRu,
            checkoutUrl = body.checkoutUrl.ifBlank { DEFAULT_CHECKOUT_URL },
            plan = body.plan,
            expiresAt = body.expiresAt,
            hoursRemaining = body.hoursRemainingPrecise,
            gracePeriodEndsAt = body.gracePeriodEndsAt,
            fetchedAtMs = System.currentTimeMillis(),
        )
        write(context, snap)
        return snap
    }

    private fun persistRevoked(context: Context): Snapshot {
        val snap = Snapshot(
            state = State.EXPIRED,
            messageRu = "",
            checkoutUrl = DEFAULT_CHECKOUT_URL + "?ref=device_revoked",
            plan = null, expiresAt = null, hoursRemaining = null, gracePeriodEndsAt = null,
            fetchedAtMs = System.currentTimeMillis(),
        )
        write(context, snap)
        return snap
    }

    private fun write(context: Context, snap: Snapshot) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_STATE, snap.state.name.lowercase())
            .putString(KEY_MSG, snap.messageRu)
            .putString(KEY_CHECKOUT, snap.checkoutUrl)
            .putString(KEY_PLAN, snap.plan)
            .putString(KEY_EXPIRES, snap.expiresAt)
            .putFloat(KEY_HOURS, (snap.hoursRemaining ?: -1.0).toFloat())
            .putString(KEY_GRACE_ENDS, snap.gracePeriodEndsAt)
            .putLong(KEY_FETCHED_AT, snap.fetchedAtMs)
            .apply()
        // apply() writes to disk asynchronously, but the flow and later cached() reads see the new
        // snapshot immediately.
        _flow.value = snap
    }

    /**
     * Clear the cached verdict on an identity reset. Once cleared, [bringUpVerdict] is
     * [GateVerdict.UNKNOWN] and the gate skips until the next [refresh].
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_STATE).remove(KEY_MSG).remove(KEY_CHECKOUT).remove(KEY_PLAN)
            .remove(KEY_EXPIRES).remove(KEY_HOURS).remove(KEY_GRACE_ENDS).remove(KEY_FETCHED_AT)
            .apply()
        _flow.value = null
        Log.i(TAG, "cleared cached subscription verdict (identity reset)")
    }

    fun shouldPoll(prev: Snapshot, nowMs: Long): Boolean {
        val ttl = if (prev.state == State.ACTIVE) ACTIVE_MIN_AGE_MS else WARN_MIN_AGE_MS
        // A missing fetchedAtMs reads as 0, so it always polls. If the clock moves behind
        // fetchedAtMs, the age is negative and no poll happens until the TTL elapses again.
        return nowMs - prev.fetchedAtMs >= ttl
    }
}
