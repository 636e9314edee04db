/*
 * Requests a Telegram link URL from AuthManager and opens it with openTelegramLink; a null result
 * shows the server-error toast instead.
 */
package app.ui.tasks

import com.fendanex.R
import com.fendanex.data.api.AuthManager
import com.fendanex.ui.SettingsActivity
import android.widget.Toast

internal suspend fun SettingsActivity.linkTelegramCoroutine() {
    val url = AuthManager.initiateTelegramLink(this)
    if (url != null) {
        BrowserUtils.openTelegramLink(this, url)
    } else {
        Toast.makeText(this, R.string.error_server, Toast.LENGTH_SHORT).show()
    }
}
