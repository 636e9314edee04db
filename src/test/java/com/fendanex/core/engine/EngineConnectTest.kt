/*
 * Runs full connects through both engines, with the TUN faked by ShadowTunBuilder's pipe.
 * ProtocolCoordinator.connect records the start intent, deliver hands it to the served service,
 * and waitState polls the shared connection state. Bytes written to the pipe's device end must
 * show up exactly in EngineIpc's session uplink. A third test attaches an engine binder whose
 * stopVpn hangs, to show that the watchdog still ends in DISCONNECTED.
 */
package com.fendanex.core.engine

import app.ralsavo.UriParser
import com.fendanex.core.engine.EngineHost.app
import com.fendanex.core.engine.EngineHost.deliver
import com.fendanex.core.engine.EngineHost.serve
import com.fendanex.core.engine.EngineHost.waitFor
import com.fendanex.core.engine.EngineHost.waitState
import com.fendanex.core.engine.impl.RalsaVoVpnService
import com.fendanex.core.engine.impl.XrayVpnService
import com.fendanex.data.model.ConnectionState
import com.fendanex.testing.TestHost
import com.google.gson.JsonObject
import io.nekohasekai.libbox.CommandServer
import kotlinx.coroutines.runBlocking
import libv2ray.CoreController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StubBackend

/**
 * The shadow applies to every VpnService.Builder in this class, so establish returns the pipe
 * rather than calling into the OS.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class EngineConnectTest {
    private lateinit var backend: StubBackend
    private val vless = "vless://6f1c2a3b-4d5e-4f60-8a9b-0c1d2e3f4a5b@vl.example.org:8443?security=tls&type=ws&sni=cdn.example.org&path=%2Fws#Frankfurt"
    private val hy2 = "hy2://s3cret@hy.example.org:9443?sni=hy.example.org&insecure=1#Helsinki"

    @Before fun setUp() { backend = TestHost.backend(); EngineHost.reset() }
    @After fun tearDown() = backend.close()

    /**
     * The cast is unchecked. A wrong type fails only where the result is used, and a missing field
     * throws NoSuchFieldException.
     */
    private fun <T> field(o: Any, name: String): T =
        o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T

    @Test
    fun `F1 F2 vless connects through libv2ray, counts TUN bytes, probes, and disconnects`() {
        EngineHost.Probe().use { probe ->
            XrayVpnService.PROBE_TARGETS = listOf(probe.url)
            // Builds and binds the service before connect, so the coordinator's bind finds it.
            val sc = serve(XrayVpnService::class.java)
            val cfg = UriParser.parseSubscription(vless).single()
            ProtocolCoordinator.init(app)
            ProtocolCoordinator.connect(cfg)
            // CONNECTING is set at once by connect. The service has not run yet, because its start
            // intent is only queued until deliver.
            assertEquals(ConnectionState.CONNECTING, VpnSharedState.connectionState.value)
            deliver(sc)
            assertTrue(waitState(ConnectionState.CONNECTED))
            // Reads the core controller's private field to check that the generated config names
            // the link's host.
            val core = field<CoreController>(sc.get(), "controller")
            assertTrue(core.config.contains("vl.example.org"))

            // Writes 1500 zero bytes into the TUN from the device side. The uplink must then read
            // exactly 1500 and not just above zero.
            ShadowTunBuilder.send(1500)
            assertTrue(waitFor { runBlocking { EngineIpc.sessionUplink() } == 1500L })
            // The probe target is the local server, which answers 204 while alive, so the tunnel
            // probe reports Alive.
            assertTrue(runBlocking { EngineIpc.probe() } is ProbeVerdict.Alive)

            ProtocolCoordinator.disconnect()
            assertTrue(waitState(ConnectionState.DISCONNECTED))
            // The engine's teardown runs after its stop call has returned.
            assertTrue(waitFor { !sc.get().engineIsRunning() })
        }
    }

    @Test
    fun `F1 F12 hysteria2 connects through libbox with the JSON built from the link, pauses warm and wakes`() {
        val sc = serve(RalsaVoVpnService::class.java)
        ProtocolCoordinator.init(app)
        ProtocolCoordinator.connect(UriParser.parseSubscription(hy2).single())
        assertEquals(ConnectionState.CONNECTING, VpnSharedState.connectionState.value)
        deliver(sc)
        assertTrue(waitState(ConnectionState.CONNECTED))
        // Two private reads reach the JSON that the command server received, which was built from
        // the hy2 link.
        val config = field<JsonObject>(field<CommandServer>(sc.get(), "commandServer"), "config")
        // first throws if no outbound carries the tag proxy.
        val proxy = config.getAsJsonArray("outbounds").map { it.asJsonObject }.first { it.get("tag").asString == "proxy" }
        assertEquals("hy.example.org", proxy.get("server").asString)
        ShadowTunBuilder.send(700)
        assertTrue(waitFor { runBlocking { EngineIpc.sessionUplink() } == 700L })

        // Pause and resume go through the same coordinator. The final check shows that the engine
        // kept running across the pause.
        ProtocolCoordinator.pause()
        assertTrue(waitState(ConnectionState.PAUSED))
        ProtocolCoordinator.resume()
        assertTrue(waitState(ConnectionState.CONNECTED))
        assertTrue(sc.get().engineIsRunning())
    }

    @Test
    fun `F2 the watchdog forces DISCONNECTED when the engine does not answer`() {
        ProtocolCoordinator.init(app)
        // Forces CONNECTED with no real engine, so disconnect has a state to leave.
        ProtocolCoordinator.applyState(ConnectionState.CONNECTED, true)
        val hung = object : IEngineService.Stub() {
            override fun getEnginePid() = 1
            override fun getUplink() = 0L
            override fun getDownlink() = 0L
            override fun getSessionUplink() = 0L
            override fun getSessionDownlink() = 0L
            override fun probeTunnel() = 0L
            // stopVpn blocks for 60 s, far beyond the 9 s the test allows, so only the watchdog
            // can reach DISCONNECTED in time.
            override fun stopVpn() = Thread.sleep(60_000)
            override fun pauseVpn() {}
            override fun resumeVpn() {}
            override fun registerCallback(callback: IEngineCallback?) {}
            override fun unregisterCallback(callback: IEngineCallback?) {}
            override fun getActiveConnectId() = 0L
            override fun getConnectionState() = ConnectionState.CONNECTED.ordinal
            override fun getLastError(): String? = null
        }
        EngineIpc.attach(hung)
        ProtocolCoordinator.disconnect()
        // disconnect moves to DISCONNECTING before the hung stop call returns.
        assertEquals(ConnectionState.DISCONNECTING, VpnSharedState.connectionState.value)
        assertTrue(waitState(ConnectionState.DISCONNECTED, 9_000))
    }
}
