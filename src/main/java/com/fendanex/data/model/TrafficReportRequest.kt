/*
 * Request body for reporting one day's traffic: byte counts each way and a session count, plus
 * optional per-session byte figures that default to null.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class TrafficReportRequest(
    @SerializedName("date") val date: String,
    @SerializedName("uplink_bytes") val uplinkBytes: Long,
    @SerializedName("downlink_bytes") val downlinkBytes: Long,
    @SerializedName("sessions_count") val sessionsCount: Int,
    @SerializedName("uplink_bytes_session") val uplinkBytesSession: Long? = null,
    @SerializedName("downlink_bytes_session") val downlinkBytesSession: Long? = null
)
