/*
 * Gson maps a revocation result: the revoked device id, an ok flag, and an optional revoke time
 * and active-session warning.
 */
package com.fendanex.data.model

import com.google.gson.annotations.SerializedName

data class DeviceRevokeResponse(
    @SerializedName("ok")
    val ok: Boolean = true,

    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("revoked_at")
    val revokedAt: String? = null,

    @SerializedName("active_session_warning")
    val activeSessionWarning: String? = null
)
