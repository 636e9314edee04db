/*
 * Routes clicks on the settings screen by the mode fixed at construction. Modes 0 and 2 copy the
 * text of tvTrafficLimit to the clipboard, 1 reloads traffic, and 3 and 4 start coroutines on the
 * activity's lifecycle scope. Any other value closes the activity. Coroutines launched there are
 * cancelled together with that scope.
 */
package app.ui.tasks

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fendanex.R
import com.fendanex.ui.SettingsActivity
import kotlinx.coroutines.launch

class SettingsClickListener(
    private val activity: SettingsActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                val code = activity.binding.tvTrafficLimit.text?.toString().orEmpty()
                // Blank or missing text copies nothing and shows no toast.
                if (!code.isBlank()) {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("Beacon", code)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // From Android 13 the clip is flagged as sensitive so the system can hide
                        // its content in clipboard previews.
                        clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                    }
                    clipboard.setPrimaryClip(clip)
                    // Android 13+ shows its own confirmation for clipboard writes
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        Toast.makeText(activity, R.string.settings_crash_reporting_log_copied, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            1 -> activity.refreshTraffic()
            2 -> {
                val code = activity.binding.tvTrafficLimit.text?.toString().orEmpty()
                if (!code.isBlank()) {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("Beacon", code)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                    }
                    clipboard.setPrimaryClip(clip)
                    // Unlike mode 0, this toast appears on every Android version.
                    Toast.makeText(activity, R.string.clipboard_copied, Toast.LENGTH_LONG).show()
                }
                // The custom tab opens whether or not anything was copied.
                BrowserUtils.openCustomTab(activity, "https://app.example/account")
            }
            // Modes 3 and 4 return at once; the coroutine runs its work after onClick has ended.
            3 -> activity.lifecycleScope.launch { settingsUnlinkTelegramCoroutine(activity) }
            4 -> activity.lifecycleScope.launch { activity.linkTelegramCoroutine() }
            else -> activity.finish()
        }
    }
}
