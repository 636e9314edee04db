/*
 * Builds a bottom sheet whose list shows an Auto row, then one row per country from
 * ServerSelector, each labelled with flag, localized name and status icon. The country list is
 * read once when the view is created. That same list goes to ServerPickListener with the tapped
 * position, so positions and list indexes stay in step even if ServerSelector later returns a
 * different list.
 */
package com.fendanex.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.ui.tasks.ServerPickListener
import com.fendanex.R
import com.fendanex.core.server.ServerSelector
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Server country picker: "Auto" first, then one row per country. A tap goes through
 * [ServerPickListener] (stores the choice, updates the label, reconnects if connected).
 */
class CountryPickerSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws ClassCastException if any activity other than MainActivity hosts the sheet.
        val activity = requireActivity() as MainActivity
        val countries = ServerSelector.getCountriesForUi()
        // Row 0 is Auto, so row i is countries[i - 1].
        val labels = listOf("⚡ ${getString(R.string.auto)}") + countries.map { c ->
            "${c.flag} ${ServerSelector.getLocalizedCountry(activity, c.countryCode)} ${c.statusIcon}"
        }
        val title = TextView(activity).apply {
            text = getString(R.string.choose_server)
            setPadding(48, 36, 48, 12)
            textSize = 18f
        }
        val list = ListView(activity).apply {
            id = R.id.country_list
            adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, labels)
            setOnItemClickListener { _, _, position, _ ->
                ServerPickListener(activity, countries).onClick(requireDialog(), position)
                dismiss()
            }
        }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(list)
        }
    }
}
