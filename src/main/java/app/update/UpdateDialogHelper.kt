/*
 * Shows the result of a cached update check to the user. A forced update opens a dialog whose
 * confirm action starts the download through UpdateUiHelper. Any other result shows an indefinite
 * Snackbar whose action is handled by SettingsClickListener. When the check returns null, nothing
 * is shown.
 */
package app.update

import app.ui.tasks.DialogFactory
import com.google.android.material.snackbar.Snackbar
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fendanex.R

object UpdateDialogHelper {
    /**
     * Suspends while the cached check runs, so it must be called from a coroutine.
     */
    suspend fun showUpdateDialog(activity: AppCompatActivity) {
        val result = UpdateChecker.checkForUpdateCached(activity) ?: return

        if (result.forceUpdate) {
            val title = activity.getString(R.string.update_force_title)
            var message = activity.getString(R.string.update_force_message, result.latestVersionName)
            val s = result.releaseNotes
            // Blank or missing notes are skipped; otherwise they follow a blank line, e.g.
            // "Version 2.1 is required\n\nFixes crash".
            if (s != null && !s.isBlank()) {
                val sb = StringBuilder()
                sb.append(message).append("\n\n").append(s)
                message = sb.toString()
            }
            DialogFactory.showDialog(
                activity,
                title,
                message,
                activity.getString(R.string.update_action),
                { UpdateUiHelper.startDownload(activity, result) },
                activity.getString(android.R.string.cancel),
                null
            )
        } else {
            // Without a content view, no Snackbar appears.
            var view: View? = activity.findViewById(android.R.id.content)
            if (view != null) {
                val message = activity.getString(R.string.update_available_message, result.latestVersionName)

                // LENGTH_INDEFINITE keeps the bar visible until it is dismissed or its action is
                // tapped.
                Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                    .setAction(activity.getText(R.string.update_action), SettingsClickListener(activity, 0, result))
                    .show()
            }
        }
    }
}
