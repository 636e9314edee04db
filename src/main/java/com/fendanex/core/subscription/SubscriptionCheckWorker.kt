/*
 * Runs a periodic background check that forces a subscription status refresh and reacts to the
 * resulting state. schedule enqueues the job once under a unique name, and doWork reads a snapshot
 * from SubscriptionStatusStore. For active, unknown, expiring or grace states it clears the status
 * notification. For EXPIRED or NO_SUBSCRIPTION it clears the config disk cache and disconnects
 * through ProtocolCoordinator, but only when the process is not in the foreground. Every return in
 * doWork reports success, so these outcomes never ask WorkManager for a retry.
 */
package com.fendanex.core.subscription

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fendanex.core.engine.ConfigDiskCache
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.data.api.AuthManager
import com.fendanex.data.model.MeSubscription
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WorkManager периодический воркер: раз в 4 часа обновляет статус
 * подписки и при блокировке в background сам закрывает дата-плейн.
 */
class SubscriptionCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        const val UNIQUE_NAME = "stels_subscription_check"
        private const val TAG = "SubscriptionCheckWorker"
        private const val NOTIFICATION_ID = 22862
        private const val CHANNEL_ID = "fendanex_subscription"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Runs every 4 hours, first after a 1-minute delay, and only while a network
            // connection exists.
            val request = PeriodicWorkRequestBuilder<SubscriptionCheckWorker>(4, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .build()
            // KEEP leaves an already enqueued job with this name untouched, so calling schedule
            // again does not restart its period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /**
         * `true` если подписка валидна на момент [nowMs]. Если
         * `isActive == null` — fallback на `expiresAt > nowMs`.
         */
        internal fun isSubscriptionActive(sub: MeSubscription?, nowMs: Long): Boolean {
            if (sub == null) return false
            // An explicit isActive flag wins over expiresAt, so isActive=false with a future
            // expiry still returns false.
            sub.isActive?.let { return it }
            val expires = sub.expiresAt ?: return false
            return try {
                // Instant.parse accepts only an ISO-8601 instant with a zone such as a trailing Z.
                // Any parse failure counts as inactive rather than throwing.
                Instant.parse(expires).toEpochMilli() > nowMs
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * `true`, если дата-плейн заблокирован для [state] и
         * приложение не на переднем плане.
         */
        internal fun shouldWorkerDisconnectImmediately(
            state: SubscriptionStatusStore.State,
            isForeground: Boolean,
        ): Boolean =
            SubscriptionStatusStore.isDataPlaneBlocked(state) && !isForeground
    }

    override suspend fun doWork(): Result {
        val ctx: Context = applicationContext
        // Without a stored token there is no account to check, so the run ends early.
        if (AuthManager.getToken(ctx) == null) {
            Log.i(TAG, "no token — nothing to check, skipping")
            return Result.success()
        }

        // Принудительное обновление через [SubscriptionStatusStore].
        // `null` — сервер недоступен и кэша нет.
        val snap = try {
            // force=true refreshes now instead of reusing a recent result. A thrown exception is
            // logged and still reported as success, so WorkManager does not retry right away.
            SubscriptionStatusStore.refresh(ctx, force = true)
        } catch (e: Exception) {
            Log.w(TAG, "refresh threw: ${e.javaClass.simpleName}: ${e.message}")
            return Result.success()
        } ?: run {
            Log.i(TAG, "no snapshot (unreachable + no cache) — skipping")
            return Result.success()
        }

        Log.i(TAG, "tick state=${snap.state} hours=${snap.hoursRemaining} plan=${snap.plan}")

        // Only EXPIRED and NO_SUBSCRIPTION get past this block to the disconnect logic below.
        when (snap.state) {
            SubscriptionStatusStore.State.ACTIVE,
            SubscriptionStatusStore.State.UNKNOWN -> {
                cancelNotification(ctx)
                return Result.success()
            }
            SubscriptionStatusStore.State.EXPIRING_SOON,
            SubscriptionStatusStore.State.GRACE_PERIOD -> {
                showStatusNotification(ctx, snap)
                return Result.success()
            }
            SubscriptionStatusStore.State.EXPIRED,
            SubscriptionStatusStore.State.NO_SUBSCRIPTION -> {
                // Fall through to the destructive block below.
            }
        }

        // Читаем foreground-состояние процесса.
        val isForeground = isAppForeground()

        // In the foreground nothing is torn down here; the method only logs and returns.
        if (shouldWorkerDisconnectImmediately(snap.state, isForeground)) {
            Log.w(
                TAG,
                "state=${snap.state} bg — invalidating cache + " +
                    "forcing disconnect",
            )
            // Clearing happens before disconnect, and disconnect has its own try, so the cache is
            // cleared even if disconnect throws.
            ConfigDiskCache.clear(ctx)
            try {
                ProtocolCoordinator.disconnect()
            } catch (t: Throwable) {
                Log.w(TAG, "ProtocolCoordinator.disconnect threw: ${t.message}")
            }
            showStatusNotification(ctx, snap)
        } else {
            Log.i(TAG, "state=${snap.state} fg — deferring disconnect to graceful path")
        }
        return Result.success()
    }

    /**
     * The process lifecycle is read on the main dispatcher. It counts as foreground only at
     * RESUMED, so a started but paused state is treated as background.
     */
    private suspend fun isAppForeground(): Boolean = withContext(Dispatchers.Main) {
        ProcessLifecycleOwner.get().lifecycle.currentState
            .isAtLeast(Lifecycle.State.RESUMED)
    }

    /**
     * Сейчас только снимает ранее показанную нотификацию о статусе
     * подписки.
     */
    private fun showStatusNotification(
        ctx: Context,
        @Suppress("UNUSED_PARAMETER") snap: SubscriptionStatusStore.Snapshot,
    ) {
        // Whatever snapshot is passed, this only removes the notification with NOTIFICATION_ID.
        cancelNotification(ctx)
    }

    private fun cancelNotification(ctx: Context) {
        try {
            // Any failure here is caught and logged, so notification handling cannot fail the
            // worker run.
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIFICATION_ID)
        } catch (t: Throwable) {
            Log.w(TAG, "cancelNotification threw: ${t.message}")
        }
    }
}
