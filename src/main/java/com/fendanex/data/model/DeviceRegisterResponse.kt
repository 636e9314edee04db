/*
 * Gson maps the registration result, in which the device id, device token and subscription URI are
 * required strings.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

/**
 * createdAt and isIdempotent take their defaults, null and false, when the class is constructed
 * directly.
 */
data class DeviceRegisterResponse(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("device_token")
    val deviceToken: String,

    @SerializedName("subscription_uri")
    val subscriptionUri: String,

    @SerializedName("created_at")
    val createdAt: String? = null,

    @SerializedName("is_idempotent")
    val isIdempotent: Boolean = false
)
