package app.ui.tasks

import com.fendanex.core.engine.VpnSharedState
import com.fendanex.ui.MainActivity
import kotlinx.coroutines.flow.collectLatest

/**
     * Observe the typed error reason for specialised recovery actions.
     */
    suspend fun lastErrorReasonCoroutine(activity: MainActivity) { VpnSharedState.lastErrorReason.collectLatest { reason ->
            handleErrorReason(reason, activity)
    } }
