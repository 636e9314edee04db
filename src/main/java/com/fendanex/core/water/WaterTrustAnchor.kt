package com.fendanex.core.water

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import com.fendanex.R

import java.security.MessageDigest

object WaterTrustAnchor {
    private const val TAG = "WaterTrustAnchor"

    // Ed25519 raw public key is always exactly 32 bytes. Anything else
    // means the resource is corrupt or the wrong file, so every caller
    // fails closed.
    const val ED25519_PUB_LEN = 32

    private const val WATER_SIGNING_PUB_RES = R.raw.water_signing_pub

    @Volatile private var cached: ByteArray? = null
    @Volatile private var cachedFingerprint: String? = null

    /**
     * Returns the 32-byte raw Ed25519 public key bundled in the APK as a raw
     * resource, or null if the resource is missing, has the wrong length or
     * is all zeros.
     */
    fun publicKeyBytes(context: Context): ByteArray? {
        // Double-checked load. The volatile read skips the lock once the key is loaded. The
        // re-check under the lock stops two threads from both reading the resource.
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val bytes = try {
                context.resources.openRawResource(WATER_SIGNING_PUB_RES).use { it.readBytes() }
            } catch (e: Exception) {
                Log.e(TAG, "failed to read res/raw/water_signing_pub: ${e.message}")
                // Failures are not cached, so every later call retries the read and logs again.
                return null
            }
            if (bytes.size != ED25519_PUB_LEN) {
                Log.e(TAG, "bundled pubkey wrong length: ${bytes.size} (expected $ED25519_PUB_LEN)")
                return null
            }
            if (bytes.all { it == 0.toByte() }) {
                Log.e(TAG, "bundled pubkey is all zeros — verifier will fail closed")
                return null
            }
            cached = bytes
            // Keeps the first 16 hex chars, which is 8 of the 32 digest bytes.
            cachedFingerprint = bytes.sha256Hex().take(16)
            Log.i(TAG, "loaded trust anchor, fingerprint=$cachedFingerprint")
            return bytes
        }
    }

    /**
     * Compares the bundled trust anchor against the manifest's public_key_b64.
     * Fails closed when the APK signing binding fails, or when the manifest
     * value is missing, not valid base64, or not byte-equal to the bundled key.
     */
    fun matchesManifest(context: Context, manifestPublicKeyB64: String?): Boolean {
        // Re-check the running APK's signing cert before trusting any manifest.
        if (!assertSigningBinding(context)) {
            Log.e(TAG, "APK signing binding failed — refusing manifest (B9)")
            return false
        }
        if (manifestPublicKeyB64.isNullOrBlank()) {
            // A manifest without public_key_b64 is either misconfigured or
            // stripped; refuse modules rather than skip the anchor binding.
            Log.e(
                TAG,
                "manifest public_key_b64 missing — failing closed (audit FIX-A11.2)",
            )
            return false
        }
        // Reached only after the signing binding and presence checks, so a failed binding refuses
        // even a matching manifest key.
        val local = publicKeyBytes(context) ?: return false
        val parsed = try {
            // Base64.decode throws IllegalArgumentException on bad characters or padding, which
            // maps to false here.
            Base64.decode(manifestPublicKeyB64, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e(TAG, "manifest public_key_b64 not valid base64: ${e.message}")
            return false
        }
        // Length is part of the comparison, so a decoded value of any size other than 32 bytes
        // never matches.
        val ok = local.contentEquals(parsed)
        if (!ok) {
            // Both sides use the same 16-hex-char prefix, so the two logged values compare
            // directly.
            val bundledFp = fingerprint(context)
            val manifestFp = parsed.sha256Hex().take(16)
            Log.e(TAG, "trust anchor mismatch: bundled fingerprint=$bundledFp manifest fingerprint=$manifestFp")
        }
        return ok
    }

    /**
     * Hex fingerprint (first 16 chars of the SHA-256) of the bundled key.
     * Null if the key cannot be loaded.
     */
    fun fingerprint(context: Context): String? {
        // Called for its side effect of loading the key and setting cachedFingerprint.
        publicKeyBytes(context) ?: return null
        return cachedFingerprint
    }

    // === B9: APK signing-certificate binding ==========================
    // The installed app's signing certificate SHA-256 must be one of the
    // accept-list entries. An empty accept-list means a dev/debug build and
    // the check is skipped.

    /** Memoised result of [assertSigningBinding], tri-state:
     *  null = not yet checked, true = OK / skipped (dev), false = mismatch. */
    @Volatile private var signingBindingResult: Boolean? = null

    /**
     * Reads the running APK's signing-certificate SHA-256 hex via PackageManager.
     * Returns null on any error (fail-closed at the caller). On API 28+ refuses
     * multi-signer APKs and certificate rotation history; older APIs use the
     * first legacy signature.
     */
    private fun computeSigningCertSha256Hex(context: Context): String? {
        return try {
            val pm = context.packageManager
            val cert: ByteArray
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = info.signingInfo
                if (signingInfo == null) {
                    Log.w(TAG, "signingInfo null on API ${Build.VERSION.SDK_INT}")
                    return null
                }
                // Multi-signer APKs and key rotation are not supported:
                // refuse rather than bind to one of several certificates.
                if (signingInfo.hasMultipleSigners()) {
                    Log.w(TAG, "multi-signer APK — refusing modules (FIX-C8)")
                    return null
                }
                val history = signingInfo.signingCertificateHistory
                if (history.isNullOrEmpty()) {
                    Log.w(TAG, "signingCertificateHistory empty")
                    return null
                }
                // More than one entry means key rotation. It is refused so the hash always comes
                // from a single certificate.
                if (history.size != 1) {
                    Log.w(
                        TAG,
                        "signingCertificateHistory size=${history.size} — " +
                            "key rotation not supported (FIX-C8)",
                    )
                    return null
                }
                cert = history[0].toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val sigs = pm.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES,
                ).signatures
                // This path cannot detect multiple signers, and only the first signature is
                // hashed.
                if (sigs == null || sigs.isEmpty()) return null
                cert = sigs[0].toByteArray()
            }
            cert.sha256Hex()
        } catch (e: Throwable) {
            Log.e(TAG, "APK signing cert read threw: ${e.message}")
            null
        }
    }

    private fun ByteArray.sha256Hex(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(this)
        // Masking with 0xff formats each byte as unsigned, so -1 becomes "ff". The result is 64
        // lowercase hex chars.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * One-time APK signing-cert binding (B9). Returns true on pass or skip
     * (empty accept-list), false on mismatch or unreadable cert. The result
     * is latched for later callers.
     */
    fun assertSigningBinding(context: Context): Boolean {
        // Same double-checked latch as publicKeyBytes, so only one thread ever computes the
        // certificate hash.
        signingBindingResult?.let { return it }
        synchronized(this) {
            signingBindingResult?.let { return it }
            val expected = parseSigningCertAcceptList(com.fendanex.BuildConfig.APK_SIGNING_CERT_SHA256)
            if (expected.isEmpty()) {
                Log.w(TAG, "APK_SIGNING_CERT_SHA256 is empty — dev/debug build, " +
                    "skipping trust-anchor signing binding (B9). Release builds MUST " +
                    "set stels.signing.cert.sha256 in local.properties (CSV: upload " +
                    "key AND the Play app-signing key once the console shows it).")
                // The skip is latched as a pass, so later calls never read the certificate.
                signingBindingResult = true
                return true
            }
            val actual = computeSigningCertSha256Hex(context)
            if (actual == null) {
                Log.e(TAG, "could not read APK signing cert — failing closed (B9)")
                // An unreadable certificate is latched as false and is not retried.
                signingBindingResult = false
                return false
            }
            val ok = signingCertAccepted(actual, expected)
            if (!ok) {
                Log.e(TAG, "APK signing cert mismatch (B9): " +
                    "accepted=${expected.joinToString("|")} actual=$actual " +
                    "— refusing modules until the APK is signed by one of the accepted certificates.")
            } else {
                Log.i(TAG, "APK signing cert binding OK (B9): fingerprint=${actual.take(16)}…")
            }
            signingBindingResult = ok
            return ok
        }
    }
}
