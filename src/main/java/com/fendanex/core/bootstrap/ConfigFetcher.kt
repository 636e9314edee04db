package com.fendanex.core.bootstrap

import android.content.Context
import android.util.Log
import app.ralsavo.UriParser
import com.fendanex.data.api.AuthManager
import com.fendanex.data.api.DeviceManager
import com.fendanex.data.model.ConfigBundle
import com.fendanex.data.model.ServerConfig
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Fetches VPN server configs:
 *
 * 1. Ranking      — ordered bundles for the region/network/carrier
 * 2. Subscription — config credentials (per-device URI or subscription endpoint)
 * 3. Merge        — reorder credentials by ranking
 *
 * After repeated empty credential results the bootstrap channels are used instead.
 */
class ConfigFetcher(private val context: Context) {

    /**
     * Step 2: Fetch config credentials. A stored per-device subscription URI
     * is tried first; otherwise the subscription endpoint is called with the
     * auth token and the body is checked by [verifySubscriptionEnvelope]
     * before it is parsed.
     */
    private suspend fun fetchCredentials(): List<ServerConfig> {
        val subUrl = DeviceManager.getSubscriptionUri(context)
        if (subUrl != null) {
            try {
                val configs = UriParser.parseSubscription(subUrl)
                if (configs.isNotEmpty()) {
                    Log.i(TAG, "Using per-device subscription: ${configs.size} configs")
                    com.fendanex.core.server.NodeSniDirectory.remember(context, configs)
                    return configs
                }
                Log.w(TAG, "per-device subscription parsed empty — falling back to master")
            } catch (e: Exception) {
                Log.w(TAG, "per-device subscription parse failed: ${e.message} — falling back to master")
            }
        }

        val token = AuthManager.getToken(context)
        if (token == null) {
            Log.w(TAG, "No auth token — cannot fetch subscription credentials")
            return emptyList()
        }

        return try {
            val networkParam = com.fendanex.core.telemetry.serverNetworkParam(context)
            val response = com.fendanex.data.api.ApiClient.retryCall {
                com.fendanex.data.api.ApiClient.api.getSubscription("Bearer $token", networkParam ?: "")
            }
            val httpResponse = response.raw()
            // Clear the disk cache when the subscription version increases.
            val subVersion = httpResponse.headers["X-Subscription-Version"]?.toIntOrNull() ?: 0
            if (subVersion > 0) {
                val prefs = context.getSharedPreferences("fendanex_sub_meta", Context.MODE_PRIVATE)
                val stored = prefs.getInt("sub_version", 0)
                if (subVersion > stored) {
                    Log.i(TAG, "Subscription version bump: $stored → $subVersion, clearing disk cache")
                    com.fendanex.core.engine.ConfigDiskCache.clear(context)
                    prefs.edit().putInt("sub_version", subVersion).apply()
                }
            }
            val priorityHeader = httpResponse.headers["X-Stels-Bucket-Priority"]
            val parsedPriority = com.fendanex.core.engine.BucketPriorityCache
                .parseHeader(priorityHeader)
            if (parsedPriority != null) {
                com.fendanex.core.engine.BucketPriorityCache
                    .set(context, parsedPriority, networkParam)
            }
            if (!httpResponse.isSuccessful) {
                val code = httpResponse.code
                Log.w(TAG, "Subscription request failed: HTTP $code")
                // 401: the token is cleared. 403: subscription inactive, the token is kept.
                when (code) {
                    401 -> {
                        com.fendanex.data.api.AuthManager.clearToken(context)
                        Log.w(TAG, "Token expired (401) — cleared, authState=Expired")
                    }
                    403 -> {
                        Log.w(TAG, "Subscription inactive (403) — token kept, subscription-required")
                    }
                }
                return emptyList()
            }

            val body = response.body()?.string() ?: ""
            Log.i(TAG, "Subscription: len=${body.length}")

            if (!verifySubscriptionEnvelope(body)) {
                Log.w(TAG, "Subscription envelope verification failed — rejecting body")
                return emptyList()
            }

            val configs = UriParser.parseSubscription(body)
            Log.i(TAG, "Parsed ${configs.size} configs from subscription")
            configs
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch credentials: ${e.message}")
            emptyList()
        }
    }

    /**
     * Step 1: Fetch the config ranking, cache the telemetry and multihop
     * hints it carries, and return its bundles sorted by rank.
     */
    private suspend fun fetchRanking(
        region: String?,
        network: String? = null,
        carrier: String? = null,
    ): List<ConfigBundle> {
        return try {
            val response = com.fendanex.data.api.ApiClient.retryCall {
                com.fendanex.data.api.ApiClient.api.getConfigRanking(
                    region = region ?: "",
                    network = network ?: "",
                    carrier = carrier ?: "",
                )
            }

            Log.d(TAG, "Ranking: ${response.bundles.size}, fallback=${response.fallback}")

            com.fendanex.core.telemetry.SensorCollector.setOtelEndpoint(response.otelEndpoint)
            com.fendanex.core.telemetry.SensorCollector.setTraceparent(response.traceparent)

            // Cache multihop pairs from the ranking response
            com.fendanex.core.engine.MultihopController.cachePairs(
                context, response.multihopPairs?.toString()
            )
            // Server eligibility hint
            com.fendanex.core.engine.MultihopController.cacheServerHint(
                context, response.multihopRecommended
            )

            response.bundles.sortedBy { it.rank }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch ranking: ${e.message}")
            emptyList()
        }
    }

    /**
     * Fallback when the direct API keeps returning nothing.
     *
     * Order: BootstrapCache → DnsBootstrapChannel → GistBootstrapChannel
     * → ServerlessBootstrapChannel. A resolved bundle is cached and parsed
     * into ServerConfig entries.
     */
    private suspend fun fetchViaBootstrap(): List<ServerConfig> {
        val cache = BootstrapCache.get(context)
        cache.peek()?.let { cached ->
            Log.i(TAG, "BootstrapCache hit (channel=${cached.sourceChannel}) — re-using")
            return parseBundle(cached)
        }

        val channels = listOf(
            DnsBootstrapChannel(),
            GistBootstrapChannel(),
            ServerlessBootstrapChannel(context),
        )
        val resolver = BootstrapResolver(channels)
        val resolved = resolver.resolve(context)
        if (resolved == null) {
            Log.w(TAG, "BootstrapResolver: all channels failed")
            return emptyList()
        }
        Log.i(TAG, "BootstrapResolver: channel=${resolved.sourceChannel} produced verified bundle")
        cache.put(resolved)
        return parseBundle(resolved)
    }

    /**
     * Merge ranking (scores/order) with credentials (real configs).
     * Configs are reordered so the best-ranked bucket comes first.
     * Unranked configs are appended at the end.
     */
    private fun mergeRankingWithCredentials(
        ranking: List<ConfigBundle>,
        credentials: List<ServerConfig>,
    ): List<ServerConfig> {
        val result = mutableListOf<ServerConfig>()
        val used = mutableSetOf<Int>()

        // Layer order from ranking (best first)
        for (bundle in ranking) {
            for ((idx, config) in credentials.withIndex()) {
                if (idx in used) continue
                // Match by protocol type
                if (protocolMatches(bundle.protocol, config.protocol)) {
                    result.add(config)
                    used.add(idx)
                    break // one config per bundle
                }
            }
        }

        // Append remaining credentials we didn't match
        for ((idx, config) in credentials.withIndex()) {
            if (idx !in used) {
                result.add(config)
            }
        }

        Log.d(TAG, "Merged: ${result.map { it.protocol }}")
        return result
    }

    /**
     * Convert a SignedBundle into ServerConfig entries.
     *
     * A body that is not a JSON object is parsed as a subscription body.
     * A JSON envelope is dispatched on `payload_type`: `bootstrap_uri_v2`
     * goes to [parseBundleV2], `bootstrap_manifest` (v1) is rejected, and any
     * other type yields an empty list.
     */
    private fun parseBundle(bundle: SignedBundle): List<ServerConfig> {
        val raw = bundle.canonicalJson.trim()
        if (!raw.startsWith("{")) {
            return try {
                UriParser.parseSubscription(raw).also { cfgs ->
                    Log.i(TAG, "parseBundle non-envelope path: ${cfgs.size} configs (${bundle.sourceChannel})")
                }
            } catch (e: Exception) {
                Log.e(TAG, "parseBundle non-envelope threw: ${e.message}")
                emptyList()
            }
        }

        try {
            val envelope = com.google.gson.JsonParser.parseString(raw).asJsonObject
            val payloadType = envelope.get("payload_type")?.asString

            if (payloadType == "bootstrap_uri_v2") {
                return parseBundleV2(envelope, bundle.sourceChannel)
            }

            if (payloadType != "bootstrap_manifest") {
                Log.w(TAG, "parseBundle: unknown payload_type=$payloadType (${bundle.sourceChannel})")
                return emptyList()
            }

            // v1 bootstrap envelopes are rejected.
            Log.e(TAG,
                "parseBundle: v1 bootstrap envelope rejected " +
                "(error_code=bootstrap_v1_fernet_unsupported, channel=${bundle.sourceChannel}) " +
                "— APK never had BOOTSTRAP_MANIFEST_KEY baked in"
            )
            return emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "parseBundle envelope parse threw: ${e.message}")
            return emptyList()
        }
    }

    /**
     * v2 bundle (`bootstrap_uri_v2`): `payload_b64` holds a base64-encoded
     * JSON manifest whose `fallbacks` array lists reachability hints.
     *
     * No connectable configs are built from the manifest; the number of
     * hints is logged and an empty list is returned.
     */
    private fun parseBundleV2(
        envelope: com.google.gson.JsonObject,
        sourceChannel: String,
    ): List<ServerConfig> {
        val payloadB64 = envelope.get("payload_b64")?.asString
        if (payloadB64.isNullOrEmpty()) {
            Log.w(TAG, "parseBundleV2 ($sourceChannel): missing payload_b64")
            return emptyList()
        }

        val manifestBytes: ByteArray
        try {
            manifestBytes = android.util.Base64.decode(payloadB64, android.util.Base64.DEFAULT)
        } catch (e: Exception) {
            Log.w(TAG, "parseBundleV2 ($sourceChannel): malformed payload_b64: ${e.message}")
            return emptyList()
        }
        val manifest = try {
            com.google.gson.JsonParser.parseString(String(manifestBytes, Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            Log.w(TAG, "parseBundleV2 ($sourceChannel): manifest JSON parse failed: ${e.message}")
            return emptyList()
        }
        val fallbacks = manifest.getAsJsonArray("fallbacks")
        Log.i(
            TAG,
            "parseBundleV2 ($sourceChannel): decoded manifest with " +
                "${fallbacks?.size() ?: 0} reachability hint(s) — " +
                "connectable URI synthesis pending bootstrap-tier ephemeral " +
                "credential provisioning (council carve-out: production keys " +
                "forbidden in bootstrap)"
        )
        return emptyList()
    }

    private fun protocolMatches(rankingProtocol: String, configProtocol: String): Boolean {
        return when {
            rankingProtocol == configProtocol -> true
            // vless-reality bucket → vless credential (same protocol family)
            rankingProtocol == "vless-reality" && configProtocol.startsWith("vless") -> true
            // hysteria2 bucket → hysteria2 credential
            rankingProtocol == "hysteria2" && configProtocol == "hysteria2" -> true
            else -> false
        }
    }

    /**
     * Record a meta measurement event for subscription envelope handling.
     */
    private fun recordEnvelopeMeta(eventKind: String, payload: JsonObject) {
        com.fendanex.core.telemetry.MetaMeasurementClient.record(
            context = context,
            eventKind = eventKind,
            payload = payload,
        )
    }

    /**
     * Subscription envelope check.
     *
     *   - Body is not a JSON object → accepted without signature verification
     *     (counted and recorded).
     *   - JSON envelope missing `signature_b64` or `iat` → rejected
     *     (counted and recorded).
     *   - `iat` older than 24h or more than 5 minutes in the future → rejected.
     *   - Otherwise the signature is verified; the result decides.
     *   - Envelope that cannot be parsed → rejected (counted and recorded).
     */
    private fun verifySubscriptionEnvelope(body: String): Boolean {
        val trimmed = body.trim()
        if (!trimmed.startsWith("{")) {
            val count = nonEnvelopeBodyAcceptCount.incrementAndGet()
            Log.e(TAG, "Subscription body is not a JSON envelope — accepted WITHOUT signature verification")
            recordEnvelopeMeta(
                eventKind = "nonenvelope_body_accept",
                payload = JsonObject().apply {
                    addProperty("accept_count", count)
                    addProperty("body_len", trimmed.length)
                },
            )
            return true
        }

        try {
            val obj = com.google.gson.JsonParser.parseString(trimmed).asJsonObject
            val sigB64 = obj.get("signature_b64")
            val iat = obj.get("iat")

            if (sigB64 == null || sigB64.isJsonNull || iat == null || iat.isJsonNull) {
                val count = legacyEnvelopeRejectCount.incrementAndGet()
                Log.e(TAG, "Subscription envelope missing signature_b64/iat — reject")
                recordEnvelopeMeta(
                    eventKind = "legacy_envelope_soft_accept",
                    payload = JsonObject().apply {
                        addProperty("accept_count", count)
                        addProperty("has_signature", sigB64 != null && !sigB64.isJsonNull)
                        addProperty("has_iat", iat != null && !iat.isJsonNull)
                    },
                )
                return false
            }

            val sig = sigB64.asString
            val iatMs = iat.asLong
            val now = System.currentTimeMillis()
            val ageMs = now - iatMs

            // Reject envelopes older than 24h.
            val MAX_AGE_MS = 24L * 60 * 60 * 1000
            if (ageMs > MAX_AGE_MS) {
                Log.w(TAG, "Subscription envelope iat too old: ageMs=$ageMs (>24h) — reject")
                return false
            }
            if (ageMs < -5L * 60 * 1000) {
                Log.w(TAG, "Subscription envelope iat in the future: ageMs=$ageMs — reject")
                return false
            }

            // Strip the signature field to reconstruct the signed message.
            val unsigned = SubscriptionSignatureVerifier.stripSignatureField(body)
            val ok = SubscriptionSignatureVerifier.verify(context, unsigned, sig)
            if (ok) {
                Log.i(TAG, "Subscription envelope signature OK (ageMs=$ageMs)")
            } else {
                Log.w(TAG, "Subscription envelope signature INVALID — reject")
            }
            return ok
        } catch (e: Exception) {
            val count = unparseableEnvelopeRejectCount.incrementAndGet()
            Log.e(TAG, "Subscription envelope will not parse (${e.javaClass.simpleName}: ${e.message}) — reject")
            recordEnvelopeMeta(
                eventKind = "envelope_parse_failed_accept",
                payload = JsonObject().apply {
                    addProperty("accept_count", count)
                    addProperty("exception_class", e.javaClass.simpleName)
                    addProperty("body_len", trimmed.length)
                },
            )
            return false
        }
    }

    /**
     * Full flow: ranking → credentials → bootstrap fallback → merge.
     *
     * When credentials come back empty [DIRECT_API_FAILURE_THRESHOLD] times
     * in a row, the bootstrap channels supply them instead. The credentials
     * are then reordered by the ranking if there is one. Empty == start failed.
     */
    suspend fun fetchConfig(
        region: String? = "unknown",
        network: String? = null,
        carrier: String? = null,
    ): List<ServerConfig> = withContext(Dispatchers.IO) {
        val ranking = fetchRanking(region, network, carrier)
        Log.i(TAG, "Step 1 — ranking: ${ranking.size} bundles")

        var credentials = fetchCredentials()
        Log.i(TAG, "Step 2 — credentials: ${credentials.size} configs parsed")

        if (credentials.isNotEmpty()) {
            directApiFailureCount.set(0)
        } else {
            val failures = directApiFailureCount.incrementAndGet()
            Log.w(TAG, "direct-API empty result (consecutive failures=$failures)")
            if (failures >= DIRECT_API_FAILURE_THRESHOLD) {
                Log.w(TAG,
                    "direct-API failed $failures× consecutively — falling back to BootstrapResolver",
                )
                credentials = fetchViaBootstrap()
                if (credentials.isNotEmpty()) {
                    directApiFailureCount.set(0)
                }
            }
        }

        if (credentials.isEmpty()) {
            Log.w(TAG, "No credentials available (no token or subscription failed)")
            return@withContext emptyList()
        }

        // Step 3: Merge ranking order with real credentials
        if (ranking.isNotEmpty()) {
            mergeRankingWithCredentials(ranking, credentials)
        } else {
            credentials
        }
    }

    companion object {
        private const val TAG = "ConfigFetcher"

        /**
         * After this many consecutive empty credential results,
         * `fetchConfig` falls back to `fetchViaBootstrap`.
         */
        private const val DIRECT_API_FAILURE_THRESHOLD = 3

        private val directApiFailureCount = AtomicInteger(0)

        /**
         * Incremented each time an envelope missing `signature_b64`/`iat`
         * is rejected.
         */
        val legacyEnvelopeRejectCount = AtomicLong(0L)

        /**
         * Incremented each time a body that is not a JSON envelope is accepted.
         */
        val nonEnvelopeBodyAcceptCount = AtomicLong(0L)

        /**
         * Incremented each time an envelope that cannot be parsed is rejected.
         */
        val unparseableEnvelopeRejectCount = AtomicLong(0L)

        /**
         * Mirrors the legacy-envelope decision inside `verifySubscriptionEnvelope`:
         * true when the body parses as JSON and lacks either `signature_b64`
         * or `iat`.
         */
        internal fun isLegacyUnsignedEnvelope(body: String): Boolean {
            val trimmed = body.trim()
            if (!trimmed.startsWith("{")) return false
            return try {
                val obj = com.google.gson.JsonParser.parseString(trimmed).asJsonObject
                val sigB64 = obj.get("signature_b64")
                val iat = obj.get("iat")
                sigB64 == null || sigB64.isJsonNull || iat == null || iat.isJsonNull
            } catch (_: Exception) {
                false
            }
        }
    }
}
