package com.fendanex.core.telemetry

import android.content.Context
import android.util.Log
import com.fendanex.data.api.ApiClient
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.time.Instant

/**
 * Crash reporting.
 *
 * Captures uncaught exceptions, writes a crash summary string into internal
 * storage, and posts it via `FendaNexApi.sendCrashReport`.
 *
 * The exception handler is installed for all threads via
 * `Thread.setDefaultUncaughtExceptionHandler`.
 *
 * On re-launch, [sendPendingCrash] (started from [init]) checks for the
 * crash file and uploads it. This way a crash in one process is sent on
 * the next start.
 */
object CrashReporter {

    private const val TAG = "CrashReporter"
    private const val CRASH_FILE = "last_crash.txt"

    private const val MAX_PAYLOAD_BYTES = 16_384 // cap on the uploaded payload

    /**
     * Install the global uncaught-exception handler (once) and try to send
     * a crash left by a previous process.
     */
    fun init(context: Context) {
        val appContext = context.applicationContext

        // Install the exception handler, chaining to the previous handler.
        if (!handlerInstalled) {
            // Set before installing, so a repeated init call does not wrap the handler a second
            // time.
            handlerInstalled = true
            // Captured before replacing, so the handler already in place still runs after the
            // crash file is written.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                // Rate-limit: max 1 crash report per 24h.
                if (rateLimitAllow(appContext)) {
                    // Written synchronously on the crashing thread, because the process may end
                    // once the previous handler returns.
                    saveCrash(appContext, thread, throwable)
                }
                // Delegate to the pre-existing handler.
                previous?.uncaughtException(thread, throwable)
            }
        }

        // Try to send any pending crash from the last process death.
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on the IO dispatcher because the upload does file and network work.
            sendPendingCrash(appContext)
        }
    }

    /**
     * If a non-sent crash file exists, upload it and delete it on success.
     */
    private suspend fun sendPendingCrash(context: Context) {
        val file = File(context.filesDir, CRASH_FILE)
        if (!file.exists()) return

        try {
            // take counts characters, so the cap is 16,384 chars of the key=value text.
            val payload = file.readText(Charsets.UTF_8).take(MAX_PAYLOAD_BYTES)
            // Parse the key=value lines to build the dump_id.
            val meta = payload.lines()
                .mapNotNull { line ->
                    val i = line.indexOf('=')
                    // A line with no '=' or with an empty key is dropped. The split is at the
                    // first '=', so "a=b=c" maps a to "b=c".
                    if (i <= 0) null else line.substring(0, i) to line.substring(i + 1)
                }
                .toMap()
            val dumpId = dumpIdFor(meta)

            // `kind` is always "jvm"; `payload` is the raw key=value text.
            val body = JsonObject().apply {
                addProperty("dump_id", dumpId)
                addProperty("kind", "jvm")
                addProperty("payload", payload)
                addProperty("app_version", "1.0.0-rc.15+10000015")
            }

            val response = ApiClient.api.sendCrashReport(body)
            if (response.isSuccessful) {
                // The file is deleted only after a successful response; every other path keeps it
                // for the next launch.
                file.delete()
                Log.i(TAG, "crash report sent: exc=${meta["exc"]} v${meta["version"]}")
            } else {
                // Non-fatal — the file is kept for the next attempt.
                Log.w(TAG, "crash report refused HTTP ${response.code()} \u2014 kept for retry")
            }
        } catch (e: Exception) {
            // Non-fatal: the crash file persists; next launch retries.
            Log.w(TAG, "crash report send failed: ${e.message} \u2014 kept for retry")
        }
    }

    /**
     * Build a dump_id from the crash metadata:
     *   `jvm-{timestamp}-{exception}`, letters and digits only in each part,
     *   capped at 128 chars.
     */
    private fun dumpIdFor(meta: Map<String, String>): String {
        // Punctuation is removed, so the ISO instant loses its dashes, colons and dot. If the file
        // has no timestamp, the current time is used, so the id changes on each attempt.
        val ts = (meta["timestamp"] ?: Instant.now().toString()).filter { it.isLetterOrDigit() }
        val exc = (meta["exc"] ?: "unknown").filter { it.isLetterOrDigit() }
        // For example, exc "Foo$Bar" gives "jvm-<digits and letters>-FooBar". The 128-char cap can
        // cut into the exception part.
        return "jvm-$ts-$exc".take(128)
    }

    /**
     * Allow at most 1 crash file write per 24h.
     */
    private fun rateLimitAllow(context: Context): Boolean {
        val prefs = context.getSharedPreferences(CONSENT_PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_REPORT_MS, 0L)
        // last == 0 means nothing has been recorded yet.
        if (last > 0L && now - last < ONE_DAY_MS) return false
        // commit(): the process usually dies right after the crash handler.
        prefs.edit().putLong(KEY_LAST_REPORT_MS, now).commit()
        return true
    }

    /** 24 hours in milliseconds. */
    private const val ONE_DAY_MS = 24L * 60L * 60L * 1000L

    private const val KEY_LAST_REPORT_MS = "last_report_ms"
    private const val CONSENT_PREFS = "fendanex_consent"

    /**
     * Volatile makes a write from one thread visible to init calls on other threads.
     */
    @Volatile private var handlerInstalled = false

    /** Persist the crash summary to the app's internal files dir. */
    private fun saveCrash(context: Context, thread: Thread, throwable: Throwable) {
        try {
            val timestamp = Instant.now()
            val exceptionClass = throwable.javaClass.simpleName
            // The stack trace can be empty, and in that case "(no frame)" is stored.
            val topFrame = throwable.stackTrace.firstOrNull()?.let {
                "${it.className}.${it.methodName}:${it.lineNumber}"
            } ?: "(no frame)"

            // One key=value per line, the format that sendPendingCrash parses.
            val payload = buildString {
                appendLine("timestamp=$timestamp")
                appendLine("thread=${thread.name}")
                appendLine("version=1.0.0-rc.15")
                appendLine("versionCode=10000015")
                appendLine("sdk=${android.os.Build.VERSION.SDK_INT}")
                appendLine("exc=$exceptionClass")
                appendLine("frame=$topFrame")
            }

            // Overwrites any earlier unsent crash, so only the latest one is kept.
            File(context.filesDir, CRASH_FILE).writeText(payload)
        } catch (e: Exception) {
            // Silent — crash reporting must never throw.
        }
    }
}
