package app.tunnel

/**
 * The warm-tunnel side of an engine: keeps the engine up but idle across a short pause
 * (COLD -> WARM), hands the tunnel back on resume (WARM -> HOT), or forces a state.
 */
interface WarmEngine {
    /** Forces HOT (engine carrying traffic). */
    suspend fun stop()

    /** Forces COLD (engine stopped). */
    suspend fun reset()

    /** COLD -> WARM when the tunnel is idle and has a handshake; the time it took, 0 when nothing changed. */
    suspend fun warmUp(): Long

    /** WARM -> HOT through [TunnelController.grantAccess]; -1 refused or HOT, 0 COLD, else the time it took. */
    suspend fun requestAccess(action: Int): Long
}
