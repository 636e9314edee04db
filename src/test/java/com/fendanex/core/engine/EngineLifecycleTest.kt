/*
 * Covers the engine lifecycle around the coordinator: walking a chain of candidates after engine
 * faults, handing off an always-on start to the right engine, adopting an engine that is already
 * running, and ending a tunnel after failed health probes. A further test drives
 * ThroughputDegradeWatcher with synthetic byte counts. Each test starts from EngineHost.reset and
 * a fresh backend, serves engines through EngineHost, and waits on VpnSharedState.
 */
package com.fendanex.core.engine

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import app.ralsavo.UriParser
import com.fendanex.core.engine.EngineHost.app
import com.fendanex.core.engine.EngineHost.deliver
import com.fendanex.core.engine.EngineHost.serve
import com.fendanex.core.engine.EngineHost.waitFor
import com.fendanex.core.engine.EngineHost.waitState
import com.fendanex.core.engine.impl.RalsaVoVpnService
import com.fendanex.core.engine.impl.XrayVpnService
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ServerConfig
import com.fendanex.data.preferences.EnginePersistence
import com.fendanex.data.preferences.PersistenceQueryService
import com.fendanex.testing.TestHost
import com.google.gson.Gson
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class EngineLifecycleTest {
    private lateinit var backend: StubBackend
    /**
     * Two VLESS links that differ only in host and name give the chain two candidates that the
     * test can tell apart by address.
     */
    private val links = """
        vless://6f1c2a3b-4d5e-4f60-8a9b-0c1d2e3f4a5b@a.example.org:443?security=tls&type=ws&sni=a.example.org&path=%2Fws#A
        vless://6f1c2a3b-4d5e-4f60-8a9b-0c1d2e3f4a5b@b.example.org:443?security=tls&type=ws&sni=b.example.org&path=%2Fws#B
    """.trimIndent()

    @Before fun setUp() { backend = TestHost.backend(); EngineHost.reset() }
    @After fun tearDown() = backend.close()

    @Test
    fun `F3 an engine error moves the chain on, an exhausted chain ends in ERROR and a soft retry`() {
        val sc = serve(XrayVpnService::class.java)
        ProtocolCoordinator.init(app)
        // connectChain returns true, and progress (0, 2) means candidate 0 of 2 is being tried.
        assertTrue(ProtocolCoordinator.connectChain(UriParser.parseSubscription(links)))
        assertEquals(VpnSharedState.ChainProgress(0, 2), VpnSharedState.chainProgress.value)
        deliver(sc)
        assertTrue(waitState(ConnectionState.CONNECTED))
        val first = sc.get().currentConfig!!.address

        // One fault moves the chain to candidate 1. Its new start intent must be delivered before
        // the service connects again.
        sc.get().reportEngineFault("core crashed")
        assertTrue(waitFor { VpnSharedState.chainProgress.value == VpnSharedState.ChainProgress(1, 2) })
        deliver(sc)
        // The address must change from the first candidate's address, which shows that the second
        // link is now in use.
        assertTrue(waitFor { sc.get().currentConfig?.address.let { it != null && it != first } && VpnSharedState.connectionState.value == ConnectionState.CONNECTED })

        // A fault on the last candidate exhausts the chain, so the progress becomes null.
        sc.get().reportEngineFault("core crashed again")
        // The coordinator says ERROR; the stopped engine's DISCONNECTED may follow at once.
        assertTrue(waitFor { VpnSharedState.connectionState.value.let { it == ConnectionState.ERROR || it == ConnectionState.DISCONNECTED } })
        assertEquals(null, VpnSharedState.chainProgress.value)
        // Soft retry: the device is not revoked, so the last candidate is walked again after 5 s.
        assertTrue(waitFor(8_000) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            VpnSharedState.connectionState.value == ConnectionState.CONNECTING
        })
    }

    @Test
    fun `F7 always-on start reads the saved config over PersistenceQueryService and hands off`() {
        val hy2 = UriParser.parseSubscription("hy2://s3cret@hy.example.org:9443?sni=hy.example.org&insecure=1#H").single()
        // Saves an hy2 config, which the Xray service must not run itself.
        EnginePersistence.get(app).saveLastConfig(hy2)
        val pq = Robolectric.buildService(PersistenceQueryService::class.java).create().get()
        // Binding is resolved through the shadow, so the service's query reaches this
        // PersistenceQueryService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PersistenceQueryService::class.java), pq.onBind(null))

        val sc = Robolectric.buildService(XrayVpnService::class.java).create()
        // The action android.net.VpnService is the start intent the system sends for always-on
        // VPN. It carries no config, so the service has to read the saved one.
        sc.withIntent(Intent("android.net.VpnService")).startCommand(0, 1)
        var handoff: Intent? = null
        assertTrue(waitFor {
            // nextStartedService pops each start it returns, so the elvis keeps the first match
            // once it is seen.
            handoff = handoff ?: shadowOf(app).nextStartedService?.takeIf { it.component?.className == RalsaVoVpnService::class.java.name }
            handoff != null
        })
        assertEquals(BaseEngineVpnService.ACTION_CONNECT, handoff!!.action)
        // The handoff carries the config as Gson JSON, and reading it back gives the saved host.
        val sent = Gson().fromJson(handoff!!.getStringExtra(BaseEngineVpnService.EXTRA_CONFIG_JSON), ServerConfig::class.java)
        assertEquals("hy.example.org", sent.address)
        // After handing off, the Xray service stops itself.
        assertTrue(waitFor { shadowOf(sc.get()).isStoppedBySelf })
    }

    @Test
    fun `F8 a restarted main process adopts the running engine`() {
        val sc = serve(XrayVpnService::class.java)
        val cfg = UriParser.parseSubscription(links).first()
        // Starts the engine directly, as a process that has already died would have done, with
        // connect id 77.
        sc.withIntent(Intent(app, XrayVpnService::class.java).setAction(BaseEngineVpnService.ACTION_CONNECT)
            .putExtra(BaseEngineVpnService.EXTRA_CONFIG_JSON, Gson().toJson(cfg))
            .putExtra(BaseEngineVpnService.EXTRA_CONNECT_ID, 77L)).startCommand(0, 1)
        assertTrue(waitFor { sc.get().engineIsRunning() })
        // Marking the service as started in the ActivityManager shadow is what lets
        // adoptRunningEngine see it as running.
        val info = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, XrayVpnService::class.java); started = true
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))

        ProtocolCoordinator.adoptRunningEngine(app)
        assertTrue(waitState(ConnectionState.CONNECTED))
        // The adopted connect id comes from the engine, not from a new connect.
        assertEquals(77L, ProtocolCoordinator.currentConnectId)
        // A non-null uplink shows that the IPC binder was attached during adoption.
        assertNotNull(runCatching { kotlinx.coroutines.runBlocking { EngineIpc.sessionUplink() } }.getOrNull())
    }

    @Test
    fun `F4 three dead health probes end the tunnel`() {
        EngineHost.Probe().use { probe ->
            probe.alive = false
            XrayVpnService.PROBE_TARGETS = listOf(probe.url)
            val sc = serve(XrayVpnService::class.java)
            ProtocolCoordinator.init(app)
            ProtocolCoordinator.connect(UriParser.parseSubscription(links).first())
            deliver(sc)
            assertTrue(waitState(ConnectionState.CONNECTED))
            // The loop as startHealthChecker runs it, on the main looper so its 15-120 s waits run on the test clock.
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                // healthCheckerLoop is called as an extension inside ProtocolCoordinator's scope,
                // on the main dispatcher, so idling the looper drives it.
                with(ProtocolCoordinator) { healthCheckerLoop() }
            }
            assertTrue(waitFor(20_000) {
                // Each pass advances the clock by two seconds, so the loop's 15-120 s waits pass
                // within the 20 s real budget.
                org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
                // The coordinator says ERROR; the stopped engine's DISCONNECTED may follow at once.
                VpnSharedState.connectionState.value.let { it == ConnectionState.ERROR || it == ConnectionState.DISCONNECTED }
            })
        }
    }

    /** F4: a healthy session between degraded ones ends their streak, so two more degraded sessions request no rotation. */
    @Test
    fun `F4 a healthy session resets the throughput watcher's degraded count`() {
        // The ground-truth probe aims at a closed local port, so it always reports the link down.
        ThroughputDegradeWatcher.GROUND_TRUTH_HOST = "127.0.0.1"
        // The socket is closed by use, so nothing listens on the port it was given.
        ThroughputDegradeWatcher.GROUND_TRUTH_PORT = java.net.ServerSocket(0).use { it.localPort }
        var rotations = 0
        // The threshold is 1,000 B/s over a 50 ms window, and each rotation request increments the
        // counter.
        val watcher = ThroughputDegradeWatcher(thresholdBps = 1_000, windowMs = 50) { _, _ -> rotations++ }
        fun session(healthy: Boolean, ms: Long) {
            watcher.onConnectionState(ConnectionState.CONNECTED)
            var bytes = 0L
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                // A healthy session adds 1,000,000 bytes about every 20 ms, near 50 MB/s and far
                // above the threshold. A degraded session keeps bytes at 0.
                if (healthy) bytes += 1_000_000
                watcher.onStats(bytes, 0)
                Thread.sleep(20)
            }
            // Each session ends with DISCONNECTED, so the watcher scores every session separately.
            watcher.onConnectionState(ConnectionState.DISCONNECTED)
        }
        session(healthy = false, ms = 200)
        // The healthy session runs for 31 s of real time, so this test is slow.
        session(healthy = true, ms = 31_000)
        session(healthy = false, ms = 200)
        session(healthy = false, ms = 200)
        // Degraded, healthy, degraded, degraded: the healthy session restarts the count, and the
        // two that follow it request no rotation.
        assertEquals(0, rotations)
    }
}
