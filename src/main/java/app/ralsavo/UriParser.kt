/*
 * Turns share links for VLESS, Hysteria2, SSH tunnels and AnyTLS, and subscription blobs that hold
 * them, into ServerConfig objects. Each scheme parser strips its prefix and cuts the text in a
 * fixed order: first the '#' remark, then the '?' query, then the userinfo before '@'. It passes
 * what remains to parseHostPort, which calls parsePortRange and falls back to port 443, and passes
 * the query to parseQuery. parseSubscription may Base64-decode the input first, keeps the lines
 * with a known prefix and sends each to the matching parser. A link that throws is logged and
 * skipped. The object holds no mutable state.
 */
package app.ralsavo

import android.util.Base64
import android.util.Log
import com.fendanex.data.model.ServerConfig
import java.net.URLDecoder
import java.util.UUID

object UriParser {

    /**
     * Shared tag for every log call in this object, including the Hysteria2 and subscription
     * messages.
     */
    private const val TAG = "VlessUriParser"

    fun parseAnyTls(uri: String): ServerConfig {
        val noScheme = uri.removePrefix("anytls://")
        val fragmentIdx = noScheme.indexOf('#')
        val remark = if (fragmentIdx >= 0) URLDecoder.decode(noScheme.substring(fragmentIdx + 1), "UTF-8") else ""
        val uriPart = if (fragmentIdx >= 0) noScheme.substring(0, fragmentIdx) else noScheme

        val queryIdx = uriPart.indexOf('?')
        val authority = if (queryIdx >= 0) uriPart.substring(0, queryIdx) else uriPart
        val queryStr = if (queryIdx >= 0) uriPart.substring(queryIdx + 1) else ""

        val atIdx = authority.indexOf('@')
        var password = ""
        if (atIdx >= 0) {
            val rawPassword = authority.substring(0, atIdx)
            // '+' is rewritten to "%2B" before decoding so that URLDecoder keeps a literal plus
            // and does not turn it into a space. Remarks and query values get no such rewrite, so
            // a '+' in them decodes to a space.
            password = URLDecoder.decode(rawPassword.replace("+", "%2B"), "UTF-8")
        }
        if (password.isBlank()) throw IllegalArgumentException("AnyTLS URI missing password")
        val hostPort = if (atIdx >= 0) authority.substring(atIdx + 1) else authority

        val (host, port) = parseHostPort(hostPort)
        val params = parseQuery(queryStr)

        // Without a fragment the name falls back to host and port, for example "example.com:443".
        val name = remark.ifEmpty { "$host:$port" }
        val sni = params["sni"]
        val alpn = params["alpn"]
        val fingerprint = params["fp"]
        // Only the exact value "1" turns insecure on; "true" or "yes" leave it false.
        val insecure = params["insecure"] == "1"
        val pinSHA256 = params["pinSHA256"]

        val paddingScheme = params["padding_scheme"]

        return ServerConfig(
            serverId = name, protocol = "anytls", address = host, port = port,
            transport = "tcp",
            sni = sni, alpn = alpn, tlsFingerprint = fingerprint,
            insecure = insecure, pinSHA256 = pinSHA256,
            password = password, anytlsPaddingScheme = paddingScheme,
        )
    }

    /**
     * A leading '[' marks an IPv6 literal, and a missing ']' throws instead of guessing. After ']'
     * only a ':' introduces a port, and any other trailing text is dropped with the port left at
     * 443. Example: "[2001:db8::1]:8443" gives host "2001:db8::1", port 8443 and no range. Hosts
     * without brackets are split at their first colon.
     */
    fun parseHostPort(s: String): HostPort {
        if (s.startsWith("[")) {
            val close = s.indexOf(']')
            if (close < 0) throw IllegalArgumentException(
                "malformed IPv6 host (unbalanced '[') — refusing to guess a host or a port"
            )
            val host = s.substring(1, close)
            val rest = if (close + 1 < s.length && s[close + 1] == ':') s.substring(close + 2) else ""
            val (port, range) = parsePortRange(rest)
            return HostPort(host, port, range)
        }

        val colon = s.indexOf(':')
        // A bare host such as "example.com" gets port 443 and no range.
        if (colon < 0) return HostPort(s, 443, null)
        val host = s.substring(0, colon)
        val (port, range) = parsePortRange(s.substring(colon + 1))
        return HostPort(host, port, range)
    }

    fun parseHysteria2(uri: String): ServerConfig {
        val noScheme = uri.removePrefix("hysteria2://").removePrefix("hy2://")
        val fragmentIdx = noScheme.indexOf('#')
        val remark = if (fragmentIdx >= 0) URLDecoder.decode(noScheme.substring(fragmentIdx + 1), "UTF-8") else ""
        val uriPart = if (fragmentIdx >= 0) noScheme.substring(0, fragmentIdx) else noScheme

        val queryIdx = uriPart.indexOf('?')
        val authority = if (queryIdx >= 0) uriPart.substring(0, queryIdx) else uriPart
        val queryStr = if (queryIdx >= 0) uriPart.substring(queryIdx + 1) else ""

        val atIdx = authority.indexOf('@')
        var password = ""
        if (atIdx >= 0) {
            val rawPassword = authority.substring(0, atIdx)
            password = URLDecoder.decode(rawPassword.replace("+", "%2B"), "UTF-8")
        }
        var hostPort = if (atIdx >= 0) authority.substring(atIdx + 1) else authority

        val (host, port, portRange) = parseHostPort(hostPort)
        val params = parseQuery(queryStr)


        val name = remark.ifEmpty { "$host:$port" }

        // A range written in the authority wins over the "mport" query value. mport's dash becomes
        // a colon, so "20000-30000" turns into "20000:30000", the same "start:end" form that
        // parsePortRange produces.
        val effectivePortRange = portRange ?: params["mport"]?.takeIf { !it.isBlank() }?.replace('-', ':')

        // A bare number gets a seconds suffix, so "30" becomes "30s", while "30s" is kept as is.
        val hopInterval = params["hop_interval"]?.takeIf { !it.isBlank() }
            ?.let { if (!it.endsWith("s")) "${it}s" else it }

        val obfs = params["obfs"]
        val obfsPassword = params["obfs-password"]
        // A short obfs password only produces a warning and is still passed on unchanged.
        if (obfsPassword != null) {
            // Counts encoded bytes, not characters, so a multi-byte character adds more than one
            // to the total.
            val keyBytes = obfsPassword.toByteArray().size
            if (keyBytes < 8) {
                Log.w(TAG, "Hy2 obfs-password unusually short ($keyBytes bytes) — passing " +
                    "through, libbox decides")
            }
        }

        // Values that are not numbers, or that are zero or negative, become null here and in the
        // bandwidth limits below.
        val minPacketSize = params["obfs-min-packet-size"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val maxPacketSize = params["obfs-max-packet-size"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }

        val upMbps = params["up_mbps"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val downMbps = params["down_mbps"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }

        val congestionType = params["congestion_type"]?.takeIf { !it.isBlank() }

        // The SNI falls back to the "peer" query value when "sni" is absent.
        return ServerConfig(
            serverId = name,
            protocol = "hysteria2",
            address = host,
            port = port,
            portRange = effectivePortRange,
            hopInterval = hopInterval,
            transport = "udp",
            sni = params["sni"] ?: params["peer"],
            insecure = params["insecure"] == "1",
            obfs = obfs,
            obfsPassword = obfsPassword,
            obfsMinPacketSize = minPacketSize,
            obfsMaxPacketSize = maxPacketSize,
            password = password,
            upMbps = upMbps,
            downMbps = downMbps,
            congestionType = congestionType,
            pinSHA256 = params["pinSHA256"],
        )
    }

    /**
     * Traces: "" gives (443, null). "8443" has no dash, so the range stays null and the whole
     * string parses to 8443. "20000-30000" gives (20000, "20000:30000"). "443,20000-30000" gives
     * (443, "20000:30000"). "20000-x" and "abc" both give (443, null).
     */
    fun parsePortRange(s: String): Pair<Int, String?> {
        if (s.isEmpty()) return 443 to null

        // "port,r1-r2" splits into a port and a range spec; without a comma the whole string is the range spec
        val commaIdx = s.indexOf(',')
        val (portPart, rangeSpec) = if (commaIdx >= 0) {
            s.substring(0, commaIdx) to s.substring(commaIdx + 1)
        } else {
            "" to s
        }

        // rangeSpec can be "p" (single) or "r1-r2". If there's a '-' it's a range
        var rangeStr: String? = null
        val rangeDashIdx = rangeSpec.indexOf('-')
        // Both ends must parse as integers; otherwise no range is produced.
        if (rangeDashIdx >= 0) {
            val start = rangeSpec.substring(0, rangeDashIdx).toIntOrNull()
            if (start != null) {
                val end = rangeSpec.substring(rangeDashIdx + 1).toIntOrNull()
                if (end != null) {
                    rangeStr = "$start:$end"
                }
            }
        }

        // The port comes from the part before the comma, then from the range start, then from the
        // whole string, and finally defaults to 443.
        val port = portPart.toIntOrNull() ?: (rangeStr?.substringBefore(':')?.toIntOrNull() ?: s.toIntOrNull() ?: 443)
        return port to rangeStr
    }

    /**
     * Keys and values are URL-decoded, so '+' becomes a space. When a key repeats, the last value
     * wins, so "a=1&b&a=2" gives {a=2, b=""}. The LinkedHashMap keeps first-insertion order.
     */
    fun parseQuery(s: String): Map<String, String> {
        if (s.isEmpty()) return emptyMap()
        val parts = s.split("&")
        val result = LinkedHashMap<String, String>(parts.size * 2)
        for (part in parts) {
            val eqIdx = part.indexOf('=')
            if (eqIdx >= 0) {
                val key = URLDecoder.decode(part.substring(0, eqIdx), "UTF-8")
                val value = URLDecoder.decode(part.substring(eqIdx + 1), "UTF-8")
                result[key] = value
            } else {
                // A key with no '=' is stored without decoding and maps to an empty value.
                result[part] = ""
            }
        }
        return result
    }

    /**
     * The user is taken raw, without URL-decoding, and gets a fixed default when there is no '@'.
     * Both "pk" and "hk" are required and throw when they are missing or blank; "hkpub" is
     * optional.
     */
    fun parseSsh(uri: String): ServerConfig {
        val noScheme = uri.removePrefix("ssh://")
        val fragmentIdx = noScheme.indexOf('#')
        val remark = if (fragmentIdx >= 0) URLDecoder.decode(noScheme.substring(fragmentIdx + 1), "UTF-8") else ""
        val uriPart = if (fragmentIdx >= 0) noScheme.substring(0, fragmentIdx) else noScheme

        val queryIdx = uriPart.indexOf('?')
        val authority = if (queryIdx >= 0) uriPart.substring(0, queryIdx) else uriPart
        val queryStr = if (queryIdx >= 0) uriPart.substring(queryIdx + 1) else ""

        val atIdx = authority.indexOf('@')
        val sshUser = if (atIdx >= 0) authority.substring(0, atIdx) else "fendanex-tunnel"
        val hostPort = if (atIdx >= 0) authority.substring(atIdx + 1) else authority

        val (host, port) = parseHostPort(hostPort)
        val params = parseQuery(queryStr)

        val privateKey = params["pk"]?.takeIf { !it.isBlank() }
            ?: throw IllegalArgumentException("SSH URI missing pk (private key)")
        val hostKey = params["hk"]?.takeIf { !it.isBlank() }
            ?: throw IllegalArgumentException("SSH URI missing hk (host-key pin is MANDATORY)")
        val hostKeyPublicKey = params["hkpub"]?.takeIf { !it.isBlank() }

        // Multiplexing stays on unless mux is exactly "0".
        val muxEnabled = params["mux"] != "0"
        // Clamped to 4..32, so 100 becomes 32 and 2 becomes 4; a missing or non-numeric value
        // gives 8. Keepalive works the same way with 30..300 and a default of 60.
        val muxConnections = params["mux_conn"]?.toIntOrNull()?.coerceIn(4, 32) ?: 8
        val keepaliveSeconds = params["keepalive_s"]?.toIntOrNull()?.coerceIn(30, 300) ?: 60

        val name = remark.ifEmpty { "$host:$port" }

        return ServerConfig(
            serverId = name,
            protocol = "ssh-tunnel",
            address = host,
            port = port,
            transport = "tcp",
            sshUser = sshUser,
            sshPrivateKey = privateKey,
            sshHostKeyFp = hostKey,
            sshHostKeyPub = hostKeyPublicKey,
            sshMux = muxEnabled,
            sshMuxConn = muxConnections,
            sshKeepaliveS = keepaliveSeconds,
        )
    }

    fun parseSubscription(text: String): ArrayList<ServerConfig> {
        // Input that decodes as Base64 is read as a list of URIs. The decoded bytes are turned
        // into text with the platform default charset.
        val decoded = text.let {
            // If decoding throws, the text is treated as a plain-text
            // list of URIs.
            try { String(Base64.decode(it.trim(), Base64.DEFAULT)) } catch (e: Exception) { it }
        }

        val lines = decoded.lines()
        val cleanedLines = lines.map { it.trim() }

        val uris = ArrayList<String>()
        for (line in cleanedLines) {
            // Lines with any other prefix are dropped here without logging, so the count in the
            // summary log counts only the kept URIs.
            if (line.startsWith("vless://") ||
                line.startsWith("hysteria2://") || line.startsWith("hy2://") ||
                line.startsWith("ssh://") || line.startsWith("anytls://")
            ) {
                uris.add(line)
            }
        }

        val configs = ArrayList<ServerConfig>()
        for (uri in uris) {
            // Each URI is parsed on its own, so one bad link is logged and skipped without
            // dropping the rest.
            try {
                val config = when {
                    uri.startsWith("vless://") -> parseVless(uri)
                    uri.startsWith("hysteria2://") || uri.startsWith("hy2://") -> parseHysteria2(uri)
                    uri.startsWith("ssh://") -> parseSsh(uri)
                    uri.startsWith("anytls://") -> parseAnyTls(uri)
                    else -> {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.w(TAG, "Unknown URI scheme: ${uri.take(20)}")
                        } else {
                            val scheme = uri.substringBefore(':')
                            Log.w(TAG, "Unknown URI scheme: ${scheme.take(12)}")
                        }
                        null
                    }
                }
                config?.let { configs.add(it) }
            } catch (e: Exception) {
                // Only the exception message is logged; the URI text itself is left out.
                Log.e(TAG, "Failed to parse URI: ${e.message}")
            }
        }
        Log.i(TAG, "Subscription: ${configs.size} configs parsed from ${uris.size} URIs")
        return configs
    }

    /**
     * Requires an '@' and a UUID that UUID.fromString accepts. Protocol examples: security=reality
     * with any type gives "vless-reality". security=tls with type=ws gives "vless-ws-cdn", and tls
     * with tcp gives "vless-tls". A missing security defaults to "none" and gives plain "vless".
     */
    fun parseVless(uri: String): ServerConfig {
        val noScheme = uri.removePrefix("vless://")

        val fragmentIdx = noScheme.indexOf('#')
        val remark = if (fragmentIdx >= 0) URLDecoder.decode(noScheme.substring(fragmentIdx + 1), "UTF-8") else ""
        val uriPart = if (fragmentIdx >= 0) noScheme.substring(0, fragmentIdx) else noScheme
        val queryIdx = uriPart.indexOf('?')
        val authority = if (queryIdx >= 0) uriPart.substring(0, queryIdx) else uriPart
        val queryStr = if (queryIdx >= 0) uriPart.substring(queryIdx + 1) else ""

        val atIdx = authority.indexOf('@')
        if (atIdx < 0) throw IllegalArgumentException("Invalid VLESS URI: missing @")
        val uuid = authority.substring(0, atIdx)
        // The parse only validates the UUID; the original text is what gets stored.
        try { UUID.fromString(uuid) } catch (e: IllegalArgumentException) { throw IllegalArgumentException("Invalid UUID: $uuid", e) }
        val hostPort = authority.substring(atIdx + 1)

        val (host, port, portRange) = parseHostPort(hostPort)
        val params = parseQuery(queryStr)

        val security = params["security"] ?: "none"
        val network = params["type"] ?: "tcp"
        val name = remark.ifEmpty { "$host:$port" }

        val protocol = when {
            security == "reality" -> "vless-reality"
            security == "tls" && network == "ws" -> "vless-ws-cdn"
            security == "tls" && network == "grpc" -> "vless-grpc"
            security == "tls" && network == "xhttp" -> "vless-xhttp"
            security == "tls" -> "vless-tls"
            else -> "vless"
        }

        return ServerConfig(
            serverId = name,
            protocol = protocol,
            address = host,
            port = port,
            portRange = portRange,
            transport = network,
            sni = params["sni"],
            tlsFingerprint = params["fp"],
            realityPublicKey = params["pbk"],
            realityShortId = params["sid"],
            uuid = uuid,
            path = params["path"],
            host = params["host"],
            serviceName = params["serviceName"],
            security = security,
            alpn = params["alpn"],
            flow = params["flow"],
            mode = params["mode"],
            headerType = params["headerType"],
            encryption = params["encryption"],
        )
    }
}
