package com.fendanex.data.api

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Measurement event body. Only [eventKind] is required; every other field is
 * optional and defaults to null.
 */
data class MetaMeasurementBody(
    @SerializedName("event_kind")
    val eventKind: String,
    @SerializedName("protocol")
    val protocol: String? = null,
    @SerializedName("node_id")
    val nodeId: String? = null,
    /** Metric payload as a raw JSON object. */
    @SerializedName("payload")
    val payload: JsonObject? = null,
    @SerializedName("client_id_hash")
    val clientIdHash: String? = null,
    @SerializedName("measured_at")
    val measuredAt: String? = null,
)
