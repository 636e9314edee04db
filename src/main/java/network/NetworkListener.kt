package network

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Owns the default-network callback: start and stop requests run one at a time. */
object NetworkListener {
    private val mutex = Mutex()

    internal suspend fun <T> serialized(block: () -> T): T = mutex.withLock { block() }

    suspend fun send(request: StopRequest) {
        serialized { NetworkMonitor.unregister() }
    }
}
