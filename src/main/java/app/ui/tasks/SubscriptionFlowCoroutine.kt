/*
 * Re-runs MainActivity.refreshSubscriptionGate on every emission of SubscriptionStatusStore.flow.
 */
package app.ui.tasks

import com.fendanex.core.subscription.SubscriptionStatusStore
import com.fendanex.ui.MainActivity
import kotlinx.coroutines.flow.collectLatest

@Suppress("TooGenericExceptionCaught") suspend fun subscriptionFlowCoroutine(activity: MainActivity) { SubscriptionStatusStore.flow.collectLatest { activity.refreshSubscriptionGate() } }
