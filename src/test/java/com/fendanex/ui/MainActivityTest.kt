/*
 * Exercises the main screen end to end under Robolectric. A logged-in MainActivity is built over a
 * stub backend, subscription state is switched on the backend and pulled through
 * SubscriptionStatusStore, and a VPN engine service served by EngineHost carries the connect
 * chain. Tests drive the screen by clicking binding views and by writing VpnSharedState directly,
 * then idle the main looper so the screen's collectors react before assertions read the views.
 * setUp resets the engine host; tearDown destroys the activity first and only then resets the
 * shared state and the VPN service shadow.
 */
package com.fendanex.ui

import android.Manifest
import android.app.AppOpsManager
import android.os.Process
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.fendanex.R
import com.fendanex.core.engine.AIProtocolEngine
import com.fendanex.core.engine.EngineHost
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.ShadowTunBuilder
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.core.engine.impl.XrayVpnService
import com.fendanex.core.impulse.BypassAppsStorage
import com.fendanex.core.server.ServerSelector
import com.fendanex.core.subscription.SubscriptionStatusStore
import com.fendanex.data.api.AuthManager
import com.fendanex.data.api.DeviceManager
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ErrorReason
import com.fendanex.testing.TestHost
import com.fendanex.ui.MainScreenTestSupport.context
import com.fendanex.ui.MainScreenTestSupport.waitUntil
import kotlinx.coroutines.runBlocking
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.StubBackend
import stubs.backend.setPaid
import stubs.host.FakeAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class MainActivityTest {

    private lateinit var backend: StubBackend
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()

    @Before
    fun setUp() {
        backend = TestHost.backend()
        // Clears what an earlier test left in the engine host before anything starts a connect.
        EngineHost.reset()
        // Logs in before the activity is built, because without a token the launcher routes to the
        // welcome screen and finishes.
        MainScreenTestSupport.logIn()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Its collectors end with it, so none acts on the next test's state. A call whose answer
        // is already queued on the main looper ends there too, and lets go of any lock it holds
        // (the next test's looper starts empty).
        controller.pause().stop().destroy()
        // Runs what the destroyed activity left queued before the shared state is reset below.
        ShadowLooper.idleMainLooper()
        // Resets the shared flows to no error and disconnected, because tests write them directly
        // and the next activity would read them at start.
        VpnSharedState.lastErrorReason.value = null
        VpnSharedState.connectionState.value = ConnectionState.DISCONNECTED
        // Drops any prepare result a test set.
        ShadowVpnService.reset()
        backend.close()
        FakeAndroidKeyStore.uninstall()
    }

    /**
     * Registration clears the cached status; coming back to the screen fetches it again. A status
     * fetched at the start may still be on its way: it lands before the test's own.
     */
    private fun registeredWithStatus() {
        // Waits for the start's registration before the pause and resume fetch the status again.
        waitUntil { DeviceManager.isRegistered(context) }
        controller.pause().resume()
        // Also waits for the API to go idle, so a request still in flight is done before the test
        // changes the backend.
        waitUntil { SubscriptionStatusStore.cached(context) != null && TestHost.apiIdle() }
    }

    /** A paid, registered account with VPN consent given, and the libv2ray engine service as the host serves it. */
    private fun paidWithEngine(): ServiceController<XrayVpnService> {
        // A null prepare result makes VpnService.prepare report consent as already granted, so a
        // connect starts without a consent activity.
        ShadowVpnService.setPrepareResult(null)
        registeredWithStatus()
        // Marks the account paid on the backend; the forced refresh pulls that at once instead of
        // waiting for the screen's own fetch.
        backend.setPaid("1234567812345678", true)
        runBlocking { SubscriptionStatusStore.refresh(context, force = true) }
        // The gate lifts only after the screen's collector has seen the paid status.
        waitUntil { !activity.subscriptionBlocked }
        return EngineHost.serve(XrayVpnService::class.java)
    }

    /** Connects from the button: the chain over the three cached configs, its first candidate up. */
    private fun connectFromButton(sc: ServiceController<XrayVpnService>) {
        activity.binding.connectButton.performClick()
        // Chain progress (0, 3) means candidate index 0 of three configs is being tried; only then
        // is the served engine handed its work.
        waitUntil { VpnSharedState.chainProgress.value == VpnSharedState.ChainProgress(0, 3) }
        EngineHost.deliver(sc)
        waitUntil { VpnSharedState.connectionState.value == ConnectionState.CONNECTED }
    }

    /**
     * Reads a view's text as a String so it can be compared with plain equality.
     */
    private fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    private fun sheetList(tag: String): ListView {
        // Idles first so the sheet shown by the click is attached and its dialog created; the cast
        // fails if no DialogFragment has that tag.
        ShadowLooper.idleMainLooper()
        val sheet = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        return sheet.requireDialog().findViewById(R.id.country_list)
    }

    @Test
    fun `C1 unpaid connect shows the gate with the checkout link, a paid account asks for VPN consent`() {
        // Still unpaid after registration, so the subscription gate blocks connecting.
        registeredWithStatus()
        waitUntil { activity.subscriptionBlocked }
        activity.binding.connectButton.performClick()
        // The click shows the gate dialog instead of starting a connect.
        val gate = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.sub_gate_trial_expired_title), gate.findViewById<TextView>(R.id.text_title).text)
        gate.findViewById<View>(R.id.btn_positive).performClick()
        // The gate's positive button starts a VIEW intent at the checkout link.
        val checkout = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertEquals("https://vpn-app.example/pay", checkout.dataString)

        backend.setPaid("1234567812345678", true)
        runBlocking { SubscriptionStatusStore.refresh(context, force = true) }
        waitUntil { !activity.subscriptionBlocked }
        // A non-null prepare result means consent is still needed, so the click starts that intent
        // for result instead of connecting.
        ShadowVpnService.setPrepareResult(Intent("test.VPN_CONSENT"))
        activity.binding.connectButton.performClick()
        assertEquals("test.VPN_CONSENT", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun `C1 the button walks the cached pool, a refused first candidate moves on to the next`() {
        val sc = paidWithEngine()
        connectFromButton(sc)
        // A fault from the engine on candidate 0 moves the chain to index 1 of 3; the second
        // delivery brings that candidate up.
        sc.get().reportEngineFault("refused")
        waitUntil { VpnSharedState.chainProgress.value == VpnSharedState.ChainProgress(1, 3) }
        EngineHost.deliver(sc)
        waitUntil { VpnSharedState.connectionState.value == ConnectionState.CONNECTED }
        // This is the second candidate's address, which shows the first one was skipped.
        assertEquals("vpn-fra-1.nodes.example", sc.get().currentConfig!!.address)
    }

    @Test
    fun `C10 a fresh registration while connected rebuilds the tunnel`() {
        val sc = paidWithEngine()
        connectFromButton(sc)
        // Kept to detect the rebuild, because the new connect takes a different id.
        val connectId = ProtocolCoordinator.currentConnectId
        // A new device id: the next register at the main screen's start is not idempotent.
        DeviceManager.fullReset(context)
        // The second screen's start registers the new device id while the first connect is still
        // up.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { ProtocolCoordinator.currentConnectId != connectId }
        // Rebuilding puts the state back to CONNECTING.
        assertEquals(ConnectionState.CONNECTING, VpnSharedState.connectionState.value)
        // Destroyed here, since tearDown only ends the first controller.
        second.pause().stop().destroy()
    }

    @Test
    fun `C11 a subscription that lapses while connected disconnects after the countdown`() {
        registeredWithStatus()
        backend.setPaid("1234567812345678", true)
        runBlocking { SubscriptionStatusStore.refresh(context, force = true) }
        // Runs the collectors so the screen sees the paid status before the state turns CONNECTED.
        ShadowLooper.idleMainLooper()
        // Written directly with no engine served; only the screen's reaction to the state is under
        // test.
        VpnSharedState.connectionState.value = ConnectionState.CONNECTED
        backend.setPaid("1234567812345678", false)
        runBlocking { SubscriptionStatusStore.refresh(context, force = true) }
        // A lapse while connected starts the stop countdown job rather than disconnecting at once.
        waitUntil { activity.stopTimerJob != null }
        // Advances the main looper clock by 31 s without real waiting, past the countdown; after
        // that the job clears and the gate is up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitUntil { activity.subscriptionBlocked && activity.stopTimerJob == null }
    }

    @Test
    fun `C2 status text follows the state and the error label the reason`() {
        // The start's first registration is done (a fresh one while connected would rebuild).
        registeredWithStatus()
        // Each state write is followed by an idle, so the collector has updated the status text
        // before it is read.
        VpnSharedState.connectionState.value = ConnectionState.CONNECTED
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.status_connected), text(R.id.status_text))

        // The reason is set before the state, so the ERROR label is chosen from NO_INTERNET.
        VpnSharedState.lastErrorReason.value = ErrorReason.NO_INTERNET
        VpnSharedState.connectionState.value = ConnectionState.ERROR
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.error_internet_lost), text(R.id.status_text))

        // A new reason while already in ERROR relabels through the error-reason collector.
        VpnSharedState.lastErrorReason.value = ErrorReason.PROTOCOL_FAILED
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.error_mode_unavailable), text(R.id.status_text))
    }

    @Test
    fun `C3 a picked country is stored, shown on the server label and where the tunnel goes`() {
        val sc = paidWithEngine()
        activity.binding.serverCountries.performClick()
        val list = sheetList("country_picker")
        // The click position is the country's index plus one, because this picker has one row
        // ahead of the countries that getCountriesForUi returns.
        val de = ServerSelector.getCountriesForUi().indexOfFirst { it.countryCode == "DE" }
        list.performItemClick(null, de + 1, 0)
        ShadowLooper.idleMainLooper()
        assertEquals("DE", ServerSelector.getSelectedCountry(context))
        assertTrue(text(R.id.server_label).endsWith(activity.getString(R.string.country_de)))
        connectFromButton(sc)
        // With DE picked, the connect lands on the vpn-fra-1 node.
        assertEquals("vpn-fra-1.nodes.example", sc.get().currentConfig!!.address)
    }

    @Test
    fun `C4 a ticked country is stored as excluded and Auto leaves it out, unless none would be left`() {
        registeredWithStatus()
        backend.setPaid("1234567812345678", true)
        // The settings button opens the excluded-countries sheet, whose rows sit at the countries'
        // own indexes with no offset.
        activity.binding.settingsButton.performClick()
        val list = sheetList("excluded_countries")
        val countries = ServerSelector.getCountriesForUi()
        list.performItemClick(null, countries.indexOfFirst { it.countryCode == "NL" }, 0)
        assertEquals(setOf("NL"), ExcludedCountriesSheet.getExcluded(context))
        // With NL excluded, the best config is the vpn-fra-1 node and no cached config belongs to
        // vpn-ams-1.
        assertEquals("vpn-fra-1.nodes.example", runBlocking { AIProtocolEngine.getBestConfig(context) }!!.address)
        assertTrue(AIProtocolEngine.cachedConfigsAll!!.none { it.serverId == "vpn-ams-1" })

        list.performItemClick(null, countries.indexOfFirst { it.countryCode == "DE" }, 0)
        // Ticking DE as well would leave no country, so the exclusion is not applied and vpn-ams-1
        // is best again.
        assertEquals("vpn-ams-1.nodes.example", runBlocking { AIProtocolEngine.getBestConfig(context) }!!.address)
    }

    @Test
    fun `C5 the profile sheet opens settings`() {
        activity.binding.profileRow.performClick()
        ShadowLooper.idleMainLooper()
        val sheet = activity.supportFragmentManager.findFragmentByTag("profile") as DialogFragment
        sheet.requireDialog().findViewById<View>(R.id.profile_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun `C6 economy while connected is stored, shown, and rebinds silently to a connected tunnel`() {
        val sc = paidWithEngine()
        connectFromButton(sc)
        // One click both stores the economy mode with impulse on and retitles the mode row.
        activity.binding.economyButton.performClick()
        assertEquals(BypassAppsStorage.ModeType.ECONOMY, BypassAppsStorage.getModeType(context))
        assertTrue(BypassAppsStorage.isImpulseEnabled(context))
        assertEquals(activity.getString(R.string.mode_economy_active), text(R.id.mode_title))
        // The old engine stops over IPC; what the rebind sent reaches the engine after that call returned.
        waitUntil { !sc.get().engineIsRunning() }
        // A fixed 500 ms wait: the condition is never true, so waitFor returns after its timeout
        // and its result is dropped.
        TestHost.waitFor(500) { false }
        EngineHost.deliver(sc)
        // Runs one second of queued main-looper work so the rebind's messages are handled.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // modeRebinding must also be false, so CONNECTED here marks the end of the rebind and not
        // the state from before it.
        waitUntil { VpnSharedState.connectionState.value == ConnectionState.CONNECTED && !VpnSharedState.modeRebinding.value }
        assertTrue(sc.get().engineIsRunning())
    }

    @Test
    fun `C8 an expired session outranks the subscription strip`() {
        registeredWithStatus()
        // Unpaid after registration, so the banner shows the expired-subscription text with the
        // upsell action.
        waitUntil { text(R.id.banner_text).contains(activity.getString(R.string.subscription_expired)) }
        assertEquals(activity.getString(R.string.sub_upsell_cta), text(R.id.banner_action))

        // Losing the token switches the banner to the session text and its retry action, even
        // though the subscription is still unpaid.
        AuthManager.clearToken(context)
        waitUntil { text(R.id.banner_text).contains(activity.getString(R.string.token_expired_banner_text)) }
        assertEquals(activity.getString(R.string.loading_attempt_to_connect), text(R.id.banner_action))
    }

    @Test
    fun `C9 a revoked device shows the revoked dialog`() {
        // Set without any connect, so the screen reacts to the reason alone.
        VpnSharedState.lastErrorReason.value = ErrorReason.DEVICE_REVOKED
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.device_revoked_title), dialog.findViewById<TextView>(R.id.text_title).text)
        assertEquals(activity.getString(R.string.device_revoked_declined_message), dialog.findViewById<TextView>(R.id.text_query).text)
    }

    @Test
    fun `C12 a VPN-permission error asks for consent again, or offers the VPN settings`() {
        ShadowVpnService.setPrepareResult(Intent("test.VPN_CONSENT"))
        VpnSharedState.lastErrorReason.value = ErrorReason.VPN_PERMISSION
        ShadowLooper.idleMainLooper()
        // Consent is still needed, so the error starts the consent intent for result again.
        assertEquals("test.VPN_CONSENT", shadowOf(activity).nextStartedActivityForResult.intent.action)

        ShadowVpnService.setPrepareResult(null)
        // Reset to null and idled before being set again, so the collector sees a new value rather
        // than the same one twice.
        VpnSharedState.lastErrorReason.value = null
        ShadowLooper.idleMainLooper()
        VpnSharedState.lastErrorReason.value = ErrorReason.VPN_PERMISSION
        ShadowLooper.idleMainLooper()
        // With consent already granted, the error shows a dialog whose positive button opens the
        // system VPN settings.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.error_vpn_permission_title), dialog.findViewById<TextView>(R.id.text_title).text)
        dialog.findViewById<View>(R.id.btn_positive).performClick()
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun `C14 C7 notification permission on start, usage access asked from the per-app row and the mode on once granted`() {
        // The screen's start has already asked for notification permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))

        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        // Usage access is denied before the click, so the row asks for it instead of turning the
        // mode on.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        // The mode is off first, so the check after resume shows that the grant turned it on.
        BypassAppsStorage.setImpulseEnabled(context, false)
        activity.binding.bypassAppsRow.performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.bypass_apps_permission_title), ask.findViewById<TextView>(R.id.text_title).text)
        ask.findViewById<View>(R.id.btn_positive).performClick()
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        // Resume checks usage access again and, now that it is allowed, turns the mode on and
        // ticks the switch.
        controller.pause().resume()
        assertTrue(BypassAppsStorage.isImpulseEnabled(context))
        assertTrue(activity.binding.impulseSwitch.isChecked)
    }
}
