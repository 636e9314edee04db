/*
 * Gson-mapped description of one protocol configuration on a node, with its rank, success
 * statistics, sample size and a free-form parameter map.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class ConfigBundle(
    @SerializedName("protocol") val protocol: String,
    @SerializedName("node_id") val nodeId: String,
    @SerializedName("rank") val rank: Int,
    @SerializedName("success_rate") val successRate: Double,
    @SerializedName("sample_size") val sampleSize: Int,
    @SerializedName("cohort_id") val cohortId: String?,
    @SerializedName("params") val params: Map<String, Any?> = emptyMap()
)
