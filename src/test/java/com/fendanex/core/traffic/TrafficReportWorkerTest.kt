package com.fendanex.core.traffic

import android.content.Intent
import androidx.work.WorkInfo
import com.fendanex.core.engine.EngineIpc
import com.fendanex.core.engine.IEngineService
import com.fendanex.core.engine.impl.XrayVpnService
import com.fendanex.data.api.AuthManager
import com.fendanex.testing.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.StubBackend
import stubs.backend.sessionsReported

@RunWith(RobolectricTestRunner::class)
class TrafficReportWorkerTest {
    private val backend: StubBackend = TestHost.backend()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() {
        EngineIpc.attach(null)
        backend.close()
    }

    /** G3: with the engine bound, the worker posts the session's bytes and the stand-in records the report. */
    @Test fun reportsTheDaysBytes() {
        runBlocking { AuthManager.loginWithAccountId(ctx, "1234567812345678") }
        val service = Robolectric.buildService(XrayVpnService::class.java).create().get()
        EngineIpc.attach(IEngineService.Stub.asInterface(service.onBind(Intent())))

        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.runWork(ctx, TrafficReportWorker::class.java))
        assertEquals(1, backend.sessionsReported("1234567812345678"))
    }
}
