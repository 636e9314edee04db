package com.fendanex.core.subscription

import com.fendanex.core.subscription.SubscriptionStatusStore.State

/**
 * Whether the subscription strip should be shown: always for EXPIRED / NO_SUBSCRIPTION, for
 * EXPIRING_SOON / GRACE_PERIOD unless the plan is TRIAL, and never for any other or a null state.
 */
fun subscriptionStripWarranted(plan: String?, state: State?): Boolean {
    // Handles null before the when, so the when works on a non-null State.
    if (state == null) return false
    return when (state) {
        State.EXPIRED, State.NO_SUBSCRIPTION -> true
        // The match ignores case; a null plan is not TRIAL, so the strip shows.
        State.EXPIRING_SOON, State.GRACE_PERIOD -> !"TRIAL".equals(plan, ignoreCase = true)
        else -> false
    }
}
