package com.fendanex.core.engine

import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ServerConfig
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

internal const val EARLY_REVOKE_POLL_MIN_INTERVAL_MS = 30_000L
internal const val EARLY_REVOKE_POLL_TIMEOUT_MS = 2_000L

/** Bounds for the jittered first-byte deadline, see [jitteredFirstByteDeadlineMs]. */
internal const val FIRST_BYTE_DEADLINE_AFTER_ACTIVITY_MAX_MS = 16_000L
internal const val FIRST_BYTE_DEADLINE_AFTER_ACTIVITY_MIN_MS = 10_000L
internal const val FIRST_BYTE_DEADLINE_MAX_MS = 45_000L
internal const val FIRST_BYTE_DEADLINE_MIN_MS = 30_000L

/** Consecutive dead probe ticks before the tunnel is declared dead. */
internal const val PROBE_DEATH_THRESHOLD = 3

internal const val WALK_REVOKE_POLL_AFTER_CANDIDATES = 2

/**
 * Pure state-machine helper for the health-check loop. A dead tick
 * increments the fail count and fires once it reaches [deathThreshold];
 * any other decision resets the count.
 */
internal fun applyHealthTick(
    decision: HealthTickDecision,
    prevFailCount: Int,
    nowMs: Long,
    deathThreshold: Int = PROBE_DEATH_THRESHOLD,
): HealthTickOutcome =
    when (decision) {
        HealthTickDecision.ALIVE_PROBED, HealthTickDecision.ALIVE_NOPROBE ->
            HealthTickOutcome(decision, failCount = 0, reportedAtMs = nowMs, deathReached = false)
        HealthTickDecision.BENIGN ->
            HealthTickOutcome(decision, failCount = 0, reportedAtMs = nowMs, deathReached = false)
        // With the default threshold 3, counts go 0→1 and 1→2 without firing, then 2→3 fires.
        // Because the check is >=, every later dead tick fires again until a non-dead tick resets
        // the count.
        HealthTickDecision.DEAD_TICK ->
            HealthTickOutcome(
                decision,
                failCount = prevFailCount + 1,
                reportedAtMs = nowMs,
                deathReached = (prevFailCount + 1) >= deathThreshold,
            )
    }

/**
 * Maps a probe RTT to a [HealthTickDecision]: positive →
 * [HealthTickDecision.ALIVE_PROBED], `-1L` → [HealthTickDecision.DEAD_TICK],
 * anything else → [HealthTickDecision.BENIGN].
 */
internal fun healthTickDecision(probe: Long): HealthTickDecision =
    when {
        probe > 0L -> HealthTickDecision.ALIVE_PROBED
        // Only exactly -1 counts as dead. 0 and other negative values are benign and reset the
        // fail count.
        probe == -1L -> HealthTickDecision.DEAD_TICK
        else -> HealthTickDecision.BENIGN
    }

/**
 * Engine-side failure message that surfaces when the OS refused
 * establish() — «establish null».
 */
internal const val ENGINE_ERR_ESTABLISH_NULL = "establish null"

/**
 * This is a case-sensitive substring match, so extra engine text around the phrase still matches.
 * A null message is never treated as a denial.
 */
internal fun isEstablishDenied(message: String?): Boolean =
    message != null && message.contains(ENGINE_ERR_ESTABLISH_NULL)

/**
 * Pure reconnect-ceiling reset policy: when `resetBackoff` is set, the
 * counter is zeroed and the pending soft retry is cancelled.
 */
internal fun applyCeilingResetPolicy(
    resetBackoff: Boolean,
    ceilingCounter: AtomicInteger,
    cancelSoftRetry: () -> Unit,
) {
    if (resetBackoff) {
        // The counter is zeroed before the callback runs, so a retry scheduled from inside
        // cancelSoftRetry sees a zero ceiling.
        ceilingCounter.set(0)
        cancelSoftRetry()
    }
}

/** Active-probe cadence bounds: tight while the screen is on, looser while it is off. */
internal const val PROBE_MIN_ON_MS = 15_000L
internal const val PROBE_MAX_ON_MS = 30_000L
internal const val PROBE_MIN_OFF_MS = 60_000L
internal const val PROBE_MAX_OFF_MS = 120_000L

/**
 * Randomized cadence picker for the active-probe loop. Pass a seeded
 * [Random] for a deterministic schedule.
 */
internal fun healthProbeIntervalMs(
    screenOn: Boolean,
    rnd: Random = Random,
): Long =
    if (screenOn) {
        // nextLong excludes its upper bound, so the +1 makes the max reachable: 15_000..30_000 ms
        // inclusive on screen, 60_000..120_000 off screen.
        rnd.nextLong(PROBE_MIN_ON_MS, PROBE_MAX_ON_MS + 1)
    } else {
        rnd.nextLong(PROBE_MIN_OFF_MS, PROBE_MAX_OFF_MS + 1)
    }

/** A per-device Hysteria2 password is 32 lowercase hex characters. */
internal fun isPerDeviceHy2Password(pw: String?): Boolean {
    // Uppercase hex is rejected. "ABCD…" of length 32 returns false.
    if (pw == null || pw.length != 32) return false
    for (c in pw) {
        if (c !in '0'..'9' && c !in 'a'..'f') return false
    }
    return true
}

/** Randomized first-byte deadline; shorter after recent activity. */
internal fun jitteredFirstByteDeadlineMs(
    rnd: Random = Random,
    afterRecentActivity: Boolean = false,
): Long =
    if (afterRecentActivity) {
        rnd.nextLong(FIRST_BYTE_DEADLINE_AFTER_ACTIVITY_MIN_MS, FIRST_BYTE_DEADLINE_AFTER_ACTIVITY_MAX_MS + 1)
    } else {
        rnd.nextLong(FIRST_BYTE_DEADLINE_MIN_MS, FIRST_BYTE_DEADLINE_MAX_MS + 1)
    }

/**
 * Picks the multihop hop: for Hysteria2 the first candidate with a
 * per-device password, otherwise (or if none has one) the first candidate.
 */
internal fun selectMultihopHop(candidates: List<ServerConfig>, hy2: Boolean): ServerConfig? {
    if (!hy2) return candidates.firstOrNull()
    // If no candidate has a per-device password, the first candidate is used anyway. An empty list
    // gives null.
    return candidates.firstOrNull { isPerDeviceHy2Password(it.password) } ?: candidates.firstOrNull()
}

/** Dead when no traffic moved and the last decision is at least [thresholdMs] old. */
internal fun shouldDeclareDeadOnNoSignal(
    nowMs: Long,
    lastDecisionAtMs: Long,
    trafficMoved: Boolean,
    thresholdMs: Long = HEALTH_NO_SIGNAL_DEATH_MS,
): Boolean = !trafficMoved && lastDecisionAtMs > 0L && nowMs - lastDecisionAtMs >= thresholdMs

/**
 * A soft retry proceeds only if no newer generation started and the
 * connection is neither connected nor connecting.
 */
internal fun softRetryShouldProceed(capturedGen: Long, currentGen: Long, state: ConnectionState): Boolean =
    capturedGen == currentGen && state != ConnectionState.CONNECTED && state != ConnectionState.CONNECTING

internal fun probeFailsToDeclareDead(everDelivered: Boolean): Int = PROBE_DEATH_THRESHOLD
