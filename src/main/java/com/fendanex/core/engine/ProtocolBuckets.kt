package com.fendanex.core.engine

/**
 * Single source of truth for mapping a strategy token to its protocol bucket and to a
 * short family label.
 *
 * Strategy tokens map to a bucket via keyword matching on the trimmed, lower-cased token.
 */
internal object ProtocolBuckets {
    const val VLESS = "vless"
    const val HYSTERIA2 = "hysteria2"
    const val SSH_TUNNEL = "ssh-tunnel"
    const val ANYTLS = "anytls"

    /**
     * Map a strategy token or display name to its protocol bucket, or null if the token
     * doesn't carry enough information to decide. Trimmed first. Recognised forms:
     *   - `hy2`, `hysteria*`     ⇒ [HYSTERIA2]
     *   - `vless*`               ⇒ [VLESS]
     *   - `ssh*` or `ssh-tunnel` ⇒ [SSH_TUNNEL]
     *   - `anytls*`              ⇒ [ANYTLS]
     * Anything else is left null.
     */
    fun bucketOf(token: String): String? {
        // Kotlin's lowercase() is locale-invariant, so "VLESS" maps the same on every device
        // locale.
        val key = token.trim().lowercase()
        return when {
            key.isEmpty() -> null
            // "hy2" matches only exactly; "hy2-x" falls through to null. Any "hysteria" prefix,
            // including "hysteria1", maps here.
            key == HYSTERIA2 || key == "hy2" || key.startsWith("hysteria") -> HYSTERIA2
            key.startsWith(VLESS) -> VLESS
            // startsWith("ssh") already covers SSH_TUNNEL, so any token like "sshx" lands in this
            // bucket.
            key == SSH_TUNNEL || key.startsWith("ssh") -> SSH_TUNNEL
            // Any token starting with "anytls".
            key.startsWith(ANYTLS) -> ANYTLS
            else -> null
        }
    }

    /**
     * Short family label for a strategy token. Returns one of
     * `"vless" | "hy2" | "ssh" | "anytls"`, or `null` when the token's bucket is unknown.
     */
    fun familyOf(token: String): String? =
        when (bucketOf(token)) {
            // Labels differ from bucket names for hysteria2 ("hy2") and ssh-tunnel ("ssh").
            VLESS -> "vless"
            HYSTERIA2 -> "hy2"
            SSH_TUNNEL -> "ssh"
            ANYTLS -> "anytls"
            else -> null
        }

    /** True when [token] belongs to the supplied [canonical] bucket. */
    fun matchesBucket(
        token: String,
        canonical: String,
    ): Boolean = bucketOf(token) == canonical
}
