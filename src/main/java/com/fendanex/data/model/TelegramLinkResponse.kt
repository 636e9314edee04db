/*
 * Gson model with a nullable deep link and an optional expires_in integer.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class TelegramLinkResponse(
    @SerializedName("deep_link") val deepLink: String?,
    @SerializedName("expires_in") val expiresIn: Int? = null,
)
