package com.fendanex.core.update

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fendanex.testing.TestHost
import com.fendanex.ui.MainScreenTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend
import stubs.host.FakeAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class UpdateCheckWorkerTest {

    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        backend = TestHost.backend()
    }

    @After
    fun tearDown() {
        MainScreenTestSupport.resetWorkManager()
        backend.close()
        FakeAndroidKeyStore.uninstall()
    }

    @Test
    fun `worker asks the backend for the client version and stores it for the prompt`() {
        val app = RuntimeEnvironment.getApplication()
        // StelsApp is the WorkManager configuration provider: WorkManager starts on demand, for this
        // test's application rather than an earlier test's.
        MainScreenTestSupport.resetWorkManager()
        val request = OneTimeWorkRequest.from(UpdateCheckWorker::class.java)
        val wm = WorkManager.getInstance(app)
        wm.enqueue(request)

        val end = System.currentTimeMillis() + 5000
        while (wm.getWorkInfoById(request.id).get()?.state != WorkInfo.State.SUCCEEDED && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(request.id).get()?.state)
        val prefs = app.getSharedPreferences("stels_update_checker", Context.MODE_PRIVATE)
        assertEquals(10000015, prefs.getInt("latest_version_code", 0))
        assertTrue(prefs.getLong("last_check_at", 0L) > 0L)
    }
}
