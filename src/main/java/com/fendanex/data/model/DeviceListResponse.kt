/*
 * Gson maps the device list, cap and used count; absent keys keep an empty list, 5 and 0.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class DeviceListResponse(
    @SerializedName("devices")
    val devices: List<DeviceListItem> = emptyList(),

    @SerializedName("limit")
    val limit: Int = 5,

    @SerializedName("used")
    val used: Int = 0
)
