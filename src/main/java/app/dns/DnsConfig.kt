package app.dns

import okhttp3.EventListener

/**
 * Settings of the DNS-over-HTTPS resolvers (ProbeSupplier kind 1): the DoH endpoints, the
 * plain IP addresses their host names resolve to, optional certificate pins per host pattern,
 * and the event listener factory of the DoH client (none by default).
 */
object DnsConfig {
    @JvmStatic var dohHosts: List<String> = listOf(
        "https://1.1.1.1/dns-query",
        "https://dns.google/dns-query",
    )

    @JvmStatic var bootstrapHosts: List<String> = listOf("1.1.1.1", "8.8.8.8", "8.8.4.4")

    /** Host pattern to its `sha256/...` pins; empty means no pinning. */
    @JvmStatic var pins: Map<String, List<String>> = emptyMap()

    @JvmStatic var eventListener: EventListener.Factory = EventListener.Factory { EventListener.NONE }
}
