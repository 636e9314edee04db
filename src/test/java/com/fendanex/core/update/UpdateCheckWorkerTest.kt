/*
 * Runs the update check worker once against the stub backend and checks what it leaves in the
 * update preferences: the latest version code and a nonzero time of the last check. The backend
 * starts before each test and closes after it, and the fake key store that TestHost.backend
 * installs is removed afterwards.
 */
package com.fendanex.core.update

import android.content.Context
import androidx.work.WorkInfo
import com.fendanex.testing.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        backend.close()
        FakeAndroidKeyStore.uninstall()
    }

    @Test
    fun `worker asks the backend for the client version and stores it for the prompt`() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.runWork(app, UpdateCheckWorker::class.java))
        val prefs = app.getSharedPreferences("stels_update_checker", Context.MODE_PRIVATE)
        // The default of 0 makes a missing key fail the assertion rather than pass.
        assertEquals(10000015, prefs.getInt("latest_version_code", 0))
        assertTrue(prefs.getLong("last_check_at", 0L) > 0L)
    }
}
