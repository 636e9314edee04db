/*
 * One click listener for several settings entries, chosen by kind. 0 asks before running a reset,
 * 1 shares the referral link, 2 opens a pre-filled Telegram support chat, 3 opens the terms page,
 * and any other value opens the privacy page.
 */
package app.ui.tasks

import com.fendanex.R
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.fendanex.core.impulse.BypassAppsStorage
import com.fendanex.core.subscription.SubscriptionStatusStore
import com.fendanex.data.api.DeviceManager
import com.fendanex.data.api.ReferralManager
import com.fendanex.ui.SettingsActivity
import kotlinx.coroutines.launch

internal class SettingsClickHandler(
    private val activity: SettingsActivity,
    private val kind: Int,
) : (View) -> Unit {
    override fun invoke(view: View) {
        when (kind) {
            0 -> {
            // MaintenanceAction(0) runs only from the confirm button; cancel passes a null
            // callback.
            DialogFactory.showDialog(
                activity,
                activity.getString(R.string.dialog_title_cleanup),
                activity.getString(R.string.dialog_message_reset),
                activity.getString(R.string.dialog_button_reset),
                { MaintenanceAction(0, activity)() },
                activity.getString(android.R.string.cancel),
                null
            )
            }
            1 -> {
            // A cached summary is shared at once. Without one, the fetch runs in lifecycleScope,
            // which is cancelled when the activity is destroyed.
            val cached = ReferralManager.cachedSummary()
            if (cached != null) {
                BrowserUtils.shareReferral(activity, cached.shareUrl)
            } else {
                activity.lifecycleScope.launch { ReferralShareTask(activity).run() }
            }
            }
            2 -> {
            // Each detail falls back to a dash on failure, so the support link still opens.
            val deviceId = runCatching { DeviceManager.ensureDeviceId(activity) }.getOrDefault("—")
            val net = runCatching {
                val cm = activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                    as android.net.ConnectivityManager
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                // No capabilities for the active network reads as offline. Transports other than
                // Wi-Fi or cellular report other.
                when {
                    caps == null -> "offline"
                    caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    else -> "other"
                }
            }.getOrDefault("—")
            // Include the current bypass mode and cached subscription state
            // in the Telegram pre-fill.
            val modeLabel = when (BypassAppsStorage.getModeType(activity)) {
                // With no else branch, this when must list every ModeType.
                BypassAppsStorage.ModeType.STEALTH -> "Stealth"
                BypassAppsStorage.ModeType.ECONOMY -> "Eco"
            }
            // The name of the cached subscription state, or "-" when nothing is cached.
            val subLabel = SubscriptionStatusStore.cached(activity.applicationContext)?.state?.name ?: "-"
            // A plain-text block of support details that fills the chat message.
            val prefill = "Support Acme\n" +
                "Device: $deviceId\n" +
                "App: 1.0.0-rc.15 (8008f343+release)\n" +
                "Net: $net\n" +
                "Mode: $modeLabel\n" +
                "Sub: $subLabel\n\n"
            // appendQueryParameter encodes the newlines and spaces of the pre-fill into the URI.
            val uri = android.net.Uri.parse("https://t.me/AcmeHelpdesk")
                .buildUpon()
                .appendQueryParameter("text", prefill)
                .build()
            BrowserUtils.openTelegramLink(activity, uri.toString())
            }
            // Kind 3 opens the terms page; every kind above 3 falls through to the privacy page.
            3 -> BrowserUtils.openExternal(activity, "https://acme.example/terms_of_use")
            else -> BrowserUtils.openExternal(activity, "https://acme.example/privacy_policy")
        }
    }
}
