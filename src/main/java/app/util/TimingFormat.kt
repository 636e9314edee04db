package app.util

object TimingFormat {

    /**
     * Whole milliseconds from [startNs] to [endNs] (System.nanoTime values) as "<n>ms", or "-"
     * when either end is missing.
     */
    @JvmStatic
    fun formatInterval(startNs: Long?, endNs: Long?): String =
        if (startNs == null || endNs == null) "-" else "${(endNs - startNs) / 1_000_000}ms"
}
