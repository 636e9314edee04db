package com.fendanex.core.impulse

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fendanex.BuildConfig
import com.fendanex.data.api.ApiClient
import com.google.gson.Gson
import java.util.concurrent.TimeUnit

/**
 * Periodic refresh of the hostile-apps list from the backend.
 *
 * The response carries { region, generated_at, total, apps: [{ package, name, category }] }
 * plus optional signature fields.
 */
object HostileAppsRefresher {
    private const val TAG = "HostileApps"
    private const val WORK_NAME = "hostile_apps_refresh"

    /**
     * Minimal built-in seed shipped in the APK, used when neither a server list
     * nor any bypass apps are stored yet.
     */
    private val BUNDLED_HOSTILE: Set<String> = setOf(
        "ru.wildberries.client",
        "com.wildberries.ru",
        "ru.ozon.app.android",
        "ru.sberbankmobile",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "ru.rostel.esia",
        "com.vkontakte.android",
        "ru.yandex.searchplugin",
        "ru.yandex.taxi",
        "ru.mts.mymts",
        "ru.beeline.services",
        "ru.megafon.mlk",
        "com.avito.android",
    )

    /** Writes the bundled list to storage only when there is no server list
     *  and no bypass apps stored at all (first run). An existing list is
     *  never overwritten with the seed. */
    private fun ensureBundledApps(context: Context) {
        // After seeding, the version is "bundled", so this check is non-empty and the seed is
        // written at most once.
        val hasServerList = BypassAppsStorage.getServerListVersion(context).isNotEmpty()
        val current = BypassAppsStorage.getBypassApps(context)
        if (!hasServerList && current.isEmpty()) {
            BypassAppsStorage.setServerBypassList(context, BUNDLED_HOSTILE, "bundled")
            Log.i(TAG, "Seeded ${BUNDLED_HOSTILE.size} bundled hostile apps")
        }
    }

    /**
     * Fetch current hostile apps list from backend and verify it before
     * persisting. When verification fails, the current on-device list is
     * left untouched (last-known-good survives).
     */
    suspend fun refreshNow(context: Context) {
        try {
            val response = ApiClient.retryCall { ApiClient.api.getHostileApps(region = "ru") }
            if (!response.isSuccessful) {
                Log.w(TAG, "Backend returned ${response.code()}, keeping current list")
                ensureBundledApps(context)
                return
            }

            val body = response.body()
            if (body == null) {
                Log.w(TAG, "Backend returned empty body, keeping current list")
                ensureBundledApps(context)
                return
            }

            val gson = Gson()
            // The raw text is kept so the verifier checks the exact body received rather than a
            // re-serialized copy; the body can be read only once.
            val rawJson = body.string()
            val parsed = gson.fromJson(rawJson, HostileAppsResponse::class.java)
            val packages = parsed.apps.orEmpty()
                .mapNotNull { it.`package`.takeIf { p -> !p.isBlank() } }
                .toSet()
            val generatedAt = parsed.generated_at.orEmpty()

            if (packages.isEmpty()) {
                Log.w(TAG, "Backend returned empty apps list, keeping current")
                ensureBundledApps(context)
                return
            }

            val verdict = HostileAppsVerifier.verifyResponse(
                context = context,
                rawBody = rawJson,
                parsedApps = packages,
                generatedAt = generatedAt,
                signatureB64 = parsed.signature_b64,
                requireSignature = BuildConfig.HOSTILE_APPS_REQUIRE_SIGNATURE,
            )

            when (verdict) {
                is HostileAppsVerifier.Result.Ok -> {
                    // Read before setServerBypassList overwrites it.
                    val prevVersion = BypassAppsStorage.getServerListVersion(context)
                    val v = verdict.verified
                    // serverListIsNewer rejects same-version and older lists,
                    // letting only forward updates through.
                    if (v.generatedAt.isNotEmpty() && !serverListIsNewer(v.generatedAt, prevVersion)) {
                        Log.i(TAG, "Server list unchanged (version=${v.generatedAt}), no refresh")
                        return
                    }
                    // The stored version is what later refreshes are compared against.
                    BypassAppsStorage.setServerBypassList(context, v.packages, v.generatedAt)
                    Log.i(
                        TAG,
                        "Server bypass list refreshed: ${v.packages.size} apps, " +
                            "version ${v.generatedAt}, signed=${verdict.signed}"
                    )
                }
                is HostileAppsVerifier.Result.Rejected -> {
                    Log.w(TAG, "Refresh rejected (${verdict.reason}) — keeping last-known-good")
                    ensureBundledApps(context)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Refresh failed: ${e.message}, falling back to bundled if cold-start")
            ensureBundledApps(context)
        }
    }

    fun schedulePeriodicRefresh(context: Context) {
        // Runs about once a day, only while a network connection is available.
        val work = PeriodicWorkRequestBuilder<RefreshWorker>(24, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            work
        )
    }

    /**
     * ISO 8601 timestamps compare naturally as strings if they have the same
     * format. We accept any remote version that sorts strictly later than the
     * stored one. Non-ISO stored values get overwritten by the first remote one.
     */
    internal fun serverListIsNewer(remote: String, local: String): Boolean {
        if (local.isEmpty()) return true
        // The seed is stored with version "bundled", which has no '-' at index 4, so the first
        // verified server list always replaces the seed.
        if (!local.looksLikeIsoTimestamp()) return true
        // A plain string comparison: equal versions return false, so re-serving the same list
        // changes nothing.
        return remote > local
    }

    private fun String.looksLikeIsoTimestamp(): Boolean =
        length >= 10 && this[4] == '-' && this[7] == '-' &&
            this[0].isDigit() && this[1].isDigit() && this[2].isDigit() && this[3].isDigit() &&
            this[5].isDigit() && this[6].isDigit() &&
            this[8].isDigit() && this[9].isDigit()

    class RefreshWorker(ctx: Context, params: WorkerParameters) :
        CoroutineWorker(ctx, params) {

        override suspend fun doWork(): Result {
            return try {
                // refreshNow catches its own exceptions and falls back, so a failed fetch still
                // reports success here.
                refreshNow(applicationContext)
                Result.success()
            } catch (e: Exception) {
                Log.w(TAG, "hostile-apps refresh failed, retrying: ${e.javaClass.simpleName}: ${e.message}")
                Result.retry()
            }
        }
    }

    // DTOs matching the backend response schema.
    data class HostileAppsResponse(
        val region: String? = null,
        val generated_at: String? = null,
        val total: Int? = null,
        val apps: List<HostileAppEntry>? = null,
        // Signature fields are optional at parse time.
        val signature_b64: String? = null,
        val key_id: String? = null,
        val version: Long? = null,
    )

    /**
     * Backticks are required because package is a Kotlin keyword; Gson maps it to the "package"
     * JSON key by field name.
     */
    data class HostileAppEntry(
        val `package`: String,
        val name: String? = null,
        val category: String? = null,
    )
}
