/*
 * Handles fresh installs, not updates. It adds the installed package to the stored bypass list
 * when the package is in the recommended RU set and not already listed, then posts a
 * stealth-channel notification naming the app. The list is read and written through
 * BypassAppsStorage. The notification uses a fixed id, so each new one replaces the last.
 */
package com.fendanex.core.impulse

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.fendanex.R
import com.fendanex.core.engine.NotificationFactory
import logging.hashForLog

/**
 * Listens for new package installation broadcasts to automatically append
 * newly-installed apps from the recommended RU list to the bypass list
 * and notify the user.
 */
class PackageInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_PACKAGE_ADDED) {
            // An update of an already installed app carries EXTRA_REPLACING true and is ignored,
            // so updates never add or announce anything.
            val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
            if (!replacing) {
                val data = intent.data
                if (data != null) {
                    // For a package broadcast the data URI is "package:<name>", so its
                    // scheme-specific part is the package name.
                    val packageName = data.schemeSpecificPart
                    if (packageName != null) {
                        val currentApps = BypassAppsStorage.getBypassApps(context)
                        // Checking the current list first means a package already listed is
                        // neither written again nor announced a second time.
                        if (!currentApps.contains(packageName) && BypassAppsStorage.RECOMMENDED_BYPASS_RU.contains(packageName)) {
                            // Builds a new mutable copy and writes the whole set back in one call.
                            val newApps = currentApps.toMutableSet().apply { add(packageName) }
                            BypassAppsStorage.setBypassApps(context, newApps)

                            // Only a hash of the package name is logged.
                            Log.i("PackageInstallReceiver", "Auto-added pkgHash=${packageName.hashForLog()} to bypass list")

                            // Show notification
                            val appName = try {
                                val pm = context.packageManager
                                // Throws when the package cannot be resolved, in which case the
                                // raw package name is shown instead of a label.
                                val info = pm.getApplicationInfo(packageName, 0)
                                pm.getApplicationLabel(info).toString()
                            } catch (e: Exception) {
                                packageName
                            }
                            showNotification(context, appName)
                        }
                    }
                }
            }
        }
    }

    private fun showNotification(context: Context, appName: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationFactory.createStealthChannel())
        }

        val notification = NotificationFactory.createStealthBuilder(context)
            .setContentTitle(context.getString(R.string.impulse_app_found_title))
            .setContentText(context.getString(R.string.impulse_app_found_message, appName))
            .setSmallIcon(R.drawable.ic_stealth_notification)
            .setAutoCancel(true)
            .build()

        // Fixed id 42: a second auto-added app replaces the first notification instead of adding
        // another.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "fendanex_stealth"
        private const val NOTIFICATION_ID = 42
    }
}
