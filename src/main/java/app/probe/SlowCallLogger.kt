/*
 * Records OkHttp event timestamps from ProbeSupplier's nanosecond clock into one CallTimings and
 * writes one error-level log line when a call ends or fails after at least three seconds. Each
 * event callback overwrites its own field. callEnd or callFailed then computes the total against
 * timings.callStart and formats the DNS, connect, TLS and acquire-to-headers intervals. One
 * CallTimings lives for the whole logger, so fields set during one call stay in place for any
 * later call this instance observes.
 */
package app.probe

import android.util.Log
import app.util.TimingFormat
import okhttp3.EventListener
import java.net.InetAddress

internal class SlowCallLogger(
    private val label: String,
) : EventListener() {
    private val nanoClock = ProbeSupplier(0)
    /**
     * The start time is taken when the logger is built, so the total counts from construction
     * rather than from a callStart event.
     */
    private val timings = CallTimings(nanoClock() as Long)

    override fun callEnd(call: okhttp3.Call) {
        logSlowCall(call, "ok")
    }

    override fun callFailed(
        call: okhttp3.Call,
        ioe: java.io.IOException,
    ) {
        logSlowCall(call, ioe.javaClass.simpleName)
    }

    private fun logSlowCall(
        call: okhttp3.Call,
        outcome: String,
    ) {
        // Completion stamps are written before the threshold check, so they stay in timings even
        // for fast calls.
        timings.callEnd = nanoClock() as Long?
        timings.outcome = outcome

        val url = call.request().url.encodedPath
        // Example: a difference of 3_250_000_000 ns gives 3250 ms and is logged; 2_999_999_999 ns
        // gives 2999 and returns below without logging.
        val totalMs = timings.callEnd?.let { (it - timings.callStart) / 1_000_000 }

        if (totalMs == null || totalMs < 3000L) return

        // A connection counts as reused when one was acquired but no connectStart was recorded,
        // meaning no new socket was opened for it.
        val connectionReused = timings.connectStart == null && timings.connectionAcquired != null

        // Strip query/fragment from each path segment.
        val pathSegments = url.split("/").joinToString("/") { it.substringBefore("?").substringBefore("#") }

        // Any of these start/end stamps may still be null when the phase never ran, such as DNS
        // and connect on a reused connection.
        val dns = TimingFormat.formatInterval(timings.dnsStart, timings.dnsEnd)
        val connect = TimingFormat.formatInterval(timings.connectStart, timings.connectEnd)
        val tls = TimingFormat.formatInterval(timings.secureConnectStart, timings.secureConnectEnd)
        val requestWrite = TimingFormat.formatInterval(timings.connectionAcquired, timings.requestHeadersStart)

        val locatable =
            buildString {
                append(label).append(" ").append(pathSegments)
                append(" total=").append(totalMs).append("ms")
                append(" reused=").append(connectionReused)
                append(" dns=").append(dns).append(" connect=").append(connect)
                append(" tls=").append(tls).append(" acquired->headers=").append(requestWrite)
                append(" outcome=").append(timings.outcome)
            }

        // Only the path goes into the line, never the host or query string.
        Log.e("SlowCall", locatable)
    }

    override fun connectStart(
        call: okhttp3.Call,
        inetSocketAddress: java.net.InetSocketAddress,
        proxy: java.net.Proxy,
    ) {
        timings.connectStart = nanoClock() as Long?
    }

    override fun secureConnectStart(call: okhttp3.Call) {
        timings.secureConnectStart = nanoClock() as Long?
    }

    override fun secureConnectEnd(
        call: okhttp3.Call,
        handshake: okhttp3.Handshake?,
    ) {
        timings.secureConnectEnd = nanoClock() as Long?
    }

    override fun connectEnd(
        call: okhttp3.Call,
        inetSocketAddress: java.net.InetSocketAddress,
        proxy: java.net.Proxy,
        protocol: okhttp3.Protocol?,
    ) {
        timings.connectEnd = nanoClock() as Long?
    }

    override fun connectionAcquired(
        call: okhttp3.Call,
        connection: okhttp3.Connection,
    ) {
        timings.connectionAcquired = nanoClock() as Long?
    }

    override fun requestHeadersStart(call: okhttp3.Call) {
        timings.requestHeadersStart = nanoClock() as Long?
    }

    override fun dnsStart(
        call: okhttp3.Call,
        domainName: String,
    ) {
        timings.dnsStart = nanoClock() as Long?
    }

    override fun dnsEnd(
        call: okhttp3.Call,
        domainName: String,
        inetAddressList: List<InetAddress>,
    ) {
        timings.dnsEnd = nanoClock() as Long?
    }
}
