package app.ui.tasks

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Row with two text lines. */
class InfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Raw resource ids; they must match the title and subtitle views in the row layout.
     */
    val title: TextView = view.findViewById(2131231272)
    val subtitle: TextView = view.findViewById(2131231271)
}
