/*
 * Colours a simple list of language names so the row whose code equals selectedCode stands out.
 * getView reuses the platform row, looks up the code at the same position and sets background,
 * text colour and weight on every row, so recycled views never keep a stale highlight.
 */
package app.ui.tasks

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class HighlightingArrayAdapter(
    context: android.content.Context,
    private val selectedCode: String,
    private val highlightColor: Int,
    private val highlightTextColor: Int,
    private val normalTextColor: Int,
    data: Array<String> // Названия языков
) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, data) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        
        // Получаем код языка, соответствующий позиции
        val currentCode = BrowserUtils.SUPPORTED_LANGUAGE_CODES[position]
        // data must list names in the same order as BrowserUtils.SUPPORTED_LANGUAGE_CODES; a
        // longer array would index past the codes.
        val isSelected = currentCode == selectedCode

        view.setBackgroundColor(if (isSelected) highlightColor else Color.TRANSPARENT)
        view.setTextColor(if (isSelected) highlightTextColor else normalTextColor)
        view.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        
        return view
    }
}
