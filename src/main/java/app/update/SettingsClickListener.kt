package app.update

import T0.DialogFactory
import android.view.View
import com.fendanex.data.model.DeviceListItem
import com.fendanex.ui.SettingsActivity

/** Click listener whose [kind] selects which action is performed. */
class SettingsClickListener(
    val receiver: Any,
    val kind: Int,
    val payload: Any
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Each kind assumes particular receiver and payload types; a mismatched combination throws
        // ClassCastException on click.
        when (kind) {
            0 -> {
                UpdatePrompt.onUpdateClick(receiver as h.i, payload as UpdateInfo)
            }

            1 -> {
                val activity = receiver as SettingsActivity
                val item = payload as DeviceListItem
                // Fall back to the device type when no usable name is set
                val deviceName = item.deviceName?.takeIf { !it.isBlank() } ?: item.deviceType
                val title = activity.getString(2131755097)
                val message = activity.getString(2131755096, deviceName)
                val confirmLabel = activity.getString(2131755098)
                val cancelLabel = activity.getString(2131755093)
                // A null is passed where the cancel action would go.
                DialogFactory.showConfirmDialog(
                    activity,
                    title,
                    message,
                    confirmLabel,
                    SettingsCallback(activity, item, 2),
                    cancelLabel,
                    null,
                    896
                )
            }

            else -> {
                // The nested listener's click runs first, and only then is target.a(1) called.
                val target: t1.i = receiver as t1.j
                (payload as SettingsClickListener).onClick(view)
                target.a(1)
            }
        }
    }
}
