/*
 * Retries a boot-time VPN auto-connect through WorkManager after a foreground service start was
 * refused. enqueue schedules a single named run after a two-second delay. doWork stops early when
 * no token is stored or the tunnel is connected or connecting. Otherwise it fetches the best
 * config and dispatches connect. Only a refused foreground start leads to another run, up to
 * MAX_ATTEMPTS runs in total.
 */
package com.fendanex.core.engine

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fendanex.data.api.AuthManager
import com.fendanex.data.model.ConnectionState
import java.util.concurrent.TimeUnit

class BootConnectWorker(
    appContext:    Context,
    params:        WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        private const val TAG          = "BootConnectWorker"
        private const val UNIQUE_NAME  = "boot_auto_connect_retry"
        /**
         * Counts total runs: runs with runAttemptCount 0, 1 and 2 may retry, and the fourth run,
         * with count 3, fails instead.
         */
        private const val MAX_ATTEMPTS = 4

        fun enqueue(context: Context) {
            val req = OneTimeWorkRequest.Builder(BootConnectWorker::class.java)
                .setInitialDelay(2, TimeUnit.SECONDS)
                .build()
            // KEEP makes a second enqueue while one is still pending a no-op, so only one retry
            // chain exists at a time.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(UNIQUE_NAME, ExistingWorkPolicy.KEEP, req)
            Log.i(TAG, "boot auto-connect retry enqueued")
        }
    }

    override suspend fun doWork(): Result {
        // Nothing to do without a signed-in user.
        if (!AuthManager.hasToken(applicationContext)) {
            return Result.success()
        }

        ProtocolCoordinator.init(applicationContext)

        // The tunnel is already up or coming up: no retry needed.
        val state = VpnSharedState.connectionState.value
        if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
            return Result.success()
        }


        return try {
            val config = AIProtocolEngine.getBestConfig(applicationContext)
            if (config != null) {
                ProtocolCoordinator.connect(config)
                Log.i(TAG, "boot retry: auto-connect dispatched (attempt ${runAttemptCount + 1})")
                Result.success()
            } else {
                Log.w(TAG, "boot retry: no config available — giving up")
                // A missing config is reported as success, so WorkManager does not run the job
                // again.
                Result.success()
            }
        } catch (e: Exception) {
            // The exception is matched by a substring of its class name, so any class whose name
            // contains this text qualifies.
            if (e.javaClass.name.contains("ForegroundServiceStartNotAllowed")
                && runAttemptCount < MAX_ATTEMPTS - 1
            ) {
                Log.w(TAG, "boot retry: FGS still refused — backing off " +
                    "(attempt ${runAttemptCount + 1}/$MAX_ATTEMPTS)")
                Result.retry()
            } else {
                Log.w(TAG, "boot retry: giving up (${e.javaClass.simpleName}: ${e.message})")
                Result.failure()
            }
        }
    }
}
