package com.fendanex.core.water

import androidx.work.WorkInfo
import com.fendanex.testing.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.StubBackend
import stubs.backend.signModuleBadly

@RunWith(RobolectricTestRunner::class)
class TransportModulePollerTest {
    private val backend: StubBackend = TestHost.backend()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = backend.close()

    /**
     * G6: the poller takes the manifest, downloads each module and keeps only the one whose
     * signature checks; a module that then fails to load is quarantined and no longer offered.
     */
    @Test fun pollVerifiesModulesAndQuarantinesFailures() {
        backend.signModuleBadly("obfs-a")
        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.runWork(ctx, TransportModulePoller::class.java))

        val registry = TransportModuleRegistry.get(ctx)
        assertNull(registry.store().latestForId("obfs-a"))
        assertNotNull(registry.store().latestForId("obfs-b"))
        assertEquals("obfs-b", registry.bestModule()?.id)

        registry.reportFailure("obfs-b")
        assertNull(registry.bestModule())
    }

    /** A sixth module id stays when saved; an id that succeeded before it makes room. */
    @Test fun sixthModuleIdKeptWhenSaved() {
        val store = TransportModuleStore.create(ctx)
        for (i in 1..5) {
            store.saveModule("m$i", 1, byteArrayOf(0), "")
            store.markSuccess("m$i", 1)
        }
        assertTrue(store.saveModule("m6", 1, byteArrayOf(0), "")!!.exists())
        assertEquals(5, store.latestPerId().size)
    }
}
