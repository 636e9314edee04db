package com.fendanex.core.subscription;

import a2.a_2;

import android.content.Context;

/**
 * kind 0 loads subscriptions, any other value the cached ETags. Both read through the context
 * given at construction.
 */
public final class SubscriptionSupplier implements a_2 {
    // Selects which supplier body runs.
    public final int kind;
    public final Context context;

    public SubscriptionSupplier(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SubscriptionETagRefresher.loadSubscriptions(this.context);
            default:
                return SubscriptionETagRefresher.loadCachedETags(this.context);
        }
    }
}
