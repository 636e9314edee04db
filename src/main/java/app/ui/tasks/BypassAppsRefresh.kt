package app.ui.tasks

import com.fendanex.ui.BypassAppsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads apps on a background dispatcher, adds them to the activity's list and
 * refreshes the adapter.
 */
class BypassAppsRefresh(private val activity: BypassAppsActivity) {
    suspend fun run() {
        val loadedApps = withContext(Dispatchers.IO) {
            LaunchableAppsLoader(activity)()
        }
        // The loaded apps are appended; nothing here clears the existing list first.
        activity.appList.addAll(loadedApps)
        val adapter = activity.adapter
        // The filtered list is recomputed before notifying, so the query still applies to the new
        // apps.
        adapter.rows = adapter.buildRows()
        adapter.notifyDataSetChanged()
    }
}
