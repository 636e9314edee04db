/*
 * Gson model of a subscription state where only state is required, times stay as strings and
 * remaining time arrives as doubles.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

/**
 * Kotlin defaults fill omitted arguments, so messageRu becomes empty and checkoutUrl a fixed link.
 */
data class SubscriptionStatusResponse(
    @SerializedName("state") val state: String,
    @SerializedName("plan") val plan: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("grace_period_ends_at") val gracePeriodEndsAt: String? = null,
    @SerializedName("days_remaining") val daysRemaining: Double? = null,
    @SerializedName("hours_remaining_precise") val hoursRemainingPrecise: Double? = null,
    @SerializedName("message_ru") val messageRu: String = "",
    @SerializedName("checkout_url") val checkoutUrl: String = "https://vpn-app.example/pay",
)
