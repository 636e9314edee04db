package app.ui.tasks

import android.widget.Toast
import com.fendanex.R
import com.fendanex.data.api.DeviceManager
import com.fendanex.ui.MainActivity

/**
 * Sequential register flow:
 *
 *   1. `listDevices()`; if it fails, a toast is shown and nothing else runs.
 *   2. If our stored id is present in the backend's device list ->
 *          just [DeviceManager.clearRegistration] (local-only drop).
 *   3. Otherwise [DeviceManager.fullReset].
 *   4. [DeviceManager.registerDevice] -> Success / LimitReached / other.
 */
suspend fun MainActivity.deviceRegisterTask(deviceName: String) {
    // A null device list ends the flow here, so neither the reset nor the registration runs after
    // a failed lookup.
    val listed = DeviceManager.listDevices(this) ?: run {
        Toast.makeText(this, R.string.toast_registration_failed, Toast.LENGTH_SHORT).show()
        return
    }
    val storedId = DeviceManager.peekDeviceId(this)
    // A missing stored id counts as not active, which leads to the full reset below.
    val activeOnBackend = storedId != null && listed.devices.any { it.deviceId == storedId }
    if (activeOnBackend) {
        // Our id is still active on the backend: drop only the local registration.
        DeviceManager.clearRegistration(this)
    } else {
        // Stale or absent id: reset both the backend tokens and the local cache.
        DeviceManager.fullReset(this)
    }
    when (val result = DeviceManager.registerDevice(this, deviceName)) {
        is DeviceManager.RegisterResult.Success -> {
            requestVpnPermission()
        }
        is DeviceManager.RegisterResult.LimitReached -> {
            // The result's limit becomes retriesLeft before the button alpha and countdown are
            // updated.
            retriesLeft = result.limit
            updateConnectButtonAlpha()
            MainActivity.showRetryCountdown(this)
        }
        else -> Toast.makeText(this, R.string.toast_registration_failed, Toast.LENGTH_SHORT).show()
    }
}
