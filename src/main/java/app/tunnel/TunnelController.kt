package app.tunnel

/** What [TunnelManager] asks of the engine's TUN while moving between states. */
interface TunnelController {
    /** True when the tunnel carries no traffic right now. */
    fun isIdle(): Boolean

    /** True when the engine has completed its handshake with the server. */
    fun hasHandshake(): Boolean

    /** Hands the tunnel back for [action]; false when the engine refuses. */
    fun grantAccess(action: Int): Boolean
}
