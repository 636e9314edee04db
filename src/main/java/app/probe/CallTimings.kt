package app.probe

/**
 * Phase timestamps (System.nanoTime) of one OkHttp call, filled in by [SlowCallLogger]; a phase
 * that never happened stays null.
 */
internal class CallTimings(
    val callStart: Long,
) {
    var callEnd: Long? = null
    var outcome: String? = null
    var dnsStart: Long? = null
    var dnsEnd: Long? = null
    var connectStart: Long? = null
    var connectEnd: Long? = null
    var secureConnectStart: Long? = null
    var secureConnectEnd: Long? = null
    var connectionAcquired: Long? = null
    var requestHeadersStart: Long? = null
}
