/*
 * Turns broadcasts into prayer-time notifications and reminder rescheduling. An ACTION_REMIND
 * intent is checked against a global switch and a per-prayer switch from TimePrayerUtils, then
 * posts a high-priority notification built from the prayer name, time and location extras. A
 * partial wake lock is held while it posts and is released two seconds later. An ACTION_SCHEDULE
 * intent hands rescheduling to TimePrayerUtils. The companion's extra keys and action strings are
 * what a sender must put on the intent for onReceive to act on it.
 */
package com.renronix.services.broadcastreceivers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.legacy.content.WakefulBroadcastReceiver
import com.renronix.R
import com.renronix.screens.MainActivity
import com.renronix.utils.TimePrayerUtils
import java.util.Random

class PrayerTimeReminderBroadcastReceiver : WakefulBroadcastReceiver() {

    /**
     * A null intent, or an action other than the two in the companion, does nothing.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            return
        }

        when (intent.action) {
            ACTION_REMIND -> {
                // With the global switch off, a reminder is dropped before any extras are read.
                if (!TimePrayerUtils.getSwitchTimePrayer()) return

                // Only a reminder carrying a prayer name posts anything. A missing time or
                // location becomes an empty string, so "Asr", "15:42", "Tokyo" reads "Asr at 15:42
                // in Tokyo", but with no time it reads "Asr at  in Tokyo".
                if (intent.extras!!.containsKey(PRAYER_NAME_KEY)) {
                    // One random value serves as both the notification id and the PendingIntent
                    // request code, so each reminder gets its own notification instead of
                    // replacing the last one.
                    val notificationId = Random().nextInt()
                    val prayerName= intent.extras!!.getString(PRAYER_NAME_KEY, "")
                    val prayerTime = intent.extras!!.getString(PRAYER_TIME_KEY, "")
                    val prayerLocation = intent.extras!!.getString(PRAYER_LOCATION_KEY, "")

                    // The per-prayer switch is looked up by the name string itself, for example
                    // "Fajr".
                    if(!TimePrayerUtils.getTimePrayerAlarmSwitch(prayerName)) {
                        return
                    }

                    // The lock is acquired with no timeout and is freed only by the delayed
                    // runnable below.
                    val wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            "PrayerTimeReminderWakelockTag"
                    )
                    wakeLock.acquire()
                    val showIntent = MainActivity.newIntent(context)
                    showIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // FLAG_ONE_SHOT lets the intent fire once. The per-reminder request code keeps
                    // it from matching an earlier reminder's pending intent.
                    val pendingIntent = PendingIntent.getActivity(
                            context,
                            notificationId,
                            showIntent,
                            PendingIntent.FLAG_ONE_SHOT
                    )

                    val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    val builder = NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_stat_notify)
                            .setContentTitle("Halal Navi")
                            .setContentText("$prayerName at $prayerTime in $prayerLocation")
                            .setAutoCancel(true)
                            .setSound(uri)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(pendingIntent)
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(notificationId, builder.build())


                    // The Handler is bound to the thread that runs onReceive, so the release
                    // happens 2000 ms later, after onReceive has returned.
                    Handler().postDelayed(
                            {
                                wakeLock.release()
                            },
                            2000
                    )
                }
            }
            // Rescheduling ignores both switches and all extras.
            ACTION_SCHEDULE -> TimePrayerUtils.reschedulePrayerTimeReminders(context)
        }
    }

    companion object {
        const val PRAYER_NAME_KEY = "prayer_name_key"

        const val PRAYER_TIME_KEY = "prayer_time_key"

        const val PRAYER_LOCATION_KEY = "prayer_location_key"

        /**
         * These are names a sender can pass under PRAYER_NAME_KEY. The same string selects the
         * per-prayer switch.
         */
        const val PRAYER_NAME_FAJR = "Fajr"

        const val PRAYER_NAME_SUNRISE = "Sunrise"

        const val PRAYER_NAME_DHUHR = "Dhuhr"

        const val PRAYER_NAME_ASR = "Asr"

        const val PRAYER_NAME_MAGHRIB = "Maghrib"

        const val PRAYER_NAME_ISHA = "Isha"

        const val ACTION_SCHEDULE = "com.renronix.services.broadcastreceivers.PrayerTimeReminderBroadcastReceiver.SCHEDULE"

        const val ACTION_REMIND = "com.renronix.services.broadcastreceivers.PrayerTimeReminderBroadcastReceiver.REMIND"
    }
}
