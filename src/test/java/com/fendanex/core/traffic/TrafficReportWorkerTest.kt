/*
 * Runs real connect sessions through the Xray service under Robolectric, with ShadowTunBuilder
 * standing in for the tun device, then checks the monthly summary the stub backend returns. carry
 * pushes bytes through the shadow, waits until the engine's session uplink reaches the expected
 * total and runs the report worker once. The local session helper connects with a parsed VLESS
 * link, delivers the service, waits for CONNECTED and then carries each report in order. tearDown
 * detaches the engine before the backend closes.
 */
package com.fendanex.core.traffic

import androidx.work.WorkInfo
import app.ralsavo.UriParser
import com.fendanex.core.engine.EngineHost
import com.fendanex.core.engine.EngineIpc
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.ShadowTunBuilder
import com.fendanex.core.engine.impl.XrayVpnService
import com.fendanex.data.api.ApiClient
import com.fendanex.data.api.AuthManager
import com.fendanex.data.model.ConnectionState
import com.fendanex.testing.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class TrafficReportWorkerTest {
    private val backend: StubBackend = TestHost.backend()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() {
        EngineIpc.attach(null)
        backend.close()
    }

    private val link = "vless://6f1c2a3b-4d5e-4f60-8a9b-0c1d2e3f4a5b@a.example.org:443?security=tls&type=ws&sni=a.example.org&path=%2Fws#A"

    private fun carry(bytes: Int, sessionTotal: Long) {
        ShadowTunBuilder.send(bytes)
        // Waiting for the counter first makes sure the worker reports the new total and not one
        // from before the send.
        assertTrue(EngineHost.waitFor { runBlocking { EngineIpc.sessionUplink() } == sessionTotal })
        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.runWork(ctx, TrafficReportWorker::class.java))
    }

    /** G3, D4: two reports in one session count once; the day sums its sessions, and the month shows the day. */
    @Test fun reportsCountEachSessionOnce() {
        runBlocking { AuthManager.loginWithAccountId(ctx, "1234567812345678") }
        EngineHost.reset()
        val sc = EngineHost.serve(XrayVpnService::class.java)
        ProtocolCoordinator.init(ctx)
        /** One session, reported after each (bytes carried, session total). */
        fun session(vararg reports: Pair<Int, Long>) {
            // Each call connects afresh, so each call of session is a separate session on the
            // backend.
            ProtocolCoordinator.connect(UriParser.parseSubscription(link).single())
            EngineHost.deliver(sc)
            assertTrue(EngineHost.waitState(ConnectionState.CONNECTED))
            reports.forEach { (bytes, total) -> carry(bytes, total) }
        }
        // Totals are cumulative within a session: 1777, then 1777 + 568 = 2345.
        session(1777 to 1777L, 568 to 2345L)
        session(100 to 100L)

        val month = runBlocking { ApiClient.api.getTrafficSummary("Bearer ${AuthManager.getToken(ctx)}") }.body()!!
        // 2345 + 100 = 2445: each session counts once at its latest total. Adding every report
        // instead would give 1777 + 2345 + 100 = 4222.
        assertEquals(2445L, month.totalUplinkBytes)
        // One per session call, however many reports each made.
        assertEquals(2, month.totalSessions)
    }
}
