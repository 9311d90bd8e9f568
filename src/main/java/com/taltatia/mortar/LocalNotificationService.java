/*
 * Creates the channel that the app's local notifications are posted on, with a fixed id, the app's
 * name and default importance.
 */
package com.taltatia.mortar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's local notifications.
 */
public class LocalNotificationService
{
    public static final String DEFAULT_CHANNEL_ID = "default";

    /**
     * Creating a channel that exists again only updates its name.
     */
    public static void CreateDefaultNotificationChannel()
    {
        // Uses the application context, which stays null until MortarApplication.onCreate has run,
        // so this must come after that.
        Context context = MortarApplication.getContext();
        NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
