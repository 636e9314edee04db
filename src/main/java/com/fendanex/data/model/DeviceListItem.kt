/*
 * Gson maps one device entry from snake_case JSON keys; deviceId and deviceType are non-null, and
 * the other fields are optional.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

/**
 * When the class is built in Kotlin without them, isCurrent and pinned default to false.
 */
data class DeviceListItem(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("device_name")
    val deviceName: String? = null,

    @SerializedName("device_type")
    val deviceType: String,

    @SerializedName("created_at")
    val createdAt: String? = null,

    @SerializedName("last_seen_at")
    val lastSeenAt: String? = null,

    @SerializedName("is_current")
    val isCurrent: Boolean = false,

    @SerializedName("pinned")
    val pinned: Boolean = false
)
