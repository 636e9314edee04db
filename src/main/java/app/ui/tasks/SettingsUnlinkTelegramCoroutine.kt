package app.ui.tasks

import android.widget.Toast
import com.fendanex.R
import com.fendanex.data.api.AuthManager
import com.fendanex.ui.SettingsActivity

/** Unlinks Telegram from the account and reports the result with a toast. */
suspend fun settingsUnlinkTelegramCoroutine(activity: SettingsActivity) {
    val removed = AuthManager.unlinkTelegram(activity)
    if (removed) {
        // Only a successful unlink clears the account section; on failure it is left as it was.
        activity.setupAccount(null)
        Toast.makeText(activity, R.string.telegram_unlinked, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_SHORT).show()
    }
}
