/*
 * Checks that a fetched body is a JSON object of payload_type "decoy_manifest" with a valid
 * Ed25519 signature from a key bundled as a raw resource. It then checks that the manifest has not
 * expired, and only after that builds a DecoyManifest. The signature covers the canonical JSON of
 * every field except signature, and it is checked before expires, payload and version are read, so
 * those values come only from signed content. Any failure logs a reason and yields null.
 */
package decoy

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.OffsetDateTime
import json.CanonicalJson
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object DecoyManifestVerifier {

    private const val TAG = "DecoyManifestVerifier"

    // Raw resource holding the Ed25519 subscription public key.
    private const val PUBKEY_RES_ID = 2131689476

    /**
     * nowMs comes from the caller, so expiry is judged against its clock. A manifest is rejected
     * when expiresMs <= nowMs, so one expiring exactly now is already stale.
     */
    fun verify(context: Context, body: String, nowMs: Long): DecoyManifest? {
        val pubKey = loadPubKey(context) ?: return null

        val root = try {
            JsonParser.parseString(body).asJsonObject
        } catch (e: Exception) {
            Log.w(TAG, "reject — body not a JSON object: ${e.message}")
            return null
        }

        val payloadType = root.get("payload_type")?.takeIf { it.isJsonPrimitive }?.asString
        if (payloadType != "decoy_manifest") {
            Log.w(TAG, "reject — payload_type='$payloadType' != 'decoy_manifest'")
            return null
        }

        if (!verifySignature(root, pubKey)) return null

        val expires = root.get("expires")?.takeIf { it.isJsonPrimitive }?.asString
        val expiresMs = if (expires != null) parseExpires(expires) else null
        if (expiresMs == null) {
            Log.w(TAG, "reject — missing/unparseable expires")
            return null
        }
        if (expiresMs <= nowMs) {
            Log.w(TAG, "reject — manifest expired ($expires)")
            return null
        }

        val ids = root.getAsJsonObject("payload")?.getAsJsonArray("real_node_ids")
        if (ids == null) {
            Log.w(TAG, "reject — payload.real_node_ids absent")
            return null
        }
        // Non-string entries are dropped and duplicate ids collapse in toSet; an empty array still
        // yields a manifest with no real nodes.
        val realNodeIds = ids.mapNotNull { element -> element.takeIf { it.isJsonPrimitive }?.asString }
        // A missing version becomes 0.
        val version = root.get("version")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        return DecoyManifest(realNodeIds.toSet(), version, expiresMs)
    }

    /**
     * Returns the key bytes only when the resource is readable and exactly 32 bytes long, the
     * Ed25519 public key size. Otherwise it logs and returns null, which makes verify reject every
     * manifest.
     */
    private fun loadPubKey(context: Context): ByteArray? {
        val bytes = try {
            context.resources.openRawResource(PUBKEY_RES_ID).use { it.readBytes() }
        } catch (e: Exception) {
            Log.e(TAG, "failed to read subscription trust anchor: ${e.message}")
            return null
        }
        if (bytes.size != 32) {
            Log.e(TAG, "subscription pubkey wrong length ${bytes.size}")
            return null
        }
        if (bytes.all { it == 0.toByte() }) {
            Log.w(TAG, "subscription pubkey is all-zero placeholder — verifier fails closed")
            return null
        }
        return bytes
    }

    private fun verifySignature(root: JsonObject, pubKey: ByteArray): Boolean {
        if (pubKey.size != 32) return false
        val signatureText = root.get("signature")?.takeIf { it.isJsonPrimitive }?.asString
        if (signatureText == null) {
            Log.w(TAG, "reject — no signature field")
            return false
        }
        // Whitespace and trailing '=' padding are stripped because decodeBase64Url accepts only
        // the unpadded alphabet. A 64-byte signature is 86 characters, and the last 4 leftover
        // bits are discarded.
        val signature = decodeBase64Url(signatureText.trim().trimEnd('='))
        if (signature == null) {
            Log.w(TAG, "reject — signature not valid base64url")
            return false
        }
        if (signature.size != 64) {
            Log.w(TAG, "reject — signature length ${signature.size} (expected 64)")
            return false
        }
        // The signature covers the canonical form of the document without its signature field.
        val unsigned = root.deepCopy()
        unsigned.remove("signature")
        val message = CanonicalJson.canonicalize(unsigned).toByteArray(Charsets.UTF_8)
        // Any throwable from building the key or checking the signature becomes false, so a
        // malformed input rejects the manifest instead of propagating.
        return try {
            val signer = Ed25519Signer()
            signer.init(false, Ed25519PublicKeyParameters(pubKey, 0))
            signer.update(message, 0, message.size)
            val valid = signer.verifySignature(signature)
            if (!valid) {
                Log.w(TAG, "reject — Ed25519 signature mismatch")
            }
            valid
        } catch (t: Throwable) {
            Log.w(TAG, "reject — verifier threw: ${t.message}")
            false
        }
    }

    // Unpadded base64url decoder; returns null on any character outside the alphabet.
    private fun decodeBase64Url(text: String): ByteArray? {
        val out = ByteArrayOutputStream(text.length * 3 / 4)
        var buffer = 0
        var bits = 0
        for (ch in text) {
            val value = when (ch) {
                in 'A'..'Z' -> ch - 'A'
                in 'a'..'z' -> ch - 'a' + 26
                in '0'..'9' -> ch - '0' + 52
                '-' -> 62
                '_' -> 63
                else -> return null
            }
            // Each character adds 6 bits, and once 8 or more are buffered the top 8 are emitted.
            // For "AQ": A adds 0 with 6 bits; Q adds 16, making buffer 16 with 12 bits. That
            // leaves 4 bits, and the byte 16 shr 4 = 1 is written. Fewer than 8 leftover bits at
            // the end are dropped.
            buffer = (buffer shl 6) or value
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }

    /**
     * A trailing "+00:00" is rewritten to "Z" for Instant.parse. Any other offset fails there and
     * falls back to OffsetDateTime.parse; text neither parser accepts gives null.
     */
    private fun parseExpires(text: String): Long? =
        try {
            Instant.parse(if (text.endsWith("Z")) text else text.removeSuffix("+00:00") + "Z").toEpochMilli()
        } catch (e: Exception) {
            try {
                OffsetDateTime.parse(text).toInstant().toEpochMilli()
            } catch (e2: Exception) {
                null
            }
        }
}
