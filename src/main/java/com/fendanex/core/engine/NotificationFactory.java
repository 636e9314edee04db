/*
 * Static helpers that wrap Android API calls: they build notification builders and channels on the
 * IDs "fendanex_vpn", "fendanex_stealth" and "stealth_permission", and also set JobInfo
 * constraints, start foreground services, set a configuration's color mode and clip a canvas.
 * Builders and channels are linked only by matching ID strings. A builder's notification is shown
 * only after a channel with the same ID has been registered with NotificationManager.
 */
package com.fendanex.core.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.fendanex.core.impulse.ImpulseVpnController;

public abstract class NotificationFactory {

    public static Notification.Builder withoutBadge(Notification.Builder builder) {
        return builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    /**
     * The builder needs the channel from createStealthChannel to be registered first, because both
     * use the same ID.
     */
    public static Notification.Builder createStealthBuilder(Context context) {
        return new Notification.Builder(context, "fendanex_stealth");
    }

    /**
     * Shares the "fendanex_vpn" ID with createVpnChannel and createNamedVpnChannel.
     */
    public static Notification.Builder createVpnBuilder(BaseEngineVpnService service) {
        return new Notification.Builder(service, "fendanex_vpn");
    }

    /**
     * The controller is passed as the builder's Context, so ImpulseVpnController must be a Context
     * subclass.
     */
    public static Notification.Builder createImpulseVpnBuilder(ImpulseVpnController ctx) {
        return new Notification.Builder(ctx, "fendanex_vpn");
    }

    /**
     * Has the same ID as createNamedVpnChannel but a fixed name, so both describe one channel.
     * IMPORTANCE_LOW posts silently.
     */
    public static NotificationChannel createVpnChannel() {
        return new NotificationChannel(
            "fendanex_vpn",
            "ExampleApp",
            NotificationManager.IMPORTANCE_LOW
        );
    }

    public static NotificationChannel createNamedVpnChannel(String channelName) {
        return new NotificationChannel(
            "fendanex_vpn",
            channelName,
            NotificationManager.IMPORTANCE_LOW
        );
    }

    public static void doNothing() {
    }

    /**
     * Changes only this channel object. The change takes effect when the object is passed to
     * NotificationManager.
     */
    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void setBatteryNotLowRequired(
            JobInfo.Builder builder,
            boolean required
    ) {
        builder.setRequiresBatteryNotLow(required);
    }

    public static void startForegroundServiceCompat(
            Context context,
            Intent intent
    ) {
        // Calls the API 26 method with no version check. The started service must then call
        // startForeground promptly, or the system stops it.
        context.startForegroundService(intent);
    }

    public static void setColorMode(
            Configuration config,
            int mask
    ) {
        // Assigns the mask outright rather than OR-ing it in, so any earlier colorMode bits are
        // lost.
        config.colorMode = mask;
    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        // Excludes the rectangle from the clip of later draws on this canvas until the canvas
        // state is restored. This call needs API 26.
        canvas.clipOutRect(rect);
    }

    /**
     * IMPORTANCE_DEFAULT lets this channel make sound, unlike the low-importance VPN channel.
     */
    public static NotificationChannel createStealthChannel() {
        return new NotificationChannel(
            "fendanex_stealth",
            "Stealth Mode",
            NotificationManager.IMPORTANCE_DEFAULT
        );
    }

    /**
     * Kept on its own ID so users can mute it separately from "fendanex_stealth".
     */
    public static NotificationChannel createStealthPermissionChannel(
            String title
    ) {
        return new NotificationChannel(
            "stealth_permission",
            title,
            NotificationManager.IMPORTANCE_DEFAULT
        );
    }

    public static void setStorageNotLowRequired(
            JobInfo.Builder builder,
            boolean required
    ) {
        builder.setRequiresStorageNotLow(required);
    }
}
