package com.fendanex.core.impulse

import android.content.Context
import android.util.Log
import com.fendanex.core.bootstrap.SubscriptionSignatureVerifier

/**
 * Sanitises a parsed hostile-apps list and checks its optional Ed25519
 * signature against the raw response body.
 */
object HostileAppsVerifier {
    private const val TAG = "HostileAppsVerifier"
    /**
     * The limit is checked on the raw parsed set before sanitising, so 5,000 valid names plus one
     * malformed name (5,001) is rejected outright.
     */
    private const val MAX_APPS = 5_000
    // Package-name regex: anything contained in [a-zA-Z0-9_.] up to 200 chars
    private val PACKAGE_PATTERN = Regex("^[a-zA-Z0-9_.]{1,200}\$")

    data class Verified(
        val packages: Set<String>,
        val generatedAt: String,
    )

    sealed class Result {
        data class Ok(
            val verified: Verified,
            /** True if a valid signature was present and verified. */
            val signed: Boolean,
        ) : Result()
        data class Rejected(val reason: String) : Result()
    }

    /**
     * Validates and sanitises a parsed hostile-apps snapshot.
     *
     * @param context         [Context] used for signature verification
     * @param rawBody         raw JSON body; its signature field is stripped before verification
     * @param parsedApps      package names parsed from the response body
     * @param generatedAt     timestamp from the response
     * @param signatureB64    standard-Base64 Ed25519 signature from the `signature` field, or null if absent
     * @param requireSignature when true, reject responses that carry no signature
     */
    fun verifyResponse(
        context: Context,
        rawBody: String,
        parsedApps: Set<String>,
        generatedAt: String,
        signatureB64: String?,
        requireSignature: Boolean,
    ): Result {
        // Structural checks that hold regardless of signature status
        if (parsedApps.size > MAX_APPS) {
            return Result.Rejected("apps_count_exceeds_5000_limit=${parsedApps.size}")
        }
        // Malformed names are dropped rather than failing the whole list: 10 parsed with 2 failing
        // the pattern leaves 8 and logs "dropped 2".
        val sanitised = parsedApps.filter { PACKAGE_PATTERN.matches(it) }.toSet()
        if (sanitised.size != parsedApps.size) {
            Log.w(TAG, "verify dropped ${parsedApps.size - sanitised.size} malformed package names")
        }
        // An empty input or an all-malformed input is rejected here, so an Ok result never carries
        // an empty package set.
        if (sanitised.isEmpty()) {
            return Result.Rejected("zero_valid_apps_after_sanitisation")
        }

        // Optional Ed25519 verification
        // A blank signature counts as absent. A present but invalid one is rejected even when
        // requireSignature is false, with no unsigned fallback.
        if (!signatureB64.isNullOrBlank()) {
            // The raw body still holds the signature being checked, so verification runs on the
            // body with that field removed.
            val strippedBody = SubscriptionSignatureVerifier.stripSignatureField(rawBody)
            val ok = SubscriptionSignatureVerifier.verify(context, strippedBody, signatureB64, SubscriptionSignatureVerifier.CHANNEL_HOSTILE_APPS)
            if (ok) {
                return Result.Ok(Verified(packages = sanitised, generatedAt = generatedAt), signed = true)
            }
            return Result.Rejected("ed25519_verify_failed")
        }

        // No signature present
        if (requireSignature) {
            return Result.Rejected("signature_required_but_absent")
        }
        // Unsigned lists are accepted only when no signature is required. signed=false lets
        // callers tell these apart from verified lists.
        Log.i(TAG, "no signature in response — accepting in legacy mode (apps=${sanitised.size})")
        return Result.Ok(Verified(packages = sanitised, generatedAt = generatedAt), signed = false)
    }
}
