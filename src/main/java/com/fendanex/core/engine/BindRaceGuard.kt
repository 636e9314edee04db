package com.fendanex.core.engine

/**
 * Decides whether a connect attempt is still the current one.
 */
object BindRaceGuard {

    /**
     * Returns true iff [currentConnectId] is set (non-zero) and equals [engineConnectId].
     */
    fun isCurrent(engineConnectId: Long, currentConnectId: Long): Boolean =
        currentConnectId != 0L && engineConnectId == currentConnectId
}
