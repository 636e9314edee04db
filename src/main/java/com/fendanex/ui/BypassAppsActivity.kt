/*
 * Lets the user pick a set of apps for one of two stored lists, chosen by the mode saved in
 * BypassAppsStorage: the economy mode uses the VPN-only list and any other mode uses the bypass
 * list. onCreate binds the views by hand, loads the saved entries into selectedApps, attaches a
 * BypassAppsAdapter that is given this activity, and starts BypassAppsRefresh in lifecycleScope.
 * The back button in the layout writes selectedApps to the list it came from, bumps
 * VpnSharedState.appsSelectionVersion and finishes. The system back gesture finishes without
 * saving.
 */
package com.fendanex.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.ui.tasks.AppItem as BypassAppItem
import app.ui.tasks.BrowserUtils
import app.ui.tasks.BypassAppsAdapter
import app.ui.tasks.BypassAppsRefresh
import app.ui.tasks.TextInputWatcher
import bindings.BypassAppsBinding
import com.fendanex.R
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.core.impulse.BypassAppsStorage
import kotlinx.coroutines.launch

class BypassAppsActivity : AppCompatActivity() {

    private lateinit var binding: BypassAppsBinding
    internal lateinit var adapter: BypassAppsAdapter

    /**
     * Internal so helpers that are handed this activity can reach it; nothing in this class adds
     * to it.
     */
    internal val appList = ArrayList<BypassAppItem>()
    /**
     * LinkedHashSet keeps insertion order and drops duplicates, so a stored list with a repeated
     * entry yields one copy of it.
     */
    @JvmField internal val selectedApps = LinkedHashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrowserUtils.disableScreenshots(this)

        // Bind the layout's views, failing on the first one that is missing
        val root = layoutInflater.inflate(R.layout.activity_bypass_apps, null, false)
        val button = ViewBindings.findChildViewById<ImageButton>(root, R.id.btn_back)
            ?: throw missingView(root, R.id.btn_back)
        val text = ViewBindings.findChildViewById<EditText>(root, R.id.et_search)
            ?: throw missingView(root, R.id.et_search)
        val list = ViewBindings.findChildViewById<RecyclerView>(root, R.id.rv_apps)
            ?: throw missingView(root, R.id.rv_apps)
        val title = ViewBindings.findChildViewById<TextView>(root, R.id.tv_title)
            ?: throw missingView(root, R.id.tv_title)
        // Throws ClassCastException if the layout's root is not a LinearLayout.
        val layout = root as LinearLayout
        binding = BypassAppsBinding().also {
            it.button = button
            it.text = text
            it.list = list
            it.title = title
        }
        setContentView(layout)

        // Bypass mode vs Economy mode
        val isEconomy = BypassAppsStorage.getModeType(this) == BypassAppsStorage.ModeType.ECONOMY
        
        // Update title based on mode
        binding.title.text = getString(if (isEconomy) R.string.settings_vpn_app_selection else R.string.settings_exception_apps)
        
        // The mode is read only once here, so a mode change made elsewhere while this screen is
        // open goes unnoticed, and saving still targets the list loaded at creation.
        selectedApps.addAll(
            if (isEconomy) BypassAppsStorage.getVpnOnlyApps(this)
            else BypassAppsStorage.getBypassApps(this)
        )

        adapter = BypassAppsAdapter(this)
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter

        // The coroutine is cancelled with the activity's lifecycle, so a refresh still running
        // when the screen is destroyed stops with it.
        lifecycleScope.launch {
            // Load the installed apps and show them with the current selection
            BypassAppsRefresh(this@BypassAppsActivity).run()
        }

        binding.button.setOnClickListener {
            // The selection is written back to the list it was loaded from, for the mode read at
            // creation.
            if (isEconomy) {
                BypassAppsStorage.setVpnOnlyApps(this, selectedApps)
            } else {
                BypassAppsStorage.setBypassApps(this, selectedApps)
            }
            // The counter rises on every save, even when the set is unchanged, so anything
            // watching it sees a change each time the user confirms.
            VpnSharedState.appsSelectionVersion.value++
            finish()
        }

        binding.text.addTextChangedListener(TextInputWatcher(this, 0))

        // Finishing here bypasses the save in the button listener, so leaving by the system back
        // gesture discards the edits.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { finish() }
        })
    }

    /**
     * The message carries the full resource name looked up from the id, which makes a missing view
     * in the layout easy to spot.
     */
    private fun missingView(root: View, id: Int) =
        NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
}
