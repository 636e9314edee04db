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
