package app.garvelix

/** Ids shared by the network guards. */
object NetworkMonitor {
    /** Notification channel of the captive-portal notice. */
    const val CHANNEL_CAPTIVE = "captive_portal"
}
