/*
 * Builds an Xray JSON configuration string from a ServerConfig. The configuration has a TUN
 * inbound, a proxy outbound (VLESS, hysteria2 or a two-hop VLESS chain), a direct outbound and a
 * DNS outbound, plus routing that sends port-53 traffic to DNS and all other TUN traffic to the
 * proxy. buildConfigJson assembles the whole tree and calls buildOutbound for each VLESS hop.
 * buildOutbound in turn calls applyAlpn for its TLS or REALITY block. A patch from
 * NativeConfigOverrideRegistry may then be deep-merged by mergeJson into a copy, and that copy is
 * returned only if it still has non-empty inbounds and outbounds.
 */
package app.ralsavo

import android.util.Log
import com.fendanex.core.water.NativeConfigOverrideRegistry
import com.fendanex.data.model.ServerConfig
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object XrayConfigBuilder {

    /**
     * Writes an "alpn" array from a comma-separated string, trimming each piece and dropping empty
     * ones, so " h2, ,http/1.1" becomes ["h2","http/1.1"]. Null, blank or all-empty input leaves
     * obj untouched, so no empty array is ever written.
     */
    @JvmStatic
    fun applyAlpn(obj: JsonObject, alpn: String?) {
        if (alpn.isNullOrBlank()) return
        val values = alpn.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // The blank check above does not catch input such as ",,". That input splits into only
        // empty pieces, and this guard stops it from producing an empty array.
        if (values.isEmpty()) return
        obj.add(
            "alpn",
            JsonArray().apply { values.forEach(::add) },
        )
    }

    /**
     * Builds one VLESS outbound under the given tag with a single user at level 8, which matches
     * the policy level "8" defined in buildConfigJson. A non-null dialerProxy adds
     * sockopt.dialerProxy, so this outbound connects through the outbound carrying that tag.
     * buildConfigJson passes "entry" for the second hop of a chain and null otherwise.
     */
    @JvmStatic
    fun buildOutbound(tag: String, cfg: ServerConfig, dialerProxy: String?): JsonObject {
        val out = JsonObject().apply {
            addProperty("tag", tag)
            addProperty("protocol", "vless")
        }
        val settings = JsonObject()
        val vnext = JsonArray().apply {
            add(
                JsonObject().apply {
                    addProperty("address", cfg.address)
                    addProperty("port", cfg.port)
                    add(
                        "users",
                        JsonArray().apply {
                            add(
                                JsonObject().apply {
                                    // A missing uuid is written as an empty string rather than
                                    // left out, and encryption defaults to "none".
                                    addProperty("id", cfg.uuid ?: "")
                                    addProperty("encryption", cfg.encryption ?: "none")
                                    // A blank flow counts as absent, so no empty "flow" key is
                                    // emitted.
                                    val flow = cfg.flow?.takeIf { it.isNotBlank() }
                                    if (flow != null) addProperty("flow", flow)
                                    addProperty("level", 8)
                                },
                            )
                        },
                    )
                },
            )
        }
        settings.add("vnext", vnext)
        out.add("settings", settings)

        val stream = JsonObject().apply {
            addProperty("network", cfg.transport)
            // An explicit security value wins. Otherwise a non-null REALITY public key selects
            // "reality" and anything else selects "tls". For example, security null with
            // realityPublicKey "abc" gives "reality", and an empty but non-null key still gives
            // "reality".
            val sec = cfg.security ?: if (cfg.realityPublicKey != null) "reality" else "tls"
            addProperty("security", sec)
        }

        // The resolved value is read back so both branches test the same string. Any other value,
        // such as "none", gets neither realitySettings nor tlsSettings.
        val security = stream.get("security").asString
        if (security == "reality") {
            stream.add(
                "realitySettings",
                JsonObject().apply {
                    addProperty("serverName", cfg.sni ?: "")
                    // The fingerprint defaults to "chrome" here and in the TLS branch.
                    addProperty("fingerprint", cfg.tlsFingerprint ?: "chrome")
                    addProperty("publicKey", cfg.realityPublicKey ?: "")
                    addProperty("shortId", cfg.realityShortId ?: "")
                    applyAlpn(this, cfg.alpn)
                },
            )
        } else if (security == "tls") {
            stream.add(
                "tlsSettings",
                JsonObject().apply {
                    addProperty("serverName", cfg.sni ?: "")
                    addProperty("fingerprint", cfg.tlsFingerprint ?: "chrome")
                    applyAlpn(this, cfg.alpn)
                },
            )
        }

        // Only ws, grpc, tcp and xhttp get a transport block. Any other transport value leaves
        // streamSettings with just network, security and the optional sockopt.
        when (cfg.transport) {
            "ws" -> stream.add(
                "wsSettings",
                JsonObject().apply {
                    addProperty("path", cfg.path ?: "/ws")
                    add(
                        "headers",
                        JsonObject().apply {
                            // The Host header falls back to the SNI and then to an empty string,
                            // so the key is always present for ws.
                            addProperty("Host", cfg.host ?: cfg.sni ?: "")
                        },
                    )
                },
            )
            "grpc" -> stream.add(
                "grpcSettings",
                JsonObject().apply {
                    // The service name falls back to the path and then to "grpc".
                    addProperty("serviceName", cfg.serviceName ?: cfg.path ?: "grpc")
                    addProperty("multiMode", true)
                },
            )
            "tcp" -> {
                val headerType = cfg.headerType
                // tcpSettings is added only for a header type other than blank or "none".
                // Otherwise plain TCP runs with no header block.
                if (!headerType.isNullOrBlank() && headerType != "none") {
                    stream.add(
                        "tcpSettings",
                        JsonObject().apply {
                            add(
                                "header",
                                JsonObject().apply {
                                    addProperty("type", headerType)
                                },
                            )
                        },
                    )
                }
            }
            "xhttp" -> stream.add(
                "xhttpSettings",
                JsonObject().apply {
                    addProperty("path", cfg.path ?: "/")
                    // A blank host falls through to the SNI. If both are null or blank, the host
                    // key is omitted entirely, unlike ws, which writes an empty Host.
                    val xhttpHost = cfg.host
                        ?.takeIf { it.isNotBlank() }
                        ?: cfg.sni?.takeIf { it.isNotBlank() }
                    if (xhttpHost != null) addProperty("host", xhttpHost)
                    val xhttpMode = cfg.mode?.takeIf { it.isNotBlank() }
                    if (xhttpMode != null) addProperty("mode", xhttpMode)
                },
            )
        }

        // Set only for a hop that must be dialed through another outbound.
        if (dialerProxy != null) {
            stream.add(
                "sockopt",
                JsonObject().apply {
                    addProperty("dialerProxy", dialerProxy)
                },
            )
        }
        out.add("streamSettings", stream)
        return out
    }

    /**
     * Merges patch into target in place. Where both sides hold objects under the same key, it
     * recurses. Otherwise the patch value replaces the target value, and arrays are replaced whole
     * rather than appended. For example, {"log":{"loglevel":"error"}} patched with
     * {"log":{"access":"x"}} gives {"log":{"loglevel":"error","access":"x"}}, while a patch
     * {"outbounds":[]} empties the outbounds.
     */
    @JvmStatic
    fun mergeJson(target: JsonObject, patch: JsonObject) {
        for ((key, value) in patch.entrySet()) {
            val existing = target.get(key)
            if (existing != null && existing.isJsonObject && value.isJsonObject) {
                mergeJson(existing.asJsonObject, value.asJsonObject)
            } else {
                target.add(key, value)
            }
        }
    }

    /**
     * Builds the base tree, applies an optional override, and returns the serialized JSON.
     */
    fun buildConfigJson(cfg: ServerConfig): String {
        val config = JsonObject().apply {
            // The empty stats object, together with the statsOutboundUplink and
            // statsOutboundDownlink flags under policy.system, turns on per-outbound traffic
            // counters.
            add("stats", JsonObject())
            add(
                "log",
                JsonObject().apply {
                    addProperty("loglevel", "error")
                },
            )
            add(
                "policy",
                JsonObject().apply {
                    add(
                        "levels",
                        JsonObject().apply {
                            // Level "8" is the level that userLevel on the TUN inbound and level
                            // on the VLESS users refer to, so these limits apply to that traffic.
                            add(
                                "8",
                                JsonObject().apply {
                                    addProperty("handshake", 4)
                                    addProperty("connIdle", 300)
                                    addProperty("uplinkOnly", 1)
                                    addProperty("downlinkOnly", 1)
                                },
                            )
                        },
                    )
                    add(
                        "system",
                        JsonObject().apply {
                            addProperty("statsOutboundUplink", true)
                            addProperty("statsOutboundDownlink", true)
                        },
                    )
                },
            )
            add(
                "dns",
                JsonObject().apply {
                    add(
                        "servers",
                        JsonArray().apply {
                            add(JsonPrimitive("1.1.1.1"))
                            add(JsonPrimitive("8.8.8.8"))
                        },
                    )
                    addProperty("queryStrategy", "UseIP")
                },
            )
            add(
                "inbounds",
                JsonArray().apply {
                    add(
                        JsonObject().apply {
                            addProperty("tag", "tun")
                            addProperty("port", 0)
                            addProperty("protocol", "tun")
                            add(
                                "settings",
                                JsonObject().apply {
                                    addProperty("name", "xray0")
                                    addProperty("MTU", 1500)
                                    addProperty("userLevel", 8)
                                },
                            )
                            add(
                                "sniffing",
                                JsonObject().apply {
                                    addProperty("enabled", true)
                                    // Sniffing reads http, tls and quic traffic to recover
                                    // destination domains that routing can match on.
                                    add(
                                        "destOverride",
                                        JsonArray().apply {
                                            add("http")
                                            add("tls")
                                            add("quic")
                                        },
                                    )
                                },
                            )
                        },
                    )
                },
            )

            // A non-null multihopEntry produces two VLESS outbounds, "entry" and "proxy", with
            // "proxy" dialing through "entry".
            val entry = cfg.multihopEntry
            add(
                "outbounds",
                JsonArray().apply {
                    // hysteria2 takes precedence, so multihopEntry is ignored for this protocol.
                    if (cfg.protocol == "hysteria2") {
                        add(
                            JsonObject().apply {
                                addProperty("tag", "proxy")
                                addProperty("protocol", "hysteria2")
                                add(
                                    "settings",
                                    JsonObject().apply {
                                        addProperty("password", cfg.password ?: "")
                                        add(
                                            "servers",
                                            JsonArray().apply {
                                                add(
                                                    JsonObject().apply {
                                                        addProperty("address", cfg.address)
                                                        addProperty("port", cfg.port)
                                                    },
                                                )
                                            },
                                        )
                                        if (cfg.obfs == "salamander") {
                                            add(
                                                "obfs",
                                                JsonObject().apply {
                                                    addProperty("type", "salamander")
                                                    addProperty("password", cfg.obfsPassword ?: "")
                                                },
                                            )
                                        }
                                    },
                                )
                                add(
                                    "streamSettings",
                                    JsonObject().apply {
                                        addProperty("security", "tls")
                                        add(
                                            "tlsSettings",
                                            JsonObject().apply {
                                                // The server name falls back to the server address
                                                // here, whereas the VLESS path falls back to an
                                                // empty string.
                                                addProperty("serverName", cfg.sni ?: cfg.address)
                                                add(
                                                    "alpn",
                                                    JsonArray().apply { add("h3") },
                                                )
                                                // Certificate pinning is added only when a hash is
                                                // set.
                                                if (cfg.pinSHA256 != null) {
                                                    add(
                                                        "pinnedPeerCertificateChainSha256",
                                                        JsonArray().apply { add(cfg.pinSHA256) },
                                                    )
                                                }
                                            },
                                        )
                                    },
                                )
                            },
                        )
                    } else if (entry != null) {
                        add(buildOutbound("entry", entry, null))
                        add(buildOutbound("proxy", cfg, "entry"))
                    } else {
                        add(buildOutbound("proxy", cfg, null))
                    }
                    // The direct and dns-out outbounds are appended after every one of the three
                    // proxy branches.
                    add(
                        JsonObject().apply {
                            addProperty("tag", "direct")
                            addProperty("protocol", "freedom")
                            add(
                                "settings",
                                JsonObject().apply {
                                    addProperty("domainStrategy", "UseIP")
                                },
                            )
                        },
                    )
                    add(
                        JsonObject().apply {
                            addProperty("tag", "dns-out")
                            addProperty("protocol", "dns")
                        },
                    )
                },
            )

            add(
                "routing",
                JsonObject().apply {
                    addProperty("domainStrategy", "IPIfNonMatch")
                    add(
                        "rules",
                        JsonArray().apply {
                            // Rules are matched in order. Port-53 traffic therefore goes to
                            // dns-out before the TUN rule sends everything else from the "tun"
                            // inbound to "proxy".
                            add(
                                JsonObject().apply {
                                    addProperty("type", "field")
                                    addProperty("port", "53")
                                    addProperty("outboundTag", "dns-out")
                                },
                            )
                            add(
                                JsonObject().apply {
                                    addProperty("type", "field")
                                    add(
                                        "inboundTag",
                                        JsonArray().apply { add("tun") },
                                    )
                                    addProperty("outboundTag", "proxy")
                                },
                            )
                        },
                    )
                },
            )
        }

        // Optional native config patch, deep-merged over the base config.
        val override = NativeConfigOverrideRegistry.find("xray")
        // Logs whether an override was found, with its id, version and top-level keys, before any
        // merge is attempted.
        if (override == null) {
            Log.i("XrayConfigBuilder", "native override: none for engine=xray (bundled base config)")
        } else {
            Log.i(
                "XrayConfigBuilder",
                "native override APPLIED: engine=xray id=${override.id} v=${override.version} keys=${override.configJson.keySet()}",
            )
        }
        // The patch is merged into a deep copy so the untouched base config stays available as a
        // fallback.
        override?.configJson?.let { patch ->
            val merged = config.deepCopy()
            mergeJson(merged, patch)
            // The merged result is rejected if a patch leaves outbounds or inbounds missing or
            // empty. For example, a patch {"inbounds":[]} replaces the array through mergeJson and
            // triggers the fallback.
            if (!merged.has("outbounds") || merged.getAsJsonArray("outbounds").size() == 0) {
                Log.w(
                    "XrayConfigBuilder",
                    "Path A override produced empty outbounds — falling back to base",
                )
            } else if (!merged.has("inbounds") || merged.getAsJsonArray("inbounds").size() == 0) {
                Log.w(
                    "XrayConfigBuilder",
                    "Path A override produced empty inbounds — falling back to base",
                )
            } else {
                return merged.toString()
            }
        }

        // Reached when there is no override, when the override carries no configJson, or when the
        // merged result was rejected.
        return config.toString()
    }
}
