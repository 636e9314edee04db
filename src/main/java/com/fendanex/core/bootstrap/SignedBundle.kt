/*
 * Holds a signed JSON body, its base64 signature and the channel it came from.
 */
package com.fendanex.core.bootstrap

data class SignedBundle(
    val canonicalJson: String,
    val sigB64:        String,
    val sourceChannel: String,
)
