package com.fendanex.core.telemetry

import android.util.Log
import java.io.File

/**
 * Durable, ordered, size-capped on-disk queue of conn_event rows waiting to
 * be (re)delivered. A conn_event that can't be sent right now (network down,
 * 429, 5xx) is held here and retried on the next send, rather than silently
 * dropped.
 *
 * Storage: a JSONL file — one row per line, oldest first.
 *
 * Durability: a held row is removed only after the server accepts it or
 * rejects it permanently. A transport failure, 429, or 5xx keeps the row and
 * pauses further draining, so a still-down endpoint is not hammered.
 *
 * Cap: the oldest rows are dropped when appending beyond [maxRows]. Dropping
 * is a last resort under extreme sustained failure; we log the
 * count so it is never silent. The cap keeps a permanently-down API from
 * filling the app sandbox.
 *
 * @param file the JSONL backing file (Android passes context.filesDir-based).
 * @param maxRows hard cap on retained rows (default [MAX_ROWS]).
 */
class ConnEventQueue(
    private val file: File,
    private val maxRows: Int = MAX_ROWS,
) {
    /**
     * Running count of rows dropped by the cap over the lifetime of this
     * instance. Surfaced in logs when it increments so a sustained-failure
     * drop is never invisible.
     */
    @Volatile
    var overflowDropped: Int = 0
        private set

    /** Append one row and enforce the cap (dropping oldest beyond [maxRows]). */
    @Synchronized
    fun enqueue(json: String) {
        // Blank lines are also skipped on read, so a blank row could never be drained.
        if (json.isBlank() || json.contains('\n')) {
            // A blank row or one that contains a newline would corrupt the
            // JSONL framing.
            Log.w(TAG, "refusing to enqueue a row containing a newline")
            return
        }
        // Each call rereads and rewrites the whole file; the cost stays bounded by maxRows.
        val rows = readRows().toMutableList()
        rows.add(json)
        var dropped = 0
        // For example, with maxRows 200 and 200 rows held, adding one drops the oldest and keeps
        // 200. A maxRows of 0 or less keeps nothing, not even the new row.
        while (rows.size > maxRows) {
            rows.removeAt(0) // drop oldest
            dropped++
        }
        if (dropped > 0) {
            overflowDropped += dropped
            Log.w(TAG, "queue full ($maxRows) — dropped $dropped oldest row(s), $overflowDropped total this process")
        }
        writeRows(rows)
    }

    /** Oldest-first list as STORED (already-serialized JSON; no re-encode). */
    @Synchronized
    fun peekAll(): List<String> = readRows()

    /** Remove a single row by exact content match (first occurrence). */
    @Synchronized
    fun remove(json: String) {
        val rows = readRows().toMutableList()
        // The file is rewritten only when an equal row was found.
        if (rows.remove(json)) {
            writeRows(rows)
        }
    }

    @Synchronized
    fun size(): Int = readRows().size

    private fun readRows(): List<String> = try {
        // Blank lines, such as a trailing newline, are skipped.
        if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()
    } catch (e: Throwable) {
        // Unreadable queue (corrupt / IO) — behave as empty rather than
        // crash the send path.
        Log.e(TAG, "queue unreadable (${e.javaClass.simpleName}) — treating as empty, rows may be lost")
        emptyList()
    }

    private fun writeRows(rows: List<String>) {
        try {
            // This overwrites the whole file with no trailing newline. An empty list leaves an
            // empty file.
            file.writeText(rows.joinToString("\n"))
        } catch (e: Throwable) {
            // Disk full / IO loss — the rows are lost, but that is logged;
            // telemetry persistence must never crash the caller.
            Log.w(TAG, "queue write failed (${e.javaClass.simpleName}) — ${rows.size} row(s) not persisted")
        }
    }

    companion object {
        private const val TAG = "ConnEventQueue"

        /** Default hard cap on retained rows. */
        const val MAX_ROWS = 200
    }
}

/**
 * Classify a send attempt's outcome into what the queue should do.
 *
 * A conn_event is DROPPED only on a definitive permanent rejection (a
 * non-2xx response that is NOT 429 and not 5xx — e.g. 400/401/403). Any
 * transient outcome HOLDS the row for retry: a transport exception (no
 * reachable endpoint), a 429 (rate-limit), or a 5xx (server trouble).
 *
 * A null [httpCode] is a TRANSPORT failure → RETRY_LATER, and a 429 or
 * 5xx are mapped to RETRY_LATER explicitly (NOT matched by the permanent
 * default). Pure for testing.
 *
 * @param httpCode the server's HTTP status, or null if we never got one
 *        (exception). 2xx = accepted.
 */
internal fun dispositionFor(httpCode: Int?): SendDisposition {
    // A missing status means no response arrived, so the row is held.
    if (httpCode == null) return SendDisposition.RETRY_LATER // transport reject — hold
    return when {
        // 1xx and 3xx fall through to DROP_PERMANENT, like every 4xx other than 429.
        httpCode in 200..299 -> SendDisposition.ACCEPTED
        // 429 is checked before the default, so this 4xx is held instead of dropped.
        httpCode == 429 -> SendDisposition.RETRY_LATER // rate-limit — hold + back off
        httpCode in 500..599 -> SendDisposition.RETRY_LATER // server trouble — hold
        else -> SendDisposition.DROP_PERMANENT // client error (400/401/403/404…) — won't recover
    }
}
