/*
 * Flips a settings switch on click, using the isChecked captured at construction, so the handler
 * always writes the inverse of that value. Mode 0 stores crash-reporting consent and any other
 * mode stores auto-connect. Each path then redraws its section through the activity.
 */
package app.ui.tasks

import android.content.SharedPreferences
import com.fendanex.core.telemetry.ConsentManager
import com.fendanex.core.telemetry.CrashReporter
import com.fendanex.ui.SettingsActivity

/**
 * Toggles a settings switch: mode 0 is crash reporting, any other mode is auto-connect.
 */
class SettingsToggleHandler(
    private val isChecked: Boolean,
    private val prefs: SharedPreferences,
    private val activity: SettingsActivity,
    private val mode: Int
) : (android.view.View) -> Unit {
    override fun invoke(view: android.view.View) {
        val newState = !isChecked
        when (mode) {
            0 -> {
                ConsentManager.setCrashReportingEnabled(prefs, newState)
                if (newState) CrashReporter.init(activity)
                activity.setupCrashReporting()
            }
            else -> {
                // Wi-Fi and boot auto-connect share one switch, so both keys always get the same
                // value.
                prefs.edit()
                    .putBoolean("auto_connect_wifi", newState)
                    .putBoolean("auto_connect_on_boot", newState)
                    .apply()
                activity.setupAutoConnectWifi()
            }
        }
    }
}
