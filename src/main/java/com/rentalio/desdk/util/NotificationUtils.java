/*
 * Builds and posts one local notification whose tap opens the given activity intent. On Android 8
 * and later it makes sure the channel exists before building. It then adds the two extras, wraps
 * the intent in a PendingIntent keyed by id, and posts under that same id.
 */
package com.rentalio.desdk.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts local notifications that open an activity.
 */
public class NotificationUtils {
    /**
     * Serves as both the channel id and its visible name; on Android 8 and later every
     * notification from here goes on this one high-importance channel.
     */
    private static final String CHANNEL = "rentalio";

    /**
     * Posts notification id, which opens intent; clickIntent and num ride on the intent as extras.
     */
    public static void send(Context context, Intent intent, int icon, String title, String text, int priority, int id,
                            String clickIntent, String num) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before posting on Android 8 and later. Creating it again with
            // the same id on each send does not add a second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        intent.putExtra("clickIntent", clickIntent).putExtra("num", num);
        // id doubles as the request code, so each notification id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT puts the new extras into an earlier matching one.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(text).setPriority(priority)
                .setContentIntent(pending).setAutoCancel(true);
        // Posting with an id that is still shown replaces that notification. Auto-cancel removes
        // it once tapped.
        manager.notify(id, builder.build());
    }
}
