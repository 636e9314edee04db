package com.fendanex.core.water

import android.content.Context
import android.util.Base64
import android.util.Log
import java.security.MessageDigest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ed25519 check of a transport module (wasm bytes or inline native-config text) against the
 * bundled water key ([WaterTrustAnchor.publicKeyBytes]). Fails closed.
 *
 * Two signed forms are accepted, in this order:
 *  1. envelope: the UTF-8 bytes of
 *     `fendanex-water-module-v1\n<id>\n<version>\n<abi or empty>\n<sha256 hex of the bytes>`,
 *     which binds the payload to its id, version and ABI so a signed module can't be replayed
 *     under another slot or version;
 *  2. legacy: the module bytes themselves.
 * The signature is standard base64 of the 64-byte Ed25519 signature.
 */
object ModuleSignatureVerifier {
    private const val TAG = "ModuleSignatureVerifier"
    private const val ENVELOPE_TAG = "fendanex-water-module-v1"
    private const val ED25519_SIG_LEN = 64

    fun verifyEnvelopeOrLegacy(
        context: Context,
        bytes: ByteArray,
        signatureB64: String?,
        version: Int,
        id: String,
        abi: String?,
    ): Boolean {
        val pub = WaterTrustAnchor.publicKeyBytes(context) ?: return false
        if (signatureB64.isNullOrBlank()) {
            Log.w(TAG, "$id v$version: no signature")
            return false
        }
        val sig = try {
            Base64.decode(signatureB64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "$id v$version: signature not base64")
            return false
        }
        if (sig.size != ED25519_SIG_LEN) {
            Log.w(TAG, "$id v$version: signature length ${sig.size}")
            return false
        }
        if (verify(pub, envelope(bytes, version, id, abi), sig)) return true
        if (verify(pub, bytes, sig)) {
            Log.i(TAG, "$id v$version: legacy (raw-bytes) signature accepted")
            return true
        }
        Log.w(TAG, "$id v$version: signature mismatch")
        return false
    }

    private fun envelope(bytes: ByteArray, version: Int, id: String, abi: String?): ByteArray {
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return "$ENVELOPE_TAG\n$id\n$version\n${abi ?: ""}\n$hash".toByteArray(Charsets.UTF_8)
    }

    private fun verify(pub: ByteArray, message: ByteArray, sig: ByteArray): Boolean =
        try {
            val signer = Ed25519Signer()
            signer.init(false, Ed25519PublicKeyParameters(pub, 0))
            signer.update(message, 0, message.size)
            signer.verifySignature(sig)
        } catch (t: Throwable) {
            Log.w(TAG, "verifier threw: ${t.message}")
            false
        }
}
