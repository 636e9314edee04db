package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

/**
 * This class has no no-argument constructor, so when Gson builds it from JSON the Kotlin defaults
 * are not applied to absent keys. Missing keys come out as null, 0 or false instead. For example,
 * sshMux reads false and sshMuxConn reads 0 rather than true and 8. Non-null String fields such as
 * transport can also hold null. Defaults apply only when the class is built in Kotlin code.
 */
data class ServerConfig(
    @SerializedName("server_id") val serverId: String,
    @SerializedName("protocol") val protocol: String,
    @SerializedName("address") val address: String,
    @SerializedName("port") val port: Int,
    @SerializedName("port_range") val portRange: String? = null,
    @SerializedName("hop_interval") val hopInterval: String? = null,
    @SerializedName("transport") val transport: String,
    @SerializedName("sni") val sni: String? = null,
    @SerializedName("tls_fingerprint") val tlsFingerprint: String? = null,
    @SerializedName("reality_public_key") val realityPublicKey: String? = null,
    @SerializedName("reality_short_id") val realityShortId: String? = null,
    @SerializedName("uuid") val uuid: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("path") val path: String? = null,
    @SerializedName("host") val host: String? = null,
    @SerializedName("service_name") val serviceName: String? = null,
    @SerializedName("security") val security: String? = null,
    @SerializedName("pin_sha256") val pinSHA256: String? = null,
    @SerializedName("insecure") val insecure: Boolean = false,

    @SerializedName("obfs") val obfs: String? = null,
    @SerializedName("obfs_password") val obfsPassword: String? = null,
    @SerializedName("obfs_min_packet_size") val obfsMinPacketSize: Int? = null,
    @SerializedName("obfs_max_packet_size") val obfsMaxPacketSize: Int? = null,
    @SerializedName("up_mbps") val upMbps: Int? = null,
    @SerializedName("down_mbps") val downMbps: Int? = null,
    @SerializedName("congestion_type") val congestionType: String? = null,
    @SerializedName("alpn") val alpn: String? = null,

    @SerializedName("flow") val flow: String? = null,
    @SerializedName("mode") val mode: String? = null,
    @SerializedName("header_type") val headerType: String? = null,
    @SerializedName("encryption") val encryption: String? = null,
    @SerializedName("padding_bytes") val paddingBytes: Int = 0,

    // SSH specific
    @SerializedName("ssh_user") val sshUser: String? = null,
    @SerializedName("ssh_private_key") val sshPrivateKey: String? = null,
    @SerializedName("ssh_host_key_fp") val sshHostKeyFp: String? = null,
    @SerializedName("ssh_host_key_openssh") val sshHostKeyPub: String? = null,
    @SerializedName("ssh_mux") val sshMux: Boolean = true,
    @SerializedName("ssh_mux_conn") val sshMuxConn: Int = 8,
    @SerializedName("ssh_keepalive_s") val sshKeepaliveS: Int = 60,

    // AnyTLS specific
    @SerializedName("anytls_padding_scheme") val anytlsPaddingScheme: String? = null,

    // Multi-Hop entry point
    @SerializedName("multihop_entry") val multihopEntry: ServerConfig? = null,
)
