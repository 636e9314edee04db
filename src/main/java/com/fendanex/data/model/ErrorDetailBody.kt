/*
 * Gson model for an error body whose detail field may be absent.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class ErrorDetailBody(
    @SerializedName("detail") val detail: String? = null,
)
