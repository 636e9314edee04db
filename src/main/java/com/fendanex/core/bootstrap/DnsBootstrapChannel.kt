package com.fendanex.core.bootstrap

/**
 * Extract the `signature_b64` top-level field from a signed subscription envelope.
 */
fun extractSigField(envelopeJson: String): String? =
    SubscriptionSignatureVerifier.extractTopLevelStringValue(
        envelopeJson, "signature_b64",
    )
