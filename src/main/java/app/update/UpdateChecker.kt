package app.update

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.fendanex.data.api.ApiClient
import com.fendanex.data.api.ClientVersionResponse
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Silent update checker.
 *
 * Asks the backend for the latest client version and returns an
 * [UpdateInfo] when a newer versionCode is available, or null otherwise.
 * Failed requests and unsuccessful statuses (including the 404 the backend
 * returns until the endpoint is deployed) are logged and result in a null
 * return.
 */
object UpdateChecker {

    /**
     * Serializes both check paths so concurrent calls never fetch or write the cache at the same
     * time.
     */
    private val mutex = Mutex()

    /**
     * Maps a [ClientVersionResponse] to an [UpdateInfo] if newer than the
     * installed versionCode. Returns null if not newer.
     */
    fun toUpdateInfo(response: ClientVersionResponse): UpdateInfo? {
        // Strictly greater only: a latestVersionCode of 10000015 gives null, 10000016 gives an
        // UpdateInfo.
        if (response.latestVersionCode <= 10000015) return null
        return UpdateInfo(
            latestVersionCode = response.latestVersionCode,
            latestVersionName = response.latestVersionName,
            forceUpdate = response.forceUpdate,
            downloadUrl = response.downloadUrl
                ?.takeIf { !it.isBlank() }
                ?: "https://downloads.example/download/app.apk",
            releaseNotes = response.releaseNotes,
            apkSha256 = response.apkSha256?.takeIf { !it.isBlank() },
            apkSigningCertSha256 = response.apkSigningCertSha256?.takeIf { !it.isBlank() }
        )
    }

    /**
     * Only a successful fetch writes here, so a failed or 404 check leaves last_check_at unchanged
     * and the next cached call retries remotely.
     */
    fun cacheResponse(prefs: SharedPreferences, body: ClientVersionResponse, checkedAt: Long) {
        val editor = prefs.edit()
            .putLong("last_check_at", checkedAt)
            .putInt("latest_version_code", body.latestVersionCode)
            .putString("latest_version_name", body.latestVersionName)
            .putBoolean("force_update", body.forceUpdate)
            .putString("download_url", body.downloadUrl)
            .putString("release_notes", body.releaseNotes)
        // The APK hashes are kept only while they describe a newer build;
        // otherwise any stale ones are cleared.
        if (body.latestVersionCode > 10000015) {
            editor.putString("apk_sha256", body.apkSha256)
            editor.putString("apk_cert_sha256", body.apkSigningCertSha256)
        } else {
            editor.remove("apk_sha256")
            editor.remove("apk_cert_sha256")
        }
        // apply() commits asynchronously; the in-memory values are visible to the next read
        // immediately.
        editor.apply()
    }

    /**
     * Checks for updates and returns the [UpdateInfo] when a newer versionCode
     * is available, or null otherwise. The caller decides how to surface the
     * result.
     *
     * Rate-limited to one remote fetch per hour; a cached response from within
     * that hour is used instead.
     *
     * Request errors result in a logged null return.
     */
    suspend fun checkForUpdateCached(activity: AppCompatActivity): UpdateInfo? = mutex.withLock {
        val prefs = activity.getSharedPreferences("stels_update_checker", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val cached = run {
            // Defaults to 0 when never checked, so the age is the full current time and the cache
            // is treated as stale.
            val lastCheckAt = prefs.getLong("last_check_at", 0L)
            // One hour
            val hasValidCache = (now - lastCheckAt) < 3600000L &&
                    prefs.contains("latest_version_code")
            // Requiring the stored version code keeps a bare timestamp from producing a response
            // built entirely from defaults.
            if (hasValidCache) ClientVersionResponse(
                latestVersionCode = prefs.getInt("latest_version_code", 0),
                latestVersionName = prefs.getString("latest_version_name", "") ?: "",
                forceUpdate = prefs.getBoolean("force_update", false),
                downloadUrl = prefs.getString("download_url", null),
                releaseNotes = prefs.getString("release_notes", null),
                apkSha256 = prefs.getString("apk_sha256", null),
                apkSigningCertSha256 = prefs.getString("apk_cert_sha256", null)
            ) else null
        }
        // A cached response inside the hour means no network call at all, even if it described no
        // newer build.
        val response = cached ?: fetchRemoteVersion(prefs, now)
        response?.let { toUpdateInfo(it) }
    }

    /** Pure-transport fetch + cache-write. Callers handle the resulting response. */
    private suspend fun fetchRemoteVersion(
        prefs: SharedPreferences,
        checkedAt: Long
    ): ClientVersionResponse? {
        return try {
            val response = ApiClient.api.getClientVersion()

            // Non-success and 404 outcomes return null without touching the cache.
            when {
                response.code() == 404 -> {
                    Log.i("UpdateChecker", "Backend /version not yet deployed (404) — silent")
                    null
                }

                !response.isSuccessful -> {
                    Log.w("UpdateChecker", "Update check HTTP ${response.code()} — silent")
                    null
                }

                else -> response.body()?.also { cacheResponse(prefs, it, checkedAt) }
            }
        } catch (e: Exception) {
            Log.w("UpdateChecker", "Update check failed: ${e.message} — silent")
            null
        }
    }

    /**
     * Checks for updates without consulting the cache and returns UpdateInfo
     * if an update is available, or null otherwise. Request errors result in
     * a logged null return.
     */
    suspend fun checkForUpdate(context: Context): UpdateInfo? = mutex.withLock {
        val prefs = context.getSharedPreferences("stels_update_checker", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Skips the hour check but still refreshes the cache, so cached calls within the next hour
        // reuse this result.
        val response = fetchRemoteVersion(prefs, now)
        response?.let { toUpdateInfo(it) }
    }
}
