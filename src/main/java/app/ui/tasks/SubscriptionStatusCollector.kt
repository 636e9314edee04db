/*
 * Handles subscription snapshots for MainActivity. Every emission refreshes the banner. A snapshot
 * with a state is compared with the previous state while VPN activity is checked, and this may
 * start a 30-second graceful-disconnect job. The job is stored in activity.stopTimerJob, which
 * gracefulDisconnectCoroutine clears when it stops the VPN.
 */
package app.ui.tasks

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.core.subscription.SubscriptionExpiryDisconnector
import com.fendanex.core.subscription.SubscriptionStatusStore
import com.fendanex.data.model.ConnectionState
import com.fendanex.ui.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Reacts to subscription snapshots: refreshes the banner and, when
 * [SubscriptionExpiryDisconnector.shouldGracefullyDisconnect] says so while the
 * tunnel is CONNECTED or PAUSED, schedules a graceful disconnect unless one is
 * already running. [stateRef] keeps the previously seen state.
 */
class SubscriptionStatusCollector(private val activity: MainActivity, private val stateRef: Ref.ObjectRef<SubscriptionStatusStore.State?>) : FlowCollector<SubscriptionStatusStore.Snapshot?> {
            override suspend fun emit(snapshot: SubscriptionStatusStore.Snapshot?) {
                activity.updateBanner()
                // A null snapshot or null state returns before stateRef is written, so the stored
                // previous state stays the last non-null one.
                val newState = snapshot?.state ?: return
                val previous = stateRef.element
                // Only CONNECTED and PAUSED count as active. Any other state passes false to the
                // disconnect check.
                val vpnActive = VpnSharedState.connectionState.value.let {
                    it == ConnectionState.CONNECTED || it == ConnectionState.PAUSED
                }
                if (SubscriptionExpiryDisconnector.shouldGracefullyDisconnect(previous, newState, vpnActive)) {
                        val existing = activity.stopTimerJob
                        // A new timer starts only when none exists or the old one has finished or
                        // been cancelled. For example, two triggering snapshots ten seconds apart
                        // give a single countdown.
                        if (existing == null || !existing.isActive) {
                            Log.w("MainActivity", "subscription $previous→$newState while VPN active — graceful disconnect in 30s")
                            SubscriptionExpiryDisconnector.notifyDisconnecting(activity.applicationContext)
                            // The job runs in lifecycleScope, so it is cancelled if the activity
                            // is destroyed.
                            activity.stopTimerJob = activity.lifecycleScope.launch { gracefulDisconnectCoroutine(activity) }
                        }
                }
                // The state is recorded after the decision, even when no disconnect was triggered,
                // so the next snapshot is compared with this one.
                stateRef.element = newState
            }
            }
