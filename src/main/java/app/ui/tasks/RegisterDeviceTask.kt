/*
 * Registers the device under deviceName and acts on the result, with no prior device listing or
 * reset.
 */
package app.ui.tasks

import com.fendanex.data.api.DeviceManager
import com.fendanex.ui.MainActivity

internal suspend fun MainActivity.registerDeviceTask(deviceName: String) {
    when (val result = DeviceManager.registerDevice(this, deviceName)) {
        is DeviceManager.RegisterResult.Success -> {
            updateConnectButtonAlpha()
            requestVpnPermission()
        }
        is DeviceManager.RegisterResult.LimitReached -> {
            retriesLeft = result.limit
            updateConnectButtonAlpha()
            MainActivity.showRetryCountdown(this)
        }
        else -> {
            // Any result other than Success or LimitReached still goes on to request VPN
            // permission.
            requestVpnPermission()
        }
    }
}
