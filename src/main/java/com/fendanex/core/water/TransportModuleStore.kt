package com.fendanex.core.water

import secureprefs.MasterKeyFactory
import logging.ErrorLogger
import secureprefs.EncryptedPrefs

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.io.File

import org.json.JSONObject

/**
 * Filesystem cache for transport modules.
 * Layout: {filesDir}/water-modules/{module_id}-{version}.wasm (+ metadata in encrypted prefs).
 * Keep last 2 versions per module_id. Cap 5 distinct module_ids, evict LRU by last_success_ts_ms.
 */
class TransportModuleStore(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val isSecure: Boolean,
) {
    data class CachedModule(
        val id: String,
        val version: Int,
        val sizeBytes: Long,
        val lastSuccessTsMs: Long,
        val file: File,
    )

    // The module directory is resolved (and created if missing) once, on first use.
    private val moduleDir: File by lazy { resolveModuleDir(this) }

    fun saveModule(
        id: String,
        version: Int,
        bytes: ByteArray,
        signatureB64: String,
    ): File? {
        // Guard against blank and path-traversal module ids
        if (id.isBlank()) return null
        // Blank ids return null above, but any other unsafe id throws here, outside the try, so
        // the caller gets the IllegalArgumentException.
        require(isSafeModuleId(id)) { "Invalid module id: '$id'" }
        val finalFile = File(moduleDir, fileName(id, version))
        // Bytes go to a temp file and are synced before the rename, so a partial write never shows
        // up under the final .wasm name.
        val temp = File(moduleDir, "${finalFile.name}.tmp")
        return try {
            temp.outputStream().use {
                it.write(bytes)
                it.fd.sync()
            }
            // Any existing file for the same id and version is removed first, because renameTo may
            // fail when the target exists.
            if (finalFile.exists()) finalFile.delete()
            if (!temp.renameTo(finalFile)) {
                Log.e(TAG, "rename ${temp.name} → ${finalFile.name} failed")
                temp.delete()
                return null
            }
            // A new save starts with last_success_ts_ms 0 until markSuccess records a success.
            writeMetadata(id, version, bytes.size.toLong(), signatureB64, 0L)
            // Eviction runs after the new file is in place, so it counts toward both limits.
            evict(id)
            Log.i(TAG, "saved $id v$version (${bytes.size} bytes)")
            finalFile
        } catch (e: Exception) {
            Log.e(TAG, "saveModule failed: ${e.message}")
            runCatching { temp.delete() }
            null
        }
    }

    fun getMinVersion(id: String): Int {
        require(isSafeModuleId(id)) { "Invalid module id: '$id'" }
        return prefs.getInt(minVersionKey(id), 0)
    }

    fun setMinVersion(
        id: String,
        version: Int,
    ) {
        require(isSafeModuleId(id)) { "Invalid module id: '$id'" }
        // A floor kept in plain prefs could be rewound to allow a downgrade,
        // so it is persisted only when the store is encrypted.
        if (!isSecure) {
            Log.w(TAG, "transport_module_refuse_write_esp_unavailable: refusing setMinVersion($id) — tamper-proof replay floor must not land в plain prefs (downgrade attack surface)")
            return
        }
        // The floor only rises. An equal or lower version leaves it unchanged.
        if (version > prefs.getInt(minVersionKey(id), 0)) {
            prefs.edit().putInt(minVersionKey(id), version).apply()
        }
    }

    fun markSuccess(
        id: String,
        version: Int,
    ) {
        // Carry over existing size_bytes + signature from metadata if present
        val size = readMetadata(id, version)?.optLong("size_bytes", 0L) ?: 0L
        // With no metadata, size becomes 0 and the signature is empty. Nothing is stored when the
        // store is not secure.
        val sig = readMetadata(id, version)?.optString("signature_b64", "") ?: ""
        writeMetadata(id, version, size, sig, System.currentTimeMillis())
    }

    fun latestForId(id: String): CachedModule? =
        listAll()
            .filter { it.id == id }
            .maxByOrNull { it.version }

    /**
     * An equal version also counts as a downgrade. An id with nothing cached never does.
     */
    fun isDowngrade(
        id: String,
        candidateVersion: Int,
    ): Boolean = latestForId(id)?.let { candidateVersion <= it.version } ?: false

    /** Snapshot of all on-disk modules. */
    fun listAll(): List<CachedModule> {
        if (!moduleDir.exists()) return emptyList()
        return moduleDir
            .listFiles { f -> f.isFile && f.name.endsWith(".wasm") }
            .orEmpty()
            .mapNotNull(::parseFileName)
    }

    /** Latest version per id, highest version first. */
    fun latestPerId(): List<CachedModule> =
        listAll()
            .groupBy { it.id }
            .map { (_, list) -> list.maxBy { it.version } }
            .sortedByDescending { it.version }

    // ── internals ─────────────────────────────────────────────────────────

    private fun evict(savedId: String) {
        // Per-id: keep latest VERSIONS_PER_ID
        val byId = listAll().groupBy { it.id }
        for ((_, list) in byId) {
            val sorted = list.sortedByDescending { it.version }
            // Versions are kept newest first. With 5, 4 and 3 on disk, only 3 is dropped.
            sorted.drop(VERSIONS_PER_ID).forEach { drop(it) }
        }
        // Cap distinct ids at MAX_DISTINCT_IDS, evict by last_success_ts_ms asc
        val survivors = listAll().groupBy { it.id }
        if (survivors.size > MAX_DISTINCT_IDS) {
            val ranked =
                survivors.entries
                    // The id just saved has no success yet, but is never the one dropped.
                    .filter { it.key != savedId }
                    .sortedBy { (_, list) -> list.maxOf { it.lastSuccessTsMs } }
            // For example, with 7 ids and a cap of 5, the 2 with the oldest success are dropped.
            val toDrop = ranked.take(survivors.size - MAX_DISTINCT_IDS).map { it.key }
            for (id in toDrop) {
                survivors[id]?.forEach { drop(it) }
            }
        }
    }

    private fun drop(cached: CachedModule) {
        runCatching { cached.file.delete() }
        // The metadata is removed even if the file delete failed.
        prefs.edit().remove(metadataKey(cached.id, cached.version)).apply()
        Log.i(TAG, "evicted ${cached.id} v${cached.version}")
    }

    private fun fileName(
        id: String,
        version: Int,
    ) = "$id-$version.wasm"

    /**
     * Only lowercase letters, digits, '_' and '-' are allowed, with no '/' or '.', so an id cannot
     * point outside moduleDir.
     */
    private fun isSafeModuleId(id: String): Boolean = id.length in 1..64 && id.matches(Regex("^[a-z0-9_-]+$"))

    private fun parseFileName(f: File): CachedModule? {
        val base = f.name.removeSuffix(".wasm")
        val lastDash = base.lastIndexOf('-')
        // The split is on the last dash because ids may contain '-'. For "my-mod-3.wasm", id is
        // "my-mod" and version is 3. A leading or trailing dash means an empty id or version.
        if (lastDash <= 0 || lastDash == base.length - 1) return null
        val id = base.substring(0, lastDash)
        val version = base.substring(lastDash + 1).toIntOrNull() ?: return null
        val meta = readMetadata(id, version)
        return CachedModule(
            id = id,
            version = version,
            sizeBytes = meta?.optLong("size_bytes", f.length()) ?: f.length(),
            lastSuccessTsMs = meta?.optLong("last_success_ts_ms", 0L) ?: 0L,
            file = f,
        )
    }

    private fun writeMetadata(
        id: String,
        version: Int,
        sizeBytes: Long,
        signatureB64: String,
        lastSuccessTsMs: Long,
    ) {
        // This metadata carries the module signature and last_success_ts_ms,
        // so it is never written to plain prefs when the encrypted store is
        // unavailable.
        if (!isSecure) {
            Log.w(TAG, "transport_module_refuse_write_esp_unavailable: refusing writeMetadata($id v$version) — module signature + success timestamps must not land в plain prefs (behavioural pattern leak — forensic seizure could enumerate анти-DPI usage patterns)")
            return
        }
        val meta =
            JSONObject().apply {
                put("size_bytes", sizeBytes)
                put("signature_b64", signatureB64)
                put("last_success_ts_ms", lastSuccessTsMs)
            }
        prefs.edit().putString(metadataKey(id, version), meta.toString()).apply()
    }

    private fun readMetadata(
        id: String,
        version: Int,
    ): JSONObject? {
        val raw = prefs.getString(metadataKey(id, version), null) ?: return null
        // Unparseable JSON is treated the same as missing metadata.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    private fun metadataKey(
        id: String,
        version: Int,
    ) = "meta:$id:$version"

    private fun minVersionKey(id: String) = "min_ver:$id"

    companion object {
        private const val TAG = "TransportModuleStore"
        // Primary store is encrypted. PLAIN_PREFS_NAME is only the read-only
        // fallback used when the encrypted store cannot be opened, and it is
        // wiped on every successful encrypted open.
        const val PREFS_NAME = "fendanex_water_modules"
        const val PLAIN_PREFS_NAME = "fendanex_water_modules_plain"
        private const val DIR_NAME = "water-modules"

        private const val VERSIONS_PER_ID = 2
        private const val MAX_DISTINCT_IDS = 5

        private fun resolveModuleDir(store: TransportModuleStore): File =
            File(store.context.filesDir, DIR_NAME).apply {
                if (!exists()) mkdirs()
            }

        /**
         * Open module-transport store, falling back to read-only plain prefs.
         *
         * The encrypted store is tried first; plain prefs are reached only if
         * building the master key or opening the encrypted store fails. When
         * secure=false the store refuses metadata and floor writes.
         */
        fun create(context: Context): TransportModuleStore {
            val ctx = context.applicationContext
            val (prefs, secure) = openPrefs(ctx)
            return TransportModuleStore(context, prefs, secure)
        }

        private fun openPrefs(ctx: Context): Pair<SharedPreferences, Boolean> {
            // 1. Build the (may-transiently-fail) master key first.
            val masterKey =
                try {
                    MasterKeyFactory
                        .create(ctx)
                } catch (e: Throwable) {
                    ErrorLogger.logFailure("MasterKey build failed — plain prefs (read-only): ", e.message, TAG)
                    // Without a master key, only the plain file is opened and secure is false, so
                    // metadata and floor writes are refused.
                    return ctx.getSharedPreferences(PLAIN_PREFS_NAME, Context.MODE_PRIVATE) to false
                }
            // 2. Plain prefs are only the read-only fallback; the legacy
            //    cleartext file is wiped as soon as the encrypted store opens.
            return try {
                val esp =
                    EncryptedPrefs.open(
                        ctx,
                        PREFS_NAME,
                        masterKey,
                    )
                // The plain file is wiped only after the encrypted store opens, so a failed open
                // keeps the fallback data.
                wipeLegacyPlainPrefs(ctx)
                esp to true
            } catch (e: Throwable) {
                ErrorLogger.logFailure("ESP open failed, wiping + retry: ", e.message, TAG)
                try {
                    // The encrypted file is deleted before one retry, so its stored metadata and
                    // version floors are lost.
                    ctx.deleteSharedPreferences(PREFS_NAME)
                    val retry =
                        EncryptedPrefs
                            .open(ctx, PREFS_NAME, masterKey)
                    wipeLegacyPlainPrefs(ctx)
                    retry to true
                } catch (e2: Throwable) {
                    Log.e(TAG, "ESP retry failed — plain prefs (read-only): ${e2.message}")
                    ctx.getSharedPreferences(PLAIN_PREFS_NAME, Context.MODE_PRIVATE) to false
                }
            }
        }

        /**
         * Idempotent wipe of the legacy cleartext module-metadata store,
         * called after a successful encrypted open.
         */
        private fun wipeLegacyPlainPrefs(ctx: Context) {
            try {
                // Success is logged only when a plain file was actually removed.
                if (ctx.deleteSharedPreferences(PLAIN_PREFS_NAME)) {
                    Log.i(TAG, "transport_module_plain_wiped: legacy cleartext store removed")
                }
            } catch (e: Throwable) {
                ErrorLogger.logFailure("transport_module_plain_wipe_failed: ", e.message, TAG)
            }
        }
    }
}
