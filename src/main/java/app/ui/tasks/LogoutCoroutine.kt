package app.ui.tasks

import android.content.Intent
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.data.api.ApiClient
import com.fendanex.ui.SettingsActivity
import com.fendanex.ui.WelcomeActivity

/**
 * Disconnects, logs out on the server and returns to the welcome screen.
 */
class LogoutCoroutine(private val activity: SettingsActivity) {
    suspend fun run() {
        // Disconnect first; a failure here must not stop the logout.
        try {
            ProtocolCoordinator.disconnect(false)
        } catch (e: Exception) {
        }
        // Runs after the disconnect attempt, whether or not it succeeded.
        ApiClient.logoutAndRevoke(activity)

        val intent = Intent(activity, WelcomeActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK drops the whole back stack, so Back can't return to
            // settings.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        activity.startActivity(intent)
        activity.finish()
    }
}
