package com.fendanex.core.engine

/**
 * Accumulates per-session byte counts from engine readings.
 */
class SessionByteAccumulator {
    private var totalBytes: Long = 0L
    private var lastReported: Long = 0L

    /**
     * Adds a positive reading to the running total; readings `<= 0`
     * are ignored. Returns the running total.
     */
    @Synchronized
    fun accumulate(reading: Long): Long {
        // Non-positive readings never lower the total, so total() cannot decrease before reset.
        if (reading <= 0L) return totalBytes
        totalBytes += reading
        return totalBytes
    }

    /** @return cumulative bytes accumulated since the last [reset]. */
    @Synchronized
    fun total(): Long = totalBytes

    /**
     * Legacy helper: returns the bytes accumulated since the previous
     * call (or since the last [reset]).
     */
    @Synchronized
    fun legacyDelta(): Long {
        // Example: total 500 and lastReported 200 gives 300. An immediate second call gives 0.
        val delta = totalBytes - lastReported
        lastReported = totalBytes
        return delta
    }

    @Synchronized
    fun reset() {
        totalBytes = 0L
        lastReported = 0L
    }
}
