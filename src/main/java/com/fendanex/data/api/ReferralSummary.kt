package com.fendanex.data.api

import com.google.gson.annotations.SerializedName

/**
 * Referral summary response body. Gson reads the JSON keys via
 * @SerializedName so Kotlin-side names stay idiomatic.
 */
data class ReferralSummary(
    @SerializedName("ref_code") val refCode: String = "",
    @SerializedName("share_url") val shareUrl: String = "",
    @SerializedName("invited_count") val invitedCount: Int = 0,
    @SerializedName("paid_count") val paidCount: Int = 0,
    @SerializedName("bonus_days_total") val bonusDaysTotal: Int = 0,
    @SerializedName("bonus_days_this_month") val bonusDaysThisMonth: Int = 0,
    @SerializedName("can_earn_more") val canEarnMore: Boolean = false,
)
