package app.garvelix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** Network-handover guard (kind 1 of [NetworkGuardCallback], on the default network). */
object ServiceScopes {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** The pending (debounced) handover probe. */
    @Volatile var debounce: Job? = null
    val callback = NetworkGuardCallback(1)
    @Volatile var registered = false
    /** Transport of the last validated default network; -1 before the first. */
    @Volatile var lastTransport = -1
}
