package com.fendanex.core.engine

/**
 * Pre-filter для health-probe-тика.
 *
 * Семантика `tickLooksStrangled`:
 *  - `upDelta < STRANGLE_MIN_DEMAND_BYTES` → нет demand'а → false.
 *  - `downDelta < 0` → counters ушли назад → false.
 *  - `downDelta / upDelta < PREFILTER_MIN_DOWN_UP_RATIO` → demand есть,
 *    а ответа мало → true.
 */
internal const val STRANGLE_MIN_DEMAND_BYTES = 4 * 1024L
internal const val PREFILTER_MIN_DOWN_UP_RATIO = 0.5

/** Чистый предикат strangle/dead-link. */
internal fun tickLooksStrangled(downDelta: Long, upDelta: Long): Boolean {
    // This guard also keeps upDelta at 4096 or more, so the division below never divides by zero.
    // Example: up 10_000, down 4_000 gives 0.4 < 0.5, so the tick counts as strangled.
    if (upDelta < STRANGLE_MIN_DEMAND_BYTES) return false
    if (downDelta < 0L) return false
    return downDelta.toDouble() / upDelta.toDouble() < PREFILTER_MIN_DOWN_UP_RATIO
}

/** Минимальный downlink за тик, при котором probe можно пропустить. */
internal const val PROBE_ALIVE_MIN_DELTA_BYTES = 4 * 1024L

/**
 * Трафик позволяет пропустить probe — но **только** если поток не
 * односторонний: downlink не меньше порога и при наличии uplink'а
 * соотношение down/up не ниже [PREFILTER_MIN_DOWN_UP_RATIO].
 */
internal fun trafficMaySilenceProbe(downDelta: Long, upDelta: Long): Boolean {
    if (downDelta < PROBE_ALIVE_MIN_DELTA_BYTES) return false
    // With no uplink there is nothing to compare, and this return also avoids dividing by zero.
    // Example: down 5_000, up 12_000 gives about 0.42, so the probe still runs.
    if (upDelta <= 0L) return true
    val ratio = downDelta.toDouble() / upDelta.toDouble()
    return ratio >= PREFILTER_MIN_DOWN_UP_RATIO
}

/** Число strangle-тиков для объявления strangle. */
internal const val STRANGLE_TICKS_TO_DECLARE = 3
