package com.fendanex.core.engine

import app.error.DeliberatelySilent
import app.error.Emitted
import outcome.StatsOutcome
import com.fendanex.data.model.ConnectionState
import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Detects a slow tunnel from the engine's cumulative byte counters.
 *
 * **Algorithm:**
 * - [onStats] receives cumulative up/down bytes (not a per-window delta).
 *   The internal [samples] deque stores `(tMs, cumBytes)` pairs. Samples
 *   are only taken while the tunnel is CONNECTED; a counter that goes
 *   backwards clears the deque.
 * - When the window is full (oldest sample at least [windowMs] old),
 *   average throughput = `(now.cumBytes - oldest.cumBytes) * 8 * 1000 / (now - oldest.tMs)`
 *   in bits per second.
 * - The first below-[thresholdBps] window of a degraded streak increments
 *   [degradedSessionCounter]. [onDegrade] fires only when the counter has
 *   reached [REQUIRED_DEGRADED_SESSIONS], the last rotation is at least
 *   [MIN_ROTATION_INTERVAL_MS] ago and the ground-truth probe to
 *   [GROUND_TRUTH_HOST] fails. Every decision that gets past the
 *   threshold checks sets [firedThisSession], so there is at most one
 *   decision per CONNECTED session.
 * - On recovery, the rate has to stay above the threshold for at least
 *   [RECOVERY_GRACE_MS] before [degradedSessionCounter] is reset; a short
 *   transient keeps the counter and the recovery anchor.
 * - [onConnectionState] clears [samples], [firedThisSession],
 *   [currentlyDegraded] and [recoveryStartMs] when the tunnel leaves
 *   CONNECTED or enters it anew. [degradedSessionCounter] is kept.
 * - The rotation time and the counter live in the companion, so they
 *   outlive a single watcher instance.
 */
class ThroughputDegradeWatcher(
    /** bits-per-second threshold. Default 500_000 bps = 500 kbps. */
    private val thresholdBps: Long = DEFAULT_THRESHOLD_BPS,
    /** Window length in ms. Default 60_000 ms = 60 seconds. */
    private val windowMs: Long = DEFAULT_WINDOW_MS,
    private val onDegrade: (Long, Int) -> Unit,
) {
    /** One cumulative byte-count reading taken at [tMs]. */
    data class Sample(val tMs: Long, val cumBytes: Long)

    /**
     * Guarded by synchronized(samples) at every use, since onStats and onConnectionState may run
     * on different threads.
     */
    private val samples = ArrayDeque<Sample>()
    private val state = AtomicReference(ConnectionState.DISCONNECTED)

    /**
     * Set by every decision that passes the window and threshold checks, whether or not it fires,
     * so each CONNECTED session yields at most one decision.
     */
    @Volatile private var firedThisSession = false

    /** True while the current session is in a below-threshold streak. */
    @Volatile private var currentlyDegraded = false

    /**
     * Start of the current above-threshold recovery streak.
     * 0 = not currently tracking a recovery.
     */
    @Volatile private var recoveryStartMs: Long = 0L

    companion object {
        private const val TAG = "ThroughputDegradeWatcher"

        /** Default threshold: 500_000 bps = 500 kbps. */
        const val DEFAULT_THRESHOLD_BPS: Long = 500_000L
        val DEFAULT_WINDOW_MS: Long = TimeUnit.SECONDS.toMillis(60)

        /** Process-level throttle: minimum age of the last auto-rotation
         * before we allow another one. Kept in the companion so that
         * recreating the watcher doesn't bypass the cooldown.
         */
        private val MIN_ROTATION_INTERVAL_MS: Long = TimeUnit.HOURS.toMillis(6)
        private val lastRotationMs = AtomicLong(0L)

        /** Number of degrade observations that must have accumulated
         * before the rotation callback is raised. The counter is kept
         * across sessions and is reset only by a sustained recovery or
         * a fired rotation.
         */
        private const val REQUIRED_DEGRADED_SESSIONS = 3
        private val degradedSessionCounter = AtomicLong(0L)

        /** Ground-truth probe target — Cloudflare's `1.1.1.1`. The probe is
         * for raw socket reachability, not for HTTP; the target is an IP
         * literal, so no DNS lookup is involved.
         */
        @JvmStatic var GROUND_TRUTH_HOST = "1.1.1.1"
        @JvmStatic var GROUND_TRUTH_PORT = 443
        private const val GROUND_TRUTH_TIMEOUT_MS = 200  // ms

        /** Sustained-recovery streak length required before the
         * consecutive-degraded counter is reset.
         */
        private val RECOVERY_GRACE_MS: Long = TimeUnit.SECONDS.toMillis(30)
    }

    /**
     * Feeds the tunnel's connection state. Leaving CONNECTED, or entering
     * it anew, starts a fresh session: samples and per-session flags are
     * cleared.
     */
    fun onConnectionState(cs: ConnectionState) {
        // getAndSet reads the old state and stores the new one in one step, so two racing updates
        // cannot both see the same previous value.
        val previous = state.getAndSet(cs)
        // A repeated non-CONNECTED state changes nothing; only a real change away from CONNECTED
        // wipes the session.
        if (previous != cs && cs != ConnectionState.CONNECTED) {
            // Tunnel left CONNECTED — sanitize samples and all per-session
            // state so the next CONNECTED starts fresh instead of comparing
            // pre-drop cumBytes against the first post-reconnect sample.
            synchronized(samples) { samples.clear() }
            firedThisSession = false
            currentlyDegraded = false
            recoveryStartMs = 0L
            // Note: degradedSessionCounter NOT reset on disconnect —
            // it's cross-session-cumulative.
        }
        // Entering CONNECTED also wipes the session, so samples taken before a drop never pair
        // with samples taken after it.
        if (cs == ConnectionState.CONNECTED && previous != ConnectionState.CONNECTED) {
            // Fresh CONNECTED entry: start the session with an empty
            // window and cleared per-session flags.
            firedThisSession = false
            synchronized(samples) { samples.clear() }
            currentlyDegraded = false
            recoveryStartMs = 0L
            return
        }
    }

    /**
     * Accounts a new sample, drops stale ones, computes avg-bps when the
     * window is full and decides whether to raise [onDegrade]. Returns the
     * outcome together with its reason.
     */
    private fun consumeStats(uplinkBytes: Long, downlinkBytes: Long): StatsOutcome {
        // Only sample while CONNECTED.
        if (state.get() != ConnectionState.CONNECTED) {
            return DeliberatelySilent("tunnel not connected")
        }
        // Double-degrade suppression — one event per CONNECTED session.
        if (firedThisSession) {
            return DeliberatelySilent("already reported once this session — further degradation is being suppressed")
        }

        val cumBytes = uplinkBytes + downlinkBytes
        val now = System.currentTimeMillis()

        val (avgBps, sampleCount) = synchronized(samples) {
            // Counter reset — cum goes backwards. The previous sample
            // sequence would compute a negative delta, so clear the deque
            // and start over from the new origin.
            val newest = samples.lastOrNull()
            // A lower cumulative total means the counters restarted; the new sample becomes the
            // only origin.
            if (newest != null && cumBytes < newest.cumBytes) {
                samples.clear()
            }
            samples.addLast(Sample(tMs = now, cumBytes = cumBytes))
            // Drop the oldest sample only while the next one is already at
            // least windowMs old, so the oldest kept sample spans the window.
            while (samples.size > 1 && now - samples[1].tMs >= windowMs) {
                samples.removeFirst()
            }

            // -1 marks "no rate yet".
            if (samples.size < 2) {
                -1L to samples.size
            } else {
                val oldest = samples.first()
                val elapsed = now - oldest.tMs
                val deltaBytes = cumBytes - oldest.cumBytes
                // Example: 3_750_000 bytes over 60_000 ms gives 3_750_000 * 8 * 1000 / 60_000 =
                // 500_000 bps. That equals the default threshold, so it counts as recovered.
                if (elapsed > 0 && deltaBytes >= 0) {
                    (deltaBytes * 8 * 1000 / elapsed) to samples.size
                } else {
                    -1L to samples.size
                }
            }
        }

        if (avgBps < 0) return DeliberatelySilent("not enough samples yet ($sampleCount)")

        // Window-full check: the oldest sample must already be at least
        // windowMs old. Otherwise we are stuck at “warming up”.
        val oldestSample = synchronized(samples) {
            samples.firstOrNull()
        } ?: return DeliberatelySilent("sample window empty")
        // This check differs from the rate check above. Two samples give a rate before windowMs
        // has passed, but no decision is made until the oldest sample is windowMs old.
        if (now - oldestSample.tMs < windowMs) return DeliberatelySilent("window not full yet")

        // Above-threshold timestamp-recovery-streak.
        if (avgBps >= thresholdBps) {
            // Only reset degradedSessionCounter when the recovery has
            // lasted at least RECOVERY_GRACE_MS. A transient above the
            // threshold does NOT break the degrade-streak progress.
            // A streak from an earlier session counts too: that session stopped at its one decision,
            // so its recovery can only be seen in a later one.
            if (currentlyDegraded || degradedSessionCounter.get() > 0) {
                // 0 means no recovery streak is being tracked, so the first recovered window
                // anchors the streak here.
                if (recoveryStartMs == 0L) {
                    // First recovered sample after a degrade streak — anchor
                    // the start of the recovery.
                    recoveryStartMs = now
                } else if (now - recoveryStartMs >= RECOVERY_GRACE_MS) {
                    // Sustained recovery — reset the counter.
                    val previousCount = degradedSessionCounter.getAndSet(0L)
                    if (previousCount > 0) {
                        Log.i(TAG, "sustained recovery (≥ ${RECOVERY_GRACE_MS / 1000}s above threshold) — resetting consecutive-degraded counter from $previousCount")
                    }
                    currentlyDegraded = false
                    recoveryStartMs = 0L
                }
                // else: short transient. Keep counter, keep streak anchor.
            }
            // Recovered windows leave firedThisSession unset, so later windows in the same session
            // are still evaluated.
            return DeliberatelySilent("recovered above threshold — counter reset")
        }

        // Increment the counter only once per degraded streak (at the
        // first entry into the degraded state); the count carries across
        // sessions via degradedSessionCounter.
        if (!currentlyDegraded) {
            currentlyDegraded = true
            recoveryStartMs = 0L
            // The counter is shared across sessions and watcher instances. Three degraded streaks
            // in any sessions, with no sustained recovery between them, reach
            // REQUIRED_DEGRADED_SESSIONS.
            val sessionDegradeCount = degradedSessionCounter.incrementAndGet()
            // Log only on the first observation of a degraded streak —
            // otherwise we spam Logcat with one line per poll.
            Log.w(TAG, "throughput degraded: ${avgBps / 1000} kbps over ${windowMs / 1000}s (${sampleCount} samples) — consecutive-degraded session #$sessionDegradeCount")
        } else {
            // Still below the threshold: any recovery streak in progress
            // is broken. Do not log again.
            recoveryStartMs = 0L
        }

        // Cooldown. Don't fire if the last rotation was less than
        // MIN_ROTATION_INTERVAL_MS ago.
        val cooldownAge = now - lastRotationMs.get()
        // A lastRotationMs of 0 means no rotation has happened in this process, so the cooldown
        // does not apply.
        if (lastRotationMs.get() > 0 && cooldownAge < MIN_ROTATION_INTERVAL_MS) {
            Log.i(TAG, "degrade ignored: last rotation ${cooldownAge / 1000}s ago (min interval ${MIN_ROTATION_INTERVAL_MS / 1000}s)")
            // The degraded counter is kept, so the next session past the cooldown can fire at
            // once.
            firedThisSession = true  // suppress further events this session
            return DeliberatelySilent("rotation rate-limited")
        }

        // Fewer than REQUIRED_DEGRADED_SESSIONS observations are tolerated
        // (logged above) — they may be a transient.
        val sessionDegradeCount = degradedSessionCounter.get()
        if (sessionDegradeCount < REQUIRED_DEGRADED_SESSIONS) {
            Log.i(TAG, "degrade observed (#$sessionDegradeCount) — need $REQUIRED_DEGRADED_SESSIONS consecutive before rotation; suppressing")
            firedThisSession = true
            return DeliberatelySilent("degrade below consecutive threshold")
        }

        // Ground-truth check: a raw socket connect to 1.1.1.1:443 with
        // [GROUND_TRUTH_TIMEOUT_MS] timeout. If the link works → the tunnel
        // is the broken layer, rotating won't help, suppress.
        if (probeGroundTruth()) {
            Log.i(TAG, "degrade ignored: ground-truth ok ($GROUND_TRUTH_HOST:$GROUND_TRUTH_PORT reachable < ${GROUND_TRUTH_TIMEOUT_MS}ms) — tunnel is slow but network is healthy, skipping rotation")
            firedThisSession = true
            return DeliberatelySilent("ground truth reachable — link is fine, not the tunnel")
        }

        // All gates pass → fire. Update bookkeeping BEFORE invoking the
        // callback, so a throwing callback still counts as a rotation.
        firedThisSession = true
        lastRotationMs.set(now)
        degradedSessionCounter.set(0L)  // reset — next streak starts fresh
        currentlyDegraded = false
        recoveryStartMs = 0L
        Log.w(TAG, "throughput degrade FIRING: ${avgBps / 1000} kbps over ${windowMs / 1000}s (${sampleCount} samples, ${sessionDegradeCount} consecutive sessions, ground-truth=fail)")
        // A throwing callback is only logged, and the outcome is still Emitted.
        try {
            onDegrade(avgBps, sampleCount)
        } catch (t: Throwable) {
            Log.w(TAG, "onDegrade callback threw: ${t.message}")
        }
        return Emitted("degrade reported — rotation requested")
    }

    /**
     * Public entry point for cumulative byte counters; lets [consumeStats]
     * do the work and logs a fired report.
     */
    fun onStats(uplinkBytes: Long, downlinkBytes: Long) {
        when (val outcome = consumeStats(uplinkBytes, downlinkBytes)) {
            is Emitted -> Log.i(TAG, outcome.reason)
            is DeliberatelySilent -> { /* steady-state stays quiet */ }
        }
    }

    /**
     * Blocking TCP-connect probe with a [GROUND_TRUTH_TIMEOUT_MS] connect
     * timeout. Returns true when the connect succeeds.
     */
    private fun probeGroundTruth(): Boolean {
        return try {
            // Given an IP literal, getByName only parses it.
            val addr = InetAddress.getByName(GROUND_TRUTH_HOST)
            Socket().use { sock ->
                sock.connect(InetSocketAddress(addr, GROUND_TRUTH_PORT), GROUND_TRUTH_TIMEOUT_MS)
                // connect throws on failure, so reaching this line means the connect succeeded.
                sock.isConnected
            }
        } catch (t: Throwable) {
            // Any failure, including one unrelated to the network, counts as unreachable, and that
            // lets the rotation fire.
            false  // timeout / refused / unreachable — all → not reachable
        }
    }
}
