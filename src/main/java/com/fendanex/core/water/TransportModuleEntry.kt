package com.fendanex.core.water

import com.google.gson.annotations.SerializedName

/**
 * Transport-module bundle entry.
 *
 * `config` is an optional opaque configuration string.
 */
data class TransportModuleEntry(
    val id: String,
    val version: Int,
    val type: String = "wasm",
    val url: String = "",
    val config: String? = null,
    @SerializedName("signature_b64") val signatureB64: String,
    @SerializedName("size_bytes") val sizeBytes: Long = 0,
    val priority: Int,
    val enabled: Boolean,
)
