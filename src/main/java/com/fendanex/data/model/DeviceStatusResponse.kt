/*
 * Gson model holding a device's status string plus an optional reason.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class DeviceStatusResponse(
    @SerializedName("status") val status: String,
    @SerializedName("reason") val reason: String? = null,
)
