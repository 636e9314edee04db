package com.fendanex.core.bootstrap

import com.fendanex.core.engine.AIProtocolEngine
import com.fendanex.data.api.AuthManager
import com.fendanex.data.api.DeviceManager
import com.fendanex.testing.TestHost
import com.google.gson.JsonArray
import kotlinx.coroutines.runBlocking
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
import stubs.backend.setPaid

@RunWith(RobolectricTestRunner::class)
class ConfigFetcherTest {
    private val code = "1234567812345678"
    private val ctx get() = RuntimeEnvironment.getApplication()
    private var backend: StubBackend? = null

    private fun start(editSeed: (com.google.gson.JsonObject) -> Unit = {}): StubBackend {
        val b = TestHost.backend(editSeed)
        backend = b
        // Every fixed address of the bootstrap channels points at the stand-in.
        DnsBootstrapChannel.DOH_CLOUDFLARE = b.baseUrl() + "dns-query"
        DnsBootstrapChannel.DOH_GOOGLE = b.baseUrl() + "dns-query"
        GistBootstrapChannel.URL = b.baseUrl() + "bootstrap/gist"
        ServerlessBootstrapChannel.URL = b.baseUrl() + "bootstrap/serverless"
        DeviceManager.fullReset(ctx)
        runBlocking { AuthManager.loginWithAccountId(ctx, code) }
        return b
    }

    @After fun tearDown() { backend?.close() }

    /** G1: a paid device's per-device URI gives the configs, ordered by the ranking (hysteria2 ranked first). */
    @Test fun perDeviceUriOrderedByRanking() = runBlocking {
        val b = start { seed ->
            val r = seed.getAsJsonArray("ranking")
            seed.add("ranking", JsonArray().apply { add(r[1]); add(r[0]) })
        }
        b.setPaid(code, true)
        val reg = DeviceManager.registerDevice(ctx, "Pixel") as DeviceManager.RegisterResult.Success
        assertTrue(reg.subscriptionUri.isNotEmpty())
        val best = AIProtocolEngine.getBestConfig(ctx)!!
        assertEquals("hysteria2", best.protocol)
        assertEquals("vpn-ams-1.nodes.example", best.address)
    }

    /** G1: with no per-device URI the subscription list is fetched; offline, the encrypted disk cache answers. */
    @Test fun subscriptionListThenDiskCacheOffline() = runBlocking {
        val b = start()
        assertTrue(DeviceManager.registerDevice(ctx, "Pixel") is DeviceManager.RegisterResult.Success) // unpaid: empty URI
        b.setPaid(code, true)
        val online = AIProtocolEngine.getBestConfig(ctx)!!
        assertEquals("vless", online.protocol)
        b.close()
        val offline = AIProtocolEngine.getBestConfig(ctx)
        assertEquals(online.address, offline?.address)
        assertEquals(online.protocol, offline?.protocol)
    }

    /** G1: after three empty fetches the bootstrap channels are asked and a verified bundle is cached. */
    @Test fun bootstrapFallbackAfterEmptyFetches() = runBlocking {
        start()
        assertTrue(DeviceManager.registerDevice(ctx, "Pixel") is DeviceManager.RegisterResult.Success)
        assertNull(AIProtocolEngine.getBestConfig(ctx))
        assertNull(BootstrapCache.get(ctx).peek())
        repeat(2) { AIProtocolEngine.getBestConfig(ctx) }
        val cached = BootstrapCache.get(ctx).peek()
        assertNotNull(cached)
        assertEquals("gist", cached!!.sourceChannel)
    }

    /** A signature whose encoder escaped its slashes reads back as sent. */
    @Test fun escapedSlashInSignatureKept() {
        assertEquals("ab/cd+ef==", extractSigField("""{"signature_b64":"ab\/cd+ef==","iat":1}"""))
    }
}
