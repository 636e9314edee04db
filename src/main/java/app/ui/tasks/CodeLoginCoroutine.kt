/*
 * Logs in with an account ID through AuthManager and ends the loading state. On success it
 * replaces the whole task with MainActivity; for each failure kind it shows the matching message
 * on the welcome screen.
 */
package app.ui.tasks

import android.content.Intent
import com.fendanex.R
import com.fendanex.data.api.AuthManager
import com.fendanex.ui.MainActivity
import com.fendanex.ui.WelcomeActivity

/**
 * Logs in with the entered account ID. On success, moves on to MainActivity;
 * otherwise shows the message matching the failure.
 */
suspend fun codeLoginCoroutine(activity: WelcomeActivity, accountId: String) { val result = AuthManager.loginWithAccountId(activity, accountId)
        // Loading ends before the result is checked, so the form is usable again after every
        // outcome, failures included.
        activity.setLoading(false)
        when (result) {
            is AuthManager.CodeLoginResult.Success -> {
                // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task,
                // so Back cannot return to the welcome screen.
                activity.startActivity(
                    Intent(activity, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                )
                activity.finish()
            }
            is AuthManager.CodeLoginResult.InvalidCode ->
                activity.showMessage(activity.getString(R.string.onboarding_code_not_found))
            is AuthManager.CodeLoginResult.RateLimited ->
                activity.showMessage(activity.getString(R.string.onboarding_code_rate_limited))
            is AuthManager.CodeLoginResult.NetworkError ->
                activity.showMessage(activity.getString(R.string.onboarding_code_network))
        } }
