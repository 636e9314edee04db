/*
 * Fetches the referral summary and shares its URL when the fetch succeeds. Otherwise it shows an
 * error dialog with an OK button.
 */
package app.ui.tasks

import com.fendanex.R
import com.fendanex.data.api.ReferralManager
import com.fendanex.data.api.ReferralResult
import com.fendanex.ui.MainActivity

internal suspend fun referralShareAction(activity: MainActivity) {
    when (val r = ReferralManager.fetchSummary(activity)) {
        is ReferralResult.Success -> {
            BrowserUtils.shareReferral(activity, r.summary.shareUrl)
        }
        // Failed is matched by equality, so it is a single object carrying no details.
        ReferralResult.Failed -> {
            DialogFactory.showDialog(
                activity,
                activity.getString(R.string.dialog_title_error),
                activity.getString(R.string.toast_device_not_ready),
                activity.getString(android.R.string.ok)
            )
        }
    }
}
