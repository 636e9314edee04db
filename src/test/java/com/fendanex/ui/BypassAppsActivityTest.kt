/*
 * Drives the per-app bypass screen under Robolectric with two fake launcher apps and reads the
 * list back as text. rows lays the RecyclerView out at a fixed size so that its children exist,
 * then renders headers and app rows as strings. click finds a header action or an app row by its
 * text and clicks it. open builds the activity and polls until the second app shows. The test
 * covers the Selected, Apps and Other sections, trimmed case-insensitive search, select all and
 * remove all, and that only the toolbar back saves the choice and bumps the selection version.
 */
package com.fendanex.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendanex.R
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.core.impulse.BypassAppsStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.host.FakeAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class BypassAppsActivityTest {

    @Before
    fun setUp() {
        // No backend is started here, and TestHost.backend is what installs the fake key store
        // elsewhere, so it is installed directly.
        FakeAndroidKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        val pm = shadowOf(context.packageManager)
        for ((pkg, label) in listOf("org.example.alpha" to "Alpha Maps", "org.example.beta" to "Beta Chat")) {
            val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            // Each package gets both a PackageInfo and a launcher ResolveInfo, so it answers
            // installed-package queries as well as launcher queries.
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
            pm.addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app } },
            )
        }
    }

    /** Lays the list out and reads it: "# title | action" for headers, "[x] label" for apps. */
    private fun BypassAppsActivity.rows(): List<String> {
        // Runs pending main-thread work, such as a search update, before the list is read.
        ShadowLooper.idleMainLooper()
        val rv = findViewById<RecyclerView>(R.id.rv_apps)
        // Measured and laid out by hand because nothing draws it; 4000 px of height lets every row
        // of this short list become a child, so childCount covers the whole list.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.map { v ->
            val app = v.findViewById<TextView>(R.id.app_name_text)
            // Only app rows carry app_name_text; any other row is read as a header, and its
            // subtitle is appended only when visible.
            if (app != null) (if (v.findViewById<CheckBox>(R.id.app_check).isChecked) "[x] " else "[ ] ") + app.text
            else "# " + v.findViewById<TextView>(R.id.section_title).text +
                v.findViewById<TextView>(R.id.section_subtitle).let { if (it.visibility == View.VISIBLE) " | " + it.text else "" }
        }
    }

    private fun BypassAppsActivity.click(text: String) {
        val rv = findViewById<RecyclerView>(R.id.rv_apps)
        // A header is matched by its subtitle, which is the action text, and an app by its label,
        // which clicks the whole row. firstNotNullOf throws if nothing matches, which fails the
        // test.
        val hit = (0 until rv.childCount).map { rv.getChildAt(it) }.firstNotNullOf { v ->
            v.findViewById<TextView>(R.id.section_subtitle)?.takeIf { it.text == text }
                ?: v.takeIf { v.findViewById<TextView>(R.id.app_name_text)?.text == text }
        }
        hit.performClick()
    }

    private fun open(): BypassAppsActivity {
        val activity = Robolectric.buildActivity(BypassAppsActivity::class.java).setup().get()
        // Polls for up to five seconds until the Beta Chat row appears; if it never does, open
        // returns anyway and the next assertion fails.
        val end = System.currentTimeMillis() + 5000
        while (activity.rows().none { it.endsWith("Beta Chat") } && System.currentTimeMillis() < end) Thread.sleep(20)
        return activity
    }

    @Test
    fun `per-app list lists, searches, selects and removes all, saves on toolbar back only`() {
        val activity = open()
        assertEquals(listOf("# Apps | Select all", "# Other", "[ ] Alpha Maps", "[ ] Beta Chat"), activity.rows())

        // Padding and capitals check that the search is trimmed and ignores case.
        activity.findViewById<EditText>(R.id.et_search).setText("  BETA ")
        assertEquals(listOf("# Apps | Select all", "# Other", "[ ] Beta Chat"), activity.rows())
        // With the filter on, select all picks only the app that is shown, so Alpha Maps stays
        // unselected.
        activity.click("Select all")
        activity.findViewById<EditText>(R.id.et_search).setText("")
        // Once the search is cleared, the selected app moves under a Selected header with its
        // Remove all action.
        assertEquals(listOf("# Selected | Remove all", "[x] Beta Chat", "# Apps | Select all", "# Other", "[ ] Alpha Maps"),
            activity.rows())
        activity.click("Remove all")
        assertEquals(listOf("# Apps | Select all", "# Other", "[ ] Alpha Maps", "[ ] Beta Chat"), activity.rows())

        activity.click("Alpha Maps")
        // Read before the back click so that exactly one increment can be checked.
        val version = VpnSharedState.appsSelectionVersion.value
        // The toolbar back finishes the activity and saves the selection.
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(version + 1, VpnSharedState.appsSelectionVersion.value)
        assertTrue("org.example.alpha" in BypassAppsStorage.getBypassApps(activity))

        // A fresh activity shows what was saved: Alpha Maps is listed under Selected.
        val again = open()
        assertEquals(listOf("# Selected | Remove all", "[x] Alpha Maps", "# Apps | Select all", "# Other", "[ ] Beta Chat"),
            again.rows())
        again.click("Beta Chat")
        // The system back finishes the activity without saving, so the Beta Chat click is dropped.
        again.onBackPressedDispatcher.onBackPressed()
        assertTrue(again.isFinishing)
        assertFalse("org.example.beta" in BypassAppsStorage.getBypassApps(again))
    }
}
