package com.fendanex.core.water

/**
 * Accept list for transport-module signing certificates.
 *
 * A cert is accepted when `actual` (trimmed, lowercased) equals one of
 * the accepted entries. An empty accept list means "no allowlist" — any
 * cert passes. A null or blank cert is rejected so a mis-populated field
 * fails closed.
 */

/**
 * Parse a comma-separated list of cert pins into a canonical lowercase
 * list. Empty input → empty list (permit-all).
 */
fun parseSigningCertAcceptList(raw: String): List<String> =
    raw.split(',')
        .map { it.trim().lowercase() }
        .filter { it.isNotEmpty() }

/**
 * Returns true when [actual] may be accepted given [accepted].
 *
 * @param actual the module's signing cert, or null if the loader
 *   couldn't read it (fail-closed).
 * @param accepted the parsed accept list.
 */
fun signingCertAccepted(actual: String?, accepted: List<String>): Boolean {
    // Checked before the null test, so with an empty list even a missing cert passes.
    if (accepted.isEmpty()) return true
    if (actual == null || actual.isBlank()) return false
    val cmp = actual.trim().lowercase()
    // Exact match after trim and lowercase, with no other normalisation of the pin text. For
    // example, " AB " matches "ab".
    return accepted.any { it == cmp }
}
