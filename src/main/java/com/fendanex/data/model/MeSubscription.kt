/*
 * Gson model of a subscription with traffic limit and usage counted in bytes, while its timestamps
 * stay as raw strings.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only isActive has a default (null), so Kotlin code can build this without passing it.
 */
data class MeSubscription(
    @SerializedName("id") val id: Long,
    @SerializedName("plan") val plan: String,
    @SerializedName("traffic_limit_bytes") val trafficLimitBytes: Long,
    @SerializedName("traffic_used_bytes") val trafficUsedBytes: Long,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("started_at") val startedAt: String?,
    @SerializedName("provider") val provider: String?,
    @SerializedName("is_active") val isActive: Boolean? = null,
)
