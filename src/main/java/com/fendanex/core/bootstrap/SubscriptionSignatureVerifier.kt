/*
 * Checks Ed25519 signatures over text bodies with a 32-byte public key. The key is read from a raw
 * resource chosen by channel name and is cached per channel once it passes its checks. verify gets
 * the key through publicKeyBytes, decodes and length-checks the base64 signature, then runs the
 * Bouncy Castle verifier over the body's UTF-8 bytes. Every failure is logged and returns false
 * rather than throwing. The JSON helpers scan text by hand, tracking string state and nesting
 * depth, to find a top-level key, read its string value, or cut the signature_b64 member out
 * before verifying.
 */
package com.fendanex.core.bootstrap

import android.content.Context
import android.util.Base64
import android.util.Log
import com.fendanex.R

import java.util.concurrent.ConcurrentHashMap

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object SubscriptionSignatureVerifier {
    private const val TAG = "SubscriptionSigVerifier"

    const val CHANNEL_PRIMARY = "primary"
    const val CHANNEL_HOSTILE_APPS = "hostile_apps"

    private const val ED25519_SIG_LEN = 64
    private const val ED25519_PUB_LEN = 32

    /**
     * Maps a channel name to its bundled key resource; any other name gets null, which
     * publicKeyBytes rejects.
     */
    private fun resourceFor(channel: String): Int? = when (channel) {
        CHANNEL_PRIMARY -> R.raw.subscription_pubkey
        "dns" -> R.raw.subscription_pubkey_dns
        "gist" -> R.raw.subscription_pubkey_gist
        CHANNEL_HOSTILE_APPS -> R.raw.bypass_pubkey
        "serverless" -> R.raw.subscription_pubkey_serverless
        else -> null
    }

    /**
     * Stores only keys that passed every check; a rejected channel is never stored, so each later
     * call reads and checks its resource again.
     */
    private val cachedPubs = ConcurrentHashMap<String, ByteArray?>()

    private fun publicKeyBytes(context: Context, channel: String): ByteArray? {
        // Lock-free fast path; the second lookup inside the lock means a thread that waited behind
        // another's successful load reuses the cached key instead of reading the resource again.
        cachedPubs[channel]?.let { return it }
        synchronized(this) {
            cachedPubs[channel]?.let { return it }
            val resId = resourceFor(channel)
            if (resId == null) {
                Log.e(TAG, "unknown channel='$channel' — no trust anchor binding")
                return null
            }
            val bytes = try {
                context.resources.openRawResource(resId).use { ins -> ins.readBytes() }
            } catch (e: Exception) {
                Log.e(TAG, "failed to read trust anchor for '$channel': ${e.message}")
                return null
            }
            if (bytes.size != ED25519_PUB_LEN) {
                Log.e(TAG, "bundled pubkey '$channel' wrong length: ${bytes.size} (expected $ED25519_PUB_LEN)")
                return null
            }
            val allZero = bytes.all { it.toInt() == 0 }
            if (allZero) {
                Log.w(TAG, "bundled '$channel' pubkey is all zeros — placeholder, verifier fails closed")
                return null
            }
            cachedPubs[channel] = bytes
            return bytes
        }
    }

    /**
     * Overload that always checks against the primary channel's key.
     */
    fun verify(context: Context, bodyText: String, sigB64: String): Boolean = verify(context, bodyText, sigB64, CHANNEL_PRIMARY)

    fun verify(context: Context, bodyText: String, sigB64: String, channel: String): Boolean {
        val pubBytes = publicKeyBytes(context, channel) ?: run {
            Log.w(TAG, "verify rejected — no trust anchor for channel='$channel' (placeholder?)")
            return false
        }
        val sigBytes = try {
            // A malformed string makes decode throw, which becomes a rejection below.
            Base64.decode(sigB64, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.w(TAG, "verify rejected — signature not valid base64: " + e.message); return false
        }
        // Ed25519 signatures are exactly 64 bytes, so a wrong length is rejected before the
        // verifier runs.
        if (sigBytes.size != ED25519_SIG_LEN) {
            Log.w(TAG, "verify rejected — signature length ${sigBytes.size} (expected $ED25519_SIG_LEN)")
            return false
        }
        // The signature covers these exact bytes, so any change in whitespace or key order between
        // signing and verifying makes the check fail.
        val bodyBytes = bodyText.toByteArray(Charsets.UTF_8)
        return try {
            val verifier = Ed25519Signer()
            // Passing false puts the signer in verify mode; offset 0 reads the 32 key bytes from
            // the start of pubBytes.
            verifier.init(false, Ed25519PublicKeyParameters(pubBytes, 0))
            verifier.update(bodyBytes, 0, bodyBytes.size)
            val ok = verifier.verifySignature(sigBytes)
            if (!ok) Log.w(TAG, "verify rejected — Ed25519 signature does not match")
            ok
        } catch (e: Throwable) {
            Log.w(TAG, "verify rejected — verifier threw: " + e.message); false
        }
    }

    /** Returns the string value of a top-level key, or null if it is absent or not a string. Escaped characters are kept without their backslash. */
    internal fun extractTopLevelStringValue(bodyText: String, keyName: String): String? {
        val span = findTopLevelKeySpan(bodyText, keyName) ?: return null
        // span.second is just past the key's closing quote, so a colon and an opening quote must
        // follow, with optional whitespace; a number, object or other non-string value returns
        // null.
        var i = span.second
        while (i < bodyText.length && bodyText[i].isWhitespace()) i++
        if (i >= bodyText.length || bodyText[i] != ':') return null
        i++
        while (i < bodyText.length && bodyText[i].isWhitespace()) i++
        if (i >= bodyText.length || bodyText[i] != '"') return null
        val builder = StringBuilder()
        i++
        while (i < bodyText.length) {
            val c = bodyText[i]
            // The backslash is dropped and the character after it kept, so the raw value a\/b
            // yields a/b.
            if (c == '\\') {
                if (i + 1 >= bodyText.length) return null
                builder.append(bodyText[i + 1])
                i += 2
                continue
            }
            if (c == '"') return builder.toString()
            builder.append(c)
            i++
        }
        // Text ended before a closing quote, which includes a trailing lone backslash.
        return null
    }

    /**
     * Finds the quoted key [keyName] at the top level of the JSON object in [bodyText].
     * Returns the index of its opening quote and the index just past its closing quote.
     */
    internal fun findTopLevelKeySpan(bodyText: String, keyName: String): Pair<Int, Int>? {
        val length = bodyText.length
        var i = 0
        var inString = false
        // Counts open brackets and braces outside strings, so depth 1 means directly inside the
        // outermost object or array.
        var depth = 0
        while (i < length) {
            val c = bodyText[i]
            if (inString) {
                // Skips the backslash and the character after it together, so an escaped quote
                // does not end the string.
                if (c == '\\') {
                    i = if (i + 1 < length) i + 2 else i + 1
                    continue
                }
                if (c == '"') {
                    i++
                    inString = false
                    continue
                }
            } else when (c) {
                '[', '{' -> depth++
                ']', '}' -> depth--
                '"' -> {
                    inString = true
                    // A quote is a key candidate only at depth 1 and after a brace or comma; a
                    // quote after a colon starts a value and is scanned as an ordinary string.
                    if (depth == 1 && isAtKeyPosition(bodyText, i)) {
                        var j = i + 1
                        var matched = true
                        for (k in keyName.indices) {
                            if (j >= length) {
                                matched = false
                                break
                            }
                            val ch = bodyText[j]
                            // Any backslash in the candidate fails the match, so a key written
                            // with escapes is never found even if it decodes to keyName.
                            if (ch == '\\' || ch == '"' || ch != keyName[k]) {
                                matched = false
                                break
                            }
                            j++
                        }
                        // The closing quote must follow at once, so keyName never matches a longer
                        // key that starts with it. In {"a":{"k":1},"k":2} the inner "k" is at
                        // depth 2 and skipped; the outer one follows a comma and the call returns
                        // (13, 16).
                        if (matched && j < length && bodyText[j] == '"') {
                            return Pair(i, j + 1)
                        }
                    }
                }
            }
            i++
        }
        return null
    }

    /** Removes the top-level "signature_b64" string member, together with one adjacent comma. */
    fun stripSignatureField(bodyText: String): String {
        // Text without the key, with a non-string value or with an unterminated value comes back
        // unchanged.
        val span = findTopLevelKeySpan(bodyText, "signature_b64") ?: return bodyText
        var start = span.first
        var i = span.second
        while (i < bodyText.length && bodyText[i].isWhitespace()) i++
        if (i >= bodyText.length || bodyText[i] != ':') return bodyText
        i++
        while (i < bodyText.length && bodyText[i].isWhitespace()) i++
        if (i >= bodyText.length || bodyText[i] != '"') return bodyText
        i++
        var closing = -1
        while (i < bodyText.length) {
            val c = bodyText[i]
            if (c == '\\') {
                // This can jump past the end; the loop then stops with closing still -1.
                i += 2
                continue
            }
            if (c == '"') {
                closing = i
                break
            }
            i++
        }
        if (closing < 0) return bodyText
        var end = closing + 1
        var next = end
        while (next < bodyText.length && bodyText[next].isWhitespace()) next++
        if (next < bodyText.length && bodyText[next] == ',') {
            end = next + 1
        } else {
            var prev = start - 1
            while (prev >= 0 && bodyText[prev].isWhitespace()) prev--
            if (prev >= 0 && bodyText[prev] == ',') start = prev
        }
        return bodyText.substring(0, start) + bodyText.substring(end)
    }

    /**
     * Looks back past whitespace at the character before a quote; a quote at the very start of the
     * text has none and is not treated as a key.
     */
    private fun isAtKeyPosition(s: String, keyStart: Int): Boolean {
        var i = keyStart - 1
        while (i >= 0 && s[i].isWhitespace()) i--
        if (i < 0) return false
        return s[i] == '{' || s[i] == ','
    }
}
