package com.fendanex.core.engine

/**
 * Результат обработки health-тика: решение, счётчик неудач,
 * время отчёта и признак достижения «смерти».
 */
internal data class HealthTickOutcome(
    val decision: HealthTickDecision,
    val failCount: Int,
    val reportedAtMs: Long,
    val deathReached: Boolean,
)
