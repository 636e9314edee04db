/*
 * Tests the settings screen against a stub backend. Each test logs in with a code through
 * AuthManager, opens SettingsActivity and waits for its account id to load, then clicks rows and
 * checks views, toasts, dialogs, the clipboard, preferences and the intents the screen starts.
 * Network results arrive off the main thread, so waitFor polls while idling the main looper. Some
 * checks call the backend directly with OkHttp, either to add a second device or to confirm that a
 * revoked token is refused.
 */
package com.fendanex.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import app.ui.tasks.BrowserUtils
import com.fendanex.R
import com.fendanex.data.api.AuthManager
import com.fendanex.data.api.DeviceManager
import com.fendanex.testing.TestHost
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import stubs.host.FakeAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private lateinit var backend: StubBackend
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend = TestHost.backend()
    }

    @After
    fun tearDown() {
        backend.close()
        FakeAndroidKeyStore.uninstall()
    }

    private fun login(code: String) = runBlocking { AuthManager.loginWithAccountId(app, code) }

    /**
     * Checks once, then until 5 s pass idles the main looper and sleeps 10 ms between checks, so
     * answers from background requests get posted and handled. Fails with the given message if the
     * condition never held.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        var met = cond()
        while (!met && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
            met = cond()
        }
        assertTrue(what, met)
    }

    private fun open(): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The tvTrafficLimit view holds the account id; it becoming visible marks the load as
        // done.
        waitFor("account id loaded") { activity.binding.tvTrafficLimit.visibility == View.VISIBLE }
        return activity
    }

    /**
     * Robolectric removes the intent it returns, so each started intent can be read only once; the
     * waits below keep the one they see.
     */
    private fun nextStarted(activity: SettingsActivity): Intent? = shadowOf(activity).nextStartedActivity

    /** Clicks the positive button of the dialog the app's DialogFactory shows last. */
    private fun confirmLatestDialog() {
        // Fails if no dialog has been shown or it has no positive button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
    }

    @Test
    fun `account id shows and copies, telegram unlinks and links`() {
        login("8765432187654321")
        val a = open()
        // The 16 digits of the login code are shown as four dash-separated groups.
        assertEquals("8765-4321-8765-4321", a.binding.tvTrafficLimit.text.toString())
        assertEquals(a.getString(R.string.settings_subscription_active, "stub_user"), a.binding.tvSubscriptionStatus.text.toString())

        a.binding.btnPlanDetails.performClick()
        // The copy button puts the same grouped id on the clipboard.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("8765-4321-8765-4321", clip.getItemAt(0).text.toString())

        // Linked: the account button unlinks.
        a.binding.tvAccountAction.performClick()
        waitFor("unlinked") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.telegram_unlinked) }
        assertEquals(a.getString(R.string.plan_login), a.binding.tvAccountAction.text.toString())

        // Unlinked: the same button asks for a link and opens it in Telegram.
        a.binding.tvAccountAction.performClick()
        var started: Intent? = null
        waitFor("telegram opened") { nextStarted(a)?.also { started = it } != null }
        // The started link carries a start parameter beginning with link_ for the stub's bot.
        assertTrue(started!!.dataString!!.startsWith("tg://resolve?domain=stub_bot&start=link_"))
    }

    @Test
    fun `unpaid status line, traffic used and device list with revoke`() {
        login("1234567812345678")
        // This phone registers through the app; the second device is added directly on the
        // backend.
        runBlocking { DeviceManager.registerDevice(app, "This phone") }
        registerOtherDevice("Old tablet")
        val a = open()

        waitFor("status refreshed") { a.binding.tvLoginStatus.text == a.getString(R.string.settings_status_none) }
        assertEquals(a.getString(R.string.subscription_no_active), a.binding.btnBuyNewSubscription.text.toString())
        // Traffic is formatted with two decimals, and a fresh account shows 0.00.
        waitFor("traffic shown") { a.binding.rowVpnMode.subtitle.text == a.getString(R.string.traffic_value, "0.00") }

        waitFor("devices listed") { a.binding.serverContainer.childCount == 2 }
        // Two devices are used out of a limit of 5.
        assertEquals(a.getString(R.string.devices_used, 2, 5), a.binding.tvServerLabel.text.toString())
        assertTrue(a.binding.tvServerLabel.isShown)
        val rows = (0 until 2).map { a.binding.serverContainer.getChildAt(it) }
        // Only the other device's row offers unlink, so single finds exactly one row.
        val other = rows.single { it.findViewById<View>(R.id.btnUnlink).visibility == View.VISIBLE }
        assertEquals("Old tablet", other.findViewById<TextView>(R.id.tvDeviceName).text.toString())

        other.findViewById<View>(R.id.btnUnlink).performClick()
        // Revoking waits for the confirm dialog; after it, the list and the count both drop to
        // one.
        confirmLatestDialog()
        waitFor("device revoked") { a.binding.serverContainer.childCount == 1 }
        assertEquals(a.getString(R.string.device_revoked_short), ShadowToast.getTextOfLatestToast())
        assertEquals(a.getString(R.string.devices_used, 1, 5), a.binding.tvServerLabel.text.toString())
    }

    @Test
    fun `referral share, support chat, terms and privacy open their intents`() {
        login("1234567812345678")
        val a = open()

        // Rows are identified by the intent each one starts, since the binding names do not say
        // which row opens what.
        a.binding.rowServer.root.performClick()
        var share: Intent? = null
        waitFor("share sheet") { nextStarted(a)?.also { share = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, share!!.action)
        // The chooser wraps the send intent, and the referral link is in that intent's text.
        val text = share!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("https://vpn-app.example/r/12345678"))

        a.binding.rowReferral.root.performClick()
        val support = nextStarted(a)!!
        assertTrue(support.dataString!!, support.dataString!!.startsWith("tg://resolve?domain=AcmeHelpdesk&text=Support"))

        a.binding.rowTraffic.root.performClick()
        assertEquals("https://acme.example/terms_of_use", nextStarted(a)!!.dataString!!)
        a.binding.rowLogout.root.performClick()
        assertEquals("https://acme.example/privacy_policy", nextStarted(a)!!.dataString!!)
    }

    @Test
    fun `reset logs out, revokes the session and returns to welcome`() {
        login("1234567812345678")
        // Read before the reset so it can be tested against the backend afterwards.
        val token = AuthManager.getAccessToken(app)!!
        val a = open()

        a.binding.rowDeleteAccount.root.performClick()
        confirmLatestDialog()
        var started: Intent? = null
        waitFor("welcome started") { nextStarted(a)?.also { started = it } != null }
        assertEquals(WelcomeActivity::class.java.name, started!!.component!!.className)
        assertNull(AuthManager.getAccessToken(app))
        // The backend refuses the old token with 401, so the session was revoked on the server and
        // not only dropped locally.
        assertEquals(401, get("api/v1/miniapp/account-id", token))
    }

    @Test
    fun `language picker, auto-connect and crash-report toggles, version row`() {
        login("1234567812345678")
        val a = open()

        a.binding.rowLanguage.root.performClick()
        val picker = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The position is taken from the supported codes, so it matches the picker's row for en.
        val en = BrowserUtils.SUPPORTED_LANGUAGE_CODES.indexOf("en")
        picker.listView.performItemClick(picker.listView, en, en.toLong())
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        val consent = app.getSharedPreferences("fendanex_consent", Context.MODE_PRIVATE)
        a.binding.rowAutoConnect.root.performClick()
        // A default of true is passed, so reading false proves the click wrote both auto-connect
        // flags off.
        assertFalse(consent.getBoolean("auto_connect_wifi", true))
        assertFalse(consent.getBoolean("auto_connect_on_boot", true))
        assertEquals(a.getString(R.string.settings_auto_connect_wifi_subtitle_off), a.binding.rowAutoConnect.subtitle.text.toString())

        a.binding.rowCrashReporting.root.performClick()
        // One click on the row leaves crash reporting on and its subtitle says so.
        assertTrue(com.fendanex.core.telemetry.ConsentManager.isCrashReportingEnabled(consent))
        assertEquals(a.getString(R.string.settings_crash_reporting_subtitle_on), a.binding.rowCrashReporting.subtitle.text.toString())

        assertEquals(a.getString(R.string.settings_version_subtitle, "1.0.0-rc.15 \u00b7 8008f343+release"), a.binding.rowVersion.subtitle.text.toString())
        // The version row only shows text and takes no clicks.
        assertFalse(a.binding.rowVersion.root.isClickable)
    }

    /**
     * Registers a second device with its own id directly through the backend's register endpoint,
     * using the logged-in access token; fails unless the answer is 200.
     */
    private fun registerOtherDevice(name: String) {
        val body = """{"device_id":"other-device-1","device_name":"$name","device_type":"android"}"""
        val req = Request.Builder().url(backend.baseUrl() + "api/v1/devices/register")
            .header("Authorization", "Bearer " + AuthManager.getAccessToken(app))
            .post(body.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(req).execute().use { assertEquals(200, it.code) }
    }

    /**
     * Returns only the status code of an authorised GET, to check whether the backend still
     * accepts a token.
     */
    private fun get(path: String, token: String): Int {
        val req = Request.Builder().url(backend.baseUrl() + path).header("Authorization", "Bearer $token").build()
        return OkHttpClient().newCall(req).execute().use { it.code }
    }
}
