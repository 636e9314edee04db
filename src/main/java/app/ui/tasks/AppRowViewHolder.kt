/*
 * View holder of one app row: it looks up the icon, name and check box once when the row view is
 * made, so later binding reuses them, and it keeps the owning adapter.
 */
package app.ui.tasks

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendanex.R

/** Row of [BypassAppsAdapter]: icon, name and a selection check box. */
internal class AppRowViewHolder(val adapter: BypassAppsAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val icon: ImageView = view.findViewById(R.id.app_icon)
    val name: TextView = view.findViewById(R.id.app_name_text)
    val checkBox: CheckBox = view.findViewById(R.id.app_check)
}
