package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

/**
 * Body that wraps the device-limit data in [detail].
 */
data class DeviceLimitReachedBody(
    @SerializedName("detail")
    val detail: DeviceLimitDetail? = null
)
