/*
 * Shows every country from ServerSelector as a multiple-choice row and keeps the ticked country
 * codes as a string set in SharedPreferences. Ticks are seeded from the stored set when the view
 * is created. Each tap rereads the stored set, adds or removes the tapped code and writes the
 * result back. getExcluded and setExcluded are public in the companion, so other code can read or
 * replace the set without opening the sheet.
 */
package com.fendanex.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.fendanex.R
import com.fendanex.core.server.ServerSelector
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Countries the user does not want to be connected through. Each tick is stored at once in
 * prefs `fendanex_server` / `excluded_countries`.
 */
class ExcludedCountriesSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val countries = ServerSelector.getCountriesForUi()
        val excluded = getExcluded(ctx)
        val labels = countries.map { c -> "${c.flag} ${ServerSelector.getLocalizedCountry(ctx, c.countryCode)}" }
        val title = TextView(ctx).apply {
            text = getString(R.string.excluded_countries_title)
            setPadding(48, 36, 48, 12)
            textSize = 18f
        }
        val list = ListView(ctx).apply {
            id = R.id.country_list
            choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_multiple_choice, labels)
            // Row i is countries[i] here, with no Auto row in front, so each stored code ticks its
            // own row.
            countries.forEachIndexed { i, c -> setItemChecked(i, c.countryCode in excluded) }
            setOnItemClickListener { _, _, position, _ ->
                val code = countries[position].countryCode
                // Starts from the stored set, not the excluded snapshot. With {DE} stored, ticking
                // FR writes {DE, FR}, and codes of countries absent from the list stay as they
                // were.
                val now = getExcluded(ctx).toMutableSet()
                if (isItemChecked(position)) now.add(code) else now.remove(code)
                setExcluded(ctx, now)
            }
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(list)
        }
    }

    companion object {
        private const val PREFS = "fendanex_server"
        private const val KEY_EXCLUDED = "excluded_countries"

        /**
         * A missing key yields an empty set. toSet() hands back a separate set, never the
         * preferences' own instance.
         */
        fun getExcluded(context: Context): Set<String> =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_EXCLUDED, null)?.toSet() ?: emptySet()

        fun setExcluded(context: Context, codes: Set<String>) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next getExcluded call already sees the change.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY_EXCLUDED, codes.toSet()).apply()
        }
    }
}
