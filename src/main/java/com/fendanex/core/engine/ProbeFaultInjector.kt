package com.fendanex.core.engine

import java.util.concurrent.atomic.AtomicInteger

/**
 * In-process probe fault injector for tests.
 *
 * Default state is no-op (no failure, no stall). [consumeForcedFail] consumes one armed
 * fail tick per call and returns true while the budget lasts. [loopStallArmed] reports
 * whether a loop stall is armed; [clearLoopStall] clears it.
 */
internal object ProbeFaultInjector {
    /**
     * Atomic because arming and consuming can happen on different threads.
     */
    private val remainingFailTicks = AtomicInteger(0)

    /**
     * Volatile so a stall armed or cleared on one thread is visible to a loop polling on another.
     */
    @Volatile
    private var loopStalled: Boolean = false

    /**
     * Arm a probe-fail budget. The next [ticks] calls to [consumeForcedFail] return true.
     * Re-arming overwrites whatever was left.
     */
    fun armFail(ticks: Int) {
        // Negative budgets clamp to zero, so armFail(-1) disarms like armFail(0).
        remainingFailTicks.set(if (ticks < 0) 0 else ticks)
    }

    /** Arms a loop stall until [clearLoopStall] is called. */
    fun armLoopStall() {
        loopStalled = true
    }

    /** Snapshot of the remaining fail-tick budget. */
    fun armed(): Int = remainingFailTicks.get()

    /** Clears an armed loop stall. */
    fun clearLoopStall() {
        loopStalled = false
    }

    /**
     * Atomically consumes one fail tick if armed and returns true; false when none is left.
     * The compare-and-set retry keeps two concurrent calls from both consuming the last tick.
     */
    fun consumeForcedFail(): Boolean {
        while (true) {
            val cur = remainingFailTicks.get()
            // Never decrements past zero, so the budget stays non-negative after it runs out.
            if (cur <= 0) return false
            if (remainingFailTicks.compareAndSet(cur, cur - 1)) return true
        }
    }

    /** True while a loop stall is armed. */
    fun loopStallArmed(): Boolean = loopStalled
}
