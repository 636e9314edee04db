package com.fendanex.core.subscription;

import a2.l_2;

import android.content.Context;

import java.util.List;

/**
 * kind 0 handles loaded subscriptions, any other value refreshed ETags. The input must be a List,
 * or the cast fails.
 */
public final class SubscriptionListAdapter implements l_2 {
    // Selects which callback body runs.
    public final int kind;
    public final Context context;

    public SubscriptionListAdapter(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (this.kind) {
            case 0:
                return SubscriptionETagRefresher.onSubscriptionsLoaded(this.context, (List) p0);
            default:
                return SubscriptionETagRefresher.onETagsRefreshed(this.context, (List) p0);
        }
    }
}
