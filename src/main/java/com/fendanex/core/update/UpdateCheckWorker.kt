package com.fendanex.core.update

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.update.UpdateChecker

/**
 * Periodic update check (unique work `stels_update_check`, scheduled by MainActivity every 6 h).
 * Asks the backend for the latest client version; UpdateChecker stores the answer, so the next
 * update prompt on screen reads it from its cache instead of asking again.
 */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Request errors come back as null from the checker, so the work never fails or retries.
        val info = UpdateChecker.checkForUpdate(applicationContext)
        if (info != null) {
            Log.i("UpdateCheckWorker", "update available: ${info.latestVersionName} (${info.latestVersionCode})")
        }
        return Result.success()
    }
}
