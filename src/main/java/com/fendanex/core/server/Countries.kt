package com.fendanex.core.server

import com.fendanex.data.model.ServerConfig

/**
 * Маппинг city-префикса в ISO-2 код страны.
 */
private val CITY_TO_ISO: Map<String, String> = mapOf(
    "waw" to "PL",
    "krk" to "PL",
    "ber" to "DE",
    "fra" to "DE",
    "ams" to "NL",
    "rtm" to "NL",
    "hel" to "FI",
    "tku" to "FI",
)

// Bare-id вида "vpn-<city>-<n>"; первая группа — city-префикс.
private val SERVER_ID_REGEX = Regex("""\bvpn-([a-z]+)-\d+\b""")

/**
 * Код страны по city-префиксу из serverId; null, если serverId не
 * распознан или префикс неизвестен.
 *
 * Пример: "vpn-waw-2" -> "PL"; "vpn-rtm-3" -> "NL".
 */
fun countryCodeOf(config: ServerConfig): String? = countryCodeOfServerId(config.serverId)

/**
 * Uses the first vpn-<city>-<n> match anywhere in serverId, so "eu/vpn-waw-2" still gives "PL".
 * Uppercase never matches: "vpn-WAW-1" -> null.
 */
fun countryCodeOfServerId(serverId: String): String? {
    val m = SERVER_ID_REGEX.find(serverId) ?: return null
    val cityCode = m.groupValues[1]
    return CITY_TO_ISO[cityCode]
}
