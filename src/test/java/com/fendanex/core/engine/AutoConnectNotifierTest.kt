/*
 * Drives the engine callback with an ERROR whose message marks a failed TUN establish. It then
 * checks that the coordinator records a missing VPN permission and posts a notification whose tap
 * intent is marked as coming from that notification.
 */
package com.fendanex.core.engine

import android.app.NotificationManager
import app.ralsavo.UriParser
import com.fendanex.data.model.ConnectionState
import com.fendanex.data.model.ErrorReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoConnectNotifierTest {

    /** F13: a connect the platform refuses (VPN consent gone) posts the notification that reopens the app to connect. */
    @Test
    fun refusedEstablishPostsTheAutoConnectNotification() {
        val app = RuntimeEnvironment.getApplication()
        ProtocolCoordinator.init(app)
        // A pending config and the CONNECTING state set the scene of a connect in progress, which
        // is when the refusal arrives.
        ProtocolCoordinator.pendingTelemetryConfig = UriParser.parseSubscription(
            "vless://6f1c2a3b-4d5e-4f60-8a9b-0c1d2e3f4a5b@vl.example.org:8443?security=tls&type=ws&sni=cdn.example.org#Frankfurt",
        ).first()
        VpnSharedState.connectionState.value = ConnectionState.CONNECTING

        // The state crosses this interface as an ordinal plus a message. The text "tun: establish
        // null" is what maps to VPN_PERMISSION here.
        StateCallback().onStateChanged(ConnectionState.ERROR.ordinal, "tun: establish null")

        assertEquals(ErrorReason.VPN_PERMISSION, VpnSharedState.lastErrorReason.value)
        // getNotification returns the notification posted under id 4232. Its contentIntent is
        // unwrapped to the Intent it will send.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4232)
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertTrue(opens.getBooleanExtra(AutoConnectNotifier.EXTRA_FROM_NOTIFICATION, false))
    }
}
