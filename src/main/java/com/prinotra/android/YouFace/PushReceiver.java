/*
 * Builds and posts a notification when the broadcast arrives. The text comes from the intent's
 * "alarm_message" extra, and tapping the notification opens AppMain. It uses a channel on newer
 * Android versions.
 */
package com.prinotra.android.YouFace;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import beauty.camera.selfie.photoeditor.R;

/**
 * The reminder alarm set on exit: posts a notification with its "alarm_message" that opens
 * AppMain.
 */
public class PushReceiver extends BroadcastReceiver {
    static final String CHANNEL = "reminder";
    /**
     * The id is fixed, so a new reminder replaces one still showing rather than adding another.
     */
    static final int NOTIFY_ID = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel, and creating one that already exists
            // does not add a second.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(context, AppMain.class);
        // These flags start a new task if needed and clear any activities above an existing
        // AppMain.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setSmallIcon(R.drawable.app_icon)
                .setContentTitle(context.getString(R.string.app_header))
                .setContentText(intent.getStringExtra("alarm_message"))
                .setContentIntent(PendingIntent.getActivity(context, 0, open, flags))
                .setAutoCancel(true);
        manager.notify(NOTIFY_ID, builder.build());
    }
}
