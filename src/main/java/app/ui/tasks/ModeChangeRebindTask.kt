package app.ui.tasks

import android.util.Log
import com.fendanex.core.engine.MultihopController
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.data.model.ServerConfig
import com.fendanex.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Executes the actual rebind action for runtime mode changes.
 *
 * With multihop enabled only the first config is connected; otherwise the
 * whole list goes to `connectChain` without the cold-start fallback. A
 * refused chain clears the rebinding flag and starts the VPN again.
 */
internal suspend fun MainActivity.modeChangeRebind(
    scope: CoroutineScope,
    allConfigs: List<ServerConfig>,
    preferredCountry: String?,
) {
    // The launching scope is no longer active; bail out without touching services.
    if (!scope.isActive) return
    val ok = if (MultihopController.isEnabled(this)) {
        // first() throws NoSuchElementException on an empty list, so callers must pass at least
        // one config here.
        ProtocolCoordinator.connect(allConfigs.first())
        true
    } else {
        ProtocolCoordinator.connectChain(
            configs = allConfigs,
            preferredCountry = preferredCountry,
            disallowColdStartFallback = true,
        )
    }
    // The multihop branch always yields true, so only a refused chain reaches this fallback.
    if (!ok) {
        VpnSharedState.modeRebinding.value = false
        Log.w("MainActivity", "rebindForModeChange: connectChain refused, full reconnect")
        startVpn()
    }
}
