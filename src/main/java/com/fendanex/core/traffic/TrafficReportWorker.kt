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
 * Reports the bytes the engine has carried today (its session counters) to the backend.
 * Scheduled from MainActivity; skipped without a token or without a running session.
 */
class TrafficReportWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val token = AuthManager.getToken(applicationContext) ?: return Result.success()
        val up = EngineIpc.sessionUplink() ?: return Result.success()
        val down = EngineIpc.sessionDownlink() ?: 0L
        val body = TrafficReportRequest(
            date = LocalDate.now().toString(),
            uplinkBytes = up,
            downlinkBytes = down,
            sessionsCount = 1,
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

    private companion object {
        const val TAG = "TrafficReport"
    }
}
