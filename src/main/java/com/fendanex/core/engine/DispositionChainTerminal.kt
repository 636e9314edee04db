package com.fendanex.core.engine

import android.content.Context
import android.util.Log
import com.fendanex.core.engine.ProtocolCoordinator.autoStartGen
import com.fendanex.core.engine.ProtocolCoordinator.cancelSoftRetry
import com.fendanex.core.engine.ProtocolCoordinator.scheduleSoftRetry
import com.fendanex.data.api.DeviceStatusStore

private const val TAG = "ProtocolCoordinator"
private const val SOFT_RETRY_WALK_CEILING = 6

private suspend fun dispositionChainTerminal(
    ctx: Context,
    reason: String,
    walkFails: Int,
    dispositionGen: Long,
) {
    val ds = DeviceStatusStore.refresh(ctx)
    when {
        // Revocation is checked first, so a revoked device never reaches the soft-retry branch.
        ds.isRevoked -> {
            Log.w(TAG, "walk terminal ($reason): device-status REVOKED (${ds.reason}) — re-login required")

            // Bumping autoStartGen and cancelling the soft retry stop further automatic attempts
            // for a revoked device.
            autoStartGen.incrementAndGet()
            cancelSoftRetry()
            VpnSharedState.lastErrorReason.value =
                com.fendanex.data.model.ErrorReason.DEVICE_REVOKED
        }
        // Unknown status retries like active; walks 0 through 5 retry, and at 6 the chain stops.
        walkFails < SOFT_RETRY_WALK_CEILING -> {
            Log.i(TAG, "walk terminal ($reason): device active/unknown (walk #$walkFails) — soft-retry")
            scheduleSoftRetry(ctx, walkFails, dispositionGen)
        }
        else -> {
            Log.w(TAG, "walk terminal ($reason): device active/unknown, ceiling ($walkFails) reached — stop")
        }
    }
}
