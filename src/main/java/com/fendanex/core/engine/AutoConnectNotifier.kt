/*
 * Posts and removes one auto-connect notification whose tap reopens MainActivity with a boolean
 * extra set to true. notify creates the channel first on Android O and later, because a
 * notification posted to a missing channel is not shown. cancel removes it by the same fixed id
 * that notify uses.
 */
package com.fendanex.core.engine

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.fendanex.ui.MainActivity

/**
 * Shows a notification with a deep link back into the app.
 *
 * Tap → opens [MainActivity] with [EXTRA_FROM_NOTIFICATION] set to true.
 */
object AutoConnectNotifier {

    /**
     * MainActivity can read this extra to tell a launch from the notification tap.
     */
    const val EXTRA_FROM_NOTIFICATION = "com.fendanex.notification.CONNECT_REQUEST"
    /**
     * Shared by notify and cancel, so posting again replaces the shown notification instead of
     * adding a second one.
     */
    private const val NOTIFICATION_ID = 4232
    private const val CHANNEL_ID = "autoconnect_needed"

    fun notify(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling this on every notify is harmless, since creating a channel whose id exists
            // keeps the user's settings for it.
            ensureLegacyChannelExists(nm, context)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TOP brings an
            // existing MainActivity forward instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(EXTRA_FROM_NOTIFICATION, true)
        }
        // FLAG_IMMUTABLE is required from Android 12 on, and FLAG_UPDATE_CURRENT refreshes the
        // extras of a matching pending intent.
        val pi = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(com.fendanex.R.drawable.ic_stat_notification)
            .setContentTitle(context.getString(com.fendanex.R.string.notif_autoconnect_title))
            .setContentText(context.getString(com.fendanex.R.string.notif_autoconnect_body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        nm.notify(NOTIFICATION_ID, n)
    }

    /**
     * Creates the channel used by the auto-connect notification.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun ensureLegacyChannelExists(
        nm: NotificationManager,
        context: Context,
    ) {
        val channel = android.app.NotificationChannel(
            CHANNEL_ID,
            context.getString(com.fendanex.R.string.notif_autoconnect_channel),
            android.app.NotificationManager.IMPORTANCE_HIGH,
        )
        nm.createNotificationChannel(channel)
    }

    fun cancel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.cancel(NOTIFICATION_ID)
    }
}
