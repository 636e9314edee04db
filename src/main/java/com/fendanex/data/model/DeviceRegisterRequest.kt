/*
 * Gson writes this registration body with snake_case keys; deviceName is nullable but has no
 * default, so callers must pass it.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class DeviceRegisterRequest(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("device_name")
    val deviceName: String?,

    @SerializedName("device_type")
    val deviceType: String
)
