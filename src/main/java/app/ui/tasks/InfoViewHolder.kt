/*
 * Holds a list row view and looks up its section_title and section_subtitle text views once, when
 * the holder is built.
 */
package app.ui.tasks

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendanex.R

/** Row with two text lines. */
class InfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.section_title)
    val subtitle: TextView = view.findViewById(R.id.section_subtitle)
}
