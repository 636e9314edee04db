/*
 * Simulates a boot whose first foreground-service start is refused. BootContext throws once and
 * then delegates, and the coordinator is handed that context. The test sends BOOT_COMPLETED, waits
 * for the refused start to leave a unique retry work item, steps the clock until that work
 * succeeds, and checks that the Xray service was finally started.
 */
package com.fendanex.core.engine

import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.ralsavo.UriParser
import com.fendanex.core.engine.EngineHost.app
import com.fendanex.core.engine.EngineHost.waitFor
import com.fendanex.core.engine.impl.XrayVpnService
import com.fendanex.data.api.AuthManager
import com.fendanex.testing.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class BootConnectTest {
    private lateinit var backend: StubBackend

    /**
     * EngineHost.reset clears the coordinator state that outlives a test in this JVM.
     */
    @Before fun setUp() { backend = TestHost.backend(); EngineHost.reset() }
    @After fun tearDown() = backend.close()

    /** An app context whose first foreground-service start is refused, as right after boot. */
    private class BootContext(base: Context) : ContextWrapper(base) {
        // Records the refusal, so the test can prove the throwing path really ran.
        var refused = false
        override fun startForegroundService(service: Intent): ComponentName? {
            // Only the first call throws. Every later start goes to the wrapped context, so the
            // retry worker can succeed.
            if (!refused) { refused = true; throw ForegroundServiceStartNotAllowedException("boot") }
            return super.startForegroundService(service)
        }
    }

    @Test
    fun `F6 boot auto-connect defers a refused start to BootConnectWorker, which connects`() {
        runBlocking { AuthManager.loginWithAccountId(app, "1234567812345678") }
        assertTrue(AuthManager.hasToken(app))
        // A saved config is needed for the boot path to have something to connect to.
        ConfigDiskCache.save(app, UriParser.parseSubscription(
            "vless://6f1c2a3b-4d5e-4f60-8a9b-0c1d2e3f4a5b@a.example.org:443?security=tls&type=ws&sni=a.example.org&path=%2Fws#A"))
        val wm = WorkManager.getInstance(app)
        EngineHost.serve(XrayVpnService::class.java)
        val ctx = BootContext(app)
        // The coordinator starts services through this context, so its first start hits the
        // refusal.
        ProtocolCoordinator.appContext = ctx

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Both must hold: the start was refused, and the retry was enqueued under
        // boot_auto_connect_retry.
        assertTrue(waitFor(10_000) { ctx.refused && wm.getWorkInfosForUniqueWork("boot_auto_connect_retry").get().isNotEmpty() })
        assertTrue(waitFor(10_000) {
            // Advancing the main looper's clock by one second on each pass lets the worker's
            // delays run out on the test clock.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            // single() fails if the unique name holds other than exactly one work item.
            wm.getWorkInfosForUniqueWork("boot_auto_connect_retry").get().single().state == WorkInfo.State.SUCCEEDED
        })
        // nextStartedService pops the queue, so each poll looks at the next recorded start.
        assertTrue(waitFor { shadowOf(app).nextStartedService?.component?.className == XrayVpnService::class.java.name })
    }
}
