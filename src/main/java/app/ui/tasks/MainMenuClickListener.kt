/*
 * Routes taps on main-screen controls by the integer action code given at construction. Code 0
 * opens the server picker, 1 starts the connect flow, 2 opens the website, 3 opens settings, and 4
 * and 5 set the stealth or economy bypass mode. Any other code opens the bypass apps picker, or
 * first asks for Usage Access when it is missing.
 */
package app.ui.tasks

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import com.fendanex.R
import com.fendanex.core.impulse.BypassAppsStorage
import com.fendanex.core.impulse.ForegroundAppDetector
import com.fendanex.core.server.ServerSelector
import com.fendanex.ui.BypassAppsActivity
import com.fendanex.ui.MainActivity
import com.fendanex.ui.SettingsActivity

class MainMenuClickListener(private val activity: MainActivity, private val action: Int) : View.OnClickListener {

        override fun onClick(view: View) {
            when (action) {
                // === Server picker ===
                0 -> {
                    val countries = ServerSelector.getCountriesForUi()
                    // Position 0 of the dialog list is the auto entry, so position i for i ≥ 1
                    // matches countries[i - 1]; ServerPickListener receives the same countries
                    // list the labels were built from.
                    val labels = (
                        listOf("⚡ ${activity.getString(R.string.auto)}") +
                            countries.map { c ->
                                "${c.flag} ${ServerSelector.getLocalizedCountry(activity, c.countryCode)} ${c.statusIcon}"
                            }
                    ).toTypedArray()
                    val dialog = AlertDialog.Builder(activity, R.style.ThemeOverlay_App_Dialog_Language)
                        .setTitle(activity.getString(R.string.choose_server))
                        .setItems(labels, ServerPickListener(activity, countries))
                        .show()
                    // With filterTouchesWhenObscured set, the server list ignores taps while
                    // another visible window covers it.
                    dialog.window?.decorView?.filterTouchesWhenObscured = true
                }

                // === Connect / Disconnect ===
                1 -> {
                    activity.startConnectFlow()
                }

                // === Website ===
                2 -> {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example")))
                    } catch (_: Exception) { /* no browser available */ }
                }

                // === Settings ===
                3 -> {
                    activity.startActivity(Intent(activity, SettingsActivity::class.java))
                }

                // === Bypass mode: STEALTH / ECONOMY ===
                4 -> activity.setBypassMode(BypassAppsStorage.ModeType.STEALTH)
                5 -> activity.setBypassMode(BypassAppsStorage.ModeType.ECONOMY)

                // === Bypass apps picker ===
                // Without Usage Access, ask the user to grant it first;
                // otherwise open the per-app picker.
                else -> {
                    // MainActionRunner with code 4 is passed alongside the grant label, and null
                    // alongside the cancel label.
                    if (!ForegroundAppDetector.hasPermission(activity)) {
                        DialogFactory.showDialog(
                            activity,
                            activity.getString(R.string.bypass_apps_permission_title),
                            activity.getString(R.string.bypass_apps_permission_body),
                            activity.getString(R.string.bypass_apps_permission_grant),
                            MainActionRunner(activity, 4),
                            activity.getString(android.R.string.cancel),
                            null,
                        )
                    } else {
                        activity.startActivity(Intent(activity, BypassAppsActivity::class.java))
                    }
                }
            }
        }
    }
