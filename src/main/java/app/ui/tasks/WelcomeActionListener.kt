/*
 * Handles clicks for three welcome-screen buttons, chosen by action: 0 opens a Telegram link, 1
 * validates the entered code and starts login, and any other value opens a custom tab for account
 * creation.
 */
package app.ui.tasks

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.fendanex.R
import com.fendanex.ui.WelcomeActivity
import kotlinx.coroutines.launch

/**
 * Click handler for WelcomeActivity's buttons; [action] selects which one.
 */
class WelcomeActionListener(private val activity: WelcomeActivity,
    private val action: kotlin.Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> BrowserUtils.openTelegramLink(activity, "https://t.me/DemoVpnHelper/app")
            1 -> {
                // A missing text gives an empty string, which then fails the 16-digit check.
                val accountId = activity.binding.codeInput.text?.toString()?.trim().orEmpty()
                // Only the digits are counted; exactly 16 are required.
                val digitsOnly = accountId.filter { it.isDigit() }
                // Separators are ignored when counting. For example, "1234 5678 9012 3456" passes,
                // yet the trimmed text with its spaces is what goes to the login call.
                if (digitsOnly.length != 16) {
                    activity.showMessage(activity.getString(R.string.onboarding_code_invalid))
                } else {
                    // codeLoginCoroutine turns loading off again.
                    activity.setLoading(true)
                    activity.lifecycleScope.launch { codeLoginCoroutine(activity, accountId) }
                }
            }
            else -> BrowserUtils.openCustomTab(activity, "https://vpn-provider.example/auth/create")
        }
    }
}
