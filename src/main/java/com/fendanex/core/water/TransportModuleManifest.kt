package com.fendanex.core.water

import com.google.gson.annotations.SerializedName

data class TransportModuleManifest(
    val platform: String,
    val abi: String,
    @SerializedName("public_key_b64") val publicKeyB64: String,
    val modules: List<TransportModuleEntry> = emptyList(),
    @SerializedName("check_interval_sec") val checkIntervalSec: Long = 15 * 60L,
    @SerializedName("quarantine_override_sec") val quarantineOverrideSec: Long? = null,
    // Defaulted to 0/null so a manifest without these keys still parses cleanly.
    @SerializedName("manifest_version") val manifestVersion: Long = 0L,
    @SerializedName("not_before_ts") val notBeforeTs: Long? = null,
)
