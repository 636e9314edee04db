package com.fendanex.core.telemetry

import android.content.Context
import com.fendanex.StelsApp
import com.fendanex.testing.TestHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class CrashReportConsentTest {
    private val backend: StubBackend = TestHost.backend()
    private val app get() = RuntimeEnvironment.getApplication() as StelsApp

    @After fun tearDown() = backend.close()

    /** G9: a stored native dump waits without consent; with it, the dump and a JVM crash are sent at the next start. */
    @Test fun crashReportsSentOnlyWithConsent() {
        val consent = app.getSharedPreferences(ConsentManager.PREFS_NAME, Context.MODE_PRIVATE)
        val dump = File(app.filesDir, "native_crash/1700000000.dmp").apply { parentFile!!.mkdirs(); writeText("signal 11 at 0xdead") }
        app.onCreate() // consent is off by default
        Thread.sleep(500)
        assertEquals(0, backend.crashReports.get())

        ConsentManager.setCrashReportingEnabled(consent, true)
        // The handler is installed once per process; an earlier test's application may hold it.
        CrashReporter::class.java.getDeclaredField("handlerInstalled").apply { isAccessible = true }.setBoolean(null, false)
        app.onCreate()
        assertTrue(TestHost.waitFor { backend.crashReports.get() == 1 && !dump.exists() })

        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val crash = File(app.filesDir, "last_crash.txt")
        assertTrue(crash.exists())
        app.onCreate()
        assertTrue(TestHost.waitFor { backend.crashReports.get() == 2 && !crash.exists() })
    }
}
