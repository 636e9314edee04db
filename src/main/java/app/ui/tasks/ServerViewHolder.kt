package app.ui.tasks

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Row of [ServerListAdapter]: icon, name and a selection check box. */
internal class ServerViewHolder(val adapter: BypassAppsAdapter, view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Raw resource ids; they must match the icon, name and check box views in the row layout.
     */
    val icon: ImageView = view.findViewById(2131230986)
    val name: TextView = view.findViewById(2131231274)
    val checkBox: CheckBox = view.findViewById(2131230849)
}
