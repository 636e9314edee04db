/*
 * Routes a click to one of three actions picked by the integer kind. Kind 0 starts a download of
 * the UpdateInfo payload. Kind 1 asks for confirmation before unlinking a device. Any other kind
 * forwards the click to a nested listener and then dismisses a snackbar. Receiver and payload are
 * untyped, so each branch casts them, and a pair that doesn't match the kind throws
 * ClassCastException on click.
 */
package app.update

import app.ui.tasks.DialogFactory
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.fendanex.R
import com.fendanex.data.model.DeviceListItem
import com.fendanex.ui.SettingsActivity

/** Click listener whose [kind] selects which action is performed. */
class SettingsClickListener(
    val receiver: Any,
    val kind: Int,
    val payload: Any
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                UpdateUiHelper.startDownload(receiver as AppCompatActivity, payload as UpdateInfo)
            }

            1 -> {
                val activity = receiver as SettingsActivity
                val item = payload as DeviceListItem
                // Fall back to the device type when no usable name is set
                val deviceName = item.deviceName?.takeIf { !it.isBlank() } ?: item.deviceType
                val title = activity.getString(R.string.unlink_device_title)
                // The resolved name fills the message's format argument, so a whitespace-only name
                // shows the device type instead.
                val message = activity.getString(R.string.unlink_device_message, deviceName)
                val confirmLabel = activity.getString(R.string.unlink_device_confirm)
                val cancelLabel = activity.getString(R.string.unlink_cancel)
                // Only the confirm button gets a callback, SettingsCallback with action 2; cancel
                // passes null.
                DialogFactory.showDialog(
                    activity,
                    title,
                    message,
                    confirmLabel,
                    SettingsCallback(activity, item, 2),
                    cancelLabel,
                    null
                )
            }

            else -> {
                // The nested listener's click runs first, and only then is target.dismiss() called.
                val target: BaseTransientBottomBar<*> = receiver as Snackbar
                (payload as SettingsClickListener).onClick(view)
                target.dismiss()
            }
        }
    }
}
