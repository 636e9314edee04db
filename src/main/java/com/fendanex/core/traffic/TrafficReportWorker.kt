package com.fendanex.core.traffic

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fendanex.core.engine.EngineIpc
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.data.api.ApiClient
import com.fendanex.data.api.AuthManager
import com.fendanex.data.model.TrafficReportRequest
import java.time.LocalDate

/**
 * Reports the bytes carried today (the sessions of this date, kept on the device) and the running
 * session's counters to the backend. Scheduled from MainActivity; skipped without a token or
 * without a running session.
 */
class TrafficReportWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val token = AuthManager.getToken(applicationContext) ?: return Result.success()
        val up = EngineIpc.sessionUplink() ?: return Result.success()
        val down = EngineIpc.sessionDownlink() ?: 0L
        val date = LocalDate.now().toString()
        val (dayUp, dayDown, sessions) = dayFigures(date, ProtocolCoordinator.currentConnectId, up, down)
        val body = TrafficReportRequest(
            date = date,
            uplinkBytes = dayUp,
            downlinkBytes = dayDown,
            sessionsCount = sessions,
            uplinkBytesSession = up,
            downlinkBytesSession = down,
        )
        return try {
            val code = ApiClient.retryCall { ApiClient.api.reportTraffic("Bearer $token", body) }.code()
            Log.i(TAG, "traffic report HTTP $code up=$up down=$down")
            if (code >= 500) Result.retry() else Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "traffic report failed: ${e.message}")
            Result.retry()
        }
    }

    /** The day's figures: the finished sessions of [date], plus session [id]'s latest counters. */
    private fun dayFigures(date: String, id: Long, up: Long, down: Long): Triple<Long, Long, Int> {
        val p = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val same = p.getLong("session_id", 0L) == id
        val lastUp = p.getLong("session_up", 0L)
        val lastDown = p.getLong("session_down", 0L)
        val (closedUp, closedDown, sessions) = when {
            p.getString("date", null) == date -> Triple(
                p.getLong("closed_up", 0L) + if (same) 0L else lastUp,
                p.getLong("closed_down", 0L) + if (same) 0L else lastDown,
                p.getInt("sessions", 0) + if (same) 0 else 1,
            )
            // A session begun on an earlier date counts only what it carried since.
            same -> Triple(-lastUp, -lastDown, 1)
            else -> Triple(0L, 0L, 1)
        }
        p.edit().putString("date", date).putLong("closed_up", closedUp).putLong("closed_down", closedDown)
            .putInt("sessions", sessions).putLong("session_id", id).putLong("session_up", up)
            .putLong("session_down", down).apply()
        return Triple(closedUp + up, closedDown + down, sessions)
    }

    private companion object {
        const val PREFS = "traffic_report"
        const val TAG = "TrafficReport"
    }
}
