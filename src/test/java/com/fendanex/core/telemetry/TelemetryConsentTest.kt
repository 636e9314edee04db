package com.fendanex.core.telemetry

import android.content.Context
import androidx.work.WorkInfo
import com.fendanex.StelsApp
import com.fendanex.core.server.ServerSelector
import com.fendanex.data.api.ApiClient
import com.fendanex.data.model.ServerConfig
import com.fendanex.testing.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class TelemetryConsentTest {
    private val backend: StubBackend = TestHost.backend()
    private val app get() = RuntimeEnvironment.getApplication() as StelsApp
    private val consent get() = app.getSharedPreferences(ConsentManager.PREFS_NAME, Context.MODE_PRIVATE)
    private val config = ServerConfig(serverId = "vpn-ams-1", protocol = "vless", address = "vpn-ams-1.nodes.example", port = 443, transport = "tcp")

    @After fun tearDown() {
        SensorCollector.stop()
        SensorCollector.flushBackoffMs = 60_000L
        backend.close()
    }

    /** G8: connect events wait while telemetry consent is off and are sent once the app starts with it on. */
    @Test fun eventsSentOnlyWithConsent() {
        SensorCollector.stop()
        SensorCollector.flushBackoffMs = 50
        consent.edit().putBoolean(ConsentManager.KEY_TELEMETRY_ENABLED, false).commit()
        app.onCreate()
        SensorCollector.onConnectionSuccess(app, config)
        Thread.sleep(500)
        assertEquals(0, backend.telemetryEvents.get())

        consent.edit().putBoolean(ConsentManager.KEY_TELEMETRY_ENABLED, true).commit()
        app.onCreate()
        assertTrue(TestHost.waitFor { backend.telemetryEvents.get() == 1 })
    }

    /** G8: a connection row and a measurement reach their sinks. */
    @Test fun connectionRowAndMeasurementSent() {
        ConnEventClient.record(app, "vpn-ams-1", "vless", "vpn-ams-1.nodes.example", System.currentTimeMillis() - 1_000, 900L, true, null)
        MetaMeasurementClient.record(app, "connect_probe", protocol = "vless", nodeId = "vpn-ams-1")
        assertTrue(TestHost.waitFor { backend.connEvents.get() >= 1 && backend.metaEvents.get() >= 1 })
    }

    /** G8: measurements held while the API was away reach it once each, though two new ones go out together. */
    @Test fun heldMeasurementsSentOnce() {
        MetaMeasurementClient.record(app, "before")
        assertTrue(TestHost.waitFor { backend.metaEvents.get() >= 1 })
        Thread.sleep(300) // the drain before it has emptied the queue
        ApiClient.baseUrl = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort } + "/"
        repeat(3) { MetaMeasurementClient.record(app, "held_$it") }
        Thread.sleep(1_000)
        ApiClient.baseUrl = backend.baseUrl()
        val sent = backend.metaEvents.get()
        MetaMeasurementClient.record(app, "a")
        MetaMeasurementClient.record(app, "b")
        assertTrue(TestHost.waitFor { backend.metaEvents.get() >= sent + 5 })
        Thread.sleep(500)
        assertEquals(sent + 5, backend.metaEvents.get())
    }

    /** G5: the node probe worker refreshes the node list and, with consent, reports a measurement. */
    @Test fun nodeProbeRefreshesNodesAndMeasures() {
        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.runWork(app, NodeProbeWorker::class.java))
        assertEquals(2, ServerSelector.getServers().count { it.available })
        assertTrue(TestHost.waitFor { backend.metaEvents.get() >= 1 })
    }
}
