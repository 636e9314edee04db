/*
 * Traffic summary for a period starting at startDate, holding uplink, downlink and session totals
 * alongside a per-day list of DailyTrafficStat entries.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class TrafficSummaryResponse(
    @SerializedName("period") val period: String,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("total_uplink_bytes") val totalUplinkBytes: Long,
    @SerializedName("total_downlink_bytes") val totalDownlinkBytes: Long,
    @SerializedName("total_sessions") val totalSessions: Int,
    @SerializedName("daily_breakdown") val dailyBreakdown: List<DailyTrafficStat>
)
