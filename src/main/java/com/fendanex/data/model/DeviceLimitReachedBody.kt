package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

/**
 * Body que envolve os dados do limite de dispositivos em [detail].
 */
data class DeviceLimitReachedBody(
    @SerializedName("detail")
    val detail: DeviceLimitDetail? = null
)
