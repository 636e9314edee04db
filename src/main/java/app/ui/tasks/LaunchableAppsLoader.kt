/*
 * Builds the list of apps offered for bypass selection. It first collects the packages that have a
 * launcher activity, then walks the installed applications lazily. Along the way it drops this
 * app, anything without a launcher entry, unmodified system apps not already selected and anything
 * matching an excluded prefix, and turns each survivor into an AppItem with its label and icon.
 */
package app.ui.tasks

import android.content.Intent
import android.content.pm.ApplicationInfo
import com.fendanex.ui.BypassAppsActivity

/**
 * Loads launchable apps other than this one, excluding vendor packages; system apps
 * are listed only when updated or already selected. Stateless.
 */
class LaunchableAppsLoader(private val activity: BypassAppsActivity) {
    operator fun invoke(): List<AppItem> {
        val pm = activity.packageManager
        val ownPkg = activity.packageName

        // Entries are matched as package-name prefixes, so "android" also excludes any package
        // whose name starts with those letters.
        val excluded = setOf(
            "com.android.",
            "com.google.android.inputmethod",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.ext",
            "com.google.android.tts",
            "com.google.android.projection",
            "com.google.android.printservice",
            "com.sec.android.",
            "com.samsung.",
            "com.qualcomm.",
            "com.android.providers.",
            "android",
            "com.google.android.cellbroadcast",
            "com.google.android.captiveportal",
            "com.google.android.packageinstaller",
            "com.google.android.webview"
        )

        // Получаем пакеты только тех приложений, которые имеют лаунчер
        val launchIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val launchablePackages = pm.queryIntentActivities(launchIntent, 0)
            .map { it.activityInfo.packageName }
            .toSet()

        return pm.getInstalledApplications(0)
            .asSequence()
            .filter { it.packageName != ownPkg }
            .filter { it.packageName in launchablePackages } // Явная проверка лаунчера
            .filter {
                val isSystem = (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                val isUpdated = (it.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                // A system app stays only if it was updated or its package is already in
                // selectedApps, so an earlier choice stays visible.
                !isSystem || isUpdated || it.packageName in activity.selectedApps
            }
            .filter { !excluded.any { p -> it.packageName.startsWith(p) } }
            .map {
                // An icon that fails to load gives null instead of dropping the app.
                AppItem(it.packageName, pm.getApplicationLabel(it).toString(), try { pm.getApplicationIcon(it) } catch (e: Exception) { null })
            }
            .toList()
    }
}
