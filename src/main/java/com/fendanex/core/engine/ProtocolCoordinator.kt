package com.fendanex.core.engine

import android.content.Context
import android.util.Log
import com.fendanex.core.subscription.SubscriptionStatusStore
import com.fendanex.data.api.DeviceStatusStore
import com.fendanex.data.model.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives the connect negotiation walk:
 *
 *  - [kickWalkRevokePoll]: a bounded (≤2s) early revoke-poll that catches a revoked
 *    device before a walk that is bound to fail.
 *  - [scheduleSoftRetry]: a delayed re-walk that re-checks the same gates as auto-start
 *    before connecting again.
 */
object ProtocolCoordinator {

    /**
     * Early revoke-poll on the connect path, bounded to 2s by [withTimeoutOrNull].
     *
     * Fail-open: a timeout or any status other than one that triggers recognition lets the
     * walk continue. A recognised revocation goes straight to the revoked terminal state on
     * the main thread.
     */
    suspend fun kickWalkRevokePoll(ctx: Context) {
        // A timeout gives a null status, and null is still passed to the recognition check, so a
        // slow poll never blocks the walk.
        val status = withTimeoutOrNull(2_000L) { DeviceStatusStore.refresh(ctx) }?.status
        if (ProtocolCoordinator.earlyPollTriggersRecognition(status)) {
            Log.w("ProtocolCoordinator", "walk-revoke-poll -> REVOKED — cutting the walk, surfacing re-login")
            withContext(Dispatchers.Main.immediate) { ProtocolCoordinator.enterRevokedTerminal() }
        } else {
            // Any null status is logged as "timeout", including one where refresh itself returned
            // no status.
            Log.i("ProtocolCoordinator", "walk-revoke-poll -> ${status ?: "timeout"} — fail-open, walk continues")
        }
    }

    /**
     * Waits [delayMs], then re-walks via [beginConnect] unless the auto-start generation has
     * moved on, the cached device status is revoked (enters the revoked terminal state), or the
     * subscription gate blocks bring-up (goes DISCONNECTED).
     */
    suspend fun scheduleSoftRetry(
        delayMs: Long,
        walkFails: Int,
        myGen: Long,
        ctx: Context,
        cfg: ServerConfig,
    ) {
        Log.i("ProtocolCoordinator", "soft-retry re-walk scheduled in ${delayMs}ms (walk #$walkFails)")
        delay(delayMs)
        // The generation is checked after the delay, so a newer auto-start that began during the
        // wait drops this retry.
        if (ProtocolCoordinator.autoStartGen.get() != myGen) {
            Log.i("ProtocolCoordinator", "soft-retry superseded — dropping")
            return
        }
        // Re-check the cached revocation before a walk.
        if (DeviceStatusStore.cachedStatus(ctx) == DeviceStatusStore.Status.REVOKED) {
            // A cached revocation ends the retry here without polling again.
            withContext(Dispatchers.Main.immediate) { ProtocolCoordinator.enterRevokedTerminal() }
            return
        }
        // The cached subscription may have turned terminal after the original walk was kicked;
        // never re-walk then.
        if (SubscriptionStatusStore.bringUpVerdict(ctx) ==
            SubscriptionStatusStore.GateVerdict.BLOCKED
        ) {
            Log.w("ProtocolCoordinator", "soft-retry: subscription cached-terminal — refusing re-walk")
            withContext(Dispatchers.Main.immediate) {
                ProtocolCoordinator.applyState(
                    com.fendanex.data.model.ConnectionState.DISCONNECTED,
                    true,
                )
            }
            return
        }
        // The generation is read again here because it can change between the check after the
        // delay and this switch to the main thread; the connection state is also read here.
        withContext(Dispatchers.Main.immediate) {
            // Re-check the generation and the current connection state on the main thread.
            val go =
                com.fendanex.core.engine.softRetryShouldProceed(
                    myGen,
                    ProtocolCoordinator.autoStartGen.get(),
                    VpnSharedState.connectionState.value,
                )
            if (go) ProtocolCoordinator.beginConnect(ctx, cfg)
        }
    }
}
