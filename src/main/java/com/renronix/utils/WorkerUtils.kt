package com.renronix.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.renronix.R

/**
 * Every notification uses NOTIFICATION_ID, so each call replaces the previous one and at most one
 * is shown.
 */
object WorkerUtils {
    /**
     * Create a Notification that is shown as a heads-up notification if possible.
     *
     * @param title Title shown on the notification
     * @param message Message shown on the notification
     * @param context Context needed to create the notification
     */
    fun makeStatusNotification(title: String, message: String, context: Context) {

        // Make a channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            val name = VERBOSE_NOTIFICATION_CHANNEL_NAME
            val description = VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION
            // High importance is needed for heads-up display on API 26+.
            // setPriority(PRIORITY_HIGH) covers older versions.
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Re-creating an existing channel id does not change its importance. Only the name and
            // description are updated.
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description

            // Add the channel
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

            notificationManager?.createNotificationChannel(channel)
        }

        // Create the notification
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVibrate(LongArray(0))

        // Show the notification
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Cancels only the notification posted by makeStatusNotification.
     */
    fun killNotifications(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }
}
