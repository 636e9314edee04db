package com.fendanex.core.engine

import android.util.Log

import com.fendanex.core.engine.ProtocolCoordinator.appContext
import com.fendanex.core.engine.ProtocolCoordinator.armedDownlink
import com.fendanex.core.engine.ProtocolCoordinator.dispositionChainTerminal
import com.fendanex.core.engine.ProtocolCoordinator.earlyRevokePollTriggersTerminal
import com.fendanex.core.engine.ProtocolCoordinator.emitArmDeathRow
import com.fendanex.core.engine.ProtocolCoordinator.healthCheckFailCount
import com.fendanex.core.engine.ProtocolCoordinator.isScreenOn
import com.fendanex.core.engine.ProtocolCoordinator.lastHealthDecisionAtMs
import com.fendanex.core.engine.ProtocolCoordinator.lastHealthDownlink
import com.fendanex.core.engine.ProtocolCoordinator.lastHealthUplink
import com.fendanex.core.engine.ProtocolCoordinator.lastTrafficSeenAtMs
import com.fendanex.core.engine.ProtocolCoordinator.sessionDownBytes
import com.fendanex.core.engine.ProtocolCoordinator.sessionUpBytes
import com.fendanex.core.engine.ProtocolCoordinator.strangleTicks
import com.fendanex.core.engine.ProtocolCoordinator.tryAdvanceChain
import com.fendanex.data.model.ConnectionState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Suppress("CognitiveComplexMethod", "CyclomaticComplexMethod")
internal suspend fun CoroutineScope.healthCheckerLoop() {
    while (isActive) {
        // A missing context ends the loop for good rather than skipping one tick.
        val ctx = appContext ?: return
        delay(healthProbeIntervalMs(isScreenOn(ctx)))
        // The delay comes first, so even a skipped tick waits one full interval.
        if (VpnSharedState.connectionState.value != ConnectionState.CONNECTED) continue

        val down = sessionDownBytes()
        val up = sessionUpBytes()
        val now = System.currentTimeMillis()
        val downDelta = down - lastHealthDownlink
        val upDelta = up - lastHealthUplink

        // A strangled tick is only logged and counted; it never mutates
        // VpnSharedState. The liveness probe below remains the single teardown gate.
        if (tickLooksStrangled(downDelta, upDelta)) {
            strangleTicks++
            Log.w("ProtocolCoordinator", "health-tick: demand going unanswered (down=$downDelta up=$upDelta) — strangled tick " +
                "$strangleTicks/3")
            if (strangleTicks >= 3) {
                Log.w("ProtocolCoordinator", "health-tick: $strangleTicks consecutive strangled ticks " +
                    "(down=$downDelta up=$upDelta) — NOT a teardown; the probe remains the only teardown gate")
                // Resetting after the third makes the warning repeat every third consecutive
                // strangled tick instead of on every tick.
                strangleTicks = 0
            }
        } else {
            strangleTicks = 0
        }

        if (trafficMaySilenceProbe(downDelta, upDelta)) {
            // Traffic that may silence the probe skips it and counts the tick as healthy.
            lastHealthDownlink = down
            lastHealthUplink = up
            healthCheckFailCount = 0
            lastTrafficSeenAtMs = now
            lastHealthDecisionAtMs = now
            continue
        }

        // Baselines move before the probe, so the next tick's deltas count only bytes seen after
        // this point, whatever the verdict.
        lastHealthDownlink = down
        lastHealthUplink = up
        val verdict = EngineIpc.probe()
        // Dead and Unknown both become -1, so healthTickDecision treats them alike.
        val lat = when (verdict) {
            is ProbeVerdict.Alive -> verdict.rttMs
            is ProbeVerdict.Dead, is ProbeVerdict.Unknown -> -1L
        }
        val decision = healthTickDecision(lat)
        // How many failed probes declare death depends on whether the armed
        // window has delivered any downlink bytes yet.
        val failsToDeclareDead = probeFailsToDeclareDead(down > armedDownlink)
        // A fresh timestamp is taken because the probe may take a while; `now` stays the pre-probe
        // time used for lastTrafficSeenAtMs.
        val outcome = applyHealthTick(
            decision, healthCheckFailCount, System.currentTimeMillis(),
            failsToDeclareDead,
        )
        lastHealthDecisionAtMs = outcome.reportedAtMs
        healthCheckFailCount = outcome.failCount
        if (outcome.decision == HealthTickDecision.ALIVE_PROBED) {
            Log.i("ProtocolCoordinator", "health-tick: probe OK ${lat}ms")
        }
        if (outcome.decision == HealthTickDecision.ALIVE_PROBED) {
            lastTrafficSeenAtMs = now
        } else if (outcome.decision == HealthTickDecision.DEAD_TICK) {
            Log.w("ProtocolCoordinator", "tunnel health probe FAIL #$healthCheckFailCount (latency=-1)")
            // Runs only when the streak is exactly at two, so the revoke poll happens at most once
            // per failure streak; if it reports a terminal state the loop ends.
            if (healthCheckFailCount == 2 && earlyRevokePollTriggersTerminal(ctx)) {
                return
            }
            if (outcome.deathReached) {
                healthCheckFailCount = 0
                Log.w("ProtocolCoordinator", "tunnel health probe: ${outcome.failCount} consecutive fail(s) — chain advance" +
                    if (down > armedDownlink) "" else " (arm never delivered a byte — one miss is enough)")
                emitArmDeathRow("tunnel_health_probe_failed")
                if (!tryAdvanceChain("tunnel_health_probe_failed")) {
                    Log.w("ProtocolCoordinator", "tunnel health probe: chain advance refused — terminal disposition")
                    dispositionChainTerminal("tunnel_health_probe_failed", true)
                }
                // This coroutine stops after the chain advance or terminal disposition; no further
                // ticks run here.
                return
            }
        }
    }
}
