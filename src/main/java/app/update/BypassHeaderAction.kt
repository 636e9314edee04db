package app.update

import app.ui.tasks.BypassAppsAdapter
import com.fendanex.ui.BypassAppsActivity

/** "Remove all" of the selected-apps header: clears the selection and redraws the list. */
internal class BypassHeaderAction(
    private val activity: BypassAppsActivity,
    private val adapter: BypassAppsAdapter,
    @Suppress("unused") private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        activity.selectedApps.clear()
        adapter.rows = adapter.buildRows()
        adapter.notifyDataSetChanged()
        return Unit
    }
}
