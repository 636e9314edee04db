/*
 * Asks DeviceManager to revoke one device and reports the outcome in a toast. Success and Refused
 * both reload the list through refreshServers, while Failed only shows a short error and leaves
 * the list as it is.
 */
package app.ui.tasks

import android.widget.Toast
import com.fendanex.R
import com.fendanex.data.api.DeviceManager
import com.fendanex.data.model.DeviceListItem
import com.fendanex.ui.SettingsActivity

/**
 * Revokes a device server-side and refreshes the list.
 */
class RevokeDeviceCoroutine(
    private val activity: SettingsActivity,
    private val item: DeviceListItem
) {
    suspend fun run() {
        when (val result = DeviceManager.revokeDevice(activity, item.deviceId)) {
            is DeviceManager.RevokeResult.Success -> {
                // The server's active-session warning, when present, replaces the generic revoked
                // message.
                val message = result.response.activeSessionWarning
                    ?: activity.getString(R.string.device_revoked_short)
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                activity.refreshServers()
            }
            is DeviceManager.RevokeResult.Refused -> {
                // Refused shows the detail text carried by the result.
                Toast.makeText(activity, result.detail, Toast.LENGTH_LONG).show()
                activity.refreshServers()
            }
            DeviceManager.RevokeResult.Failed -> {
                Toast.makeText(activity, R.string.device_manager_error, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
