package app.tunnel

/** COLD: engine stopped. WARM: engine up, paused, expiring. HOT: engine carrying traffic. */
enum class TunnelState { COLD, WARM, HOT }
