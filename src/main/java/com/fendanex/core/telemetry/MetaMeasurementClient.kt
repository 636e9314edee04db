package com.fendanex.core.telemetry

import android.content.Context
import android.util.Log
import com.fendanex.data.api.ApiClient
import com.fendanex.data.api.MetaMeasurementBody
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends meta-measurement events.
 *
 * Fire-and-forget from call sites, explicit HTTP-code dispositions, undelivered events held
 * in a FIFO file (`meta_measurement_queue.jsonl`) and re-sent in order before a fresh send.
 * Every failure is caught and logged, never rethrown.
 */
object MetaMeasurementClient {

    private const val TAG = "MetaMeasurement"
    /**
     * SupervisorJob keeps one failed send from cancelling the scope and every later launch. IO
     * suits the network and file work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Lazy so it is only built on the first submit/drain.
    private val gson: Gson by lazy { Gson() }

    /**
     * Volatile so an instance published under the lock is seen by threads that read it without
     * locking.
     */
    @Volatile private var queueInstance: ConnEventQueue? = null

    /** One drain at a time, so two records never send the same held rows. */
    private val drainLock = Mutex()

    // Identifier caps applied by clampForWire before a body is submitted.
    const val EVENT_KIND_MAX_CHARS = 128
    const val PROTOCOL_MAX_CHARS = 64
    const val NODE_ID_MAX_CHARS = 64

    private fun queue(ctx: Context): ConnEventQueue =
        queueInstance ?: synchronized(this) {
            // Built once from the application files directory, so every caller shares one queue
            // file.
            queueInstance ?: ConnEventQueue(File(ctx.filesDir, "meta_measurement_queue.jsonl"))
                .also { queueInstance = it }
        }

    /** Clamp an optional wire identifier to its cap. */
    internal fun clampForWire(value: String?, maxChars: Int): String? =
        value?.takeIf { it.length > maxChars }?.take(maxChars) ?: value

    /** Build the wire body exactly as [record] submits it, all identifier fields clamped to
     *  their caps. */
    internal fun bodyFor(
        eventKind: String,
        protocol: String?,
        nodeId: String?,
        payload: JsonObject?,
        measuredAtEpochMs: Long,
    ): MetaMeasurementBody = MetaMeasurementBody(
        eventKind = clampForWire(eventKind, EVENT_KIND_MAX_CHARS) ?: eventKind,
        protocol = clampForWire(protocol, PROTOCOL_MAX_CHARS),
        nodeId = clampForWire(nodeId, NODE_ID_MAX_CHARS),
        // Stamp the app build onto every meta event.
        payload = (payload ?: JsonObject()).apply { addProperty("app_version", "8008f343+release") },
        measuredAt = Instant.ofEpochMilli(measuredAtEpochMs).toString(),
    )

    fun record(
        context: Context,
        eventKind: String,
        protocol: String? = null,
        nodeId: String? = null,
        payload: JsonObject? = null,
        measuredAtEpochMs: Long = System.currentTimeMillis(),
    ) {
        // The launched work holds only the application context, never the caller's context, which
        // may be an Activity.
        val appCtx = context.applicationContext
        // Built before launch, so clamping and the app_version stamp run on the caller's thread.
        // The caller's own payload object also gains that property.
        val body = bodyFor(eventKind, protocol, nodeId, payload, measuredAtEpochMs)

        Log.i(TAG, "meta submit: kind=$eventKind proto=${protocol ?: ""} node=${nodeId ?: ""}")

        scope.launch {
            try {
                // Held rows are sent before this event so that earlier events reach the server
                // first.
                drainLock.withLock { drainQueue(appCtx) }

                // Null stands for a thrown send, and dispositionFor decides how it is handled.
                val code: Int? = try {
                    ApiClient.api.sendMetaMeasurement(body).code()
                } catch (t: Throwable) {
                    Log.w(TAG, "meta send threw (${t.javaClass.simpleName}: ${t.message}) — queueing")
                    null
                }

                when (dispositionFor(code)) {
                    SendDisposition.ACCEPTED -> Unit
                    SendDisposition.RETRY_LATER -> {
                        Log.w(TAG, "meta deferred (HTTP ${code ?: "throw"}): kind=$eventKind — queued")
                        // The stored body is already clamped and stamped, so a later re-send needs
                        // no adjustment.
                        queue(appCtx).enqueue(gson.toJson(body))
                    }
                    SendDisposition.DROP_PERMANENT ->
                        Log.e(TAG, "meta rejected permanently HTTP $code: kind=$eventKind — dropping")
                }
            } catch (t: Throwable) {
                // Catches anything left over so no failure escapes the coroutine.
                Log.e(TAG, "meta record threw: kind=$eventKind ${t.javaClass.simpleName}: ${t.message}")
            }
        }
    }

    /** Re-send queued events in FIFO order; accepted/permanently-invalid rows are
     *  removed, retry-later stops (keep the rest for the next attempt). */
    private suspend fun drainQueue(ctx: Context) {
        val q = queue(ctx)
        val pending = q.peekAll()
        if (pending.isEmpty()) return
        Log.i(TAG, "draining ${pending.size} held meta measurement(s)")
        for (json in pending) {
            val body = try {
                gson.fromJson(json, MetaMeasurementBody::class.java)
            } catch (t: Throwable) {
                // Removed, otherwise it would be re-read and fail again on every drain.
                Log.w(TAG, "held meta row unparsable (${t.javaClass.simpleName}) — dropping it")
                q.remove(json)
                continue
            }
            val code = try {
                ApiClient.api.sendMetaMeasurement(body).code()
            } catch (t: Throwable) {
                Log.w(TAG, "meta drain transport failure (${t.javaClass.simpleName}) — stopping, rows kept")
                // Stopping leaves this row and every later one in place, so FIFO order holds for
                // the next drain.
                return
            }
            when (dispositionFor(code)) {
                SendDisposition.ACCEPTED -> q.remove(json)
                SendDisposition.DROP_PERMANENT -> {
                    Log.w(TAG, "held meta row rejected permanently HTTP $code — dropping it")
                    q.remove(json)
                }
                SendDisposition.RETRY_LATER -> {
                    Log.i(TAG, "meta drain paused at HTTP $code — ${q.size()} row(s) still held")
                    return
                }
            }
        }
    }
}
