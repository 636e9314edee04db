/*
 * Guards a three-state machine with a mutex. warmUp moves COLD to WARM when the controller is idle
 * and has a handshake, and it arms a 30-second timer. requestAccess turns WARM into HOT if the
 * controller grants access, while stop and reset force HOT or COLD. The timer job is cancelled
 * whenever the state is forced or claimed. Successful calls return the milliseconds spent,
 * including time waiting for the lock.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Moves the tunnel between the COLD, WARM and HOT states. */
internal class TunnelManager(
    private val tunController: TunnelController,
    private val scope: CoroutineScope,
    private val action: suspend () -> Unit,
) : WarmEngine {
    private val clock: () -> Long = System::currentTimeMillis

    private val state: MutableStateFlow<TunnelState> = MutableStateFlow(TunnelState.COLD)

    val stateFlow: StateFlow<TunnelState> = state.asStateFlow()

    /**
     * The pending expiry timer, if any; it is read and replaced only while the mutex is held.
     */
    private var job: Job? = null

    private val mutex = Mutex()

    override suspend fun stop() = mutex.withLock {
        job?.cancel()
        job = null
        state.value = TunnelState.HOT
    }

    override suspend fun reset() = mutex.withLock {
        job?.cancel()
        job = null
        state.value = TunnelState.COLD
    }

    override suspend fun warmUp(): Long {
        val sample = clock()
        mutex.withLock {
            when (state.value) {
                TunnelState.HOT -> return 0L
                TunnelState.COLD -> {
                    // An idle controller without a handshake stays COLD and returns 0 without
                    // arming a timer.
                    if (!tunController.isIdle()) return 0L
                    if (!tunController.hasHandshake()) return 0L
                    state.value = TunnelState.WARM
                    job?.cancel()
                    // Falls back to COLD and runs the action unless claimed within 30 seconds.
                    job = scope.launch {
                        delay(30_000)
                        // The state is rechecked under the lock because it may have been claimed
                        // or reset meanwhile; the action then runs outside the lock.
                        val expire = mutex.withLock { if (state.value == TunnelState.WARM) { state.value = TunnelState.COLD; true } else false }
                        if (expire) action()
                    }
                }
                TunnelState.WARM -> return 0L
            }
        }
        return clock() - sample
    }

    /**
     * Returns -1 when already HOT or when access is refused, and 0 when COLD. The action parameter
     * goes to grantAccess and shadows the constructor's action.
     */
    override suspend fun requestAccess(action: Int): Long {
        val sample = clock()
        mutex.withLock {
            when (state.value) {
                TunnelState.HOT -> return -1L
                TunnelState.COLD -> return 0L
                TunnelState.WARM -> {
                    // The timer is cancelled before access is requested, so a refusal drops to
                    // COLD without the timer's action running.
                    job?.cancel()
                    job = null
                    val granted = tunController.grantAccess(action)
                    if (!granted) {
                        state.value = TunnelState.COLD
                        return -1L
                    }
                    state.value = TunnelState.HOT
                }
            }
        }
        return clock() - sample
    }
}
