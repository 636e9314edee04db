/*
 * Defines the JSON body for one connection event, with Gson mapping each Kotlin property to the
 * snake_case key in its @SerializedName annotation.
 */
package com.fendanex.data.api

import com.google.gson.annotations.SerializedName

/**
 * Callers must supply every field that lacks a default, even if they pass null. The session byte
 * counts, round-trip time, entry node, chain position and engine process id default to null,
 * is_multihop to false, and app_version to a fixed string. By default Gson leaves null fields out
 * of the JSON unless the Gson instance was built with serializeNulls.
 */
data class ConnEventBody(
    @SerializedName("client_id")      val clientId: String,
    @SerializedName("node_id")        val nodeId: String,
    @SerializedName("protocol")       val protocol: String,
    @SerializedName("sni")            val sni: String?,       // Server Name Indication, may be null
    @SerializedName("started_at")     val startedAt: String,
    @SerializedName("duration_ms")    val durationMs: Long?,
    @SerializedName("bytes_up")       val bytesUp: Long,
    @SerializedName("bytes_down")     val bytesDown: Long,
    @SerializedName("bytes_up_session") val bytesUpSession: Long? = null,
    @SerializedName("bytes_down_session") val bytesDownSession: Long? = null,
    @SerializedName("success")        val success: Boolean,
    @SerializedName("error_code")     val errorCode: String?,
    @SerializedName("country_code")   val countryCode: String?,
    @SerializedName("network_type")   val networkType: String?,
    @SerializedName("carrier")        val carrier: String?,
    @SerializedName("rtt_ms")         val rttMs: Int? = null, // Round-trip time ms
    @SerializedName("is_multihop")    val isMultihop: Boolean = false,
    @SerializedName("entry_node_id")  val entryNodeId: String? = null,
    @SerializedName("app_version")    val appVersion: String? = "8008f343+release",
    @SerializedName("chain_position") val chainPosition: Int? = null,
    @SerializedName("engine_pid")     val enginePid: Int? = null
)
