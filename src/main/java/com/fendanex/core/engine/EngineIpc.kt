package com.fendanex.core.engine

import android.os.RemoteException
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Every AIDL call the engine answers - suspending read, worker-thread blocking read
 * AND one-shot command - each with a deadline.
 *
 * A probe gets the longest budget.
 */
object EngineIpc {
    private const val TAG = "EngineIpc"

    /**
     * Budgets are ordered probe (10 s), then command (5 s), then counters (3 s).
     */
    const val PROBE_BUDGET_MS   = 10_000L
    const val COMMAND_BUDGET_MS = 5_000L
    const val COUNTER_BUDGET_MS = 3_000L

    /** Set by [attach]; null when nothing is connected. */
    @Volatile private var binder: IEngineService? = null

    /**
     * Engine PID, fetched once at attach time. Null when there is no binder, the
     * engine reports no positive pid, or the call fails.
     */
    @Volatile private var cachedEnginePid: Int? = null
    fun getEnginePid(): Int? = cachedEnginePid

    /**
     * A call that timed out - or was never answered - is still parked inside the
     * binder, holding its worker thread. Cancelling its coroutine does nothing
     * for that: it has to run to return. So once this many are parked, further
     * calls are refused with a single log line.
     */
    const val MAX_STUCK_CALLS = 3

    /**
     * Detached daemon workers - they must outlive a caller that times out and walks
     * away.
     */
    private val stuck = AtomicInteger()
    /**
     * Each parked call keeps its own thread, so the cached pool grows by one per stuck call.
     * Daemon threads do not hold the process open.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "stels-ipc").apply { isDaemon = true }
    }

    fun attach(b: IEngineService?) {
        binder = b
        // Fetch once, here, synchronously.
        cachedEnginePid = b?.let {
            try {
                // A pid of 0 or below is stored as null, the same as a failed call.
                it.enginePid.takeIf { pid -> pid > 0 }
            } catch (e: RemoteException) {
                Log.w(TAG, "engine pid unavailable: ${e.message}"); null
            }
        }
    }

    val isAttached: Boolean get() = binder != null

    /**
     * One-shot engine call with a deadline. `null` on no binder, too many parked
     * calls, a throw, or no answer in `budgetMs`.
     */
    private suspend fun <T> call(
        what: String,
        budgetMs: Long,
        block: (IEngineService) -> T,
    ): T? {
        // Snapshot, not re-read below.
        val b = binder ?: return null
        // At 3 parked calls (MAX_STUCK_CALLS), every call returns null until one of them returns.
        if (stuck.get() >= MAX_STUCK_CALLS) {
            Log.w(TAG, "$what: ${stuck.get()} calls still parked in the binder \u2014 refusing to issue another")
            return null
        }
        val slot = CompletableDeferred<T?>()
        // Counted before dispatch, so the worker's decrement can never run first and push the
        // count below zero.
        stuck.incrementAndGet()
        try {
            pool.execute {
                val r = try { block(b) } catch (e: Throwable) {
                    Log.w(TAG, "$what threw: ${e.javaClass.simpleName}"); null
                }
                stuck.decrementAndGet()
                slot.complete(r)
            }
        } catch (e: Throwable) {
            // The call was never issued, so nothing was added to the binder.
            stuck.decrementAndGet()
            Log.w(TAG, "$what could not be dispatched: ${e.javaClass.simpleName}"); return null
        }
        // A null here covers both a missed deadline and a block that threw or returned null, so
        // every null answer logs this line and reads as a leak.
        val r = withTimeoutOrNull(budgetMs) { slot.await() }
        if (r == null) Log.w(TAG, "$what: no answer in ${budgetMs}ms (thread leaked, parked=${stuck.get()})")
        return r
    }

    /**
     * Blocking variant of [call] for callers outside a coroutine. Same contract -
     * answer or null in `budgetMs`, a null logged - on the very pool [call] uses.
     */
    private fun <T> callBlocking(
        what: String,
        budgetMs: Long,
        block: (IEngineService) -> T,
    ): T? {
        val b = binder ?: return null
        if (stuck.get() >= MAX_STUCK_CALLS) {
            Log.w(TAG, "$what: ${stuck.get()} calls still parked in the binder \u2014 refusing to issue another")
            return null
        }
        val f = try {
            stuck.incrementAndGet()
            pool.submit<Any?> {
                try { @Suppress("UNCHECKED_CAST") (block(b)) } catch (e: Throwable) {
                    Log.w(TAG, "$what threw: ${e.javaClass.simpleName}"); null
                }
                // The count is owed whether the call answered or threw.
                finally { stuck.decrementAndGet() }
            }
        } catch (e: Throwable) {
            stuck.decrementAndGet()
            Log.w(TAG, "$what could not be dispatched: ${e.javaClass.simpleName}"); return null
        }
        // The block catches its own throws, so what lands here is the deadline passing or the
        // caller being interrupted.
        return try {
            @Suppress("UNCHECKED_CAST")
            (f.get(budgetMs, TimeUnit.MILLISECONDS) as T)
        } catch (e: Throwable) {
            // f.cancel() cannot stop a thread that is already parked inside the binder.
            f.cancel(true); Log.w(TAG, "$what: no answer in ${budgetMs}ms (parked=${stuck.get()})"); null
        }
    }

    suspend fun uplink(): Long?               = call("uplink", COUNTER_BUDGET_MS)           { it.getUplink() }
    fun uplinkBlocking(): Long?               = callBlocking("uplink", COUNTER_BUDGET_MS)   { it.getUplink() }

    suspend fun downlink(): Long?             = call("downlink", COUNTER_BUDGET_MS)         { it.getDownlink() }
    fun downlinkBlocking(): Long?             = callBlocking("downlink", COUNTER_BUDGET_MS) { it.getDownlink() }

    suspend fun sessionUplink(): Long?        = call("sessionUplink", COUNTER_BUDGET_MS)    { it.getSessionUplink() }
    fun sessionUplinkBlocking(): Long?        = callBlocking("sessionUplink", COUNTER_BUDGET_MS) { it.getSessionUplink() }

    suspend fun sessionDownlink(): Long?      = call("sessionDownlink", COUNTER_BUDGET_MS)  { it.getSessionDownlink() }
    fun sessionDownlinkBlocking(): Long?      = callBlocking("sessionDownlink", COUNTER_BUDGET_MS) { it.getSessionDownlink() }

    /** Probes the tunnel; [ProbeVerdict.Unknown] when no answer arrives in time. */
    suspend fun probe(): ProbeVerdict =
        call("probeTunnel", PROBE_BUDGET_MS) { it.probeTunnel() }
            ?.let { verdictOf(it) }
            ?: ProbeVerdict.Unknown("no answer within ${PROBE_BUDGET_MS}ms")

    fun probeBlocking(): ProbeVerdict =
        callBlocking("probeTunnel", PROBE_BUDGET_MS) { it.probeTunnel() }
            ?.let { verdictOf(it) }
            ?: ProbeVerdict.Unknown("no answer within ${PROBE_BUDGET_MS}ms")

    /** Command against the engine; `false` on no binder, timeout, or a throw. */
    fun command(name: String, block: (IEngineService) -> Any?): Boolean =
        callBlocking(name, COMMAND_BUDGET_MS) { block(it); true } ?: false

    /** Positive is alive, `-1` is dead, anything else is unknown. */
    private fun verdictOf(raw: Long): ProbeVerdict = when {
        // An answer of 0, or a negative other than -1 such as -2, falls through to Unknown.
        raw > 0 -> ProbeVerdict.Alive(raw)
        raw == -1L -> ProbeVerdict.Dead("engine reported dead")
        else -> ProbeVerdict.Unknown("engine exposes no active probe")
    }
}
