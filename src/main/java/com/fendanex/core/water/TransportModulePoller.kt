package com.fendanex.core.water

import android.os.Build
import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fendanex.data.api.ApiClient
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Request
import network.TaggingInterceptor
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Maps the primary entry of [Build.SUPPORTED_ABIS] to a canonical
 *  Android ABI tag, defaulting to arm64-v8a when none is reported.
 *  32-bit ARM maps to armeabi-v7a; anything else returns the raw
 *  device-reported tag. */
private fun abiTag(): String {
    val primary = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
    return when {
        primary.startsWith("arm64") -> "arm64-v8a"
        primary.startsWith("armeabi") -> "armeabi-v7a"
        else -> primary
    }
}

class TransportModulePoller(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "TransportModulePoller"
        const val UNIQUE_NAME = "stels_water_modules_poll"
        private const val MIN_INTERVAL_SEC = 60L
        private const val MAX_INTERVAL_SEC = 86400L
        // Upper bound for a module's declared size.
        private const val MAX_MODULE_BYTES = 5L * 1024 * 1024
        // Hard cap on the downloaded response body, enforced while
        // streaming so an oversized body aborts before it is fully
        // buffered.
        private const val DOWNLOAD_HARD_CAP_BYTES = 10L * 1024 * 1024
        // A manifest whose not_before_ts is older than this (30 days)
        // is treated as replayed / frozen and refused.
        private const val MANIFEST_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

        internal const val API_STELS_APP_LEAF_PIN = "sha256/VzMhbkLcDyYZvHiW4aCvGbggb5XNDN5L7qaOUB/3AUs="
        internal const val GHOSTNETAPP_ART_LEAF_PIN = "sha256/wUGBr1owdVvGqabbdK2+5PTZ1yz8GOOIgCNc1teAhYM="
        internal val LE_PIN_SHA256_SET = listOf(
            "sha256/NYbU7PBwV4y9J67c4guWTki8FJ+uudrXL0a4V4aRcrg=",
            "sha256/0Bbh/jEZSKymTy3kTOhsmlHKBB32EDu1KojrP3YfV9c=",
            "sha256/y7xVm0TVJNahMr2sZydE2jQH8SquXV9yLF9seROHHHU=",
            "sha256/iFvwVyJSxnQdyaUvUERIf+8qk7gRze3612JMwoO3zdU=",
            "sha256/8UQKm3bh5B5TpMtGEym/Yze0GXJr5RPkLhnxxpHF1LI=",
            "sha256/K7rZOrXHknnsEhUH8nLL4MZkejquUuIvOIr6tCa0rbo=",
            "sha256/bdrBhpj38ffhxpubzkINl0rG+UyossdhcBYj+Zx2fcc=",
            "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
            "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI="
        )

        /** Certificate pinner for module binary downloads: each host
         *  pins its leaf key plus the shared intermediate set. */
        internal fun buildDownloadPinner(): CertificatePinner =
            CertificatePinner.Builder()
                .add("api.vendor-one.example", API_STELS_APP_LEAF_PIN, *LE_PIN_SHA256_SET.toTypedArray())
                .add("vendor-two.example", GHOSTNETAPP_ART_LEAF_PIN, *LE_PIN_SHA256_SET.toTypedArray())
                .add("**.vendor-two.example", GHOSTNETAPP_ART_LEAF_PIN, *LE_PIN_SHA256_SET.toTypedArray())
                .build()

        /** Builds the module-download client: tagged, pinned, 10/20 s phases, 60 s per call. */
        internal fun buildDownloadClient(): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(TaggingInterceptor(1373720625))
            .certificatePinner(buildDownloadPinner())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .build()

        fun schedule(context: Context, intervalSeconds: Long = 900L) {
            // For example, 30 becomes 60 and 100000 becomes 86400. WorkManager itself raises
            // periodic intervals below 15 minutes to 15 minutes.
            val safe = intervalSeconds.coerceIn(
                MIN_INTERVAL_SEC, MAX_INTERVAL_SEC
            )
            val request = PeriodicWorkRequestBuilder<TransportModulePoller>(
                safe, TimeUnit.SECONDS
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                .build()

            // UPDATE keeps one unique periodic job and updates its request, so calling schedule()
            // on every poll does not stack duplicate jobs.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    UNIQUE_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    request
                )
        }
    }

    // Number of polls in this worker instance whose manifest carried no
    // usable manifest_version, so the whole-manifest replay check was
    // skipped.
    @Volatile
    var manifestReplayCheckSkipped: Int = 0
        private set

    /**
     * The client is built on first download and shared by every wasm entry in this run.
     */
    private val downloadClient: OkHttpClient by lazy { buildDownloadClient() }

    override suspend fun doWork(): Result {
        // Any exception is logged and reported as success so the
        // periodic schedule keeps firing.
        return try {
            doWorkUnsafe()
        } catch (e: Exception) {
            // This branch only chooses the log level; both paths return success.
            if (looksLikeUnparseableBody(e)) {
                Log.e(TAG, "manifest response was NOT JSON — the " +
                    "endpoint answered with something else (proxy route " +
                    "missing / stub / HTML error page). This is a " +
                    "delivery outage, not a transient error: " +
                    "${e.javaClass.simpleName}: ${e.message}")
            } else {
                Log.w(TAG, "doWork failed: ${e.javaClass.simpleName}: " +
                    "${e.message}")
            }
            Result.success()
        }
    }

    private suspend fun doWorkUnsafe(): Result {
        val ctx = applicationContext
        val api = ApiClient.api
        val abi = abiTag()
        val resp = api.getTransportModules("android", abi)

        if (!resp.isSuccessful) {
            Log.w(TAG, "manifest fetch HTTP ${resp.code()} — silent retry next tick")
            return Result.success()
        }
        val manifest = resp.body()

        if (manifest == null) {
            Log.w(TAG, "manifest body null — silent retry next tick")
            return Result.success()
        }

        Log.i(TAG, "manifest parsed OK: modules=${manifest.modules.size} key=${manifest.publicKeyB64?.take(12)}")
        // The key is checked before the legacy migration or any other store write, so a manifest
        // under a foreign key changes nothing.
        if (!WaterTrustAnchor.matchesManifest(ctx, manifest.publicKeyB64)) {
            Log.e(TAG, "manifest pubkey mismatch — refusing to apply")
            return Result.success()
        }

        // Migrate the legacy manifest replay floor from
        // SharedPreferences("fendanex_water") into TransportModuleStore,
        // once. Failures here are logged and ignored.
        try {
            val legacyPrefs = ctx.getSharedPreferences("fendanex_water", Context.MODE_PRIVATE)
            val legacyVersion = legacyPrefs.getLong("last_manifest_version", 0L)
            // This runs on every poll, but removing the key below makes it act only once. The
            // store write comes first, so if it throws, the legacy value is kept for a later
            // attempt.
            if (legacyVersion > 0L) {
                TransportModuleRegistry.get(ctx).store().setMinVersion(
                    "__manifest__", legacyVersion.toInt()
                )
                legacyPrefs.edit().remove("last_manifest_version").apply()
                Log.i(TAG, "migrated legacy replay floor $legacyVersion → ESP store")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "legacy floor migration threw (non-fatal): ${e.message}")
        }

        val registry = TransportModuleRegistry.get(ctx)
        val store = registry.store()

        // Whole-manifest replay protection:
        // - a manifest_version <= 0 skips the check (per-entry floors
        //   still apply);
        // - a manifest_version not above the cached one is dropped;
        // - a newer one is accepted and the cached floor is raised.
        val cachedVersion = store.getMinVersion("__manifest__").toLong()
        val observedVersion = manifest.manifestVersion
        if (observedVersion <= 0L) {
            // WorkManager creates a new worker instance for each run, so this counter only covers
            // the current run.
            manifestReplayCheckSkipped++
            Log.e(TAG, "manifest_version=$observedVersion — whole-manifest replay check SKIPPED (per-entry floors still apply); seen=$manifestReplayCheckSkipped")
        }
        // A stale manifest stops the whole poll. No modules are touched, and schedule() is not
        // called, so the previous interval stays in force.
        if (observedVersion > 0L && observedVersion <= cachedVersion) {
            Log.w(TAG, "WATER manifest replay/stale: got=$observedVersion cached=$cachedVersion")
            return Result.success()
        }
        // A manifest older than MANIFEST_MAX_AGE_MS is refused even if
        // its manifest_version is fresh.
        val notBeforeTs = manifest.notBeforeTs
        if (notBeforeTs == null) {
            Log.w(TAG, "WATER manifest missing not_before_ts — skipping freshness check")
        } else if (System.currentTimeMillis() - notBeforeTs > MANIFEST_MAX_AGE_MS) {
            Log.w(TAG, "WATER manifest too old: notBeforeTs=$notBeforeTs")
            return Result.success()
        }
        // Only raise the replay floor for a real (positive) version.
        if (observedVersion > cachedVersion && observedVersion > 0L) {
            store.setMinVersion("__manifest__", observedVersion.toInt())
        }

        registry.updateFromManifest(manifest)

        for (module in manifest.modules) {
            // A disabled entry is handled before the floor check. Only config overrides are
            // cleared; a cached wasm module is left as it is.
            if (!module.enabled) {
                // Server disabled this slot: drop any in-process
                // override for native-config types.
                if (module.type == "xray-config" ||
                    module.type == "ralsavo-config"
                ) {
                    // "xray-config" becomes "xray" and "ralsavo-config" becomes "ralsavo", which
                    // are the namespaces used by the override registry.
                    NativeConfigOverrideRegistry.clear(
                        module.type.removeSuffix("-config")
                    )
                }
                continue
            }

            // Per-module replay floor: a version at or below the last
            // installed one is not installed again. Native-config types
            // are re-published into this process instead.
            val floor = store.getMinVersion(module.id)
            // For example, with floor 7, versions 7 and below are not installed again. Config
            // types are re-published instead, so a fresh process gets its override back without a
            // new download.
            if (module.version <= floor) {
                if (module.type == "xray-config" ||
                    module.type == "ralsavo-config"
                ) {
                    republishKnownConfig(ctx, module, manifest.abi)
                    continue
                }
                Log.w(TAG, "module ${module.id} v${module.version} below floor $floor — replay reject")
                continue
            }
            if (store.isDowngrade(module.id, module.version)) continue

            when (module.type) {
                "wasm" -> downloadAndCache(ctx, module, registry, manifest.abi)
                "ralsavo-config", "xray-config" -> installNativeConfig(
                    ctx, module, store, manifest.abi
                )
                else -> Log.w(TAG, "module ${module.id} v${module.version} unknown type='${module.type}' — skip")
            }
        }

        // The server's interval is applied only after a manifest is accepted. It is clamped into
        // 60..86400 s inside schedule().
        schedule(ctx, manifest.checkIntervalSec)
        return Result.success()
    }

    /**
     * Re-publishes an already installed native config into this
     * process's [NativeConfigOverrideRegistry] when the registry does
     * not hold that version yet. The signature is verified again first;
     * on failure the override is cleared.
     */
    private fun republishKnownConfig(
        ctx: Context,
        module: TransportModuleEntry,
        manifestAbi: String?
    ) {
        val ns = module.type.removeSuffix("-config")
        val registry = NativeConfigOverrideRegistry
        val current = registry.find(ns)
        // Nothing to do if this exact version is already published.
        if (current?.version == module.version) return

        val configText = module.config
        // A blank config leaves whatever is currently published untouched.
        if (configText.isNullOrBlank()) return

        val bytes = configText.toByteArray(Charsets.UTF_8)
        val sigOk = ModuleSignatureVerifier
            .verifyEnvelopeOrLegacy(
                ctx, bytes, module.signatureB64, module.version, module.id, manifestAbi
            )
        if (!sigOk) {
            Log.e(TAG, "${module.id} v${module.version} " +
                    "re-publish REFUSED — signature invalid")
            // A bad signature withdraws the override rather than leaving an older one active.
            registry.clear(ns)
            return
        }

        val accepted = registry.publish(
            module.id,
            ns,
            configText,
            module.version
        )
        Log.i(TAG, "${module.id} v${module.version} " +
                "re-published into this process (parsed=$accepted)")
    }

    /**
     * Returns true when the cause chain (up to 8 levels) contains an
     * exception whose class name mentions "Json" or "Malformed", i.e.
     * the endpoint answered with something that is not JSON.
     */
    private fun looksLikeUnparseableBody(error: Throwable): Boolean {
        var cur: Throwable? = error
        var depth = 0
        // The depth limit also ends the loop on a cyclic cause chain.
        while (cur != null && depth < 8) {
            val name = cur.javaClass.simpleName
            if (name.contains("Json", ignoreCase = true) ||
                name.contains("Malformed", ignoreCase = true)
            ) return true
            cur = cur.cause
            depth++
        }
        return false
    }

    private suspend fun downloadAndCache(
        ctx: Context,
        entry: TransportModuleEntry,
        registry: TransportModuleRegistry,
        manifestAbi: String?
    ) {
        // For example, sizeBytes 0 or 6 MiB is skipped before any network request is made.
        if (entry.sizeBytes <= 0 || entry.sizeBytes > MAX_MODULE_BYTES) {
            Log.w(TAG, "${entry.id} v${entry.version} bad size ${entry.sizeBytes} — skip")
            return
        }
        val req = Request.Builder()
            .url(entry.url)
            // Request an uncompressed body so the streamed byte count
            // is the real payload size.
            .header("Accept-Encoding", "identity")
            .get()
            .build()
        val call = downloadClient.newCall(req)
        // Read the body through a bounded buffer; exceeding
        // DOWNLOAD_HARD_CAP_BYTES aborts the download.
        val bytes = try {
            call.execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w(TAG, "${entry.id} download HTTP ${resp.code} — skip")
                // This `return` leaves downloadAndCache itself, not just the lambda. `use` still
                // closes the response first.
                return
            }
            val body = resp.body ?: return
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            var total = 0L
            val input = body.source().inputStream()
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // The cap is checked before the chunk is written, so `out` never holds more than
                // DOWNLOAD_HARD_CAP_BYTES. The IOException leaves `use`, which closes the
                // response, and is caught below, so nothing is cached.
                if (total > DOWNLOAD_HARD_CAP_BYTES) {
                    throw IOException(
                        "module too large: > $DOWNLOAD_HARD_CAP_BYTES bytes"
                    )
                }
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
        } catch (e: Exception) {
            Log.w(TAG, "${entry.id} download threw: ${e.message}")
            return
        }
        // The declared size must match exactly. For example, declared 4,000,000 and received
        // 4,000,001 is dropped. Because sizeBytes is at most MAX_MODULE_BYTES, any body over 5 MiB
        // also ends here.
        if (bytes.size.toLong() != entry.sizeBytes) {
            Log.w(TAG, "${entry.id} size mismatch: got ${bytes.size}, expected ${entry.sizeBytes}")
            return
        }
        if (!ModuleSignatureVerifier.verifyEnvelopeOrLegacy(
                ctx, bytes, entry.signatureB64, entry.version, entry.id, manifestAbi
            )) {
            Log.e(TAG, "${entry.id} v${entry.version} signature INVALID — discarded")
            return
        }
        // The floor is raised only after saveModule returns non-null. A failed save leaves the
        // floor unchanged, so the next poll tries this version again.
        val cached = registry.store().saveModule(entry.id, entry.version, bytes, entry.signatureB64)
        if (cached != null) {
            registry.store().setMinVersion(entry.id, entry.version)
            Log.i(TAG, "${entry.id} v${entry.version} verified + cached")
        }
    }

    /**
     * Verifies an inline native config (Xray or sing-box JSON) shipped
     * in the manifest, saves it through [NativeConfigStore] and
     * publishes it into [NativeConfigOverrideRegistry]. The signature is
     * checked against the exact UTF-8 bytes of the config text.
     */
    private fun installNativeConfig(
        ctx: Context,
        entry: TransportModuleEntry,
        store: TransportModuleStore,
        manifestAbi: String?
    ) {
        val configText = entry.config
        if (configText.isNullOrBlank()) {
            Log.w(TAG, "${entry.id} v${entry.version} type=${entry.type} but config blank — skip")
            return
        }
        // `length` counts UTF-16 chars, not UTF-8 bytes, so the encoded bytes can be larger than
        // this limit.
        if (configText.length > MAX_MODULE_BYTES.toInt()) {
            Log.w(TAG, "${entry.id} v${entry.version} config too large (${configText.length}) — skip")
            return
        }
        val bytes = configText.toByteArray(Charsets.UTF_8)
        val namespace = entry.type.removeSuffix("-config")
        if (!ModuleSignatureVerifier.verifyEnvelopeOrLegacy(
                ctx, bytes, entry.signatureB64, entry.version, entry.id, manifestAbi
            )) {
            Log.e(TAG, "${entry.id} v${entry.version} type=${entry.type} signature INVALID — discarded")
            // Drop any in-process override for this namespace.
            NativeConfigOverrideRegistry.clear(namespace)
            return
        }
        val installed = NativeConfigStore.save(
            ctx, namespace, entry.id, entry.version, configText
        )
        // The floor and the in-process override change only when the save succeeded. The floor is
        // written before publishing.
        if (installed != null) {
            store.setMinVersion(entry.id, entry.version)
            NativeConfigOverrideRegistry.publish(
                entry.id,
                namespace,
                configText,
                entry.version
            )
            Log.i(TAG, "${entry.id} v${entry.version} type=${entry.type} verified + saved → $installed")
        }
    }
}
