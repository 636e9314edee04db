package com.fendanex.core.traffic

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fendanex.core.engine.EngineIpc
import com.fendanex.data.api.ApiClient
import com.fendanex.data.api.AuthManager
import com.fendanex.data.model.TrafficReportRequest
import java.time.LocalDate

/**
 * Periodic traffic report (unique work `stels_traffic_report`, scheduled by MainActivity every 6 h).
 * Sends today's bytes since the last report, read from the running engine's session counters.
 * Without a token or a running engine there is nothing to report.
 */
class TrafficReportWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val token = AuthManager.getAccessToken(applicationContext) ?: return Result.success()
        val up = EngineIpc.sessionUplink() ?: return Result.success()
        val down = EngineIpc.sessionDownlink() ?: return Result.success()
        val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastUp = prefs.getLong(KEY_LAST_UP, 0L)
        val lastDown = prefs.getLong(KEY_LAST_DOWN, 0L)
        // Counters below the last report mean a new session started since then.
        val newSession = up < lastUp || down < lastDown
        val body = TrafficReportRequest(
            date = LocalDate.now().toString(),
            uplinkBytes = if (newSession) up else up - lastUp,
            downlinkBytes = if (newSession) down else down - lastDown,
            sessionsCount = if (newSession || (lastUp == 0L && lastDown == 0L)) 1 else 0,
            uplinkBytesSession = up,
            downlinkBytesSession = down,
        )
        return try {
            val response = ApiClient.api.reportTraffic("Bearer $token", body)
            if (response.isSuccessful) {
                prefs.edit().putLong(KEY_LAST_UP, up).putLong(KEY_LAST_DOWN, down).apply()
                Result.success()
            } else {
                Log.w(TAG, "traffic report HTTP ${response.code()}")
                Result.retry()
            }
        } catch (e: Exception) {
            Log.w(TAG, "traffic report failed: ${e.javaClass.simpleName}")
            Result.retry()
        }
    }

    private companion object {
        const val TAG = "TrafficReportWorker"
        const val PREFS = "stels_traffic_report"
        const val KEY_LAST_UP = "last_session_up"
        const val KEY_LAST_DOWN = "last_session_down"
    }
}
