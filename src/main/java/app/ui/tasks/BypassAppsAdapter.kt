/*
 * Builds and shows the bypass-app list as a flat list of headers and app rows. The list is drawn
 * from the activity's appList and selectedApps. buildRows sorts the apps into a selected section
 * and an unselected section, and splits the unselected section into category subsections. Every
 * header and row is then bound to one of two view types. Tapping a row goes to
 * BypassAppToggleListener, and section header actions go to the header's callback.
 */
package app.ui.tasks

import com.fendanex.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.actions.DirectAppsHeaderAction
import app.update.BypassHeaderAction
import com.fendanex.core.impulse.BypassAppsStorage
import com.fendanex.core.impulse.BypassAppsStorage.AppCategory
import com.fendanex.ui.BypassAppsActivity

internal class BypassAppsAdapter(
    val activity: BypassAppsActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must stay declared above rows, because the initializer of rows calls buildRows, which reads
     * query.
     */
    var query: String = ""

    /**
     * Built once at construction with the empty query and not refreshed when query changes; it
     * only changes when reassigned.
     */
    @JvmField var rows: ArrayList<ListRow> = buildRows()

    override fun getItemCount(): Int = rows.size

    /**
     * The two constants returned here are the only values onCreateViewHolder distinguishes.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is Header -> TYPE_HEADER
        is AppRow -> TYPE_APP
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any viewType other than TYPE_HEADER gets an app-row holder.
        return if (viewType == TYPE_HEADER) {
            InfoViewHolder(inflater.inflate(R.layout.item_section_header, parent, false))
        } else {
            AppRowViewHolder(this, inflater.inflate(R.layout.item_app_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Header -> {
                val h = holder as InfoViewHolder
                h.title.text = row.title
                // Both branches set visibility and the listener, so a recycled holder never keeps
                // a previous header's action.
                if (row.actionLabel != null) {
                    h.subtitle.visibility = View.VISIBLE
                    h.subtitle.text = row.actionLabel
                    h.subtitle.setOnClickListener(ViewClickDispatcher(1, row))
                } else {
                    h.subtitle.visibility = View.GONE
                    h.subtitle.setOnClickListener(null)
                }
            }
            is AppRow -> {
                val h = holder as AppRowViewHolder
                val item = row.item
                h.icon.setImageDrawable(item.icon)
                h.name.text = item.label
                // The check state is read from activity.selectedApps on every bind rather than
                // kept in the holder, so rebinding reflects current selection.
                h.checkBox.isChecked = h.adapter.activity.selectedApps.contains(item.pkg)
                h.itemView.setOnClickListener(BypassAppToggleListener(h.adapter.activity, item, h.adapter))
            }
        }
    }

    fun buildRows(): ArrayList<ListRow> {
        // The predicate calls appLabelFilter with the current query for each item it tests.
        val filter = { item: AppItem -> appLabelFilter(query)(item) }
        // selected and other split appList by membership in selectedApps, so every app passing the
        // filter lands in exactly one of them, and each is sorted with appLabelComparator.
        val selected = activity.appList.filter { activity.selectedApps.contains(it.pkg) && filter(it) }
            .sortedWith(appLabelComparator())
        val other = activity.appList.filter { !activity.selectedApps.contains(it.pkg) && filter(it) }
            .sortedWith(appLabelComparator())

        val out = ArrayList<ListRow>()
        // An empty section gets no header at all; with nothing selected, the list starts with the
        // apps header.
        if (selected.isNotEmpty()) {
            val removeAll = activity.getString(R.string.text_bypass_remove_all)
            val onAction = BypassHeaderAction(activity, this, 1)
            out.add(Header(activity.getString(R.string.text_bypass_selected_header), removeAll, onAction))
            for (item in selected) out.add(AppRow(item))
        }
        if (other.isNotEmpty()) {
            val selectAll = activity.getString(R.string.text_bypass_select_all)
            val onAction = DirectAppsHeaderAction(activity, other, this, 1)
            out.add(Header(activity.getString(R.string.text_bypass_apps_header), selectAll, onAction))

            // Group by category, in a fixed section order.
            val byCategory = other.groupBy { BypassAppsStorage.categorize(it.pkg) }
            // Sections follow this list's order, not the order of appList. For example, apps a
            // (BANKING) and b (OTHER) give: apps header, Banking header, a, Other header, b.
            for (cat in listOf(
                AppCategory.GOVERNMENT,
                AppCategory.BANKING,
                AppCategory.MARKETPLACE,
                AppCategory.MEDIA_RU,
                AppCategory.YANDEX_SERVICES,
                AppCategory.MESSAGING,
                AppCategory.SOCIAL_GLOBAL,
                AppCategory.STREAMING_GLOBAL,
                AppCategory.AI_DEV,
                AppCategory.GAMING,
                AppCategory.PRODUCTIVITY,
                AppCategory.OTHER
            )) {
                val sub = byCategory[cat] ?: emptyList()
                // Categories with no matching apps are skipped, so no empty subheader appears.
                if (sub.isEmpty()) continue
                val resName = cat.titleResName
                // getIdentifier returns 0 when no string resource has that name. In that case the
                // subheader is dropped, but the category's apps are still added under the
                // preceding header.
                val ident = activity.resources.getIdentifier(resName, "string", activity.packageName)
                if (ident != 0) {
                    out.add(Header(activity.getString(ident), null, null))
                }
                for (item in sub) out.add(AppRow(item))
            }
        }
        return out
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_APP = 1
    }
}
