package com.fendanex.core.engine

import com.fendanex.core.telemetry.tunMtuForNetwork
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.withTimeoutOrNull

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
