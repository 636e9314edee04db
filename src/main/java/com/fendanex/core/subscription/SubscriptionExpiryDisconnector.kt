package com.fendanex.core.subscription

import android.content.Context

/**
 * Detects transitions of the subscription state into one where the data
 * plane is blocked while the VPN tunnel is active.
 *
 * Detection is pure — see [shouldGracefullyDisconnect].
 */
object SubscriptionExpiryDisconnector {

    private const val TAG = "SubExpiryDisconnect"
    private const val CHANNEL_ID = "fendanex_subscription"
    private const val NOTIFICATION_ID = 22863
    const val COUNTDOWN_MS = 30_000L

    /**
     * Returns true iff the **VPN is currently active**, the new
     * subscription state would block the data plane and the previous
     * state (if any) did not.
     */
    fun shouldGracefullyDisconnect(
        prev: SubscriptionStatusStore.State?,
        next: SubscriptionStatusStore.State,
        vpnActive: Boolean,
    ): Boolean {
        // With the tunnel down there is nothing to disconnect, whatever the state.
        if (!vpnActive) return false
        val nextBlocked = SubscriptionStatusStore.isDataPlaneBlocked(next)
        // A null prev, meaning no earlier state, counts as a transition whenever next is blocked.
        if (!nextBlocked) return false
        // Already blocked in the previous state → not a new transition.
        if (prev != null && SubscriptionStatusStore.isDataPlaneBlocked(prev)) return false
        return true
    }

    /** Currently a no-op. */
    fun notifyDisconnecting(context: Context) {
    }
}
