/*
 * Builds a bottom sheet of four text rows in a vertical layout, each made by a local helper that
 * sets its id, text and click handler. A tap runs the row's action, which hands the hosting
 * MainActivity and a number to MainMenuClickListener or MainActionRunner, then dismisses the
 * sheet.
 */
package com.fendanex.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.tasks.MainActionRunner
import app.ui.tasks.MainMenuClickListener
import com.fendanex.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Account menu of the main screen: settings, referral share, website and download page.
 * Each row runs the matching main-screen action and closes the sheet.
 */
class ProfileSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws ClassCastException unless the host activity is MainActivity, which every row
        // action is given.
        val activity = requireActivity() as MainActivity
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 24, 0, 24)
        }
        // Rows appear in the order row is called. Each tap builds a fresh listener or runner
        // rather than reusing one.
        fun row(id: Int, textRes: Int, action: (View) -> Unit) {
            root.addView(TextView(activity).apply {
                this.id = id
                text = getString(textRes)
                textSize = 16f
                setPadding(48, 36, 48, 36)
                setOnClickListener { v ->
                    action(v)
                    // dismiss() follows the action, so the action runs while the sheet is still
                    // showing.
                    dismiss()
                }
            })
        }
        // The settings and website rows pass the tapped row view on to onClick; the share and
        // download rows ignore it.
        row(R.id.profile_settings, R.string.profile_settings) { MainMenuClickListener(activity, 3).onClick(it) }
        row(R.id.profile_share, R.string.profile_share_referral) { MainActionRunner(activity, 3).invoke() }
        row(R.id.profile_website, R.string.profile_website) { MainMenuClickListener(activity, 2).onClick(it) }
        row(R.id.profile_download, R.string.profile_download) { MainActionRunner(activity, 2).invoke() }
        return root
    }
}
