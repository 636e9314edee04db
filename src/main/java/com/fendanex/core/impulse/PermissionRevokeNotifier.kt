/*
 * Tells the user that stealth has lost its usage-access permission. Tapping the notification opens
 * the system Usage Access settings, and cancel removes it by the same fixed id. notify registers
 * the channel on API 26 and above before posting. Both methods do nothing when no
 * NotificationManager is available.
 */
package com.fendanex.core.impulse

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.fendanex.R
import com.fendanex.core.engine.NotificationFactory

/**
 * Shows (and cancels) a notification about the revoked stealth permission,
 * with a deep-link to the Usage Access settings.
 */
object PermissionRevokeNotifier {
    private const val CHANNEL_ID = "stealth_permission"
    private const val NOTIFICATION_ID = 4231

    fun notify(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationFactory.createStealthPermissionChannel(
                context.getString(R.string.stealth_notification_channel_permission_revoked_name),
            ).apply {
                description = context.getString(R.string.stealth_notification_channel_permission_revoked_desc)
            }
            nm.createNotificationChannel(channel)
        }

        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
            // NEW_TASK is needed because the activity is launched from a notification, outside any
            // activity task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across repeated
        // notices. FLAG_IMMUTABLE keeps the intent from being altered by the notification system.
        val pending = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The builder names CHANNEL_ID directly, while the channel registered above comes from
        // NotificationFactory.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stealth_notification)
            .setContentTitle(context.getString(R.string.stealth_notification_permission_revoked_title))
            .setContentText(context.getString(R.string.stealth_notification_permission_revoked_text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Fixed id 4231, so repeated revokes replace one notification and cancel can find it.
        nm.notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.cancel(NOTIFICATION_ID)
    }
}
