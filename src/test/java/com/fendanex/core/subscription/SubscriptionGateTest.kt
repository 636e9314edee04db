/*
 * Tests the subscription gate against a stub backend that answers NO_SUBSCRIPTION for the test
 * account. setUp wipes device state, logs in by account id and registers a device, so each test
 * starts signed in with a registered device; the backend is closed after each. One test reads a
 * refreshed snapshot, the gate verdict and the dialog chosen for that state. The other runs the
 * background check worker and checks that it empties the config cache and drives the shared
 * connection state to DISCONNECTED.
 */
package com.fendanex.core.subscription

import com.fendanex.core.engine.ConfigDiskCache
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.data.api.AuthManager
import com.fendanex.data.api.DeviceManager
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ServerConfig
import com.fendanex.testing.TestHost
import androidx.work.WorkInfo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class SubscriptionGateTest {
    private lateinit var backend: StubBackend
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = runBlocking {
        backend = TestHost.backend()
        DeviceManager.fullReset(ctx)
        assertEquals(AuthManager.CodeLoginResult.Success, AuthManager.loginWithAccountId(ctx, "8765432187654321"))
        assertTrue(DeviceManager.registerDevice(ctx, "Pixel") is DeviceManager.RegisterResult.Success)
    }

    @After fun tearDown() = backend.close()

    /** C11: the unpaid answer blocks the data plane and resolves to the trial-expired dialog with its top-up action. */
    @Test fun unpaidAnswerBlocksAndShowsTrialDialog() = runBlocking {
        // The !! fails the test at once if refresh yields no snapshot.
        val snap = SubscriptionStatusStore.refresh(ctx, force = true)!!
        assertEquals(SubscriptionStatusStore.State.NO_SUBSCRIPTION, snap.state)
        assertEquals(SubscriptionStatusStore.GateVerdict.BLOCKED, SubscriptionStatusStore.bringUpVerdict(ctx))
        // The dialog is chosen from state and plan; a null here would mean no dialog for an unpaid
        // account.
        val dialog = SubGateDialogResolver.dialogFor(snap.state, snap.plan)!!
        assertEquals(SubGateDialogResolver.PrimaryAction.TOP_UP, dialog.primaryAction)
        // The title must resolve to real text, not just a valid resource id.
        assertTrue(ctx.getString(dialog.titleRes).isNotBlank())
    }

    /** G2: in the background the check worker sees the blocked gate, clears the config cache and disconnects. */
    @Test fun checkWorkerDisconnectsWhenGateBlocks() {
        // A config is saved and shown loadable first, so a null load afterwards proves the worker
        // removed it.
        ConfigDiskCache.save(ctx, listOf(ServerConfig(serverId = "vpn-ams-1", protocol = "vless", address = "vpn-ams-1.nodes.example", port = 443, transport = "tcp")))
        assertNotNull(ConfigDiskCache.load(ctx))
        // Set directly, with no engine running, so the worker's disconnect shows as a state
        // change.
        VpnSharedState.connectionState.value = ConnectionState.CONNECTED

        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.runWork(ctx, SubscriptionCheckWorker::class.java))

        assertEquals(SubscriptionStatusStore.State.NO_SUBSCRIPTION, SubscriptionStatusStore.cached(ctx)!!.state)
        assertNull(ConfigDiskCache.load(ctx))
        // Polled, because the worker can reach SUCCEEDED before the disconnect reaches the shared
        // state.
        assertTrue(TestHost.waitFor { VpnSharedState.connectionState.value == ConnectionState.DISCONNECTED })
    }
}
