package app.ui.tasks

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fendanex.core.server.ServerSelector
import com.fendanex.ui.MainActivity
import decoy.DecoyManifestManager

internal suspend fun MainActivity.serverRefreshTask() {
    // Refresh server lists from the backend.
    ServerSelector.refreshFromBackend(this)
    // Then refresh the decoy manifest.
    DecoyManifestManager.refresh(this)
    // Notify list consumers that the refreshed list is available.
    runOnUiThread {
        // Sent only after both refreshes return; if either throws, no broadcast goes out.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ServerSelector.ACTION_LIST_UPDATED))
    }
}
