package com.fendanex.core.engine

/** Решение pre-filter'а на тик. */
internal enum class HealthTickDecision {
    /** Link жив, probe не запускали. */
    ALIVE_NOPROBE,
    /** Link жив — подтверждено probe. */
    ALIVE_PROBED,
    /** Тик засчитан как мёртвый. */
    DEAD_TICK,
    /** Неудача, не считающаяся мёртвым тиком. */
    BENIGN,
}
