/*
 * Forwards every connection state from VpnSharedState to MainActivity.applyConnectionState.
 */
package app.ui.tasks

import com.fendanex.core.engine.VpnSharedState
import com.fendanex.ui.MainActivity
import kotlinx.coroutines.flow.collectLatest

suspend fun connectionStateWatcher(activity: MainActivity) { // Connection state
            // collectLatest cancels any handling still running when a newer state arrives.
            VpnSharedState.connectionState.collectLatest { value ->
                activity.applyConnectionState(value)
            } }
