package com.fendanex.core.diagnostics

import android.content.Context
import android.util.Log
import com.fendanex.data.api.ApiClient
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.ErrorLogger

/**
 * Integration layer between the native signal handler (`fendanex_crash`) and the
 * Kotlin-side uploader.
 *
 * ### What this object owns
 *  - [install] — tells the native side where crash dumps are supposed to land.
 *  - [scanAndUpload] — walks the dump directory in the background and uploads
 *    pending dumps.
 *  - [uploadDump] — single-file upload.
 *
 * ### Why the native lib is optional
 * If the library cannot be loaded, [install] returns false and the rest of the
 * app is unaffected.
 */
object NativeCrashHook {

    private const val TAG = "NativeCrashHook"
    private const val CRASH_DIR_NAME = "native_crash"
    private const val MAX_DUMP_BYTES = 16 * 1024

    /**
     * Runs once, on first use of this object. A load failure is only logged, so later native calls
     * throw UnsatisfiedLinkError, which install catches.
     */
    init {
        try {
            System.loadLibrary("fendanex_crash")
        } catch (e: UnsatisfiedLinkError) {
            Log.w(TAG, "libghostnet_crash.so not available — native crash handler disabled. Build с CMake required.", e)
        }
    }

    @Volatile private var installed = false

    @JvmStatic
    private external fun nativeInstall(crashDirPath: String)

    /**
     * Register native crash handler. Idempotent — a second call after a successful
     * install is a no-op.
     *
     * @return true if handler is installed after this call (either just now or previously)
     *         false if native lib is missing or dir creation failed.
     */
    fun install(context: Context): Boolean {
        if (installed) return true
        val dir = File(context.filesDir, CRASH_DIR_NAME)
        // mkdirs returns false when the directory already exists, so the exists check keeps an
        // existing directory from counting as a failure.
        if (!dir.exists() && !dir.mkdirs()) {
            ErrorLogger.warn("Cannot create crash dir ", dir.absolutePath, TAG)
            return false
        }
        return try {
            nativeInstall(dir.absolutePath)
            installed = true
            Log.i(TAG, "Native crash handler installed (${dir.absolutePath})")
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.w(TAG, "nativeInstall not available", e)
            false
        }
    }

    /**
     * Upload a single dump file. Returns true on a successful response; false
     * otherwise. Dumps larger than [MAX_DUMP_BYTES] are truncated.
     */
    suspend fun uploadDump(context: Context, file: File): Boolean {
        return try {
            val raw = file.readText(Charsets.UTF_8)
            // Keeps the first MAX_DUMP_BYTES (16 * 1024 = 16384) characters of the text.
            val payload = raw.take(MAX_DUMP_BYTES)
            val body = JsonObject().apply {
                // Drops only the last extension: "a.b.dmp" gives "a.b". A name with no dot is used
                // whole.
                addProperty("dump_id", file.name.substringBeforeLast("."))
                addProperty("kind", "native")
                addProperty("payload", payload)
                addProperty("app_version", "1.0.0-rc.15+10000015")
            }
            val response = ApiClient.api.sendCrashReport(body)
            response.isSuccessful
        } catch (e: Exception) {
            Log.w(TAG, "uploadDump failed for ${file.name}", e)
            false
        }
    }

    /**
     * Scan the crash dir on the IO dispatcher and upload every dump; a dump is
     * deleted only after a successful upload.
     */
    fun scanAndUpload(context: Context) {
        // Fire-and-forget: returns at once, and the coroutine is not bound to any lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            val dir = File(context.filesDir, CRASH_DIR_NAME)
            // listFiles returns null when the directory is missing or unreadable, so nothing runs.
            dir.listFiles()?.forEach { file ->
                if (uploadDump(context, file)) {
                    // The delete result is ignored. A file that fails to delete is uploaded again
                    // on the next scan.
                    file.delete()
                }
            }
        }
    }
}
