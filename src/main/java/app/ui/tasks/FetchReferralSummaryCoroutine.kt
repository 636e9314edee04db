/*
 * Suspends while ReferralManager fetches the referral summary, passing this settings activity as
 * its context.
 */
package app.ui.tasks

import com.fendanex.data.api.ReferralManager
import com.fendanex.ui.SettingsActivity

internal suspend fun SettingsActivity.fetchReferralSummaryCoroutine() {
        ReferralManager.fetchSummary(this@fetchReferralSummaryCoroutine)
}
