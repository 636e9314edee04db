package warm

/**
 * Controller for an unpatched libbox (no pauseAndroid/wakeAndroid): never idle, no handshake to
 * keep, never grants access, so the warm tunnel never leaves COLD and pauses are cold stops.
 */
object NoopWarmTunController : WarmTunController {
    override fun isIdle(): Boolean = false
    override fun hasHandshake(): Boolean = false
    override fun grantAccess(action: Int): Boolean = false
}
