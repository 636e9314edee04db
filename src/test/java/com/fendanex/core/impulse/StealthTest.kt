/*
 * Tests the Stealth controller under Robolectric against a fake engine that counts pause and
 * resume calls, and tests that an installed package joins the bypass list. The first test sets
 * Stealth mode, grants usage access, plants a resumed-activity event for a listed app and attaches
 * the fake engine through EngineIpc. It then starts the controller service by hand from the intent
 * it queued. Revoking usage access must make the controller resume the tunnel, stop itself, post a
 * notice and record why. setUp resets EngineHost before each test, and the backend stub is closed
 * after each.
 */
package com.fendanex.core.impulse

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.net.Uri
import android.os.Process
import com.fendanex.core.engine.EngineHost
import com.fendanex.core.engine.EngineHost.app
import com.fendanex.core.engine.EngineHost.waitFor
import com.fendanex.core.engine.EngineIpc
import com.fendanex.core.engine.IEngineCallback
import com.fendanex.core.engine.IEngineService
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.data.model.ConnectionState
import com.fendanex.testing.TestHost
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class StealthTest {
    private lateinit var backend: StubBackend

    @Before fun setUp() { backend = TestHost.backend(); EngineHost.reset() }
    @After fun tearDown() = backend.close()

    private class Engine : IEngineService.Stub() {
        val pauses = AtomicInteger(); val resumes = AtomicInteger()
        override fun getEnginePid() = 1
        override fun getUplink() = 0L
        override fun getDownlink() = 0L
        override fun getSessionUplink() = 0L
        override fun getSessionDownlink() = 0L
        override fun probeTunnel() = 0L
        override fun stopVpn() {}
        override fun pauseVpn() { pauses.incrementAndGet() }
        override fun resumeVpn() { resumes.incrementAndGet() }
        override fun registerCallback(callback: IEngineCallback?) {}
        override fun unregisterCallback(callback: IEngineCallback?) {}
        override fun getActiveConnectId() = 0L
        // The state goes out as its ordinal because the interface returns an Int.
        override fun getConnectionState() = ConnectionState.CONNECTED.ordinal
        override fun getLastError(): String? = null
    }

    /**
     * Sets the usage-stats app op for this process's uid and package; the tests use ALLOWED to
     * grant access and IGNORED to revoke it.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    @Test
    fun `F11 stealth pauses the tunnel for a bypass app in front, a revoked usage access resumes it with a notice`() {
        val bypassApp = "ru.gosuslugi.app"
        BypassAppsStorage.setModeType(app, BypassAppsStorage.ModeType.STEALTH)
        BypassAppsStorage.setImpulseEnabled(app, true)
        BypassAppsStorage.setBypassApps(app, setOf(bypassApp))
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Stamped one second in the past, so the event already lies behind the current time when
        // the controller reads usage events.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            bypassApp, System.currentTimeMillis() - 1_000, UsageEvents.Event.ACTIVITY_RESUMED)
        val engine = Engine()
        EngineIpc.attach(engine)
        // Marks the tunnel connected before the controller starts, so there is a live tunnel to
        // pause.
        ProtocolCoordinator.applyState(ConnectionState.CONNECTED, true)

        ImpulseVpnController.start(app)
        // start only queues a start intent here; the service is built and fed that intent so that
        // its start command actually runs.
        val sc = Robolectric.buildService(ImpulseVpnController::class.java).create()
        sc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        assertTrue(waitFor { ImpulseVpnController.state.value == ImpulseVpnController.State.PAUSED_FOR_APP })
        // Exactly one pause: a second call would show the controller pausing again for the same
        // foreground app.
        assertTrue(engine.pauses.get() == 1)

        // The coordinator is moved to PAUSED, matching the pause just made, before access is
        // revoked.
        ProtocolCoordinator.applyState(ConnectionState.PAUSED, true)
        usageAccess(AppOpsManager.MODE_IGNORED)
        // A longer wait than the default because the revoke is only noticed on the controller's
        // own schedule.
        assertTrue(waitFor(4_000) { engine.resumes.get() == 1 })
        assertTrue(waitFor { shadowOf(sc.get()).isStoppedBySelf })
        // The user is told, and the main screen learns why Stealth went off.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4231))
        assertTrue(BypassAppsStorage.isStealthDisabledByPermissionRevoke(app))
    }

    @Test
    fun `F11 an installed recommended app joins the bypass list with a notice`() {
        val pkg = "ru.rostel.esia"
        BypassAppsStorage.setBypassApps(app, emptySet())
        // The package arrives as a package: URI in a PACKAGE_ADDED broadcast, as the system sends
        // it.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        // Runs the main looper so that the receiver handles the broadcast before the list is read.
        ShadowLooper.idleMainLooper()
        assertTrue(pkg in BypassAppsStorage.getBypassApps(app))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(nm.getNotification(42))
    }
}
