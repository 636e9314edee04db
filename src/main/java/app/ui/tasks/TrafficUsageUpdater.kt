/*
 * Fetches the traffic summary on the IO dispatcher, then shows either a load error or the month's
 * total in the settings row.
 */
package app.ui.tasks

import com.fendanex.R
import com.fendanex.ui.SettingsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Update traffic usage UI. */
class TrafficUsageUpdater(private val activity: SettingsActivity, private val authToken: String) {
    suspend fun update(scope: CoroutineScope) {
        val response = withContext(Dispatchers.IO) { TrafficSummaryFetcher(authToken).fetch() }
        if (response == null) {
            activity.showLoadError()
        } else {
            val uplinkBytes = response.totalUplinkBytes
            val totalBytes = uplinkBytes + response.totalDownlinkBytes
            // Uplink plus downlink bytes are divided by 1024 three times; for example,
            // 1,610,612,736 bytes gives 1.50 after two-decimal formatting.
            val gb = totalBytes / 1024.0 / 1024.0 / 1024.0
            activity.binding.rowVpnMode.subtitle.text =
                activity.getString(R.string.traffic_value, String.format("%.2f", gb))
            activity.binding.rowVpnMode.subtitle.visibility = android.view.View.VISIBLE
        }
    }
}
