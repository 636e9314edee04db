package decoy

import android.content.Context
import com.fendanex.testing.TestHost
import com.fendanex.ui.MainActivity
import com.fendanex.ui.MainScreenTestSupport
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.StubBackend
import stubs.backend.signDecoysWith

@RunWith(RobolectricTestRunner::class)
class DecoyManifestManagerTest {
    private val backend: StubBackend = TestHost.backend()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = backend.close()

    /** G10: a manifest signed with another key is refused; the main screen's start stores the properly signed one. */
    @Test fun refreshChecksSignature() {
        val prefs = ctx.getSharedPreferences("fendanex_decoy", Context.MODE_PRIVATE)
        backend.signDecoysWith("subscription_pubkey_gist")
        runBlocking { DecoyManifestManager.refresh(ctx) }
        assertEquals(-1, prefs.getInt("version", -1))

        backend.signDecoysWith("subscription_pubkey")
        MainScreenTestSupport.logIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(TestHost.waitFor { prefs.getInt("version", -1) == 1 })
        assertEquals(setOf("vpn-ams-1", "vpn-fra-1"), prefs.getStringSet("real_node_ids", null))
    }
}
