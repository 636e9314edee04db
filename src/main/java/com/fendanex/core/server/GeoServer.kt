/*
 * Describes one server for display. Its computed properties read the mutable available and
 * protocols fields on every access, so they change whenever those fields are reassigned.
 */
package com.fendanex.core.server

data class GeoServer(
    val id: String,
    val ip: String = "",
    val country: String,
    val countryCode: String,
    val city: String,
    val flag: String,
    var available: Boolean = true,
    var protocols: List<String> = emptyList(),
    /**
     * VLESS+Reality fallback-порт. `null` для серверов без него.
     */
    val realityPort: Int? = null,
    /**
     * Состояние residential-выхода; "degraded" — см. [isResidentialDegraded].
     */
    val residentialStatus: String? = null,
) {
    /**
     * Unavailability takes precedence over primary status, so an unavailable primary server still
     * shows the first icon.
     */
    val statusIcon: String
        get() = when {
            !available -> "\uD83D\uDD34"
            isPrimary -> "\uD83D\uDFE2"
            else -> "\uD83D\uDFE1"
        }

    val isPrimary: Boolean get() = protocols.contains("vless-xhttp")

    val isResidentialDegraded: Boolean get() = residentialStatus == "degraded"
}
