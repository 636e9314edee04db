package com.fendanex.core.telemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Best-effort carrier name (via TelephonyManager.getNetworkOperatorName).
 * Null when unavailable or blank, trimmed to 64 chars, never throws.
 */
fun detectCarrier(context: Context): String? = try {
    (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
        ?.networkOperatorName
        ?.takeIf { it.isNotBlank() }
        ?.take(64)
} catch (_: Throwable) {
    // Any throw from the system service yields null, keeping the never-throws contract.
    null
}

/**
 * Best-effort two-letter country code: the network's country ISO, falling back to the
 * default locale's country. Null unless the result is exactly two letters A–Z; never throws.
 */
fun detectCountryCode(context: Context): String? = try {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // The locale fallback covers a missing TelephonyManager or a blank network country.
    val iso = tm?.networkCountryIso?.takeIf { it.isNotBlank() }
        ?: Locale.getDefault().country.takeIf { it.isNotBlank() }
    // Locale.ROOT keeps the upper-casing independent of the device locale. "us" becomes "US",
    // while "gbr" or "u1" give null.
    iso?.uppercase(Locale.ROOT)?.takeIf { code -> code.length == 2 && code.all { it in 'A'..'Z' } }
} catch (_: Throwable) {
    null
}

/**
 * The device's network type as one of the server's known transports —
 * "wifi" / "mobile" / "ethernet" — or "unknown" when it cannot be determined or is
 * neither. Never throws.
 */
fun detectNetworkType(context: Context): String = try {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // No active network, or no capabilities for it, leaves caps null, which is reported as
    // "unknown".
    val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
    when {
        caps == null -> "unknown"
        // Wi-Fi is tested before cellular, so a network reporting both transports counts as "wifi"
        // and gets the 1420 MTU.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "unknown"
    }
} catch (_: Throwable) {
    "unknown"
}

/** The server's known-transport allow-list. */
private val SERVER_KNOWN_TRANSPORTS = setOf("wifi", "mobile", "ethernet")

/**
 * The detected network type when it is in [SERVER_KNOWN_TRANSPORTS], or null to omit it.
 */
fun serverNetworkParam(context: Context): String? =
    detectNetworkType(context).takeIf { it in SERVER_KNOWN_TRANSPORTS }

/**
 * TUN MTU for the detected network type.
 *
 * Wi-Fi and Ethernet get 1420; cellular and any unknown network get the conservative 1280.
 *
 * Pure: takes the already-detected network-type string so it is unit-testable with no
 * Context.
 */
fun tunMtuForNetwork(networkType: String): Int =
    if (networkType == "wifi" || networkType == "ethernet") 1420 else 1280
