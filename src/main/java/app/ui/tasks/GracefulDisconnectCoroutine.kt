package app.ui.tasks

import android.util.Log
import com.fendanex.core.subscription.SubscriptionStatusStore
import com.fendanex.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Waits 30 seconds after a graceful disconnect was scheduled, then stops the VPN
 * unless the cached subscription state is no longer data-plane blocked.
 */
suspend fun CoroutineScope.gracefulDisconnectCoroutine(activity: MainActivity) { delay(30000L)
                if (!isActive) return
                val recovered = SubscriptionStatusStore.cached(activity.applicationContext)?.state
                // A null cached state does not abort, so the VPN is still stopped.
                if (recovered != null && !SubscriptionStatusStore.isDataPlaneBlocked(recovered)) {
                    // State recovered — abort the disconnect.
                    Log.i("MainActivity", "graceful disconnect aborted — state recovered to $recovered")
                    return
                }
                Log.w("MainActivity", "graceful disconnect countdown elapsed — stopping VPN")
                // This job is still active here; clearing the reference lets the collector
                // schedule a new countdown.
                activity.stopTimerJob = null
                activity.stopVpn()
                // Set after stopping so the button reflects the block.
                activity.subscriptionBlocked = true
                activity.updateConnectButtonAlpha() }
