package vpn.viewmodel

import com.fendanex.core.engine.VpnSharedState
import com.fendanex.data.api.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

// Collectors VpnViewModel launches in its scope: while the view
// model lives, each keeps its part of the UI state in step with a shared flow.

/** Auth state into the UI state through [AuthStateCollector]. */
class AuthCollector(private val viewModel: VpnViewModel) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = AuthManager.authState.collect(AuthStateCollector(viewModel))
}

/** The silent mode-rebind flag. */
class ModeRebindingCollector(private val viewModel: VpnViewModel) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        VpnSharedState.modeRebinding.collect { v -> viewModel.state.update { it.copy(modeRebinding = v) } }
}

/** Whether the secure token storage fell back to a degraded mode. */
class PersistenceCollector(private val viewModel: VpnViewModel) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        AuthManager.persistenceDegraded.collect { v -> viewModel.state.update { it.copy(persistenceDegraded = v) } }
}
