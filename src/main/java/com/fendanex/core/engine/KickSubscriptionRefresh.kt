package com.fendanex.core.engine

import android.content.Context

private suspend fun kickSubscriptionRefresh(ctx: Context) {
    // The refresh result is ignored, so this only prompts the store to update.
    com.fendanex.core.subscription.SubscriptionStatusStore.refresh(ctx, true)
}
