package com.fendanex.core.engine

import android.content.Context
import com.fendanex.data.api.DeviceStatusStore

/**
 * Fetches fresh device status, and the caller decides what a revoked result means.
 */
private suspend fun earlyRevokeStatus(ctx: Context): DeviceStatusStore.Result =
    DeviceStatusStore.refresh(ctx)
