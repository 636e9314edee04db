package com.fendanex.core.bootstrap

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetch the signed bootstrap bundle as a raw JSON document published as a gist file at [URL].
 * The document must carry a top-level `signature_b64` (checked with the `gist` key by
 * [BootstrapResolver]).
 */
class GistBootstrapChannel : BootstrapChannel {

    override val name: String = "gist"
    override val priority: Int = 40

    override suspend fun tryFetch(timeoutMs: Long): SignedBundle? = withTimeoutOrNull(timeoutMs) {
        fetchSignedDocument(URL, name)
    }

    companion object {
        /** Raw URL of the gist file holding the bundle. */
        @JvmStatic var URL = "https://gist.service.example/bootstrap.json"
    }
}

private const val TAG = "BootstrapHttpChannel"
private const val MAX_BUNDLE_BYTES = 64 * 1024

private val httpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
}

/**
 * GET [url] and wrap the body as a [SignedBundle] of [channel]: null on any HTTP or transport
 * failure, a body over 64 KiB, or a body without a top-level `signature_b64`.
 */
internal suspend fun fetchSignedDocument(url: String, channel: String): SignedBundle? =
    withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).header("Accept", "application/json").get().build()
        val text = try {
            httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "$channel: HTTP ${resp.code}")
                    return@withContext null
                }
                val body = resp.body ?: return@withContext null
                val bytes = body.source().let { src ->
                    if (src.request(MAX_BUNDLE_BYTES + 1L)) {
                        Log.w(TAG, "$channel: bundle over $MAX_BUNDLE_BYTES bytes")
                        return@withContext null
                    }
                    src.buffer.readByteArray()
                }
                String(bytes, Charsets.UTF_8)
            }
        } catch (e: Exception) {
            Log.w(TAG, "$channel threw: ${e.message}")
            return@withContext null
        }
        val sig = extractSigField(text) ?: return@withContext null
        SignedBundle(text, sig, channel)
    }
