/*
 * Registers the device under the given name and updates the main screen from the result: a limit
 * result stores the limit in retriesLeft, and a success may rebuild the tunnel.
 */
package app.ui.tasks

import android.util.Log
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.data.api.DeviceManager
import com.fendanex.ui.MainActivity

/** Register device with API. */
class DeviceRegistrar(private val activity: MainActivity, private val deviceName: String) {
    suspend fun register() {
        // Any result other than LimitReached and Success falls to the empty else branch and leaves
        // the screen unchanged.
        when (val result = DeviceManager.registerDevice(activity, deviceName)) {
            is DeviceManager.RegisterResult.LimitReached -> {
                activity.retriesLeft = result.limit
                activity.updateConnectButtonAlpha()
            }
            is DeviceManager.RegisterResult.Success -> {
                activity.updateConnectButtonAlpha()
                val state = VpnSharedState.connectionState.value
                if (DeviceManager.shouldRebuildOnFreshRegister(
                        result.idempotent, state)
                ) {
                    Log.i("MainActivity", "fresh register while $state" +
                        " — rebuilding tunnel with per-device sub",
                    )
                    // The disconnect, with forced interface teardown, runs before startVpn, so the
                    // new start follows the old tunnel's shutdown.
                    ProtocolCoordinator.disconnect(forceInterfaceTeardown = true)
                    activity.startVpn()
                }
            }
            else -> {}
        }
    }
}
