/*
 * Robolectric tests that call three network guards' callbacks directly against the Xray service,
 * with TUN building shadowed by ShadowTunBuilder. Each test starts with a fresh backend from
 * TestHost and a reset EngineHost. connectXray serves the service, connects one parsed link and
 * waits for CONNECTED. The assertions poll with waitState and waitFor instead of assuming timing.
 * The guards keep their flags and counters in shared state, so the tests clear those before
 * driving callbacks.
 */
package app.garvelix

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.ralsavo.UriParser
import com.fendanex.core.engine.EngineHost
import com.fendanex.core.engine.EngineHost.app
import com.fendanex.core.engine.EngineHost.deliver
import com.fendanex.core.engine.EngineHost.serve
import com.fendanex.core.engine.EngineHost.waitFor
import com.fendanex.core.engine.EngineHost.waitState
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.ShadowTunBuilder
import com.fendanex.core.engine.impl.XrayVpnService
import com.fendanex.data.model.ConnectionState
import com.fendanex.testing.TestHost
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class NetworkGuardTest {
    private lateinit var backend: StubBackend

    /**
     * Clears engine-host state left by an earlier test, so each test begins with no tunnel.
     */
    @Before fun setUp() { backend = TestHost.backend(); EngineHost.reset() }
    @After fun tearDown() = backend.close()

    /**
     * Builds capabilities with one transport, Wi-Fi unless given, plus the listed capability
     * flags; for example, caps(VALIDATED, transport = TRANSPORT_CELLULAR) describes a validated
     * mobile network.
     */
    private fun caps(vararg capabilities: Int, transport: Int = NetworkCapabilities.TRANSPORT_WIFI) =
        ShadowNetworkCapabilities.newInstance().also { c ->
            shadowOf(c).addTransportType(transport)
            capabilities.forEach { shadowOf(c).addCapability(it) }
        }

    /**
     * Returns the service controller so a test can deliver a restarted service later.
     */
    private fun connectXray() = serve(XrayVpnService::class.java).also { sc ->
        ProtocolCoordinator.init(app)
        // single() fails unless the link parses to exactly one config.
        ProtocolCoordinator.connect(UriParser.parseSubscription(
            "vless://6f1c2a3b-4d5e-4f60-8a9b-0c1d2e3f4a5b@a.example.org:443?security=tls&type=ws&sni=a.example.org&path=%2Fws#A").single())
        deliver(sc)
        assertTrue(waitState(ConnectionState.CONNECTED))
    }

    @Test
    fun `F5 a captive portal pauses the tunnel with a notice, its end or losing that network resumes it`() {
        // These guard flags persist across tests, so they are cleared before the tunnel connects.
        CaptivePortalGuard.captiveDetected = false; CaptivePortalGuard.tunnelPaused = false
        connectXray()
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A captive-portal capability on the active network should move the tunnel to PAUSED and
        // post notification 4242.
        CaptivePortalGuard.callback.onCapabilitiesChanged(network,
            caps(NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL))
        assertTrue(waitState(ConnectionState.PAUSED))
        assertNotNull(nm.getNotification(4242))

        // The same network without the captive capability ends the pause and removes the
        // notification.
        CaptivePortalGuard.callback.onCapabilitiesChanged(network, caps(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))
        assertTrue(waitState(ConnectionState.CONNECTED))
        assertNull(nm.getNotification(4242))
        // Captive again, then that network is lost: the pause ends with it.
        CaptivePortalGuard.callback.onCapabilitiesChanged(network,
            caps(NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL))
        assertTrue(waitState(ConnectionState.PAUSED))
        CaptivePortalGuard.callback.onLost(network)
        assertTrue(waitState(ConnectionState.CONNECTED))
    }

    @Test
    fun `F5 a handover from mobile to Wi-Fi rebinds the tunnel for the larger MTU`() {
        val sc = connectXray()
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        val validated = NetworkCapabilities.NET_CAPABILITY_VALIDATED
        // The same network reporting cellular and then Wi-Fi forms the handover. Advancing the
        // main looper by 2.5 s lets delayed work posted on it come due, and a newly started
        // service shows the tunnel was restarted.
        NetworkHandoverGuard.callback.onCapabilitiesChanged(network, caps(validated, transport = NetworkCapabilities.TRANSPORT_CELLULAR))
        NetworkHandoverGuard.callback.onCapabilitiesChanged(network, caps(validated))
        ShadowLooper.idleMainLooper(2_500, TimeUnit.MILLISECONDS)
        assertTrue(waitFor(5_000) { shadowOf(app).peekNextStartedService() != null })
        // The restarted service must be delivered before the state can return to CONNECTED.
        deliver(sc)
        assertTrue(waitState(ConnectionState.CONNECTED))
    }

    @Test
    fun `F5 validated Wi-Fi auto-connects, a failure backs off and a later sighting connects`() {
        // Logs in and saves a parsed config before the auto-connector is triggered.
        kotlinx.coroutines.runBlocking { com.fendanex.data.api.AuthManager.loginWithAccountId(app, "1234567812345678") }
        com.fendanex.core.engine.ConfigDiskCache.save(app, UriParser.parseSubscription(
            "vless://6f1c2a3b-4d5e-4f60-8a9b-0c1d2e3f4a5b@a.example.org:443?security=tls&type=ws&sni=a.example.org&path=%2Fws#A"))
        val sc = serve(XrayVpnService::class.java)
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        val wifi = caps(NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        WifiAutoConnector.appContext = app
        // Shared auto-connector state is reset: no failures, no backoff deadline and no remembered
        // network.
        WifiAutoConnector.consecutiveFailures = 0; WifiAutoConnector.retryBackoffUntilMs = 0L; WifiAutoConnector.validatedWifiNet = null

        // Denying the TUN makes the first attempt fail, which should record one failure and set a
        // backoff deadline.
        ShadowTunBuilder.deny = true
        WifiAutoConnector.callback.onCapabilitiesChanged(network, wifi)
        assertTrue(waitFor { shadowOf(app).peekNextStartedService() != null })
        deliver(sc)
        assertTrue(waitFor { WifiAutoConnector.consecutiveFailures == 1 && WifiAutoConnector.retryBackoffUntilMs > 0L })

        ShadowTunBuilder.deny = false
        WifiAutoConnector.callback.onCapabilitiesChanged(network, wifi)
        // Inside the backoff window, a second sighting must start no service within 2 s.
        assertFalse(waitFor(2_000) { shadowOf(app).peekNextStartedService() != null })

        // After 6 s of looper time the backoff is expected to have passed, so the next sighting
        // connects.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        WifiAutoConnector.callback.onCapabilitiesChanged(network, wifi)
        assertTrue(waitFor { shadowOf(app).peekNextStartedService() != null })
        deliver(sc)
        assertTrue(waitState(ConnectionState.CONNECTED))
        // A successful connect resets the failure count to 0.
        assertTrue(waitFor { WifiAutoConnector.consecutiveFailures == 0 })
    }
}
