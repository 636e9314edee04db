/*
 * Fetches the referral summary, then either shares its URL or shows an error dialog with a single
 * OK button.
 */
package app.ui.tasks

import com.fendanex.R
import com.fendanex.data.api.ReferralManager
import com.fendanex.data.api.ReferralResult
import com.fendanex.ui.SettingsActivity

/** Referral share logic. */
class ReferralShareTask(private val activity: SettingsActivity) {
    suspend fun run() {
        val result = ReferralManager.fetchSummary(activity)
        // The when covers only Success and Failed, and the summary's share URL is read only on
        // Success.
        when (result) {
            is ReferralResult.Success -> {
                BrowserUtils.shareReferral(activity, result.summary.shareUrl)
            }
            ReferralResult.Failed -> {
                DialogFactory.showDialog(
                    activity = activity,
                    titleText = activity.getString(R.string.referral_error),
                    messageText = activity.getString(R.string.referral_error_detail),
                    positiveText = activity.getString(android.R.string.ok),
                )
            }
        }
    }
}
