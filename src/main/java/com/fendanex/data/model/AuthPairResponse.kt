/*
 * Gson-mapped token reply pairing an access token and a refresh token with expiry strings and user
 * ids; every field is nullable.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class AuthPairResponse(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("access_expires_at") val accessExpiresAt: String?,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("refresh_expires_at") val refreshExpiresAt: String?,
    @SerializedName("user_id") val userId: Long?,
    @SerializedName("tg_id") val tgId: Long?,
    @SerializedName("token") val legacyToken: String? = null,
    @SerializedName("expires_at") val legacyExpiresAt: String? = null
)
