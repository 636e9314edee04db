/*
 * Refreshes the stored subscription with a conditional GET, throttled to one attempt per minute
 * for the whole process. maybeRefresh binds the preferences, the auth token, the API client, the
 * engine and the bucket cache into lambdas and passes them to maybeRefreshInternal, which can also
 * be driven with fakes. That method checks the shared timestamp, fetches on the IO dispatcher with
 * the stored ETag, applies any bucket-priority header, then branches on the status code. The ETag
 * is saved only after configs are applied.
 */
package com.fendanex.core.subscription

import android.content.Context
import android.util.Log
import com.fendanex.core.engine.AIProtocolEngine
import com.fendanex.core.engine.BucketPriorityCache
import com.fendanex.core.telemetry.serverNetworkParam
import com.fendanex.data.api.ApiClient
import com.fendanex.data.api.AuthManager
import com.fendanex.data.model.ServerConfig
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response
import app.ralsavo.UriParser

/**
 * Conditional-GET subscription refresher. Sends the previously stored
 * ETag as `If-None-Match`.
 *
 * Outcome handling:
 *
 * - **200** → parse + apply configs + stash ETag.
 * - **304** → store the returned ETag if it differs from the previous one, log.
 * - **401** → clears auth token.
 * - **403** → inactive — log only.
 *
 * Throttle uses last-ATTEMPT time, not last-success.
 */
object SubscriptionETagRefresher {

    private const val TAG = "ETagRefresh"
    private const val PREFS_NAME = "fendanex_sub_meta"
    private const val KEY_PREV_ETAG = "subscription_prev_etag"

    /**
     * With the last attempt at 10_000 ms, a call at 69_999 ms returns early and a call at 70_000
     * ms goes ahead.
     */
    const val MIN_REFRESH_INTERVAL_MS = 60_000L

    /**
     * Timestamp of the last attempt, shared by every caller in the process; Long.MIN_VALUE means
     * no attempt has happened yet.
     */
    private val lastRefreshAt = AtomicLong(Long.MIN_VALUE)
    private const val NEVER_REFRESHED = Long.MIN_VALUE

    fun interface Fetcher {
        suspend fun fetch(
            auth: String,
            ifNoneMatch: String?,
            network: String?,
        ): Response<ResponseBody>
    }

    /**
     * Production fetcher; tests pass their own Fetcher to maybeRefreshInternal.
     */
    private val defaultFetcher: Fetcher = Fetcher { auth, etag, network ->
        ApiClient.api.getSubscriptionConditional(auth, etag, network)
    }

    suspend fun maybeRefresh(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        maybeRefreshInternal(
            token = AuthManager.getToken(context),
            prevEtagGet = { prefs.getString(KEY_PREV_ETAG, null) },
            prevEtagSet = { v -> prefs.edit().putString(KEY_PREV_ETAG, v).apply() },
            fetcher = defaultFetcher,
            applyConfigs = { cfgs -> AIProtocolEngine.applyFreshSubscription(context, cfgs) },
            applyBucketPriority = { order ->
                BucketPriorityCache.set(context, order, serverNetworkParam(context))
            },
            networkParam = { serverNetworkParam(context) },
            onAuthExpired = { AuthManager.clearToken(context) },
            parser = { body -> UriParser.parseSubscription(body) },
            nowMs = { System.currentTimeMillis() },
        )
    }

    internal suspend fun maybeRefreshInternal(
        token: String?,
        prevEtagGet: () -> String?,
        prevEtagSet: (String?) -> Unit,
        fetcher: Fetcher,
        applyConfigs: (List<ServerConfig>) -> Unit,
        applyBucketPriority: (List<String>) -> Unit = {},
        networkParam: () -> String? = { null },
        onAuthExpired: () -> Unit,
        parser: (String) -> List<ServerConfig>,
        nowMs: () -> Long,
    ) {
        val now = nowMs()
        val last = lastRefreshAt.get()
        // The sentinel must be checked first, because now - Long.MIN_VALUE overflows to a negative
        // value that would fall below the interval and block the very first refresh.
        if (last != NEVER_REFRESHED && (now - last) < MIN_REFRESH_INTERVAL_MS) {
            return
        }
        // Stamped before the token and network checks, so a missing token or a failed request also
        // uses up the minute.
        lastRefreshAt.set(now)

        if (token == null) {
            Log.i(TAG, "subscription_etag_no_token")
            return
        }

        val prevEtag = prevEtagGet()
        val response = try {
            withContext(Dispatchers.IO) {
                fetcher.fetch(
                    "Bearer $token",
                    prevEtag,
                    networkParam(),
                )
            }
        } catch (e: Exception) {
            // A network failure returns without touching the stored ETag or the configs.
            Log.w(TAG, "subscription_etag_network_error: ${e.javaClass.simpleName}: ${e.message}")
            return
        }

        // Bucket priority is applied before looking at the status code;
        // any response may carry the header.
        BucketPriorityCache.parseHeader(
            response.raw().headers["X-Stels-Bucket-Priority"],
        )?.let { applyBucketPriority(it) }

        when (response.code()) {
            200 -> {
                val body = try {
                    response.body()?.string().orEmpty()
                } catch (e: Exception) {
                    Log.w(TAG, "subscription_etag_body_read_failed: ${e.message}")
                    return
                }
                val newEtag = response.raw().headers["ETag"]
                val parsed = try {
                    parser(body)
                } catch (e: Exception) {
                    Log.w(TAG, "subscription_etag_parse_failed: ${e.message}")
                    return
                }
                // An empty list counts as a failure, so the configs are not replaced and the old
                // ETag stays for the next attempt.
                if (parsed.isEmpty()) {
                    Log.w(TAG, "subscription_etag_parse_failed: zero configs (len=${body.length})")
                    return
                }
                applyConfigs(parsed)
                // Runs after applyConfigs, so the stored ETag only ever matches configs that were
                // applied; a response without an ETag header stores null.
                prevEtagSet(newEtag)
                Log.i(
                    TAG,
                    "subscription_etag_refreshed etag=${newEtag ?: "<none>"} configs=${parsed.size}",
                )
            }
            304 -> {
                val newEtag = response.raw().headers["ETag"]
                // A null or unchanged header leaves the stored value alone and skips a needless
                // preferences write.
                if (newEtag != null && newEtag != prevEtag) prevEtagSet(newEtag)
                Log.i(TAG, "subscription_etag_unchanged etag=${prevEtag ?: "<none>"}")
            }
            401 -> {
                Log.w(TAG, "subscription_etag_http_401 — clearing token")
                // Later calls then stop at the null-token check until a token is stored again.
                onAuthExpired()
            }
            403 -> Log.i(TAG, "subscription_etag_http_403_inactive")
            else -> Log.w(TAG, "subscription_etag_http_${response.code()}")
        }
    }

    /** Test-only: reset the throttle. */
    internal fun resetThrottleForTest() {
        // Restores the sentinel so the next maybeRefreshInternal call is not throttled.
        lastRefreshAt.set(NEVER_REFRESHED)
    }
}
