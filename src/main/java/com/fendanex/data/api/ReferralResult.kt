package com.fendanex.data.api

/**
 * Failed carries no cause, so callers cannot tell one kind of failure from another.
 */
sealed class ReferralResult {
    data class Success(val summary: ReferralSummary) : ReferralResult()
    /** Any failure (no token, network error, unsuccessful or unusable response). */
    object Failed : ReferralResult()
}
