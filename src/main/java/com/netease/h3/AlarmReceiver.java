/*
 * Broadcast receiver that turns a matching alarm intent into a notification that reopens
 * CakeMania. It ignores other actions and skips the notice when the flag stored under
 * SHARE_APP_BGROUND_KEY is false. The id extra serves both as the notification id and as the
 * PendingIntent request code.
 */
package com.netease.h3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Shows the notification of an alarm that CakeMania.pushMessage_imp set. */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "CakeMina_notice";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CakeMania.ALARM_ACTION.equals(intent.getAction())) {
            return;
        }
        // CakeMania records whether it is in the background; a notice is for a player who is away
        if (!context.getSharedPreferences(CakeMania.SHARE_APP_BGROUND_KEY, Context.MODE_PRIVATE).getBoolean("value", true)) {
            return;
        }
        // Without an id extra every notice uses 0 and replaces the previous one.
        int id = intent.getIntExtra("id", 0);
        String text = intent.getStringExtra("notice_text");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels are required from Android O; creating an existing channel again does not add
        // another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent launch = new Intent(context, CakeMania.class);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new one.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Posting again with the same id replaces that id's earlier notification.
        nm.notify(id, builder.build());
    }
}
