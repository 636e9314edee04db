/*
 * Loads the account id through AuthManager and updates the settings screen for the results Ok,
 * Legacy, Unauthorized and Error. On Ok the code goes into tvTrafficLimit, tvTrafficUsed is
 * hidden, btnPlanDetails is shown and setupAccount receives the Telegram username. The other
 * results only write a message into tvTrafficUsed, and Error also shows btnManageSubscription.
 */
package app.ui.tasks

import android.view.View
import com.fendanex.R
import com.fendanex.data.api.AuthManager
import com.fendanex.ui.SettingsActivity

internal suspend fun SettingsActivity.fetchAccountIdCoroutine() {
        when (val result = AuthManager.fetchAccountId(this)) {
            is AuthManager.AccountIdResult.Ok -> {
                binding.tvTrafficLimit.text = result.code
                binding.tvTrafficLimit.visibility = View.VISIBLE
                binding.tvTrafficUsed.visibility = View.GONE
                binding.btnPlanDetails.visibility = View.VISIBLE
                setupAccount(result.telegramUsername)
            }
            is AuthManager.AccountIdResult.Legacy -> {
                binding.tvTrafficUsed.text = getString(R.string.link_via_telegram)
            }
            is AuthManager.AccountIdResult.Unauthorized -> {
                binding.tvTrafficUsed.text = getString(R.string.unauthorized)
            }
            is AuthManager.AccountIdResult.Error -> {
                binding.tvTrafficUsed.text = getString(R.string.account_error)
                binding.btnManageSubscription.visibility = View.VISIBLE
            }
        }
}
