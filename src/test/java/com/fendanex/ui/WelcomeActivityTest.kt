/*
 * Tests the welcome screen against a stub backend: typing into the code field, submitting it, and
 * the links and buttons around it. Login results arrive asynchronously, so tests wait on
 * TestHost.waitFor before checking the stored token, the message or the next activity.
 */
package com.fendanex.ui

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import app.ui.tasks.WelcomeActionListener
import com.fendanex.R
import com.fendanex.data.api.AuthManager
import com.fendanex.testing.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    private lateinit var backend: StubBackend

    /** Starts logged out: AuthManager keeps tokens in memory across tests. */
    @Before fun setUp() {
        backend = TestHost.backend()
        AuthManager.clearToken(RuntimeEnvironment.getApplication())
    }

    @After fun tearDown() {
        // Cleared again afterwards, so a login in one test leaves no token for the next.
        AuthManager.clearToken(RuntimeEnvironment.getApplication())
        backend.close()
    }

    private fun open() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    /**
     * setText runs through the field's input formatting, just as typing would.
     */
    private fun WelcomeActivity.type(code: String) = findViewById<EditText>(R.id.et_welcome_code).setText(code)

    private fun WelcomeActivity.submit() = findViewById<TextView>(R.id.btn_continue).performClick()

    private fun WelcomeActivity.message() = findViewById<TextView>(R.id.tv_welcome_message).text.toString()

    @Test
    fun `a seeded code logs in, stores the token and opens the main screen`() {
        val activity = open()
        activity.type("1234567812345678")
        activity.submit()
        // The wait's result is not checked; the assertions below fail if it timed out.
        TestHost.waitFor { activity.isFinishing }
        assertTrue(AuthManager.hasToken(activity))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
    }

    @Test
    fun `empty, short and unknown codes show their messages`() {
        val activity = open()
        activity.submit()
        // An empty field gets the enter-code message without sending any request.
        assertEquals(activity.getString(R.string.welcome_enter_code), activity.message())

        activity.type("1234")
        activity.submit()
        // Four digits fail locally as an invalid code.
        assertEquals(activity.getString(R.string.onboarding_code_invalid), activity.message())

        activity.type("1111222233334444")
        activity.submit()
        // A full 16-digit code that the backend does not know comes back as not found after a
        // network round trip.
        TestHost.waitFor { activity.message() == activity.getString(R.string.onboarding_code_not_found) }
        assertEquals(activity.getString(R.string.onboarding_code_not_found), activity.message())
        // Nothing is stored and the screen stays open.
        assertTrue(!AuthManager.hasToken(activity) && !activity.isFinishing)
    }

    @Test
    fun `the code field groups digits as XXXX-XXXX-XXXX-XXXX`() {
        val activity = open()
        activity.type("12 34567812a3456789")
        // Spaces and the letter are dropped, leaving 17 digits; the field keeps the first 16 and
        // groups them by four.
        assertEquals("1234-5678-1234-5678", activity.findViewById<EditText>(R.id.et_welcome_code).text.toString())
    }

    @Test
    fun `create account opens the sign-up page`() {
        val activity = open()
        activity.findViewById<TextView>(R.id.btn_register).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals("https://vpn-provider.example/auth/create", next.dataString)
    }

    @Test
    fun `the Telegram helper link opens the helper bot`() {
        val activity = open()
        // Built with 0 and clicked on the continue button's view, the listener starts a VIEW
        // intent at the helper bot's resolve link.
        WelcomeActionListener(activity, 0).onClick(activity.findViewById(R.id.btn_continue))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals("tg://resolve?domain=DemoVpnHelper&appname=app", next.dataString)
    }

    @Test
    fun `the language button switches the app language`() {
        val activity = open()
        activity.findViewById<TextView>(R.id.btn_language).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Row 1 of the language dialog is en, and the adapter's own view for that row is passed to
        // the click.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1L)
        ShadowLooper.idleMainLooper()
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Application locales apply to the whole process, so the default is restored for later
        // tests.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    @Test
    fun `the promo button says promo codes are coming`() {
        val activity = open()
        activity.findViewById<TextView>(R.id.btn_apply_promo).performClick()
        // The button only shows a toast.
        assertEquals(activity.getString(R.string.promo_coming_soon), ShadowToast.getTextOfLatestToast())
    }
}
