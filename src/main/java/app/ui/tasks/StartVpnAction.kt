/*
 * Starts a VPN connection using the best config from AIProtocolEngine. If there is no config, it
 * records NO_CONFIG and moves the shared state to ERROR. If more than one config is cached and
 * multihop is off, it tries a chain over the whole pool. If the chain is refused, it falls back to
 * a single connect, which is also used in all other cases.
 */
package app.ui.tasks

import android.util.Log
import com.fendanex.core.engine.AIProtocolEngine
import com.fendanex.core.engine.MultihopController
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.core.server.ServerSelector
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ErrorReason
import com.fendanex.ui.MainActivity

internal suspend fun startVpnAction(activity: MainActivity) {
    val configs = AIProtocolEngine.getBestConfig(activity)
    if (configs == null) {
        Log.e(
            "MainActivity",
            "startVpn: AIProtocolEngine returned no config"
        )
        // The reason is set before the state, so code reacting to ERROR can already read it.
        VpnSharedState.lastErrorReason.value = ErrorReason.NO_CONFIG
        VpnSharedState.connectionState.value = ConnectionState.ERROR
        return
    }
    // The full cached list is preferred, with cachedConfigs as the fallback; both may be null.
    val pool = AIProtocolEngine.cachedConfigsAll ?: AIProtocolEngine.cachedConfigs
    val country = ServerSelector.getSelectedCountry(activity)

    // Use chain mode when more than one config is cached; otherwise connect directly.
    if (pool != null && pool.size > 1) {
        // Multihop mode connects to the best config directly, without a chain.
        if (MultihopController.isEnabled(activity)) {
            // With multihop enabled, even a multi-config pool gets a single connect.
            ProtocolCoordinator.connect(configs)
            return
        }
        // The chain gets the whole pool and the selected country, with ALPN disabled.
        val ok = ProtocolCoordinator.connectChain(
            configs = pool,
            country = country,
            disableALPN = true
        )
        // A false result means the chain was refused, so the best config is connected directly.
        if (!ok) {
            Log.w(
                "MainActivity",
                "startVpn: connectChain refused, falling back to single-shot"
            )
            ProtocolCoordinator.connect(configs)
        }
    } else {
        // Reached when the pool is null or holds at most one config.
        ProtocolCoordinator.connect(configs)
    }
}
