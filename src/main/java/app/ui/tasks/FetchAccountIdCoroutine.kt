package app.ui.tasks

import android.view.View
import com.fendanex.R
import com.fendanex.data.api.AuthManager
import com.fendanex.ui.SettingsActivity

private suspend fun SettingsActivity.fetchAccountIdCoroutine() {
        // Only Ok fills in the ID, hides the status line and shows the actions. The other results
        // only change the status text, and only Error also shows retry.
        when (val result = AuthManager.fetchAccountId(this)) {
            is AuthManager.AccountIdResult.Ok -> {
                binding.accountIdText.text = result.code
                binding.accountIdText.visibility = View.VISIBLE
                binding.accountIdStatus.visibility = View.GONE
                binding.accountIdActions.visibility = View.VISIBLE
                setupAccount(result.telegramUsername)
            }
            is AuthManager.AccountIdResult.Legacy -> {
                binding.accountIdStatus.text = getString(R.string.link_via_telegram)
            }
            is AuthManager.AccountIdResult.Unauthorized -> {
                binding.accountIdStatus.text = getString(R.string.unauthorized)
            }
            is AuthManager.AccountIdResult.Error -> {
                binding.accountIdStatus.text = getString(R.string.account_error)
                binding.accountIdRetry.visibility = View.VISIBLE
            }
        }
}
