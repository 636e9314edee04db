package com.fendanex.core.bootstrap

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fetch the signed bootstrap bundle from a serverless function endpoint at [URL]. The document
 * must carry a top-level `signature_b64` (checked with the `serverless` key by
 * [BootstrapResolver]).
 */
class ServerlessBootstrapChannel(
    private val context: Context,
) : BootstrapChannel {

    override val name: String = "serverless"
    override val priority: Int = 30

    override suspend fun tryFetch(timeoutMs: Long): SignedBundle? = withTimeoutOrNull(timeoutMs) {
        fetchSignedDocument(URL, name)
    }

    companion object {
        /** Endpoint of the serverless function that serves the bundle. */
        @JvmStatic var URL = "https://bootstrap-fn.service.example/bundle"
    }
}
