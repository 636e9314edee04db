/*
 * Gson-mapped per-day traffic record: a date string, uplink and downlink byte counts, and a
 * session count.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class DailyTrafficStat(
    @SerializedName("date") val date: String,
    @SerializedName("uplink_bytes") val uplinkBytes: Long,
    @SerializedName("downlink_bytes") val downlinkBytes: Long,
    @SerializedName("sessions_count") val sessionsCount: Int
)
