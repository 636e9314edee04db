package com.fendanex.testing

import com.fendanex.data.api.ApiClient
import stubs.backend.StubBackend
import stubs.host.FakeAndroidKeyStore

/** Starts the backend stand-in on 127.0.0.1, points the API client at it and stands in the key store. */
object TestHost {
    fun backend(): StubBackend {
        FakeAndroidKeyStore.install()
        val backend = StubBackend.start(0)
        ApiClient.baseUrl = backend.baseUrl()
        return backend
    }
}
