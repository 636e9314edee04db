/*
 * Checks that a refresh of the bypass-app list takes a list only when it is signed with the
 * expected key. The stored list version is the witness: it is read first, must be unchanged after
 * a refresh of a list signed with the other key, and must equal the asserted version after the
 * correctly signed one.
 */
package com.fendanex.core.impulse

import com.fendanex.testing.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.StubBackend
import stubs.backend.signHostileAppsWith

@RunWith(RobolectricTestRunner::class)
class HostileAppsRefresherTest {
    private val backend: StubBackend = TestHost.backend()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = backend.close()

    /** G7: a list signed with another key is refused; the list signed with the bypass key is taken. */
    @Test fun signedListTakenBadSignatureRefused() = runBlocking {
        // Read first so the refused refresh can be shown to leave whatever version was already
        // stored.
        val before = BypassAppsStorage.getServerListVersion(ctx)
        backend.signHostileAppsWith("subscription_pubkey")
        HostileAppsRefresher.refreshNow(ctx)
        assertEquals(before, BypassAppsStorage.getServerListVersion(ctx))

        // Same refresh path, now signed with the key the refresher should accept.
        backend.signHostileAppsWith("bypass_pubkey")
        HostileAppsRefresher.refreshNow(ctx)
        assertEquals("2026-01-01T00:00:00Z", BypassAppsStorage.getServerListVersion(ctx))
    }
}
