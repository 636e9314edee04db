package com.fendanex.core.telemetry

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.fendanex.core.engine.EngineIpc
import com.fendanex.data.api.ApiClient
import com.fendanex.data.api.ConnEventBody
import com.google.gson.Gson
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fire-and-forget reporting of a conn_event row to the web API.
 *
 * All HTTP, JSON encoding, and ApiClient lookups happen on a background
 * IO coroutine so the caller never blocks on them. Exceptions inside the
 * launched coroutine are swallowed — telemetry must never propagate
 * into the caller.
 */
object ConnEventClient {

    private const val TAG = "ConnEventClient"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later record calls still
     * run. IO suits the blocking HTTP and file work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Used by the offline-queue drain to re-parse held rows and to serialize
    // rows for the queue. Lazy so Gson is only created when needed.
    private val gson: Gson by lazy { Gson() }

    // ── Offline queue (held conn_events) ──────────────────────────────
    // A row whose send fails for a TRANSIENT reason (network down, 429, 5xx)
    // is held on disk and retried. The queue + disposition logic live in
    // ConnEventQueue / dispositionFor; this is the thin Android glue around them.
    const val ERROR_CODE_MAX_CHARS = 64

    @Volatile private var queueInstance: ConnEventQueue? = null

    /** One drain at a time, so two records never send the same held rows. */
    private val drainLock = Mutex()

    /**
     * Double-checked creation means only the first caller's filesDir decides the backing file;
     * contexts passed later are ignored.
     */
    private fun queue(ctx: Context): ConnEventQueue = queueInstance ?: synchronized(this) {
        queueInstance ?: ConnEventQueue(File(ctx.filesDir, "conn_event_queue.jsonl"))
            .also { queueInstance = it }
    }

    /**
     * Drain the on-disk queue oldest-first. The queue is the DURABLE copy:
     * a row is removed only after the server definitively accepted or
     * permanently rejected it; on transport failure, 429, or 5xx we keep it
     * and pause (stop draining) so a still-down endpoint isn't hammered.
     */
    private suspend fun drainQueue(ctx: Context) {
        val q = queue(ctx)
        // This is a snapshot, so rows enqueued while this drain runs wait for the next drain.
        val held = q.peekAll()
        if (held.isEmpty()) return
        Log.i(TAG, "draining ${held.size} held conn_event(s)")
        for (line in held) {
            val body = try {
                gson.fromJson(line, ConnEventBody::class.java)
            } catch (e: Throwable) {
                // Unparsable is permanent (retrying can't help) — never
                // block the queue forever behind one bad row.
                Log.e(TAG, "held row unparsable (${e.javaClass.simpleName}) — dropping it")
                // remove drops only the first row with equal text, so an identical duplicate stays
                // held and is retried on its own.
                q.remove(line); continue
            }
            val code = try {
                ApiClient.api.sendConnEvent(body).raw().code
            } catch (e: Throwable) {
                // Transport failure — stop draining, keep the row for later.
                Log.e(TAG, "drain transport failure (${e.javaClass.simpleName}) — stopping, rows kept")
                // Returning stops the loop, so every later row keeps its place and order for the
                // next drain.
                return
            }
            when (dispositionFor(code)) {
                SendDisposition.ACCEPTED -> q.remove(line)
                SendDisposition.DROP_PERMANENT -> {
                    Log.w(TAG, "held row rejected permanently HTTP $code — dropping it")
                    q.remove(line)
                }
                SendDisposition.RETRY_LATER -> {
                    // Stopping here means later rows never overtake a row that is still held.
                    Log.i(TAG, "drain paused at HTTP $code — ${q.size()} row(s) still held")
                    return
                }
            }
        }
    }

    /**
     * Derive the chain position from the routing path. Direct → 0;
     * multihop → 1 if this node is the entry node, 2 otherwise. Null
     * when multihop but entryNodeId is unknown. Pure for testing.
     */
    @VisibleForTesting
    internal fun chainPositionFor(isMultihop: Boolean, entryNodeId: String?, nodeId: String): Int? = when {
        // For example, (false, any, "n") gives 0, (true, null, "n") gives null, (true, "n", "n")
        // gives 1, and (true, "e", "n") gives 2.
        !isMultihop -> 0
        entryNodeId == null -> null
        entryNodeId == nodeId -> 1
        else -> 2
    }

    /** Clamp an error_code to the wire's 64-char cap. */
    @VisibleForTesting
    internal fun clampErrorCodeForWire(errorCode: String?): String? =
        if (errorCode != null && errorCode.length > ERROR_CODE_MAX_CHARS)
            /**
             * A 100-char code becomes its first 64 chars. Codes of 64 chars or fewer, and null,
             * pass through unchanged.
             */
            errorCode.take(ERROR_CODE_MAX_CHARS)
        else errorCode

    /** Clamp a connect-time RTT to a sane 0..60s range; out-of-range is
     *  treated as missing (null) rather than sent. Pure for testing. */
    @VisibleForTesting
    internal fun clampRttForWire(rttMs: Int?): Int? =
        rttMs?.takeIf { it in 0..60_000 }

    fun record(
        context: Context,
        nodeId: String,
        protocol: String,
        sni: String?,
        startedAtEpochMs: Long,
        durationMs: Long?,
        success: Boolean,
        errorCode: String?,
        bytesUp: Long = 0L,
        bytesDown: Long = 0L,
        // Session byte totals.
        bytesUpSession: Long? = null,
        bytesDownSession: Long? = null,
        // Connect-time RTT, or null when none was observed.
        rttMs: Int? = null,
        // Multihop attribution.
        isMultihop: Boolean = false,
        entryNodeId: String? = null,
    ) {
        // The application context outlives the caller, so the launched coroutine holds no
        // Activity.
        val ctxAppl = context.applicationContext
        val networkType = detectNetworkType(ctxAppl)
        // Carrier is looked up only on mobile networks; other network types send null.
        val carrier = if (networkType == "mobile") detectCarrier(ctxAppl) else null
        val countryCode = detectCountryCode(ctxAppl)
        // Clamp the fields that have a server-side cap: an out-of-range RTT
        // is sent as null, an over-long error_code is truncated (the full
        // code is logged below).
        val safeRttMs: Int? = clampRttForWire(rttMs)
        val safeErrorCode = clampErrorCodeForWire(errorCode)
        // Only a real truncation is logged; null or short codes skip the warning.
        if (errorCode != null && safeErrorCode != null && safeErrorCode.length < errorCode.length) {
            Log.w(TAG, "error_code ${errorCode.length} chars > $ERROR_CODE_MAX_CHARS — truncating (full: $errorCode)")
        }
        // Log every submission.
        Log.e(
            TAG,
            "record submit: node=$nodeId proto=$protocol success=$success " +
                "dur=${durationMs ?: "?"}ms rtt=${safeRttMs ?: "?"}ms net=$networkType " +
                "carrier=$carrier err=${safeErrorCode ?: ""} mh=$isMultihop entry=${entryNodeId ?: ""}"
        )
        // Send on a background coroutine so the caller never blocks on HTTP.
        scope.launch {
            try {
                // A failure here or while building the body jumps to the outer catch, so the row
                // is neither sent nor queued.
                val clientId = SensorCollector.getClientId(ctxAppl)
                // Instant.toString gives ISO-8601 in UTC, whatever the device time zone.
                val startedAtIso = Instant.ofEpochMilli(startedAtEpochMs).toString()

                // Network, carrier and country were read before launch, so a queued copy keeps the
                // values from record time.
                val body = ConnEventBody(
                    clientId = clientId,
                    nodeId = nodeId,
                    protocol = protocol,
                    sni = sni,
                    startedAt = startedAtIso,
                    durationMs = durationMs,
                    bytesUp = bytesUp,
                    bytesDown = bytesDown,
                    bytesUpSession = bytesUpSession,
                    bytesDownSession = bytesDownSession,
                    success = success,
                    errorCode = safeErrorCode,
                    countryCode = countryCode,
                    networkType = networkType,
                    carrier = carrier,
                    rttMs = safeRttMs,
                    isMultihop = isMultihop,
                    entryNodeId = entryNodeId,
                    chainPosition = chainPositionFor(isMultihop, entryNodeId, nodeId),
                    // Engine process id, for cross-process correlation.
                    enginePid = EngineIpc.getEnginePid(),
                )

                // Drain previously-held rows FIRST (oldest order) so a
                // recovered endpoint catches up before new traffic.
                drainLock.withLock { drainQueue(ctxAppl) }

                // A thrown send counts as a transport failure (null code).
                val code: Int? = try {
                    // A non-2xx reply returns normally with its status; only transport errors
                    // throw into the catch.
                    ApiClient.api.sendConnEvent(body).raw().code
                } catch (e: Throwable) {
                    Log.e(TAG, "record threw: node=$nodeId proto=$protocol err=${e.javaClass.simpleName}: ${e.message}")
                    // dispositionFor maps a null code to RETRY_LATER, so a thrown send is held.
                    null
                }
                // The new row is sent even when the drain just paused, so it can reach the server
                // ahead of older held rows.
                when (dispositionFor(code)) {
                    SendDisposition.ACCEPTED -> Unit // queue nothing
                    SendDisposition.RETRY_LATER -> {
                        // Transient failure — hold it.
                        Log.w(TAG, "record deferred (HTTP ${code ?: "throw"}): node=$nodeId proto=$protocol — queued")
                        // Gson's default output is a single line with newlines inside strings
                        // escaped, so the queue's newline guard accepts it.
                        queue(ctxAppl).enqueue(gson.toJson(body))
                    }
                    SendDisposition.DROP_PERMANENT ->
                        Log.e(TAG, "record rejected permanently HTTP $code: node=$nodeId proto=$protocol — dropping")
                }
            } catch (e: Throwable) {
                // This catches failures outside the send itself (client id, drain, enqueue). Such
                // a row is lost, not queued.
                Log.e(TAG, "record threw: node=$nodeId proto=$protocol err=${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }
}
