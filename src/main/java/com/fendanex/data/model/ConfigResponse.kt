/*
 * Gson-mapped configuration reply holding a list of ConfigBundle entries plus region, generation
 * time, a fallback flag and optional tracing and multihop fields.
 */
package com.fendanex.data.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ConfigResponse(
    @SerializedName("region") val region: String?,
    @SerializedName("generated_at") val generatedAt: String,
    @SerializedName("bundles") val bundles: List<ConfigBundle>,
    @SerializedName("fallback") val fallback: Boolean,
    @SerializedName("otel_endpoint") val otelEndpoint: String? = null,
    @SerializedName("traceparent") val traceparent: String? = null,
    @SerializedName("multihop_pairs") val multihopPairs: JsonElement? = null,
    @SerializedName("multihop_recommended") val multihopRecommended: Boolean? = null
)
