package app.actions

import app.ui.tasks.AppItem
import app.ui.tasks.BypassAppsAdapter
import com.fendanex.ui.BypassAppsActivity

/** "Select all" of the other-apps header: selects every listed app and redraws the list. */
internal class DirectAppsHeaderAction(
    private val activity: BypassAppsActivity,
    private val others: List<AppItem>,
    private val adapter: BypassAppsAdapter,
    @Suppress("unused") private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        others.forEach { activity.selectedApps.add(it.pkg) }
        adapter.rows = adapter.buildRows()
        adapter.notifyDataSetChanged()
        return Unit
    }
}
