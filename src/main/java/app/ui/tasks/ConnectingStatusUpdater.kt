package app.ui.tasks

import com.fendanex.R
import android.os.SystemClock
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.data.model.ConnectionState
import com.fendanex.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Periodically refreshes the MainActivity status text (chain progress and an
// extra hint after a longer wait) while the VPN session stays in CONNECTING.
// Stops when the coroutine scope is no longer active or when the
// ConnectionState leaves CONNECTING.
internal suspend fun CoroutineScope.updateConnectingStatus(activity: MainActivity) {
    while (isActive) {
        // The first refresh comes only after two seconds, so the text shown on entering CONNECTING
        // stays until then.
        delay(2_000L)
        if (VpnSharedState.connectionState.value != ConnectionState.CONNECTING) return
        // Uses elapsedRealtime, so connectingStartedAt must come from the same clock for the
        // duration to be meaningful.
        val connectingDuration = SystemClock.elapsedRealtime() - activity.connectingStartedAt
        val progress = VpnSharedState.chainProgress.value
        val text = buildString {
            append(activity.getString(R.string.status_connecting))
            // Cursor is zero-based, so cursor 0 with size 3 is shown as 1 and 3.
            if (connectingDuration >= 10_000L && progress != null) {
                appendLine()
                append(activity.getString(R.string.status_chain_progress_fmt,
                    progress.cursor + 1, progress.size))
            }
            // After 30 s the warning is appended as well, below the progress line when both apply.
            if (connectingDuration >= 30_000L) {
                appendLine()
                append(activity.getString(R.string.status_chain_timeout_warning))
            }
        }
        activity.binding.statusText.text = text
    }
}
