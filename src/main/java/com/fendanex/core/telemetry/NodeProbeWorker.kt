/*
 * Refreshes the node list on a schedule, then reads it back to log how many nodes are available
 * and, only with telemetry consent, to record a measurement. start queues the periodic request,
 * which WorkManager runs only on a connected network. doWork calls the refresh before it reads the
 * list, so the counts come from the list as it stands after that call.
 */
package com.fendanex.core.telemetry

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fendanex.core.server.ServerSelector
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit

/**
 * Periodic probe of the node list: refreshes it from the backend and, with telemetry consent,
 * reports how many nodes are available and how long the fetch took as a meta measurement.
 */
class NodeProbeWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // fetch_ms is measured from here until the payload is built, so it also covers reading the
        // list and the consent preferences, not just the backend refresh.
        val startedAt = System.currentTimeMillis()
        ServerSelector.refreshFromBackend(ctx)
        val servers = ServerSelector.getServers()
        val consent = ctx.getSharedPreferences(ConsentManager.PREFS_NAME, Context.MODE_PRIVATE)
        if (ConsentManager.isTelemetryEnabled(consent)) {
            MetaMeasurementClient.record(
                ctx,
                "node_probe",
                payload = JsonObject().apply {
                    addProperty("nodes", servers.size)
                    addProperty("available", servers.count { it.available })
                    addProperty("fetch_ms", System.currentTimeMillis() - startedAt)
                },
            )
        }
        Log.i(TAG, "node probe: ${servers.count { it.available }}/${servers.size} available")
        // Any run that gets here reports success, so WorkManager does not retry it, and the next
        // attempt is the next period.
        return Result.success()
    }

    companion object {
        private const val TAG = "NodeProbe"
        private const val WORK_NAME = "node_probe"

        fun start(context: Context) {
            val work = PeriodicWorkRequestBuilder<NodeProbeWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With KEEP, an existing schedule named node_probe is left as it is, so calling start
            // again does not add a second one or apply a changed interval.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, work)
        }
    }
}
