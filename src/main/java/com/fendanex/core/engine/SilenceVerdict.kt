package com.fendanex.core.engine

/**
 * Outcome of a byte-counter silence observation.
 *
 *  * [IDLE]: no traffic-free silence that follows recent activity.
 *
 *  * [DEAD_AFTER_ACTIVITY]: the counters are silent although byte
 *    activity was seen within the recent-activity window.
 */
enum class SilenceVerdict {
    /**
     * IDLE also covers any moving traffic and unknown or stale activity, not only true idleness.
     */
    IDLE,
    DEAD_AFTER_ACTIVITY,
}

/**
 * How long after the last byte activity a silent session still counts
 * as dead-after-activity rather than idle.
 */
internal const val RECENT_ACTIVITY_WINDOW_MS: Long = 90_000L

/**
 * Classifies a silent session. Any traffic means [SilenceVerdict.IDLE];
 * with no traffic, activity within [RECENT_ACTIVITY_WINDOW_MS] means
 * [SilenceVerdict.DEAD_AFTER_ACTIVITY].
 *
 * Caller passes `null` for `msSinceLastActivity` when no activity is known.
 */
fun silenceVerdict(
    upBytes: Long,
    downBytes: Long,
    msSinceLastActivity: Long?,
): SilenceVerdict =
    if (upBytes > 0L || downBytes > 0L) {
        SilenceVerdict.IDLE
    } else {
        when {
            msSinceLastActivity == null -> SilenceVerdict.IDLE
            // A negative gap, for example from a clock that moved backwards, is treated as idle
            // rather than dead.
            msSinceLastActivity < 0L -> SilenceVerdict.IDLE
            // The window is inclusive. 90_000 ms gives DEAD_AFTER_ACTIVITY and 90_001 ms gives
            // IDLE.
            msSinceLastActivity <= RECENT_ACTIVITY_WINDOW_MS -> SilenceVerdict.DEAD_AFTER_ACTIVITY
            else -> SilenceVerdict.IDLE
        }
    }
