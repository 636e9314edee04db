package app.garvelix

import android.content.Context

/** Captive-portal guard (kind 0 of [NetworkGuardCallback], on the default network). */
object NetworkGlobals {
    val callback = NetworkGuardCallback(0)
    @Volatile var appContext: Context? = null
    /** The default network is behind a captive portal (last edge seen). */
    @Volatile var captiveDetected = false
    /** This guard paused the tunnel and owes the resume. */
    @Volatile var tunnelPaused = false
    @Volatile var registered = false
}
