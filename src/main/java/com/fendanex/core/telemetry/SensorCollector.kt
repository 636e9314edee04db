package com.fendanex.core.telemetry

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.fendanex.data.api.ApiClient
import com.fendanex.data.model.ServerConfig
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import secureprefs.MasterKeyFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import secureprefs.EncryptedPrefs

object SensorCollector {
    private const val TAG = "SensorCollector"

    private const val FLUSH_INTERVAL_MS = 60_000L
    private const val MAX_BATCH_SIZE = 50

    /** Hard cap on the pending queue so it can't grow unbounded while the pipe
        is down. Oldest events are evicted first (ring-buffer). */
    private const val MAX_QUEUE_SIZE = 500

    /** Events older than this (24 h) are dropped at flush time. */
    private const val EVENT_TTL_MS = 86_400_000L

    private const val MAX_FLUSH_BACKOFF_MS = 300_000L

    private const val CLIENT_ID_PREFS = "fendanex_client_id"
    private const val KEY_CLIENT_ID = "client_id"
    /** wall-clock time the client_id was issued (epoch ms). */
    private const val KEY_CLIENT_ID_ISSUED_AT_MS = "client_id_issued_at_ms"
    /** client_id TTL (90d). */
    private const val CLIENT_ID_TTL_MS = 90L * 24 * 60 * 60 * 1000

    private val pendingEvents = CopyOnWriteArrayList<com.google.gson.JsonObject>()
    /** One flush at a time, so two flushes never take the same batch. */
    private val flushLock = Mutex()
    private var flushJob: Job? = null
    /**
     * With SupervisorJob, a failing flush coroutine does not cancel the scope or the periodic
     * loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var clientId: String = ""

    // OTel endpoint override; null means the default endpoint.
    @Volatile private var otelEndpoint: String? = null

    /**
     * Current traceparent accepted by setTraceparent. When null, events
     * are sent without traceparent.
     */
    @Volatile private var currentTraceparent: String? = null

    fun init(context: Context) {
        // Every init call rereads the id, which may rotate it if the 90-day TTL has passed.
        clientId = getAnonymousDeviceId(context)
        startPeriodicFlush()
    }

    /**
     * Sets the telemetry endpoint override. Null clears the override and
     * reverts to the default endpoint.
     *
     * @param url OTLP HTTP endpoint.
     */
    fun setOtelEndpoint(url: String?) {
        // The URL is server-delivered, so treat it as untrusted. Accept only an
        // https URL whose host matches OTEL_HOST_RE; anything else is rejected
        // and the current endpoint is left unchanged.
        if (url != null) {
            val uri = try { java.net.URL(url) } catch (e: Exception) { null }
            if (uri == null) {
                Log.w(TAG, "OTel endpoint rejected — unparseable URL")
                return
            }
            if (uri.protocol != "https") {
                Log.w(TAG, "OTel endpoint rejected — non-HTTPS scheme '${uri.protocol}'")
                return
            }
            val host = uri.host
            // The pattern needs at least one label before the allowed suffix, so a bare suffix
            // host is rejected.
            if (!OTEL_HOST_RE.matches(host)) {
                Log.w(TAG, "OTel endpoint rejected — host '${uri.host}' not in allowlist")
                return
            }
        }
        // Null passes straight through to here and restores the default endpoint.
        if (url != otelEndpoint) {
            otelEndpoint = url
            Log.i(TAG, "OTel endpoint updated: ${url ?: "(default static)"}")
        }
    }

    /**
     * Sets the traceparent stamped onto subsequent telemetry events.
     *
     * The value is treated as untrusted, exactly like otelEndpoint: only a
     * well-formed W3C `traceparent` is accepted, anything else clears it to
     * "(none)".
     */
    fun setTraceparent(tp: String?) {
        // A rejected value clears any earlier traceparent. setOtelEndpoint, by contrast, keeps its
        // current value on rejection.
        val accepted = if (tp != null && TRACEPARENT_RE.matches(tp)) tp else null
        if (accepted != currentTraceparent) {
            currentTraceparent = accepted
            // 35 characters covers "00-" plus the 32-hex trace_id. The parent_id and flags are
            // left out of the log.
            Log.i(TAG, "Traceparent updated: ${accepted?.take(35) ?: "(none)"}")
        }
        if (tp != null && accepted == null) {
            Log.w(TAG, "Traceparent rejected (bad format): ${tp.take(40)}")
        }
    }

    /**
     * Report a connection failure. Classifies the error category and queues
     * a connect_failure event with the category as its status —
     * no IP, no location, no session_id in plaintext.
     */
    fun onConnectionFailure(context: Context, config: ServerConfig, error: Exception) {
        val category = classifyError(error)
        val event = baseEvent("connect_failure", config)
        event.addProperty("status", category)
        enqueue(event)
    }

    /**
     * Report a successful connection.
     */
    fun onConnectionSuccess(context: Context, config: ServerConfig) {
        val event = baseEvent("connect_success", config)
        event.addProperty("status", "success")
        enqueue(event)
    }

    /**
     * Convert any exception into a category that reveals only
     * the error type — no message content, no call-stack, no host.
     * Errors that match no category are counted and logged locally.
     */
    internal fun classifyError(error: Exception): String {
        classifyErrorOrNull(error)?.let { return it }
        // The tally is kept here so that direct calls to classifyErrorOrNull leave it unchanged.
        unclassifiedFailures++
        Log.w(
            TAG,
            "unclassified connect failure (${error.javaClass.name}: ${error.message}) " +
                "— reported as 'unclassified'; seen=$unclassifiedFailures"
        )
        return "unclassified"
    }

    /** Test seam: classify, or null when the error matches no known category.
        The counter lives in classifyError(), not here — a bare test probe must
        not inflate the unclassified tally or emit a warning. */
    internal fun classifyErrorOrNull(error: Exception): String? {
        val msg = error.message?.lowercase() ?: ""
        // Order matters: a message containing "refused" wins over the exception type, so a
        // SocketTimeoutException saying "refused" is reported as connection_refused. A null
        // message becomes "", so only the type checks can match it.
        return when {
            msg.contains("refused") -> "connection_refused"
            error is java.net.SocketTimeoutException ||
            msg.contains("timeout") -> "timeout"
            error is java.net.UnknownHostException ||
            msg.contains("dns") -> "dns_fail"
            msg.contains("ssl") || msg.contains("tls") ||
            msg.contains("handshake") -> "tls_alert"
            msg.contains("reset") || msg.contains("broken pipe") -> "tcp_rst"
            else -> null
        }
    }

    /** Number of errors that classifyErrorOrNull could not place in a category. */
    @Volatile
    var unclassifiedFailures: Int = 0
        private set

    /**
     * Lets tests check the host allowlist without setting an endpoint.
     */
    internal fun isOtelHostAllowed(host: String): Boolean = OTEL_HOST_RE.matches(host)

    // ---------- private helpers ----------

    private fun baseEvent(eventType: String, config: ServerConfig): com.google.gson.JsonObject {
        val event = com.google.gson.JsonObject()
        event.addProperty("event_id", UUID.randomUUID().toString())
        event.addProperty("event_type", eventType)
        event.addProperty("observed_at", Instant.now().toString())
        event.addProperty("protocol", config.protocol)
        event.addProperty("node_id", sanitizeNodeId(config.serverId))
        event.add("chain_list", buildChainList(config))
        stampTraceparent(event)
        return event
    }

    /**
     * chain_list = [protocol-tag, node-tag]. Both are sanitized tags derived
     * from the server config.
     */
    private fun buildChainList(config: ServerConfig): com.google.gson.JsonArray {
        // For example, vless-reality with an empty transport gives "vless-xhttp", and transport
        // "grpc" gives "vless-grpc".
        val protocolTag = when (config.protocol) {
            "vless-reality" -> "vless-${config.transport.ifEmpty { "xhttp" }}"
            "hysteria2" -> "hysteria2"
            else -> config.protocol
        }
        return com.google.gson.JsonArray().apply {
            add(sanitizeChainTag(protocolTag)) // protocol_family
            add(sanitizeNodeId(config.serverId)) // node_tag
        }
    }

    /** Whitelist-sanitize a tag/host to a small safe charset, lowercased, ≤64. */
    private fun sanitizeChainTag(raw: String): String =
        raw.lowercase()
            .replace(Regex("[^a-z0-9._-]"), "-")
            .take(64)
            .trim('-')
            .ifEmpty { "unknown" }

    /** Sanitized node id: lowercased [a-z0-9-], at most 64 characters and at
        least 3, else "unknown". */
    private fun sanitizeNodeId(raw: String): String =
        raw.lowercase()
            .replace(Regex("[^a-z0-9\\-]"), "-")
            .take(64)
            .trim('-')
            .takeIf { it.length >= 3 }
            ?: "unknown"

    // W3C traceparent: version 00, 32-hex trace_id, 16-hex parent_id,
    // flags 00 or 01 (01 = sampled).
    private val TRACEPARENT_RE = Regex("^00-[0-9a-f]{32}-[0-9a-f]{16}-(00|01)$")

    // Hosts accepted for the server-delivered otelEndpoint override; together
    // with the https check this keeps a hostile value from redirecting telemetry.
    private val OTEL_HOST_RE = Regex(
        "^([a-z0-9-]+\\.)+(stels\\.app|ghostnetapp\\.art)$",
        RegexOption.IGNORE_CASE
    )

    /**
     * Adds the current traceparent, if any, to the event. Only values that
     * passed setTraceparent's format check are ever stored.
     */
    private fun stampTraceparent(event: com.google.gson.JsonObject) {
        currentTraceparent?.let { event.addProperty("traceparent", it) }
    }

    private fun enqueue(event: com.google.gson.JsonObject) {
        pendingEvents.add(event)
        // Hard cap: evict the oldest events instead of growing without bound or
        // rejecting the new (most-recent failure signal) outright.
        while (pendingEvents.size > MAX_QUEUE_SIZE) {
            // Index 0 is the oldest event. With one add per call, this loop removes at most one
            // event.
            pendingEvents.removeAt(0)
        }
        // While the queue holds 50 or more events, every enqueue launches an extra flush beside
        // the periodic loop.
        if (pendingEvents.size >= MAX_BATCH_SIZE) {
            scope.launch { flushLock.withLock { flush() } }
        }
    }

    private suspend fun flush() {
        if (pendingEvents.isEmpty()) return

        val now = Instant.now()

        // Expire stale events in place, then take a batch.
        pendingEvents.removeAll { event ->
            try {
                // An event whose observed_at is missing or unparseable is kept rather than
                // expired, so only the MAX_QUEUE_SIZE cap ever removes it.
                Duration.between(Instant.parse(event.get("observed_at").asString), now)
                    .toMillis() > EVENT_TTL_MS
            } catch (e: Exception) {
                false
            }
        }
        // Expiry may have emptied the queue, so it is checked again.
        if (pendingEvents.isEmpty()) return
        val batch = pendingEvents.take(MAX_BATCH_SIZE).toList()
        // Removal goes by equality, and each event carries a random event_id, so only the batched
        // events are removed. Events enqueued while this flush runs stay queued.
        pendingEvents.removeAll(batch)

        val payload = com.google.gson.JsonObject()
        payload.addProperty("client_id", clientId)
        val events = com.google.gson.JsonArray()
        for (e in batch) { events.add(e) }
        payload.add("events", events)

        try {
            val endpoint = otelEndpoint
            if (endpoint != null) {
                ApiClient.retryCall { ApiClient.api.sendTelemetryTo(endpoint, payload) }
                Log.i(TAG, "Telemetry sent via override, ${batch.size} events, status=ok")
            } else {
                ApiClient.retryCall { ApiClient.api.sendTelemetry(payload) }
                Log.i(TAG, "Telemetry sent, ${batch.size} events, status=ok")
            }
            // Any successful send resets the wait to the base interval.
            flushBackoffMs = FLUSH_INTERVAL_MS
        } catch (e: Exception) {
            Log.w(TAG, "Telemetry flush failed: ${e.message}")
            // Keep the batch for the next attempt: re-prepend so relative order is
            // preserved.
            pendingEvents.addAll(0, batch)
            // Double the flush interval (cap at 5m) so we stop hammering a dead
            // pipe when it never returns, without stalling event collection.
            flushBackoffMs = (flushBackoffMs * 2).coerceAtMost(MAX_FLUSH_BACKOFF_MS)
        }
    }

    private fun startPeriodicFlush() {
        // Cancelling first keeps a repeated init from running two flush loops.
        flushJob?.cancel()
        flushJob = scope.launch {
            while (isActive) {
                // The delay re-reads flushBackoffMs on every pass, so a backoff change takes
                // effect from the next wait.
                delay(flushBackoffMs)
                flushLock.withLock { flush() }
            }
        }
    }

    @VisibleForTesting
    internal var flushBackoffMs: Long = FLUSH_INTERVAL_MS

    fun stop() {
        flushJob?.cancel()
        flushJob = null
        // Queued events are dropped, not flushed.
        pendingEvents.clear()
    }

    // ---------- ids ----------

    /**
     * Returns the persisted client_id, issuing a new random one when it is
     * missing or older than CLIENT_ID_TTL_MS. Falls back to an ephemeral id
     * when the encrypted prefs are unavailable.
     */
    private fun getAnonymousDeviceId(context: Context): String {
        // Without prefs, every call returns a different id. getClientId caches the first one in
        // clientId for the process.
        val prefs = clientIdPrefs(context) ?: return UUID.randomUUID().toString()

        val now = System.currentTimeMillis()
        val existing = prefs.getString(KEY_CLIENT_ID, null)
        val issuedAt = prefs.getLong(KEY_CLIENT_ID_ISSUED_AT_MS, 0L)
        // An issuedAt of 0 means no id was ever stored. A clock set earlier than issuedAt gives a
        // negative age, which still counts as valid.
        val valid = issuedAt > 0L && (now - issuedAt) <= CLIENT_ID_TTL_MS

        if (!existing.isNullOrEmpty() && valid) return existing

        // Issue a brand-new id valid for 90 days.
        val fresh = UUID.randomUUID().toString()
        // The fresh id is returned whether or not the write succeeded.
        try {
            prefs.edit()
                .putString(KEY_CLIENT_ID, fresh)
                .putLong(KEY_CLIENT_ID_ISSUED_AT_MS, now)
                .apply()
            Log.i(TAG, "client_id rotated")
        } catch (e: Exception) {
            // Can't persist — fall back to ephemeral for this run (never crash).
            Log.w(TAG, "client_id persist failed (ephemeral this run): ${e.message}")
        }

        return fresh
    }

    /** Lazily initialise and return the client_id. */
    fun getClientId(context: Context): String {
        if (clientId.isEmpty()) {
            clientId = getAnonymousDeviceId(context)
        }
        return clientId
    }

    private fun clientIdPrefs(context: Context): SharedPreferences? = try {
        val ctx = context.applicationContext
        // The application context is used so the prefs are not tied to the caller's lifetime.
        EncryptedPrefs.create(ctx, CLIENT_ID_PREFS, MasterKeyFactory.create(ctx))
    } catch (e: Exception) {
        Log.w(TAG, "EncryptedSharedPreferences unavailable for client_id: ${e.message}")
        null
    }
}
