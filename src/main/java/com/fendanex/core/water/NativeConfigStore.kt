package com.fendanex.core.water

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileFilter
import java.util.regex.Pattern

/**
 * On-disk store for native-engine configs.
 *
 * Layout: `<app_files>/native-configs/<engine>/<id>-<version>.json`.
 *
 * Files for one `(engine, id)` pair accumulate across versions;
 * reading picks the highest version.
 *
 * Engines: only `xray` and `ralsavo` are accepted.
 *
 * Threading: this object is stateless. Concurrent writes for the
 * same `(engine, id, version)` triple race on `renameTo` —
 * last-write-wins.
 */
object NativeConfigStore {

    private const val TAG = "NativeConfigStore"
    private const val DIR_NAME = "native-configs"
    /**
     * Lowercase letters, digits, '_' and '-' only, at least one character. No '/' or '.', so an id
     * can never reach outside the engine directory.
     */
    private const val ID_REGEX = "^[a-z0-9_-]+$"

    /**
     * Persist a native config to disk under
     * `<files>/native-configs/<engine>/<id>-<version>.json`.
     *
     * Atomic write: write to `<id>-<version>.json.tmp`, fsync, rename
     * to the final path. Readers only see files matching the
     * `"<id>-"` + `".json"` shape, which the `.tmp` variant doesn't match.
     *
     * Rejects unknown engines, ids not matching [ID_REGEX] or longer
     * than 64 characters, and non-positive versions.
     *
     * @return the written file, or `null` on rejection or any IO error.
     */
    fun save(
        context: Context,
        engine: String,
        id: String,
        version: Int,
        configJson: String,
    ): File? {
        if (engine != "xray" && engine != "ralsavo") {
            Log.w(TAG, "engine='$engine' rejected — not in whitelist")
            return null
        }
        if (!Pattern.compile(ID_REGEX).matcher(id).matches() || id.length > 64) {
            Log.w(TAG, "id='$id' rejected — bad shape")
            return null
        }
        if (version <= 0) {
            Log.w(TAG, "version=$version rejected — must be positive")
            return null
        }

        // The engine was checked against two fixed names above, so this is always one of two
        // subdirectories.
        val dir = File(context.filesDir, "$DIR_NAME/$engine")
        if (!dir.exists()) dir.mkdirs()

        val target = File(dir, "$id-$version.json")
        val tmp = File(dir, "${target.name}.tmp")
        return try {
            tmp.outputStream().use { out ->
                out.write(configJson.toByteArray(Charsets.UTF_8))
                // Flushes the bytes to storage before the rename, so the final name never points
                // at a partly written file.
                out.fd.sync()
            }
            // Replaces an earlier file of the same version only; files of other versions stay and
            // are ignored once a higher one exists.
            if (target.exists()) target.delete()
            if (!tmp.renameTo(target)) {
                Log.e(TAG, "rename ${tmp.name} → ${target.name} failed")
                tmp.delete()
                null
            } else {
                target
            }
        } catch (e: Exception) {
            Log.e(TAG, "save $engine/$id v$version failed: ${e.message}")
            // Cleanup errors are swallowed so the null result stands for the original failure.
            try { tmp.delete() } catch (_: Throwable) {}
            null
        }
    }

    /**
     * Content of the highest-version config for `(engine, id)`, or
     * `null` when none is stored or it can't be read.
     */
    fun loadLatest(
        context: Context,
        engine: String,
        id: String,
    ): String? = loadLatest(context, engine, id, 0)?.second

    /**
     * Find the file with the highest version for `(engine, id)`.
     * Returns a `(version, contentString)` pair, or `null` when the
     * directory is empty, the latest version is not above
     * [sinceVersion], or reading fails.
     */
    fun loadLatest(
        context: Context,
        engine: String,
        id: String,
        sinceVersion: Int,
    ): Pair<Int, String>? {
        val dir = File(context.filesDir, "$DIR_NAME/$engine")
        if (!dir.exists()) return null
        // Leftover ".tmp" files fail the endsWith(".json") test and are never read.
        val files = dir.listFiles(FileFilter { f ->
            f.isFile && f.name.startsWith("$id-") && f.name.endsWith(".json")
        }) ?: return null
        // Names whose middle isn't a plain integer are skipped. For id "a", "a-b-3.json" leaves
        // "b-3" and is ignored rather than read as a version of "a".
        val best = files.mapNotNull { f ->
            val ver = f.name
                .removePrefix("$id-")
                .removeSuffix(".json")
                .toIntOrNull()
                ?: return@mapNotNull null
            ver to f
        }.maxByOrNull { it.first } ?: return null

        // With sinceVersion 0 any positive version passes. Otherwise the caller gets content only
        // when it is newer than the version it already holds.
        if (best.first <= sinceVersion) return null
        return try {
            best.first to best.second.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "read $engine/$id failed: ${e.message}")
            null
        }
    }

}
