package com.fendanex.core.engine;

import kotlin.jvm.functions.Function2;

public final class ProtocolBiFunction implements Function2 {
    @Override
    public final Object invoke(Object p0, Object p1) {
        // p0 must be a non-null Long, since it is unboxed; p1 is forwarded first.
        long longValue = (Long) p0;
        return ProtocolCoordinator.onThroughputDegraded((Integer) p1, longValue);
    }
}
