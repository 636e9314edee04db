package com.fendanex.core.bootstrap

import android.util.Base64
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import network.TaggingInterceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Extract the `signature_b64` top-level field from a signed subscription envelope.
 */
fun extractSigField(envelopeJson: String): String? =
    SubscriptionSignatureVerifier.extractTopLevelStringValue(
        envelopeJson, "signature_b64",
    )

/**
 * Fetch signed bundle from the TXT records of [hostname],
 * queried via two public DoH providers in parallel:
 *
 *   https://1.1.1.1/dns-query   (Cloudflare)
 *   https://dns.google/dns-query (Google DoH)
 *
 * Each query is a POST of application/dns-message with a binary
 * DNS query body; the binary DNS response is parsed here.
 *
 * Multi-chunking support: TXT records carrying `seq`, `total` and
 * `data` fields are sorted by seq, their `data` payloads concatenated
 * and base64-decoded.
 */
class DnsBootstrapChannel(
    private val hostname: String = DEFAULT_HOSTNAME,
) : BootstrapChannel {

    override val name: String = "dns"
    override val priority: Int = 50

    data class Chunk(val seq: Int, val total: Int, val data: String)

    /**
     * Build a one-question DNS query message for [host] with type [qtype].
     *   - Header: ID 0, RD=1 (recursion desired).
     *   - Question: NAME (labels), QTYPE, QCLASS=IN(1).
     *   - No EDNS0 OPT record.
     */
    private fun buildDnsQuery(host: String, qtype: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Header
        out.write(0)
        out.write(0)             // ID = 0x0000
        out.write(0x01)
        out.write(0x00)          // flags: RD=1
        out.write(0x00)
        out.write(0x01)          // QDCOUNT = 1
        out.write(0x00)
        out.write(0x00)          // ANCOUNT
        out.write(0x00)
        out.write(0x00)          // NSCOUNT
        out.write(0x00)
        out.write(0x00)          // ARCOUNT
        // QNAME
        for (label in host.split('.')) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            require(bytes.size in 1..63) { "QNAME label too long: $label" }
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0x00)
        // QTYPE + QCLASS
        out.write(qtype shr 8)
        out.write(qtype and 0xFF)
        out.write(0x00)
        out.write(0x01)
        return out.toByteArray()
    }

    override suspend fun tryFetch(timeoutMs: Long): SignedBundle? = withTimeoutOrNull(timeoutMs) {
        coroutineScope {
            // Both providers are queried in parallel; the first non-null
            // result in provider order is returned.
            val race = listOf(
                async(Dispatchers.IO) {
                    runCatching { fetchVia(DOH_CLOUDFLARE) }.getOrNull()
                },
                async(Dispatchers.IO) {
                    runCatching { fetchVia(DOH_GOOGLE) }.getOrNull()
                },
            )
            race.map { it.await() }.firstOrNull { it != null }
        }
    }

    /** Send a TXT query for [hostname] to [dohUrl] and turn the answer into a bundle. */
    private suspend fun fetchVia(dohUrl: String): SignedBundle? = withContext(Dispatchers.IO) {
        val query = buildDnsQuery(hostname, DNS_TYPE_TXT)
        val body = query.toRequestBody(DOH_MEDIA_TYPE.toMediaType())
        val request = Request.Builder()
            .url(dohUrl)
            .header("Accept", DOH_MEDIA_TYPE)
            .post(body)
            .build()
        val rawResp = try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "$dohUrl HTTP ${resp.code}")
                    return@withContext null
                }
                resp.body?.bytes()
            } ?: return@withContext null
        } catch (e: Exception) {
            Log.w(TAG, "$dohUrl threw: ${e.message}")
            return@withContext null
        }
        val txts = parseTxtRecords(rawResp) ?: return@withContext null
        val reassembled = reassembleChunks(txts) ?: return@withContext null
        return@withContext toSignedBundle(reassembled)
    }

    /**
     * Parse one TXT line into a [Chunk]; null unless it carries a
     * non-negative `seq`, a positive `total` and a `data` field.
     */
    private fun parseChunkLine(line: String): Chunk? {
        val parts = line.split(';').map { it.trim() }.filter { it.isNotEmpty() }
        var data: String? = null
        var seq = -1
        var total = -1
        for (part in parts) {
            val eq = part.indexOf('=')
            if (eq < 0) continue
            val key = part.substring(0, eq).trim()
            val value = part.substring(eq + 1).trim()
            when (key) {
                "seq" -> seq = value.toIntOrNull() ?: -1
                "data" -> data = value
                "total" -> total = value.toIntOrNull() ?: -1
            }
        }
        return if (seq >= 0 && total > 0 && data != null) Chunk(seq, total, data) else null
    }

    /**
     * Minimal DNS TXT response parser.
     *
     * Skips the question section (NAME + QTYPE + QCLASS repeated QDCOUNT
     * times), then walks the answer section and extracts every TXT RDATA
     * block. A single TXT RR can contain MULTIPLE character-strings — each
     * is a length-prefixed byte sequence within the same RR; they are
     * concatenated into one list entry per RR.
     *
     * Compression in any RR name field is detected (top 2 bits = 11) and
     * skipped — the resolved name is ignored.
     *
     * Caps:
     *   - total TXT length capped at [MAX_TXT_TOTAL_BYTES] across all RRs
     *   - returns null on rcode != 0 (NXDOMAIN, SERVFAIL, …)
     *
     * Returns the list of concatenated TXT strings (one per TXT RR), or
     * null when there are none or on any structural error.
     */
    private fun parseTxtRecords(raw: ByteArray): List<String>? {
        return try {
            val ds = DataInputStream(ByteArrayInputStream(raw))
            ds.skipBytes(2) // ID
            val flags = ds.readUnsignedShort()
            val rcode = flags and 0x0F
            if (rcode != 0) {
                Log.w(TAG, "DNS rcode=$rcode")
                return null
            }
            val qdcount = ds.readUnsignedShort()
            val ancount = ds.readUnsignedShort()
            ds.skipBytes(4) // NSCOUNT + ARCOUNT
            // Skip questions
            repeat(qdcount) {
                skipName(ds)
                ds.skipBytes(4) // QTYPE + QCLASS
            }
            val out = mutableListOf<String>()
            var totalTxtBytes = 0
            var bail = false
            repeat(ancount) {
                if (bail) return@repeat
                skipName(ds)
                val rrType = ds.readUnsignedShort()
                ds.skipBytes(2) // CLASS
                ds.skipBytes(4) // TTL
                val rdLen = ds.readUnsignedShort()
                if (rrType == DNS_TYPE_TXT) {
                    // A TXT RR may contain MULTIPLE character-strings —
                    // consecutive [len][bytes] blocks within the same RDATA.
                    // We read each in turn and then join them without any
                    // delimiter.
                    val rdata = ByteArray(rdLen)
                    ds.readFully(rdata)
                    val joined = StringBuilder()
                    var cur = 0
                    while (cur < rdata.size) {
                        val len = rdata[cur].toInt() and 0xFF
                        cur += 1
                        if (cur + len > rdata.size) break
                        joined.append(String(rdata, cur, len, Charsets.US_ASCII))
                        cur += len
                    }
                    val str = joined.toString()
                    totalTxtBytes += str.length
                    if (totalTxtBytes > MAX_TXT_TOTAL_BYTES) {
                        Log.w(TAG, "TXT total > $MAX_TXT_TOTAL_BYTES bytes — bail")
                        bail = true
                        return@repeat
                    }
                    out += str
                } else {
                    ds.skipBytes(rdLen)
                }
            }
            if (bail) return null
            out.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w(TAG, "parseTxtRecords threw: ${e.message}")
            null
        }
    }

    /**
     * Two response shapes are accepted (in this order):
     *
     *   1. Numbered multi-chunk — sort by seq, concat the data, decode
     *      base64.
     *   2. Otherwise every TXT that is not a chunk is joined as-is and
     *      trimmed; blank yields null.
     */
    internal fun reassembleChunks(txts: List<String>): String? {
        val chunks = txts.mapNotNull { parseChunkLine(it) }
        if (chunks.isNotEmpty()) {
            val total = chunks.first().total
            val sorted = chunks.sortedBy { it.seq }
            if (sorted.size >= total) {
                val b64 = sorted.joinToString("") { it.data }
                val decoded = try {
                    String(Base64.decode(b64, Base64.DEFAULT), Charsets.UTF_8)
                } catch (e: Exception) {
                    Log.w(TAG, "TXT chunked base64 decode threw: ${e.message} — falling back to single-TXT")
                    null
                }
                if (decoded != null) return decoded
            } else {
                Log.w(
                    TAG,
                    "TXT chunks incomplete: got=${sorted.size} expected=$total — falling back to single-TXT join",
                )
            }
        }
        val joined = txts.filter { parseChunkLine(it) == null }.joinToString("").trim()
        return joined.takeIf { it.isNotBlank() }
    }

    /** Skip over an encoded domain name (labels or a compression pointer). */
    @Throws(IOException::class)
    private fun skipName(ds: DataInputStream) {
        while (true) {
            val len = ds.readUnsignedByte()
            if (len == 0) return
            if ((len and 0xC0) == 0xC0) {
                // 2-byte compression pointer — already consumed high byte,
                // low byte is the second half. We can ignore its value.
                ds.skipBytes(1)
                return
            }
            ds.skipBytes(len)
        }
    }

    private fun toSignedBundle(envelopeJson: String): SignedBundle? {
        val sig = extractSigField(envelopeJson) ?: return null
        return SignedBundle(envelopeJson, sig, name)
    }

    companion object {
        private const val TAG = "DnsBootstrapChannel"
        const val DEFAULT_HOSTNAME = "bootstrap.service.example"
        @JvmStatic var DOH_CLOUDFLARE = "https://1.1.1.1/dns-query"
        @JvmStatic var DOH_GOOGLE = "https://dns.google/dns-query"
        private const val DOH_MEDIA_TYPE = "application/dns-message"
        private const val DNS_TYPE_TXT = 16
        private const val MAX_TXT_TOTAL_BYTES = 16384

        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .addInterceptor(TaggingInterceptor(1373720593))
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build()
        }
    }
}
