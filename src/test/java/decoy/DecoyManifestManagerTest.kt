package decoy

import android.content.Context
import com.fendanex.testing.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.StubBackend
import stubs.backend.signDecoysWith

@RunWith(RobolectricTestRunner::class)
class DecoyManifestManagerTest {
    private val backend: StubBackend = TestHost.backend()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = backend.close()

    /** G10: a manifest signed with another key is refused; the properly signed one updates the allow-list. */
    @Test fun refreshChecksSignature() = runBlocking {
        val prefs = ctx.getSharedPreferences("fendanex_decoy", Context.MODE_PRIVATE)
        backend.signDecoysWith("subscription_pubkey_gist")
        DecoyManifestManager.refresh(ctx)
        assertEquals(-1, prefs.getInt("version", -1))

        backend.signDecoysWith("subscription_pubkey")
        DecoyManifestManager.refresh(ctx)
        assertEquals(1, prefs.getInt("version", -1))
        assertEquals(setOf("nl-1", "de-1"), prefs.getStringSet("real_node_ids", null))
    }
}
