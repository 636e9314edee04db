/*
 * Starts the application object's main-process path once and checks what it leaves behind: three
 * network callbacks on the connectivity shadow, a receiver of type PackageInstallReceiver, and two
 * unique work entries.
 */
package com.fendanex

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.WorkManager
import app.garvelix.CaptivePortalGuard
import app.garvelix.NetworkHandoverGuard
import app.garvelix.WifiAutoConnector
import com.fendanex.core.impulse.PackageInstallReceiver
import com.fendanex.core.water.TransportModulePoller
import com.fendanex.testing.TestHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StelsAppStartTest {

    /** A1: the main process registers the three network guards, the package receiver and its workers. */
    @Test
    fun mainProcessStartRegistersGuardsReceiverAndWork() {
        val app = RuntimeEnvironment.getApplication() as StelsApp
        // The guards register once per process; an earlier test in this JVM may have done it.
        CaptivePortalGuard.registered = false
        NetworkHandoverGuard.registered = false
        WifiAutoConnector.registered = false
        // Runs before onCreate, so the work that onCreate enqueues goes to the manager that
        // WorkManager.getInstance returns below.
        TestHost.workManager(app)
        // Called directly, after the registered flags are cleared, so the guards register again in
        // this test.
        app.onCreate()

        // The shadow lists every callback registered with ConnectivityManager. Each guard's
        // callback must be among them.
        val callbacks = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks
        assertTrue(callbacks.contains(CaptivePortalGuard.callback))
        assertTrue(callbacks.contains(NetworkHandoverGuard.callback))
        assertTrue(callbacks.contains(WifiAutoConnector.callback))
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is PackageInstallReceiver })
        val work = WorkManager.getInstance(app)
        // Unique work is looked up by name. A non-empty list means the work was enqueued at least
        // once.
        assertTrue(work.getWorkInfosForUniqueWork("node_probe").get().isNotEmpty())
        assertTrue(work.getWorkInfosForUniqueWork(TransportModulePoller.UNIQUE_NAME).get().isNotEmpty())
    }
}
