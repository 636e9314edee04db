/*
 * Gson maps a device-limit payload onto this class; because every field has a default, a missing
 * limit key stays 5.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class DeviceLimitDetail(
    @SerializedName("error")
    val error: String? = null,

    @SerializedName("limit")
    val limit: Int = 5,

    @SerializedName("registered_devices")
    val registeredDevices: List<DeviceListItem> = emptyList()
)
