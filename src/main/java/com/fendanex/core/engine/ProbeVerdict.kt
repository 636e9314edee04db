package com.fendanex.core.engine

/**
 * Three distinct outcomes for a single health probe.
 *
 *  • [Alive]   — the probe succeeded; [Alive.rttMs] is the measured round-trip.
 *  • [Dead]    — the probe reported a definitive dead state; [Dead.reason] is for logs.
 *  • [Unknown] — the probe outcome could not be determined, distinct from [Dead];
 *                [Unknown.reason] is for logs.
 */
sealed interface ProbeVerdict {
    /**
     * Data classes compare by value: two Alive verdicts with equal rttMs are equal.
     */
    data class Alive(val rttMs: Long) : ProbeVerdict

    data class Dead(val reason: String) : ProbeVerdict

    /**
     * The interface is sealed, so an exhaustive when must handle Unknown on its own branch.
     */
    data class Unknown(val reason: String) : ProbeVerdict
}
