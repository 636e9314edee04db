/*
 * Reacts to default-network changes for three guards that keep their state in shared singletons:
 * CaptivePortalGuard, NetworkHandoverGuard and WifiAutoConnector. Each callback routes by kind to
 * one handler, and onLost resets that guard's memory so the next capability change starts fresh.
 * The captive guard pauses a live tunnel through ProtocolCoordinator and posts a notification when
 * the physical network turns captive, then dismisses it and resumes on the way out. The handover
 * guard remembers the last Wi-Fi or cellular transport and, after a 2 s debounce, asks for an
 * immediate probe when that transport changes under a connected tunnel. The auto-connector waits 1
 * s on validated Wi-Fi, passes a chain of gates, then connects with the engine's best config and
 * tracks failures.
 */
package app.garvelix

import app.error.DeliberatelySilent
import app.error.Emitted

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.fendanex.R
import com.fendanex.core.engine.AIProtocolEngine
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.data.api.AuthManager
import com.fendanex.data.api.DeviceManager
import com.fendanex.data.model.ConnectionState

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * One id is used for posting and cancelling, so onLost and the captive-cleared branch remove
 * exactly the notification that handleCaptivePortalGuard posted.
 */
private const val CAPTIVE_NOTIFICATION_ID = 4242

/**
 * Default-network callback shared by three guards, selected by [kind]:
 * 0 = captive-portal guard, 1 = network-handover guard, any other value = Wi-Fi auto-connector.
 */
class NetworkGuardCallback(@JvmField val kind: Int) : ConnectivityManager.NetworkCallback() {

    /**
     * Capability updates arrive again and again for the same network, so each handler must
     * tolerate duplicates: the captive and handover guards compare against stored state, and the
     * auto-connector restarts its debounce.
     */
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        when (kind) {
            0 -> handleCaptivePortalGuard(capabilities)
            1 -> handleNetworkHandover(capabilities)
            else -> handleWifiAutoConnect(network, capabilities)
        }
    }

    /**
     * Only the captive guard swallows onAvailable; the other kinds defer to the base callback and
     * do their real work from onCapabilitiesChanged.
     */
    override fun onAvailable(network: Network) {
        when (kind) {
            0 -> Unit
            else -> super.onAvailable(network)
        }
    }

    override fun onLost(network: Network) {
        when (kind) {
            0 -> {
                // Nothing is reset unless a captive edge was recorded, so losing an ordinary
                // network leaves the captive state as it is.
                if (CaptivePortalGuard.captiveDetected) {
                    Log.i("CaptivePortalGuard", "default network lost while captive — clearing flag")
                    // Clearing the flag makes the next network start from not-captive, so a
                    // captive reading there counts as a new edge and posts the notification again.
                    CaptivePortalGuard.captiveDetected = false
                    val ctx = CaptivePortalGuard.appContext
                    // Without an application context the notification cannot be cancelled here,
                    // but the tunnel is still resumed below.
                    if (ctx != null) {
                        try {
                            ctx.getSystemService(NotificationManager::class.java)
                                ?.cancel(CAPTIVE_NOTIFICATION_ID)
                        } catch (_: Throwable) {
                        }
                    }
                    // The captive network is gone: a tunnel this guard paused is resumed on the next one.
                    if (CaptivePortalGuard.tunnelPaused) {
                        // The flag is cleared before resume, so a later validated edge on another
                        // network cannot resume the tunnel a second time.
                        CaptivePortalGuard.tunnelPaused = false
                        ProtocolCoordinator.resume()
                    }
                }
            }
            1 -> {
                // Reset so the next onCapabilitiesChanged sees "no previous" rather
                // than logging a bogus handover with a stale transport.
                NetworkHandoverGuard.lastTransport = -1
                Log.i("NetworkHandoverGuard", "default network lost — transport memory cleared")
            }
            else -> {
                // Forgetting the used network lets a later Wi-Fi network pass Gate 5b; losing a
                // different network leaves the marker in place.
                if (network == WifiAutoConnector.validatedWifiNet) {
                    WifiAutoConnector.validatedWifiNet = null
                }
                // Drops a pending 1 s check for the lost network; an attempt already running in
                // its own coroutine is not cancelled by this.
                WifiAutoConnector.debounce?.cancel()
            }
        }
    }

    private fun handleCaptivePortalGuard(capabilities: NetworkCapabilities) {
        // The run block yields either DeliberatelySilent, whose reason is not logged, or Emitted,
        // whose text the also block logs once; early exits use return@run so they still pass
        // through that step.
        run {
            // VPN networks lack NOT_VPN, so updates for the tunnel's own network never toggle the
            // captive state.
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                return@run DeliberatelySilent(
                    "not the underlying physical network (this is a VPN)"
                )
            }

            val nowCaptive = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL
            )
            // Only transitions matter: repeated captive=true updates for the same portal do
            // nothing, so the tunnel is paused and the notification posted once per edge.
            if (nowCaptive == CaptivePortalGuard.captiveDetected) {
                return@run DeliberatelySilent(
                    "no edge (still captive=${CaptivePortalGuard.captiveDetected})"
                )
            }
            // Stored before the context check, so an edge seen without a context is consumed and
            // is not replayed once a context appears.
            CaptivePortalGuard.captiveDetected = nowCaptive

            val ctx = CaptivePortalGuard.appContext
                ?: return@run DeliberatelySilent(
                    "captive edge to $nowCaptive observed but no application context yet"
                )

            if (nowCaptive) {
                Log.i(
                    "CaptivePortalGuard",
                    "captive portal detected on default network"
                )
                // Only pause a tunnel that is connected or connecting.
                val current = VpnSharedState.connectionState.value
                // A tunnel in any other state is left alone and tunnelPaused stays false, so the
                // cleared branch will not resume it.
                if (current == ConnectionState.CONNECTED ||
                    current == ConnectionState.CONNECTING
                ) {
                    try {
                        ProtocolCoordinator.pause()
                        // Set only after pause returns; if pause throws, the flag stays false and
                        // the cleared branch does not try to resume.
                        CaptivePortalGuard.tunnelPaused = true
                        Log.i(
                            "CaptivePortalGuard",
                            "tunnel paused for captive portal (was $current)"
                        )
                    } catch (e: Throwable) {
                        Log.w(
                            "CaptivePortalGuard",
                            "pause for captive failed: ${e.message}"
                        )
                    }
                }
                // Create channel + notification with a tap-through to the Wi-Fi settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val nm = ctx.getSystemService(NotificationManager::class.java)
                    // The channel is created once; later captive edges find it and reuse it.
                    if (nm != null && nm.getNotificationChannel(NetworkMonitor.CHANNEL_CAPTIVE) == null) {
                        val ch = NotificationChannel(
                            NetworkMonitor.CHANNEL_CAPTIVE,
                            ctx.getString(R.string.captive_channel_name),
                            NotificationManager.IMPORTANCE_DEFAULT
                        ).apply {
                            description = ctx.getString(R.string.captive_channel_desc)
                            setShowBadge(false)
                        }
                        nm.createNotificationChannel(ch)
                    }
                }
                val nm = ctx.getSystemService(NotificationManager::class.java)
                if (nm != null) {
                    // Tapping the notification opens the system Wi-Fi settings in a new task,
                    // where the user can sign in to the portal.
                    val intent = Intent(Settings.ACTION_WIFI_SETTINGS).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    // Request code 0 with UPDATE_CURRENT makes repeated captive edges reuse one
                    // PendingIntent, and IMMUTABLE stops the intent from being altered when it is
                    // sent.
                    val pi = PendingIntent.getActivity(
                        ctx, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // Auto-cancel removes the notification on tap; otherwise it stays until the
                    // cleared branch or onLost cancels the same id.
                    val notif = Notification.Builder(ctx, NetworkMonitor.CHANNEL_CAPTIVE)
                        .setContentTitle(ctx.getString(R.string.captive_title))
                        .setContentText(ctx.getString(R.string.captive_text))
                        .setStyle(
                            Notification.BigTextStyle().bigText(
                                ctx.getString(R.string.captive_text)
                            )
                        )
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .build()
                    try {
                        nm.notify(CAPTIVE_NOTIFICATION_ID, notif)
                    } catch (e: Throwable) {
                        Log.w(
                            "CaptivePortalGuard",
                            "captive notify failed: ${e.message}"
                        )
                    }
                }
            } else {
                Log.i(
                    "CaptivePortalGuard",
                    "captive portal cleared — network validated"
                )
                // Dismiss the captive notification.
                try {
                    ctx.getSystemService(NotificationManager::class.java)
                        ?.cancel(CAPTIVE_NOTIFICATION_ID)
                } catch (_: Throwable) {
                }
                // Only resume the tunnel if CaptivePortalGuard was the one that
                // paused it.
                if (CaptivePortalGuard.tunnelPaused) {
                    // Cleared before resume, so a resume that throws is not retried on a later
                    // edge.
                    CaptivePortalGuard.tunnelPaused = false
                    try {
                        ProtocolCoordinator.resume()
                        Log.i(
                            "CaptivePortalGuard",
                            "tunnel resumed after captive validation"
                        )
                    } catch (e: Throwable) {
                        Log.w(
                            "CaptivePortalGuard",
                            "resume after captive failed: ${e.message}"
                        )
                    }
                }
            }
            // Reached only when the captive state actually changed, so each log line marks one
            // edge.
            Emitted(
                "captive portal ${if (nowCaptive) "entered" else "left"}"
            )
        }.also { result ->
            when (result) {
                is Emitted -> Log.i("CaptivePortalGuard", result.what)
                is DeliberatelySilent -> Unit
            }
        }
    }

    private fun handleNetworkHandover(capabilities: NetworkCapabilities) {
        run {
            // Unvalidated networks are ignored, so a transport is recorded only once the new
            // network works; the update that validates it triggers the check.
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return@run DeliberatelySilent("network not validated yet")
            }
            // Wi-Fi wins when both transports are present; -1 marks neither, the same sentinel
            // onLost uses for no previous transport.
            val newTransport = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkCapabilities.TRANSPORT_WIFI
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkCapabilities.TRANSPORT_CELLULAR
                else -> -1
            }
            if (newTransport == -1) {
                return@run DeliberatelySilent(
                    "no Wi-Fi or cellular transport on this network"
                )
            }
            val oldTransport = NetworkHandoverGuard.lastTransport
            // Example: after onLost sets -1, a validated cellular network only records CELLULAR; a
            // later validated Wi-Fi network then sees old CELLULAR and new WIFI and continues to
            // the probe.
            if (newTransport == oldTransport || oldTransport == -1) {
                val msg = if (oldTransport == -1) {
                    "no previous transport recorded (onLost cleared it) — treating as first sighting"
                } else {
                    "transport unchanged (${transportName(newTransport)})"
                }
                NetworkHandoverGuard.lastTransport = newTransport
                return@run DeliberatelySilent(msg)
            }
            val fromName = transportName(oldTransport)
            val toName = transportName(newTransport)
            // Recorded before the tunnel check, so a handover seen while disconnected is not
            // reported again when the tunnel later connects.
            NetworkHandoverGuard.lastTransport = newTransport

            // Only schedule a probe while the tunnel is connected.
            val s = VpnSharedState.connectionState.value
            if (s != ConnectionState.CONNECTED) {
                return@run DeliberatelySilent(
                    "handover $fromName -> $toName, but the tunnel is not connected"
                )
            }
            // Lowercase keys are passed to the probe, separate from the display names that
            // transportName() gives for logs.
            val transportName = when {
                newTransport == NetworkCapabilities.TRANSPORT_WIFI -> "wifi"
                newTransport == NetworkCapabilities.TRANSPORT_CELLULAR -> "mobile"
                else -> null
            }
            // Rapid flapping restarts the 2 s wait, so only the last handover in a burst leads to
            // a probe.
            NetworkHandoverGuard.debounce?.cancel()
            NetworkHandoverGuard.debounce = NetworkHandoverGuard.scope.launch {
                delay(2000L)
                // Checked again after the delay because the tunnel may have dropped while waiting.
                if (VpnSharedState.connectionState.value == ConnectionState.CONNECTED) {
                    Log.i("NetworkHandoverGuard",
                        "debounce elapsed — triggering immediate tunnel probe (transport=$transportName)")
                    ProtocolCoordinator.triggerImmediateProbe(transportName)
                }
            }
            Emitted("network handover: $fromName -> $toName — probe scheduled")
        }.also { result ->
            when (result) {
                is Emitted -> Log.i("NetworkHandoverGuard", result.what)
                is DeliberatelySilent -> Unit
            }
        }
    }

    /**
     * Display names used only in handover log messages.
     */
    private fun transportName(transport: Int): String = when (transport) {
        NetworkCapabilities.TRANSPORT_CELLULAR -> "Mobile"
        NetworkCapabilities.TRANSPORT_WIFI -> "WiFi"
        else -> "Unknown"
    }

    private fun handleWifiAutoConnect(network: Network, capabilities: NetworkCapabilities) {
        // The network must be the physical, validated, non-captive Wi-Fi network; anything else,
        // including the VPN network, returns before touching the debounce.
        val isWifi = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) &&
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        if (!isWifi) return

        // Debounce: cancel any pending check and wait 1000 ms before evaluating
        // the auto-connect gates.
        WifiAutoConnector.debounce?.cancel()
        // Each qualifying update restarts the 1 s wait, so a burst of updates yields one
        // evaluation for the latest network.
        WifiAutoConnector.debounce = WifiAutoConnector.scope.launch {
            delay(1000L)
            val ctx = WifiAutoConnector.appContext ?: return@launch

            // ── failure cooldown: reset if last attempt was > 10 min ago ──────────────
            val nowRealtime = android.os.SystemClock.elapsedRealtime()
            val lastAttempt = WifiAutoConnector.lastAttemptMs
            // Zero means no attempt yet. Example: a last attempt at 100 000 ms and now at 800 000
            // ms gives 700 000 > 600 000, so the failure count, backoff and suppression reset.
            if (lastAttempt != 0L && nowRealtime - lastAttempt > 600_000L) {
                WifiAutoConnector.consecutiveFailures = 0
                WifiAutoConnector.retryBackoffUntilMs = 0L
                WifiAutoConnector.suppressed = false
            }
            // Stamped on every evaluation, even one that a gate then stops, so the 10 min window
            // counts from the last check, not the last connect.
            WifiAutoConnector.lastAttemptMs = nowRealtime

            // Gate 1: must have a device token (enrolled)
            if (!AuthManager.hasToken(ctx)) return@launch
            // Gate 2: slot must not have been denied
            if (DeviceManager.isSlotDenied(ctx)) return@launch
            // Gate 3: user must have opted in (default true)
            val prefs = ctx.getSharedPreferences("fendanex_consent", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("auto_connect_wifi", true)) return@launch

            // Gate 4: tunnel must be disconnected or in error.
            val s = VpnSharedState.connectionState.value
            // CONNECTING and CONNECTED stop here, so the auto-connector does not interrupt a
            // connection started elsewhere.
            if (s != ConnectionState.DISCONNECTED && s != ConnectionState.ERROR) return@launch
            // Gate 5a: auto-connect suppressed.
            if (WifiAutoConnector.suppressed) return@launch
            // Gate 5b: an attempt is already running, or this Wi-Fi network was already used
            if (WifiAutoConnector.autoConnectedThisWifi) return@launch
            // A fresh validated update on the network already used does not retry; onLost clears
            // this marker for the next network.
            if (network == WifiAutoConnector.validatedWifiNet) return@launch
            // Gate 6: backoff window still active
            if (nowRealtime < WifiAutoConnector.retryBackoffUntilMs) return@launch

            // Both markers are set before launching, so overlapping checks stop at Gate 5b; only
            // autoConnectedThisWifi is released when the attempt ends.
            WifiAutoConnector.autoConnectedThisWifi = true
            WifiAutoConnector.validatedWifiNet = network
            Log.i("WifiAutoConnect", "validated Wi-Fi + disconnected → auto-connecting " +
                "(failures=${WifiAutoConnector.consecutiveFailures})")
            ProtocolCoordinator.init(ctx)
            // Launched as a separate job on the scope, so cancelling the debounce in onLost or on
            // a later update does not abort a running attempt.
            WifiAutoConnector.scope.launch {
                try {
                    val bestRank = AIProtocolEngine.getBestConfig(ctx)
                    if (bestRank != null) {
                        ProtocolCoordinator.connect(bestRank)
                        // Wait up to 45 s for the connection attempt to settle.
                        val reached = withTimeout(45_000L) {
                            // ERROR also ends the wait, and the branch below treats it as a
                            // failure.
                            VpnSharedState.connectionState.first {
                                it == ConnectionState.CONNECTED ||
                                    it == ConnectionState.ERROR
                            }
                        }
                        // Success clears all failure bookkeeping; ERROR hands the last error
                        // reason to onConnectionFailed.
                        if (reached == ConnectionState.CONNECTED) {
                            WifiAutoConnector.consecutiveFailures = 0
                            WifiAutoConnector.retryBackoffUntilMs = 0L
                            WifiAutoConnector.suppressed = false
                        } else {
                            WifiAutoConnector.onConnectionFailed(
                                VpnSharedState.lastErrorReason.value
                            )
                        }
                    } else {
                        // No usable config: count it as a failure.
                        WifiAutoConnector.onConnectionFailed(null)
                    }
                } catch (e: Exception) {
                    // When the 45 s wait runs out, withTimeout throws
                    // TimeoutCancellationException, which is an Exception, so it lands here and
                    // counts as a failure.
                    Log.w("WifiAutoConnect", "auto-connect failed: ${e.message}")
                    WifiAutoConnector.onConnectionFailed(null)
                } finally {
                    // Released even after a failure, but validatedWifiNet stays set, so this
                    // network is not retried until it is lost.
                    WifiAutoConnector.autoConnectedThisWifi = false
                }
            }
        }
    }
}
