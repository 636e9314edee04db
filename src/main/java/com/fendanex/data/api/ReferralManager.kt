package com.fendanex.data.api

import android.content.Context
import android.util.Log

/**
 * Authenticated referral-summary fetch + in-memory cache of the last successful summary.
 *
 * Without an access token the fetch is skipped. Any failure returns
 * ReferralResult.Failed; exceptions additionally log one line.
 */
object ReferralManager {

    private const val TAG = "ReferralManager"

    /**
     * Volatile so a summary written by the fetch is seen by cachedSummary callers on other
     * threads.
     */
    @Volatile
    private var cached: ReferralSummary? = null

    fun cachedSummary(): ReferralSummary? = cached

    suspend fun fetchSummary(context: Context): ReferralResult {
        // A missing token returns Failed before any request is made and leaves the cache
        // untouched.
        val jwt = AuthManager.getAccessToken(context) ?: return ReferralResult.Failed
        return try {
            val resp = ApiClient.api.getReferralSummary("Bearer $jwt")
            val result = resultFrom(resp.isSuccessful, resp.body())
            if (result is ReferralResult.Success) {
                // Only a success replaces the cache, so a failed fetch leaves the previous summary
                // visible through cachedSummary.
                cached = result.summary
            }
            result
        } catch (e: Exception) {
            Log.w(TAG, "referral summary fetch failed: ${e.javaClass.simpleName}")
            ReferralResult.Failed
        }
    }

    /** Success only for a successful response with a body whose share URL is not blank. */
    internal fun resultFrom(isSuccessful: Boolean, body: ReferralSummary?): ReferralResult {
        if (isSuccessful && body != null && body.shareUrl.isNotBlank()) {
            return ReferralResult.Success(body)
        }
        return ReferralResult.Failed
    }
}
