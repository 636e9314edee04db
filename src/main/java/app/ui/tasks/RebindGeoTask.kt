package app.ui.tasks

import android.util.Log
import com.fendanex.core.engine.AIProtocolEngine
import com.fendanex.core.engine.MultihopController
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.core.server.ServerSelector
import com.fendanex.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Silent tunnel rebind for a geo-only change.
 *
 * Prefers the full `cachedConfigsAll` list and falls back to `cachedConfigs`
 * when it is missing. When no config is available or the coordinator refuses
 * the chain, the rebinding flag is cleared and the VPN is started again
 * visibly.
 */
internal suspend fun MainActivity.rebindForGeoChange(scope: CoroutineScope) {
    // The launching scope is no longer active; bail out without touching services.
    if (!scope.isActive) return
    // Chosen before the list check; with multihop enabled, this single config is the only one
    // connected.
    val best = AIProtocolEngine.getBestConfig(this)
    if (best == null) {
        // Every fallback path clears modeRebinding before calling startVpn.
        VpnSharedState.modeRebinding.value = false
        Log.w(
            "MainActivity",
            "rebindForGeoChange: no config for new country, falling back to visible reconnect",
        )
        startVpn()
        return
    }
    // Prefer the full list; the single list is the fallback.
    val allConfigs = AIProtocolEngine.cachedConfigsAll
        ?: AIProtocolEngine.cachedConfigs
    val preferredCountry = ServerSelector.getSelectedCountry(this)
    // Covers both caches being null as well as an empty list.
    if (allConfigs.isNullOrEmpty()) {
        VpnSharedState.modeRebinding.value = false
        Log.w(
            "MainActivity",
            "rebindForGeoChange: empty chain post-refresh, falling back to visible reconnect",
        )
        startVpn()
        return
    }
    Log.i(
        "MainActivity",
        "rebindForGeoChange: silent rebind via ${allConfigs.size} candidates " +
            "(preferredCountry=$preferredCountry)",
    )
    // The multihop branch always yields true, so only a refused connectChain reaches the visible
    // reconnect below.
    val ok = if (MultihopController.isEnabled(this)) {
        ProtocolCoordinator.connect(best)
        true
    } else {
        // With the cold-start fallback disallowed, a false result leads to startVpn below.
        ProtocolCoordinator.connectChain(
            configs = allConfigs,
            preferredCountry = preferredCountry,
            disallowColdStartFallback = true,
        )
    }
    if (!ok) {
        VpnSharedState.modeRebinding.value = false
        Log.w(
            "MainActivity",
            "rebindForGeoChange: connectChain refused, falling back to visible reconnect",
        )
        startVpn()
    }
}
