/*
 * Carries the fields DecoyManifestVerifier extracts: real node ids, version and expiry in epoch
 * milliseconds.
 */
package decoy

data class DecoyManifest(
    val realNodeIds: Set<String>,
    val version: Int,
    val expiresEpochMs: Long,
)
