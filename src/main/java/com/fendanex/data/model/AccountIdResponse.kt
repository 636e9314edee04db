/*
 * Gson-mapped reply carrying an account id and an optional Telegram username.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class AccountIdResponse(
    @SerializedName("account_id") val accountId: String?,
    @SerializedName("telegram_username") val telegramUsername: String? = null
)
