package com.fendanex.core.engine

import android.os.RemoteException
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import com.fendanex.core.telemetry.tunMtuForNetwork
import java.util.concurrent.Executor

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
                try { block(b) } catch (e: Throwable) {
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

/**
 * Общий пул потоков для probe-замеров, создаётся лениво.
 * Потоки `stels-probe` — демоны, чтобы зависший probe не держал процесс.
 * Зависшие вызовы ограничивает [PROBE_MAX_STUCK_CALLS] через [probeBounded].
 */
val probeCallExecutor: ExecutorService by lazy {
    // A cached pool starts a new thread whenever all threads are busy, so a hung probe never
    // blocks the next submission. Hung calls are limited by the stuck counter in probeBounded
    // instead.
    Executors.newCachedThreadPool { r ->
        Thread(r, "stels-probe").apply { isDaemon = true }
    }
}

// ── Health / TUN ────────────────────────────────────────────────────────
const val HEALTH_WATCHDOG_TICK_MS = 30_000L // период тика health watchdog'а
/**
 * 5 * 60_000 = 300_000 ms, which is ten 30 s watchdog ticks.
 */
const val HEALTH_NO_SIGNAL_DEATH_MS = 5L * 60_000L   // 5 мин без сигнала = устарело
const val TUN_LOCAL_ADDRESS = "10.0.0.2"              // адрес TUN-интерфейса

// `PROBE_CALL_BUDGET_MS` — потолок ожидания одного probe-вызова.
// `PROBE_MAX_STUCK_CALLS` — при стольких одновременно зависших вызовах
// probe не запускается и сразу считается DEAD.
const val PROBE_CALL_BUDGET_MS = 10_000L
const val PROBE_MAX_STUCK_CALLS = 3

/**
 * Известные транспорты handover'а. Любое значение вне этого набора
 * считаем мусором.
 */
internal val KNOWN_TRANSPORTS = setOf("wifi", "mobile", "ethernet")

/** `Alive` — тик живой; `Dead` и `Unknown` засчитываются как мёртвый тик. */
internal fun ProbeVerdict.countsAsDeadTick(): Boolean = when (this) {
    is ProbeVerdict.Alive -> false
    is ProbeVerdict.Dead -> true
    is ProbeVerdict.Unknown -> true
}

/** Короткое описание вердикта для логов. */
internal fun ProbeVerdict.describe(): String = when (this) {
    is ProbeVerdict.Alive -> "alive ${rttMs}ms"
    is ProbeVerdict.Dead -> "dead ($reason)"
    is ProbeVerdict.Unknown -> "unknown ($reason)"
}

/**
 * Запускает [probe] на [executor] и ждёт результат не дольше [budgetMs].
 * Возвращает `-1` (DEAD), если зависших вызовов уже [maxStuck] и больше,
 * если задачу не удалось отправить, если probe упал или не уложился в бюджет.
 * Поток зависшего probe не прерывается: счётчик [stuck] уменьшится только
 * когда он завершится.
 */
suspend fun probeBounded(
    stuck: AtomicInteger,
    budgetMs: Long = PROBE_CALL_BUDGET_MS,
    maxStuck: Int = PROBE_MAX_STUCK_CALLS,
    executor: Executor = probeCallExecutor,
    onEvent: (String) -> Unit = {},
    probe: () -> Long,
): Long {
    // The check comes before the increment, so a refused call leaves the counter unchanged.
    if (stuck.get() >= maxStuck) {
        onEvent("probe_short_circuit stuck=${stuck.get()} — engine not answering, treating as DEAD")
        return -1L
    }
    val result = CompletableDeferred<Long>()
    // The count goes up before submitting, so a task is counted from the moment it can run. The
    // worker lowers it exactly once, whether the probe returns or throws.
    stuck.incrementAndGet()
    try {
        executor.execute {
            // This stays -1 if probe throws, so a failure is reported the same way as DEAD.
            var value = -1L
            try {
                value = probe()
            } catch (_: Throwable) {
            }
            // Decrement comes before complete, so a caller resumed by the result already sees the
            // lowered count.
            stuck.decrementAndGet()
            result.complete(value)
        }
    } catch (e: Throwable) {
        // The executor refused the task, so it will never run and never decrement. The increment
        // is undone here.
        stuck.decrementAndGet()
        onEvent("probe_dispatch_failed ${e.javaClass.simpleName} — treating as DEAD")
        return -1L
    }
    // The timeout only ends the wait. The probe thread keeps running and stays counted in stuck
    // until it finishes.
    val measured = withTimeoutOrNull(budgetMs) { result.await() }
    if (measured == null) {
        onEvent("probe_timeout ${budgetMs}ms — no result, treating as DEAD (thread leaked, stuck=${stuck.get()})")
    }
    return measured ?: -1L
}

/** Подсказка транспорта используется, только если она из [KNOWN_TRANSPORTS]. */
internal fun resolveHandoverTransport(hint: String?, freshRead: String): String {
    // A null or unknown hint falls back to freshRead, which is returned as is.
    if (hint != null && hint in KNOWN_TRANSPORTS) return hint
    return freshRead
}

/**
 * Окно счётчиков watchdog'а обновляется не чаще одного раза за цикл:
 * при том же [loopStamp] возвращается текущее окно. Отсутствующие
 * значения берутся из прежнего окна.
 */
internal fun rollWatchdogWindow(current: WatchdogWindow, loopStamp: Long, up: Long?, down: Long?): WatchdogWindow {
    // With the same stamp, new up/down values in this loop are dropped.
    if (loopStamp == current.stamp) return current
    return WatchdogWindow(up ?: current.up, down ?: current.down, loopStamp)
}

/**
 * Чистая функция: нужно ли пересоздать TUN из-за смены MTU сети.
 *
 *  - `networkType` ∉ `KNOWN_TRANSPORTS` ⇒ false (мусор, не трогаем VPN).
 *  - `currentTunMtu > 0` ⇒ true, если он отличается от `tunMtuForNetwork(networkType)`.
 *  - иначе сравниваем MTU для `establishedNetworkType` и `networkType`.
 */
internal fun shouldRebindForMtu(
    currentTunMtu: Int?,
    establishedNetworkType: String?,
    networkType: String,
): Boolean {
    if (networkType !in KNOWN_TRANSPORTS) return false
    // A known positive TUN MTU decides alone. Zero or negative is treated as unknown and falls
    // through to comparing network types.
    if (currentTunMtu != null && currentTunMtu > 0) {
        return currentTunMtu != tunMtuForNetwork(networkType)
    }
    // With no established type there is nothing to compare, so there is no rebind.
    return establishedNetworkType != null && tunMtuForNetwork(establishedNetworkType) != tunMtuForNetwork(networkType)
}

/**
 * Чистая функция: хотя бы один из известных счётчиков [up]/[down]
 * отличается от снимка, сделанного при взведении.
 */
internal fun trafficDemonstrablyMoved(
    armedUp: Long,
    armedDown: Long,
    up: Long?,
    down: Long?,
): Boolean {
    // A null counter was not read and never counts as movement. Any change, including a decrease,
    // does count.
    val upMoved = up != null && up != armedUp
    val downMoved = down != null && down != armedDown
    return upMoved || downMoved
}

/**
 * Чистая функция: `true`, когда оба MTU известны (> 0) и не совпадают.
 */
internal fun tunRebuildRequired(establishedMtu: Int?, mtuForNetworkNow: Int?): Boolean {
    // If either MTU is missing or non-positive, no rebuild is done.
    if (establishedMtu == null || establishedMtu <= 0) return false
    if (mtuForNetworkNow == null || mtuForNetworkNow <= 0) return false
    return establishedMtu != mtuForNetworkNow
}
