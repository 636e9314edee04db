package app.update

import androidx.lifecycle.lifecycleScope
import app.ui.tasks.RevokeDeviceCoroutine
import com.fendanex.data.model.DeviceListItem
import com.fendanex.ui.SettingsActivity
import kotlinx.coroutines.launch

/** Confirm action of the unlink-device dialog: revokes [item] in the activity's scope. */
class SettingsCallback(
    private val activity: SettingsActivity,
    private val item: DeviceListItem,
    @Suppress("unused") private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch { RevokeDeviceCoroutine(activity, item).run() }
    }
}
