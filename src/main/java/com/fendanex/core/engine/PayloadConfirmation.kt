package com.fendanex.core.engine

/** Downlink bytes in a window that confirm payload on their own, whatever the uplink did. */
internal const val CONFIRMED_DOWNLINK_BYTES: Long = 10 * 1024

internal const val REALITY_HANDSHAKE_RELAY_CAP_BYTES: Long = 8192L

/** Minimum window duration before any sustained-flow judgement is trusted. */
internal const val SUSTAINED_FLOW_WINDOW_MS: Long = 1000L

/**
 * Single-source predicate for "the probe window's downlink came from the tunnel".
 * Returns true when any path qualifies:
 *   - the window's downlink reached [CONFIRMED_DOWNLINK_BYTES];
 *   - across at least [SUSTAINED_FLOW_WINDOW_MS] the down delta is positive and either the
 *     up delta is not positive or the down delta is at least half the up delta.
 */
internal fun payloadConfirmed(
    downBytes: Long,
    earlierDownBytes: Long?,
    msSinceEarlier: Long,
    upBytes: Long = 0L,
    earlierUpBytes: Long? = null,
): Boolean {
    // 10 * 1024 = 10240 bytes; a window at or above this confirms payload without looking at the
    // earlier sample or uplink.
    val fetchLanded = downBytes >= CONFIRMED_DOWNLINK_BYTES
    if (fetchLanded) return true
    // With no downlink there is nothing to confirm, so the sustained-flow check is skipped.
    if (downBytes <= 0L) return false
    // A missing earlierUpBytes counts as zero uplink delta, so the ratio branch is never reached.
    // The ratio is only computed when the uplink delta is positive, so it never divides by zero.
    // Example: down delta 600 against up delta 1000 gives 0.6, which confirms; 400 against 1000
    // does not.
    val sustainedFlow =
        earlierDownBytes != null &&
            msSinceEarlier >= SUSTAINED_FLOW_WINDOW_MS &&
            (downBytes - earlierDownBytes) > 0L &&
            ((earlierUpBytes?.let { upBytes - it } ?: 0L) <=
                0L ||
                ((downBytes - earlierDownBytes).toDouble() / (upBytes - (earlierUpBytes ?: 0L))) >= 0.5)
    return sustainedFlow
}
