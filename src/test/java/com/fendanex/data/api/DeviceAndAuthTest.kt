package com.fendanex.data.api

import com.fendanex.testing.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
class DeviceAndAuthTest {
    private lateinit var backend: StubBackend
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        backend = TestHost.backend()
        DeviceManager.fullReset(ctx)
        runBlocking { assertEquals(AuthManager.CodeLoginResult.Success, AuthManager.loginWithAccountId(ctx, "1234567812345678")) }
    }

    @After fun tearDown() = backend.close()

    /** C10: a second register of the same device id is idempotent; the sixth device hits the 429 slot limit. */
    @Test fun registerIsIdempotentAndSlotLimitDenies() = runBlocking {
        val first = DeviceManager.registerDevice(ctx, "Pixel") as DeviceManager.RegisterResult.Success
        assertFalse(first.idempotent)
        assertTrue(DeviceManager.isRegistered(ctx))
        val again = DeviceManager.registerDevice(ctx, "Pixel") as DeviceManager.RegisterResult.Success
        assertTrue(again.idempotent)
        repeat(4) {
            DeviceManager.fullReset(ctx)
            assertTrue(DeviceManager.registerDevice(ctx, "Pixel $it") is DeviceManager.RegisterResult.Success)
        }
        DeviceManager.fullReset(ctx)
        val denied = DeviceManager.registerDevice(ctx, "One too many") as DeviceManager.RegisterResult.LimitReached
        assertEquals(5, denied.limit)
        assertEquals(5, denied.devices.size)
        assertTrue(DeviceManager.isSlotDenied(ctx))
    }

    /** G12: a device revoked on the server is seen REVOKED (user_action) by the device-status poll. */
    @Test fun revokedDeviceSeenByStatusPoll() = runBlocking {
        assertTrue(DeviceManager.registerDevice(ctx, "Pixel") is DeviceManager.RegisterResult.Success)
        val id = DeviceManager.peekDeviceId(ctx)!!
        assertTrue(DeviceManager.revokeDevice(ctx, id) is DeviceManager.RevokeResult.Success)
        Thread.sleep(3_100) // past the 3 s dedupe window that the register's markActive stamped
        val r = DeviceStatusStore.refresh(ctx)
        assertTrue(r.isRevoked)
        assertEquals(DeviceStatusStore.Reason.USER_ACTION, r.reason)
        assertEquals(DeviceStatusStore.Status.REVOKED, DeviceStatusStore.status.value.status)
    }

    /** G11: a 401 is answered with a refreshed token and the call succeeds; logout revokes the session server-side. */
    @Test fun refreshOn401ThenRevoke() = runBlocking {
        val refresh = AuthManager.getRefreshToken(ctx)!!
        AuthManager.setTokenPair(ctx, "stale.access.token", 0L, refresh, 0L)
        assertNotNull(DeviceManager.listDevices(ctx))
        val access = AuthManager.getAccessToken(ctx)!!
        assertNotEquals("stale.access.token", access)
        val newRefresh = AuthManager.getRefreshToken(ctx)!!

        ApiClient.logoutAndRevoke(ctx)
        assertNull(AuthManager.getAccessToken(ctx))
        // The old pair is dead on the server: the call fails and the refresh is refused.
        AuthManager.setTokenPair(ctx, access, 0L, newRefresh, 0L)
        assertNull(DeviceManager.listDevices(ctx))
        assertNull(AuthManager.getAccessToken(ctx))
    }

    /** What the next process starts with: the named fields of [owner] back to null, false or 0. */
    private fun newLaunch(owner: Any, vararg fields: String) = fields.forEach { name ->
        val f = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
        f.set(null, when (f.type) { java.lang.Boolean.TYPE -> false; java.lang.Long.TYPE -> 0L; else -> null })
    }

    /** C10/G11: at a launch, two callers of the device store get the stored id; a store that fails to open in one launch keeps the session. */
    @Test fun storesHoldAcrossALaunch() {
        val id = DeviceManager.ensureDeviceId(ctx)
        newLaunch(DeviceManager, "encryptedPrefs", "prefsInitAttempted", "cachedDeviceId")
        val start = java.util.concurrent.CountDownLatch(1)
        val pool = java.util.concurrent.Executors.newFixedThreadPool(2)
        val ids = (1..2).map { pool.submit<String> { start.await(); DeviceManager.ensureDeviceId(ctx) } }
        start.countDown()
        assertEquals(listOf(id, id), ids.map { it.get() })
        pool.shutdown()

        val token = AuthManager.getAccessToken(ctx)!!
        val auth = arrayOf("encryptedPrefs", "prefsInitAttempted", "cachedAccess", "cachedRefresh", "cachedAccessExpiresAtMs", "cachedRefreshExpiresAtMs")
        newLaunch(AuthManager, *auth)
        java.security.Security.removeProvider("AndroidKeyStore") // away for this launch; its keys stay
        repeat(3) { assertNull(AuthManager.getAccessToken(ctx)) }
        stubs.host.FakeAndroidKeyStore.install()
        newLaunch(AuthManager, *auth)
        assertEquals(token, AuthManager.getAccessToken(ctx))
    }
}
