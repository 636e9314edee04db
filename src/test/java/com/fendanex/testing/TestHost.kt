package com.fendanex.testing

import com.fendanex.data.api.ApiClient
import stubs.backend.StubBackend
import stubs.host.FakeAndroidKeyStore

/** Starts the backend stand-in on 127.0.0.1, points the API client at it and stands in the key store. */
object TestHost {
    fun backend(): StubBackend {
        resetWorkManager()
        FakeAndroidKeyStore.install()
        val backend = StubBackend.start(0)
        ApiClient.baseUrl = backend.baseUrl()
        return backend
    }

    /**
     * WorkManager keeps one instance per process, bound to the first test's application; forget
     * it so this test's application starts its own on demand (StelsApp provides the configuration).
     */
    fun resetWorkManager() {
        val impl = Class.forName("androidx.work.impl.WorkManagerImpl")
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            impl.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
