/*
 * Fetches the decoy manifest through ApiClient and hands the raw body to DecoyManifestVerifier. It
 * then stores the accepted allow-list, expiry and version in private SharedPreferences. Each
 * failure path returns early and leaves the previous cache untouched: a network error, a 404 or
 * other non-success status, an empty body, failed verification, or an older version. The stored
 * values therefore only change to a verified manifest whose version is at least the cached one.
 */
package decoy

import android.content.Context
import android.util.Log
import com.fendanex.data.api.ApiClient

object DecoyManifestManager {

    private const val TAG = "DecoyManifestManager"
    private const val PREFS_NAME = "fendanex_decoy"
    private const val KEY_REAL_NODE_IDS = "real_node_ids"
    private const val KEY_EXPIRES = "expires_epoch_ms"
    private const val KEY_VERSION = "version"

    suspend fun refresh(context: Context) {
        val response = try {
            ApiClient.retryCall { ApiClient.api.getDecoysManifest() }
        } catch (e: Exception) {
            Log.w(TAG, "fetch failed: ${e.message} — keeping prior cache")
            return
        }

        // A 404 is tested before the general success check, so a missing endpoint is logged as
        // informational rather than as a warning.
        if (response.raw().code == 404) {
            Log.i(TAG, "decoys_manifest endpoint not deployed (404) — no-op")
            return
        }
        if (!response.raw().isSuccessful) {
            Log.w(TAG, "http ${response.raw().code} — keeping prior cache")
            return
        }

        val body = response.body() ?: return
        val manifest = run {
            val rawBytes = body.string()
            DecoyManifestVerifier.verify(context, rawBytes, System.currentTimeMillis())
        } ?: run {
            Log.w(TAG, "verification failed — keeping prior cache (fail-open)")
            return
        }

        // Refuse manifests older than the one already cached.
        val prev = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_VERSION, -1)
        // With nothing cached the default is -1, so a first manifest of any non-negative version
        // is stored, including the verifier's fallback of 0. An equal version is accepted and
        // overwrites the cache.
        if (manifest.version < prev) {
            Log.w(TAG, "version ${manifest.version} < cached $prev — ignoring rollback")
            return
        }

        // All three keys go through one editor so they are written together; apply() updates
        // memory at once and writes to disk asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_REAL_NODE_IDS, manifest.realNodeIds)
            .putLong(KEY_EXPIRES, manifest.expiresEpochMs)
            .putInt(KEY_VERSION, manifest.version)
            .apply()

        Log.i(TAG, "allow-list updated: ${manifest.realNodeIds.size} real nodes, version ${manifest.version}")
    }
}
