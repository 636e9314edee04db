/*
 * Turns a ServerConfig into a sing-box JSON config string for three protocols, choosing an arm by
 * the exact protocol string. Each arm builds nested Kotlin maps and lists, which the shared Gson
 * instance then serializes. Each config carries the caller's MTU on the TUN inbound, a urltest
 * group whose only member is "proxy", and DNS queries routed through "proxy". The Hysteria2 arm
 * builds its outbounds through buildHysteria2Outbound, optionally chaining an entry hop. It then
 * deep-merges any registered native override over the result with mergeJson, keeping the unmerged
 * JSON when the merge fails its checks. Missing keys, missing pins and unsupported fingerprints
 * throw instead of returning a partial config.
 */
package app.ralsavo

import android.util.Base64
import android.util.Log
import com.fendanex.core.water.NativeConfigOverrideRegistry
import com.fendanex.data.model.ServerConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Builds a complete sing-box config JSON for the sing-box-handled protocols
 * (ssh-tunnel, anytls, hysteria2). Other protocols are rejected.
 *
 * Every arm emits the same shape:
 *   - `inbounds[]` — a TUN inbound carrying the caller's MTU
 *   - `outbounds[]` — `[protocol-specific, urltest "auto", direct]`
 *   - `route.rules[]` — `[dns hijack on port 53]`
 *   - `route.final` — `"auto"`
 */
object RalsaVoConfigBuilder {

    /**
     * Shared by every arm. Because mapOf and linkedMapOf both produce insertion-ordered maps, the
     * emitted JSON keys appear in the order they are written in the source.
     */
    val gson = Gson()

    /**
     * Entry point — dispatches to the SSH, AnyTLS, or Hysteria2 arm.
     * [mtu] is emitted on the TUN inbound.
     */
    fun build(config: ServerConfig, mtu: Int): String {
        // Matching is exact and case-sensitive, so values such as "Hysteria2" or "ANYTLS" reach
        // the else arm and throw IllegalArgumentException instead of producing JSON.
        return when (config.protocol) {
            "ssh-tunnel" -> buildSsh(config, mtu)
            "anytls"     -> buildAnyTls(config, mtu)
            "hysteria2"  -> buildHysteria2(config, mtu)
            else         -> throw IllegalArgumentException(
                "RalsaVoConfigBuilder cannot build protocol=${config.protocol} " +
                    "— expected hysteria2 / ssh-tunnel / anytls (sing-box-handled). " +
                    "Other protocols route to the Xray engine.",
            )
        }
    }

    private fun buildSsh(config: ServerConfig, mtu: Int): String {
        // Guards direct calls to this arm; when reached through build, it always holds because the
        // arm was chosen by the same string.
        require(config.protocol == "ssh-tunnel") {
            "RalsaVoConfigBuilder.buildSsh expects protocol=ssh-tunnel, got ${config.protocol}"
        }

        // pk is base64-encoded PEM; sing-box expects the PEM text.
        val pk = config.sshPrivateKey?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("SSH config missing private key (pk)")
        // Decoded with the URL-safe alphabet. Android's Base64.decode throws
        // IllegalArgumentException on input it cannot decode, and that exception escapes this
        // method.
        val privateKeyPem = Base64.decode(pk, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            .toString(Charsets.UTF_8)
        // This check only warns: a non-PEM result is still emitted as private_key, so a bad key
        // shows up when sing-box loads the config, not here.
        if (!privateKeyPem.contains("-----BEGIN")) {
            Log.w(
                "RalsaVoConfigBuilder",
                "SSH pk did not decode to a PEM blob — passing through, libbox validates",
            )
        }

        // hkpub is a base64-encoded authorized_keys line. The full line is pinned
        // as host_key and its first token is the host key algorithm.
        // Missing -> no pin available: abort.
        val hostPub = config.sshHostKeyPub?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException(
                "SSH config missing hkpub (host public key) — cannot pin, refusing to arm",
            )
        // Uses the same URL-safe decoding as the private key. trim drops surrounding whitespace,
        // such as a trailing newline, so neither the pinned line nor the algorithm token carries
        // it.
        val hostPubLine = Base64.decode(hostPub, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            .toString(Charsets.UTF_8)
            .trim()
        // Lines starting with "ssh-" (e.g. ssh-ed25519) or "ecdsa-" pass silently. Anything else
        // is logged but still pinned unchanged.
        if (!hostPubLine.startsWith("ssh-") && !hostPubLine.startsWith("ecdsa-")) {
            Log.w(
                "RalsaVoConfigBuilder",
                "SSH hkpub did not decode to an authorized_keys line — passing through, libbox validates",
            )
        }
        // Takes the text before the first space, e.g. "ssh-ed25519 AAAA… host" gives
        // "ssh-ed25519". A line with no space yields the whole line as the algorithm.
        val hostKeyAlgo = hostPubLine.substringBefore(' ').trim()

        // The "proxy" tag is referenced by the urltest "auto" group and by the DNS detour, and
        // route.final points at "auto", so renaming "proxy" breaks both links. This arm uses an
        // https DNS server, while the other two arms use udp.
        val ralsavoConfig: Map<String, Any?> = mapOf(
            "log" to mapOf(
                "level" to "debug",
                "timestamp" to false,
            ),
            "inbounds" to listOf(
                mapOf(
                    "type" to "tun",
                    "tag" to "tun-in",
                    "address" to listOf("10.0.0.2/32", "fd00:1:2:3::2/128"),
                    "mtu" to mtu,
                    "auto_route" to true,
                    "strict_route" to false,
                    "stack" to "gvisor",
                ),
            ),
            "outbounds" to listOf(
                mapOf(
                    "type" to "ssh",
                    "tag" to "proxy",
                    "server" to config.address,
                    "server_port" to config.port,
                    "user" to (config.sshUser ?: "relay-user"),
                    "private_key" to privateKeyPem,
                    "host_key" to listOf(hostPubLine),
                    "host_key_algorithms" to listOf(hostKeyAlgo),
                    "client_version" to "SSH-2.0-OpenSSH_9.6",
                    "domain_strategy" to "prefer_ipv4",
                ),
                urlTestOutbound(),
                mapOf("type" to "direct", "tag" to "direct"),
            ),
            "dns" to mapOf(
                "servers" to listOf(
                    mapOf(
                        "type" to "https",
                        "tag" to "remote",
                        "server" to "1.1.1.1",
                        "detour" to "proxy",
                    ),
                ),
                "strategy" to "ipv4_only",
            ),
            "route" to mapOf(
                "auto_detect_interface" to true,
                "rules" to listOf(
                    mapOf(
                        "port" to 53,
                        "action" to "hijack-dns",
                    ),
                ),
                "final" to "auto",
            ),
        )

        // No native override is merged in this arm, so the JSON is returned exactly as built.
        return gson.toJson(ralsavoConfig)
    }

    private fun buildAnyTls(config: ServerConfig, mtu: Int): String {
        require(config.protocol == "anytls") {
            "RalsaVoConfigBuilder.buildAnyTls expects protocol=anytls, got ${config.protocol}"
        }

        // Only the chrome uTLS fingerprint is accepted; anything else rejects the config.
        val fingerprint = config.tlsFingerprint?.takeIf { it.isNotBlank() } ?: "chrome"
        // A null or blank fingerprint defaults to "chrome", and the check ignores case, so
        // "Chrome" passes. The emitted fingerprint is always the literal lowercase "chrome", never
        // the supplied text.
        require(fingerprint.equals("chrome", ignoreCase = true)) {
            "AnyTLS utls fingerprint must be chrome (contract v1.1), got '$fingerprint' — rejecting config"
        }

        // Mutable so that insecure, the pin, server_name and alpn can be appended afterwards, in
        // that order.
        val tlsObject: MutableMap<String, Any?> = linkedMapOf(
            "enabled" to true,
            "utls" to mapOf(
                "enabled" to true,
                "fingerprint" to "chrome",
            ),
        )
        // A pin is emitted when present; otherwise insecure mode needs the explicit
        // opt-in (logged as MITM-exposed), and emission is refused without either.
        val anyTlsPin = config.pinSHA256
        // The pin takes precedence: with both a pin and insecure=true, the first branch runs and
        // insecure is written as false. The else branch throws IllegalStateException, unlike the
        // IllegalArgumentException used for malformed input elsewhere.
        when {
            !anyTlsPin.isNullOrBlank() -> {
                tlsObject["insecure"] = false
                // The pin is emitted as a one-element list; it is not split here.
                tlsObject["certificate_public_key_sha256"] = listOf(config.pinSHA256)
            }
            config.insecure -> {
                tlsObject["insecure"] = true
                Log.w(
                    "RalsaVoConfigBuilder",
                    "AnyTLS emitted insecure=1 (explicit self-signed canary, no pin) " +
                        "— accept-any-cert, MITM-exposed until backend ships pinSHA256",
                )
            }
            else -> throw IllegalStateException(
                "AnyTLS config has neither pinSHA256 nor explicit insecure=1 " +
                    "— refusing emission (fail-closed anti-MITM); chain falls to next arm",
            )
        }
        // server_name is left out entirely when sni is null or blank.
        if (!config.sni.isNullOrBlank()) {
            tlsObject["server_name"] = config.sni
        }
        if (!config.alpn.isNullOrBlank()) {
            // Comma-separated ALPN becomes a list of trimmed entries, e.g. "h2, http/1.1" gives
            // ["h2", "http/1.1"].
            tlsObject["alpn"] = config.alpn!!.split(",").map { it.trim() }
        }

        // The password falls back to an empty string, so the key is always present.
        val outboundObject: MutableMap<String, Any?> = linkedMapOf(
            "type" to "anytls",
            "tag" to "proxy",
            "server" to config.address,
            "server_port" to config.port,
            "password" to (config.password ?: ""),
            "tls" to tlsObject,
        )

        val ralsavoConfig: Map<String, Any?> = mapOf(
            "log" to mapOf(
                "level" to "debug",
                "timestamp" to false,
            ),
            "inbounds" to listOf(
                mapOf(
                    "type" to "tun",
                    "tag" to "tun-in",
                    "address" to listOf("10.0.0.2/32", "fd00:1:2:3::2/128"),
                    "mtu" to mtu,
                    "auto_route" to true,
                    "strict_route" to false,
                    "stack" to "gvisor",
                ),
            ),
            "outbounds" to listOf(
                outboundObject,
                urlTestOutbound(),
                mapOf("type" to "direct", "tag" to "direct"),
            ),
            "dns" to mapOf(
                "servers" to listOf(
                    mapOf(
                        "type" to "udp",
                        "tag" to "remote",
                        "server" to "1.1.1.1",
                        "detour" to "proxy",
                    ),
                ),
                "strategy" to "ipv4_only",
            ),
            "route" to mapOf(
                "auto_detect_interface" to true,
                "rules" to listOf(
                    mapOf(
                        "port" to 53,
                        "action" to "hijack-dns",
                    ),
                ),
                "final" to "auto",
            ),
        )

        return gson.toJson(ralsavoConfig)
    }

    private fun buildHysteria2(config: ServerConfig, mtu: Int): String {
        require(config.protocol == "hysteria2") {
            "RalsaVoConfigBuilder.buildHysteria2 expects protocol=hysteria2, got ${config.protocol}"
        }

        // With a multihop entry, the "proxy" outbound detours through an "entry" hop.
        val multihopEntry = config.multihopEntry
        // Only one level of chaining exists: the entry's own multihopEntry is never read. The
        // entry comes first and has no detour, while "proxy" detours through it and therefore
        // receives a single server_port instead of a hopped range.
        val proxyOutbounds: List<Map<String, Any?>> = if (multihopEntry != null) {
            listOf(
                buildHysteria2Outbound(
                    tag = "entry",
                    config = multihopEntry,
                    detourTag = null,
                ),
                buildHysteria2Outbound(
                    tag = "proxy",
                    config = config,
                    detourTag = "entry",
                ),
            )
        } else {
            listOf(buildHysteria2Outbound(tag = "proxy", config = config, detourTag = null))
        }

        // Outbound order is entry, proxy, auto, direct with a multihop entry, or proxy, auto,
        // direct without one. Only "proxy" is in the urltest group, so "entry" is reached solely
        // as proxy's detour.
        val ralsavoConfig: Map<String, Any?> = mapOf(
            "log" to mapOf(
                "level" to "debug",
                "timestamp" to false,
            ),
            "inbounds" to listOf(
                mapOf(
                    "type" to "tun",
                    "tag" to "tun-in",
                    "address" to listOf("10.0.0.2/32", "fd00:1:2:3::2/128"),
                    "mtu" to mtu,
                    "auto_route" to true,
                    "strict_route" to false,
                    "stack" to "gvisor",
                ),
            ),
            "outbounds" to proxyOutbounds + urlTestOutbound() + mapOf(
                "type" to "direct",
                "tag" to "direct",
            ),
            "dns" to mapOf(
                "servers" to listOf(
                    mapOf(
                        "type" to "udp",
                        "tag" to "remote",
                        "server" to "1.1.1.1",
                        "detour" to "proxy",
                    ),
                ),
                "strategy" to "ipv4_only",
            ),
            "route" to mapOf(
                "auto_detect_interface" to true,
                "rules" to listOf(
                    mapOf(
                        "port" to 53,
                        "action" to "hijack-dns",
                    ),
                ),
                "final" to "auto",
            ),
        )

        // A native override registered for sing-box is deep-merged over the built config.
        val rawRalsavoJson = gson.toJson(ralsavoConfig)
        // Looked up under the engine key "ralsavo". When it is null, the elvis below returns the
        // serialized base without any parsing.
        val override = NativeConfigOverrideRegistry.find("ralsavo")
        if (override == null) {
            Log.i("RalsaVoConfigBuilder", "native override: none for engine=ralsavo (bundled base config)")
        } else {
            Log.i(
                "RalsaVoConfigBuilder",
                "native override APPLIED: engine=ralsavo id=${override.id} v=${override.version} keys=${override.configJson.keySet()}",
            )
        }
        val overrideJson = override?.configJson ?: return rawRalsavoJson

        // Parse → merge → round-trip. If the base JSON cannot be re-parsed,
        // the already-built rawRalsavoJson is returned unchanged.
        var result: JsonObject = try {
            // Re-parsing the string just built yields a mutable JsonObject for mergeJson.
            // asJsonObject throws if the root is not an object, and the catch covers that case
            // too.
            JsonParser.parseString(rawRalsavoJson).asJsonObject
        } catch (t: Throwable) {
            Log.w("RalsaVoConfigBuilder", "base sing-box JSON re-parse threw (${t.message}) — skipping merge")
            return rawRalsavoJson
        }
        // The merge works on a deep copy, so result still holds the unmerged base if a check below
        // rejects the merge.
        val merged = result.deepCopy()
        mergeJson(merged, overrideJson)
        // Sanity gate: a merge that leaves outbounds or inbounds empty is dropped.
        if (!merged.has("outbounds") || merged.getAsJsonArray("outbounds").size() == 0) {
            // In both rejection branches result is never reassigned, so the base JSON is what is
            // returned.
            Log.w("RalsaVoConfigBuilder", "Path A override produced empty outbounds — falling back to base")
        } else if (!merged.has("inbounds") || merged.getAsJsonArray("inbounds").size() == 0) {
            Log.w("RalsaVoConfigBuilder", "Path A override produced empty inbounds — falling back to base")
        } else {
            // If route.final names no outbound after the merge, repoint it at "proxy",
            // else at the first non-infra outbound, else at the first outbound.
            // A final that matches a live outbound tag is left as is; on any error
            // the base config is used.
            try {
                val route = merged.getAsJsonObject("route")
                // asString throws if final is not a primitive, e.g. an object; that lands in the
                // catch and keeps the base.
                val finalTag = route?.get("final")?.asString
                if (route != null && finalTag != null) {
                    // Outbounds without a tag are skipped. toSet keeps array order, which
                    // determines the fallback choices below.
                    val outboundTags = merged.getAsJsonArray("outbounds")
                        .mapNotNull { it.asJsonObject.get("tag")?.asString }
                        .toSet()
                    if (finalTag !in outboundTags) {
                        // Examples: tags {entry, proxy, auto, direct} with final "gone" give
                        // "proxy"; tags {direct, edge} give "edge"; tags {direct} give "direct".
                        // If no outbound has a tag, first() throws NoSuchElementException, and the
                        // catch keeps the base.
                        val repointed = outboundTags.firstOrNull { it == "proxy" }
                            ?: outboundTags.firstOrNull { it !in setOf("direct", "block", "dns-out") }
                            ?: outboundTags.first()
                        route.addProperty("final", repointed)
                        Log.w(
                            "RalsaVoConfigBuilder",
                            "Path A override dropped route.final='$finalTag' — repointed to '$repointed'",
                        )
                    }
                }
                // Also reached when route or route.final is absent after the merge, so such a
                // merged config is accepted without repointing.
                result = merged
            } catch (t: Throwable) {
                Log.w("RalsaVoConfigBuilder", "Path A route.final guard threw (${t.message}) — falling back to base")
            }
        }
        // Logs the log node of whichever object won, either merged or base.
        Log.i("RalsaVoConfigBuilder", "merged log node = ${result.get("log")}")
        return result.toString()
    }

    /**
     * Builds one Hysteria2 outbound under the given tag. A non-null detourTag chains it behind
     * that outbound and also changes how portRange is emitted. The IllegalStateException thrown
     * when there is neither a pin nor insecure propagates through buildHysteria2 and build.
     */
    fun buildHysteria2Outbound(
        tag: String,
        config: ServerConfig,
        detourTag: String?,
    ): LinkedHashMap<String, Any?> {
        // Obfs is built only when obfsPassword is non-blank, and its type defaults to "salamander"
        // when obfs is null. Otherwise the let yields null, and no obfs key is added later.
        val obfsObject = config.obfsPassword?.takeIf { it.isNotBlank() }?.let { pw ->
            val obfsType = config.obfs ?: "salamander"
            val obfs: MutableMap<String, Any?> = linkedMapOf(
                "type" to obfsType,
                "password" to config.obfsPassword,
            )
            // Packet size bounds are only forwarded for gecko obfs.
            val minPkt = config.obfsMinPacketSize
            val maxPkt = config.obfsMaxPacketSize
            // Both bounds must be non-null and the obfs name must be exactly "gecko". A null obfs
            // that defaulted to salamander never gets bounds. The values are forwarded without any
            // range or ordering check.
            if (config.obfs == "gecko" && minPkt != null && maxPkt != null) {
                obfs["min_packet_size"] = minPkt
                obfs["max_packet_size"] = maxPkt
            }
            Log.i("RalsaVoConfigBuilder", "obfs built: type=${obfs["type"]} keys=${obfs.keys.toList()} min=${obfs["min_packet_size"]} max=${obfs["max_packet_size"]}")
            // toMap copies the mutable map into a new read-only map for the outbound.
            obfs.toMap()
        }

        // ALPN is fixed to h3 here, unlike AnyTLS, which takes it from the config.
        val hysteriaTlsObject: MutableMap<String, Any?> = linkedMapOf(
            "enabled" to true,
            "alpn" to listOf("h3"),
        )
        val hy2Pin = config.pinSHA256
        // Same precedence as the AnyTLS arm: a non-blank pin wins over insecure, and neither one
        // throws.
        when {
            !hy2Pin.isNullOrBlank() -> {
                hysteriaTlsObject["insecure"] = false
                hysteriaTlsObject["certificate_public_key_sha256"] = listOf(config.pinSHA256)
            }
            config.insecure -> {
                hysteriaTlsObject["insecure"] = true
                Log.w(
                    "RalsaVoConfigBuilder",
                    "Hy2 emitted insecure=1 (explicit self-signed, no pin) " +
                        "— accept-any-cert, MITM-exposed",
                )
            }
            else -> throw IllegalStateException(
                "Hy2 config has neither pinSHA256 nor explicit insecure=1 " +
                    "— refusing emission (fail-closed); chain falls to next arm",
            )
        }
        if (!config.sni.isNullOrBlank()) {
            hysteriaTlsObject["server_name"] = config.sni
        }

        // An absent upMbps emits 50 and an absent downMbps emits 200. Present values go through
        // toInt().
        val outbound: LinkedHashMap<String, Any?> = linkedMapOf(
            "type" to "hysteria2",
            "tag" to tag,
            "server" to config.address,
            "server_port" to config.port,
            "password" to (config.password ?: ""),
            "up_mbps"   to (config.upMbps?.toInt()   ?: 50),
            "down_mbps" to (config.downMbps?.toInt() ?: 200),
            "tls" to hysteriaTlsObject,
            "domain_strategy" to "prefer_ipv4",
        )
        obfsObject?.let { outbound["obfs"] = it }

        // A detoured hop uses the first port of the range; otherwise the range is hopped.
        val portRange = config.portRange
        // Example with portRange "20000:30000": a detoured hop gets server_port 20000. Otherwise
        // the outbound gets server_ports ["20000:30000"] plus hop_interval from the config or
        // "30s", and server_port keeps config.port.
        if (!portRange.isNullOrBlank()) {
            if (detourTag != null) {
                val firstPort = portRange
                    .substringBefore(':')
                    .trim()
                    .toIntOrNull()
                // If the text before ':' is not a number, server_port stays at config.port.
                if (firstPort != null) {
                    outbound["server_port"] = firstPort
                }
            } else {
                outbound["server_ports"] = listOf(config.portRange)
                outbound["hop_interval"] = config.hopInterval ?: "30s"
            }
        }
        // The detour is set whether or not a port range was given.
        if (detourTag != null) {
            outbound["detour"] = detourTag
        }

        // The congestion type is only reported in the log below, not emitted.
        var ccaArm = config.congestionType?.lowercase() ?: "brutal"
        // Lowercased first, so "BBR" logs as "bbr". An empty string is normalized to "brutal", and
        // unknown values are logged but kept in ccaArm.
        when (ccaArm) {
            "brutal", "bbr" -> Unit
            "" -> ccaArm = "brutal"
            else -> {
                Log.w(
                    "RalsaVoConfigBuilder",
                    "unknown congestion_type=$ccaArm — passing through for telemetry, sing-box will use server-side default",
                )
            }
        }

        // "uri" marks a rate taken from the config, and "default" marks the 50/200 fallback.
        val upSource = if (config.upMbps != null) "uri" else "default"
        val downSource = if (config.downMbps != null) "uri" else "default"
        Log.i(
            "RalsaVoConfigBuilder",
            "hy2 cca_arm=$ccaArm up_mbps=${outbound["up_mbps"]}($upSource) down_mbps=${outbound["down_mbps"]}($downSource) tag=$tag (server-driven advisory)",
        )

        return outbound
    }

    /**
     * Merges overlay into base in place and recursively: where both hold objects under a key,
     * their contents merge; otherwise the overlay value replaces the base value, including whole
     * arrays. Example: log {level: debug, timestamp: false} merged with {level: warn} gives
     * {level: warn, timestamp: false}, while an overlay outbounds array replaces every base
     * outbound. Keys present only in base are kept.
     */
    fun mergeJson(base: JsonObject, overlay: JsonObject) {
        for ((key, overVal) in overlay.entrySet()) {
            val baseVal = base.get(key)
            when {
                baseVal != null && baseVal.isJsonObject && overVal.isJsonObject -> {
                    mergeJson(baseVal.asJsonObject, overVal.asJsonObject)
                }
                else -> base.add(key, overVal)  // scalar / array — override wins
            }
        }
    }

    /**
     * Tests only "proxy" every 30 minutes, with an idle_timeout one minute longer. Each call draws
     * a fresh URL, so two builds can differ. random() throws NoSuchElementException if probeUrls
     * has been reassigned to an empty list.
     */
    fun urlTestOutbound(): Map<String, Any?> {
        return mapOf(
            "type" to "urltest",
            "tag" to "auto",
            "outbounds" to listOf("proxy"),
            "url" to probeUrls.random(),
            "interval" to "30m",
            "idle_timeout" to "31m",
            "interrupt_exist_connections" to false,
        )
    }

    // One probe URL is picked at random per config build.
    @JvmStatic var probeUrls = listOf(
        "https://cp.cloudflare.com/generate_204",
        "https://connectivitycheck.gstatic.com/generate_204",
        "https://www.google.com/generate_204",
    )
}
