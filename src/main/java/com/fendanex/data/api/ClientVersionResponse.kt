package com.fendanex.data.api

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields by reflection, so an absent key can leave values null and skip these Kotlin
 * defaults.
 */
data class ClientVersionResponse(
    @SerializedName("latest_version_code") val latestVersionCode: Int,
    @SerializedName("latest_version_name") val latestVersionName: String,
    @SerializedName("force_update") val forceUpdate: Boolean = false,
    @SerializedName("download_url") val downloadUrl: String? = null,
    @SerializedName("release_notes") val releaseNotes: String? = null,
    // Hex-encoded SHA-256 of the APK at download_url.
    @SerializedName("apk_sha256") val apkSha256: String? = null,
    // Hex-encoded SHA-256 of the release APK's signing certificate.
    @SerializedName("apk_signing_cert_sha256") val apkSigningCertSha256: String? = null,
)
