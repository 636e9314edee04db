/*
 * Refreshes the subscription status without forcing it, then writes the snapshot's expiry text and
 * plan text into the settings screen.
 */
package app.ui.tasks

import com.fendanex.core.subscription.SubscriptionStatusStore
import com.fendanex.ui.SettingsActivity

/** Refresh subscription card with fresh plan/expiry. */
class SettingsStatusRefresher(private val activity: SettingsActivity) {
    suspend fun refresh() {
        val snap = SubscriptionStatusStore.refresh(activity.applicationContext,
            force = false,
        )
        activity.binding.tvLoginStatus.text = activity.formatExpiryStatus(snap)
        activity.binding.btnBuyNewSubscription.text = activity.formatPlan(snap)
    }
}
