package app.ralsavo

/**
 * A host with its port and optional port range, as taken from a URI authority:
 *   "after" in "user@after?query#tag"
 *
 * Handled shapes:
 *   host
 *   host:port
 *   host:port-range        (hysteria2 multiport: "host:20000-30000")
 *   host:port,r1-r2
 *   [v6]
 *   [v6]:port
 *   [v6]:port-range
 *   [v6]:port,r1-r2
 */


data class HostPort(val host: String, val port: Int, val portRange: String?)
