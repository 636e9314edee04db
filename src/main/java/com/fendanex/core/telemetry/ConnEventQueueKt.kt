@file:JvmName("ConnEventQueueKt")

package com.fendanex.core.telemetry

/**
 * Classify a send attempt's outcome into what the queue should do.
 *
 * A conn_event is DROPPED only on a definitive permanent rejection (a
 * non-2xx response that is NOT 429 and not 5xx — e.g. 400/401/403). Any
 * transient outcome HOLDS the row for retry: a transport exception (no
 * reachable endpoint), a 429 (rate-limit), or a 5xx (server trouble).
 *
 * A null [httpCode] is a TRANSPORT failure → RETRY_LATER, and a 429 or
 * 5xx are mapped to RETRY_LATER explicitly (NOT matched by the permanent
 * default). Pure for testing.
 *
 * @param httpCode the server's HTTP status, or null if we never got one
 *        (exception). 2xx = accepted.
 */
internal fun dispositionFor(httpCode: Int?): SendDisposition {
    // A missing status means no response arrived, so the row is held.
    if (httpCode == null) return SendDisposition.RETRY_LATER // transport reject — hold
    return when {
        // 1xx and 3xx fall through to DROP_PERMANENT, like every 4xx other than 429.
        httpCode in 200..299 -> SendDisposition.ACCEPTED
        // 429 is checked before the default, so this 4xx is held instead of dropped.
        httpCode == 429 -> SendDisposition.RETRY_LATER // rate-limit — hold + back off
        httpCode in 500..599 -> SendDisposition.RETRY_LATER // server trouble — hold
        else -> SendDisposition.DROP_PERMANENT // client error (400/401/403/404…) — won't recover
    }
}
