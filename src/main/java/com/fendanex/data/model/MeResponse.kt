/*
 * Gson model pairing two numeric ids with a subscription that may be null.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class MeResponse(
    @SerializedName("user_id") val userId: Long,
    @SerializedName("tg_id") val tgId: Long,
    @SerializedName("subscription") val subscription: MeSubscription?,
)
