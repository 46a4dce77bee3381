/*
 * Keeps prayer-time settings in a private preferences file and turns stored prayer times into
 * reminder alarms. Setters and getters read and write these values, each under its own key: the
 * location name, a "latitude,longitude" coordinate string, the calculation method, the madhab, the
 * time zone id and per-prayer switches. saveTimePrayerAlarmTime stores six prayer instants in
 * epoch milliseconds. reschedulePrayerTimeReminders later reads those same keys and sets one alarm
 * for each prayer still ahead today, then a SCHEDULE broadcast just after next midnight. Times
 * must be saved before rescheduling, since a missing time reads as 0 and sets no alarm.
 */
package com.renronix.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.content.edit

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.CalculationParameters
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Madhab
import com.batoulapps.adhan.PrayerTimes
import com.renronix.AppApplication
import com.renronix.services.broadcastreceivers.PrayerTimeReminderBroadcastReceiver

import java.text.SimpleDateFormat

import org.joda.time.DateTime
import org.joda.time.LocalTime

object TimePrayerUtils {

    private const val TIME_PRAYER_PREFS = "time_prayer_preferences"
    private const val PREF_TIME_PRAYER_LOCATION_NAME =
        "pref_time_prayer_location_name"
    private const val PREF_TIME_PRAYER_LOCATION_COORDINATE =
        "pref_time_prayer_location_coordinate"
    private const val PREF_TIME_PRAYER_METHOD = "pref_time_prayer_method"
    private const val PREF_TIME_PRAYER_MADHAB = "pref_time_prayer_madhab"
    private const val PREF_TIME_PRAYER_TIME_ZONE_ID = "pref_time_prayer_time_zone_id"
    private const val PREF_TIME_PRAYER_SHOW = "show_time_prayer"
    private const val PREF_TIME_PRAYER_ALARM_CHECKED =
        "pref_time_prayer_alarm_checked_"
    private const val PREF_TIME_PRAYER_ALARM =
        "pref_time_prayer_alarm_"

    /**
     * Opened once when the object is first used, through the application context, so every method
     * shares the same preferences file.
     */
    private val timePrayerPref =
        AppApplication.getContext().getSharedPreferences(TIME_PRAYER_PREFS, Context.MODE_PRIVATE)

    /**
     * Order matters: getTimePrayerMethod uses the position of a match in
     * CalculationMethod.values() as an index into this list, and getTimePrayerMethodIndex falls
     * back to 1, which is EGYPTIAN here.
     */
    fun getPrayerMethods(): ArrayList<CalculationParameters> {
        return arrayListOf(
            CalculationMethod.MUSLIM_WORLD_LEAGUE.parameters,
            CalculationMethod.EGYPTIAN.parameters,
            CalculationMethod.KARACHI.parameters,
            CalculationMethod.UMM_AL_QURA.parameters,
            CalculationMethod.GULF.parameters,
            CalculationMethod.MOON_SIGHTING_COMMITTEE.parameters,
            CalculationMethod.NORTH_AMERICA.parameters,
            CalculationMethod.KUWAIT.parameters,
            CalculationMethod.QATAR.parameters,
            CalculationMethod.OTHER.parameters)
    }

    /**
     * getTimePrayerMadhab indexes this list by position in Madhab.values(), and
     * getTimePrayerMadhabIndex falls back to 0, which is SHAFI here.
     */
    fun getPrayerMadhabs(): ArrayList<Madhab> {
        return arrayListOf(Madhab.SHAFI, Madhab.HANAFI)
    }

    fun saveTimePrayerLocationName(name: String) {
        timePrayerPref.edit {
            putString(PREF_TIME_PRAYER_LOCATION_NAME, name)
        }
    }

    /**
     * Stored as given; getTimePrayerLocationCoordinate expects two numbers separated by a comma,
     * such as "21.42,39.82".
     */
    fun saveTimePrayerLocationCoordinate(coordinate: String) {
        timePrayerPref.edit {
            putString(PREF_TIME_PRAYER_LOCATION_COORDINATE, coordinate)
        }
    }

    fun saveTimePrayerMethod(method: String) {
        timePrayerPref.edit {
            putString(PREF_TIME_PRAYER_METHOD, method)
        }
    }

    fun saveTimePrayerMadhab(madhab: String) {
        timePrayerPref.edit {
            putString(PREF_TIME_PRAYER_MADHAB, madhab)
        }
    }

    fun saveTimePrayerTimeZoneId(timeZoneId: String) {
        timePrayerPref.edit {
            putString(PREF_TIME_PRAYER_TIME_ZONE_ID, timeZoneId)
        }
    }

    /**
     * Writes all six times in one edit as epoch milliseconds, each keyed by the alarm prefix plus
     * the lowercased prayer name; reschedulePrayerTimeReminders reads back exactly these keys.
     */
    fun saveTimePrayerAlarmTime(prayerTimesToday: PrayerTimes) {
        timePrayerPref.edit {
            putLong(PREF_TIME_PRAYER_ALARM + "Fajr".toLowerCase(),
                prayerTimesToday.fajr.time)
            putLong(PREF_TIME_PRAYER_ALARM + "Sunrise".toLowerCase(),
                prayerTimesToday.sunrise.time)
            putLong(PREF_TIME_PRAYER_ALARM + "Dhuhr".toLowerCase(),
                prayerTimesToday.dhuhr.time)
            putLong(PREF_TIME_PRAYER_ALARM + "Asr".toLowerCase(),
                prayerTimesToday.asr.time)
            putLong(PREF_TIME_PRAYER_ALARM + "Maghrib".toLowerCase(),
                prayerTimesToday.maghrib.time)
            putLong(PREF_TIME_PRAYER_ALARM + "Isha".toLowerCase(),
                prayerTimesToday.isha.time)
        }
    }

    fun getTimePrayerLocationName(): String {
        return timePrayerPref.getString(PREF_TIME_PRAYER_LOCATION_NAME, "")!!
    }

    /**
     * Returns null when no coordinate was saved. Otherwise it splits on commas, dropping trailing
     * empty pieces, and reads the first two pieces as latitude and longitude: "21.42,39.82," gives
     * Coordinates(21.42, 39.82).
     */
    fun getTimePrayerLocationCoordinate(): Coordinates? {
        val coordinatesString = timePrayerPref.getString(
            PREF_TIME_PRAYER_LOCATION_COORDINATE, ""
        )!!
        if (coordinatesString.isEmpty()) {
            return null
        } else {
            val coordinatesList = coordinatesString.split(",".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            return Coordinates(
                coordinatesList[0].toDouble(),
                coordinatesList[1].toDouble()
            )

        }
    }

    /**
     * Compares the stored name with getName() of each CalculationMethod; on a match at position i
     * it returns the i-th entry of getPrayerMethods(), and with no match it returns the EGYPTIAN
     * parameters.
     */
    fun getTimePrayerMethod(): CalculationParameters {
        val methodName = timePrayerPref.getString(PREF_TIME_PRAYER_METHOD, "Egyptian")
        for (i in CalculationMethod.values().indices) {
            if (CalculationMethod.values()[i].getName() == methodName) {
                return getPrayerMethods()[i]
            }
        }
        return CalculationMethod.EGYPTIAN.parameters
    }

    /**
     * Same lookup as getTimePrayerMethod, run against Madhab.values() and getPrayerMadhabs(),
     * falling back to SHAFI.
     */
    fun getTimePrayerMadhab(): Madhab {
        val madhabName = timePrayerPref.getString(PREF_TIME_PRAYER_MADHAB, "Shafi")
        for (index in Madhab.values().indices) {
            if (Madhab.values()[index].getName() == madhabName) {
                return getPrayerMadhabs()[index]
            }
        }
        return Madhab.SHAFI
    }

    /**
     * Returns the position of the stored method name among CalculationMethod.values(), or 1 when
     * nothing matches.
     */
    fun getTimePrayerMethodIndex(): Int {
        val methodDefault = "Egyptian General Authority of Survey"
        val methodName = timePrayerPref.getString(PREF_TIME_PRAYER_METHOD, methodDefault)
        for (index in CalculationMethod.values().indices) {
            if (CalculationMethod.values()[index].getName() == methodName) {
                return index
            }
        }
        return 1
    }

    /**
     * Returns the raw stored string rather than a matched method, so any saved text comes back
     * unchanged.
     */
    fun getTimePrayerMethodName(): String {
        val methodName = "Egyptian General Authority of Survey"
        return timePrayerPref.getString(PREF_TIME_PRAYER_METHOD, methodName)!!
    }

    fun getTimePrayerMadhabName(): String {
        val madhabName = "Shafi (Earlier Asr Time)"
        return timePrayerPref.getString(PREF_TIME_PRAYER_MADHAB, madhabName)!!
    }

    fun getTimePrayerMadhabIndex(): Int {
        val madhabName = timePrayerPref.getString(PREF_TIME_PRAYER_MADHAB, "Shafi (Earlier Asr Time)")
        for (index in Madhab.values().indices) {
            if (Madhab.values()[index].getName() == madhabName) {
                return index
            }
        }
        return 0
    }

    fun getTimeZoneId(): String {
        val timeZoneId = "Asia/Tokyo"
        return timePrayerPref.getString(PREF_TIME_PRAYER_TIME_ZONE_ID, timeZoneId)!!
    }

    fun getSwitchTimePrayer(): Boolean {
        return timePrayerPref.getBoolean(PREF_TIME_PRAYER_SHOW, true)
    }

    fun setSwitchTimePrayer(isChecked: Boolean) {
        timePrayerPref.edit {
            putBoolean(PREF_TIME_PRAYER_SHOW, isChecked)
        }
    }

    /**
     * The key is the checked prefix plus the lowercased name, so "Fajr" and "fajr" share one
     * switch.
     */
    fun switchTimePrayerAlarm(prayerTime: String, checked: Boolean) {
        timePrayerPref.edit {
            putBoolean(PREF_TIME_PRAYER_ALARM_CHECKED + prayerTime.toLowerCase(), checked)
        }
    }

    /**
     * Defaults to true, so a prayer whose switch was never touched counts as on.
     */
    fun getTimePrayerAlarmSwitch(prayerTime: String): Boolean {
        return timePrayerPref.getBoolean(
            PREF_TIME_PRAYER_ALARM_CHECKED + prayerTime.toLowerCase(), true)
    }

    /**
     * Hands each stored time to setPrayerTimeNotification with its own request code, 1001 to 1006,
     * so each prayer keeps a separate PendingIntent; the scheduler uses 1000. Calling this again
     * with the same codes replaces the earlier alarms instead of adding new ones.
     */
    fun reschedulePrayerTimeReminders(context: Context) {
        setPrayerTimeNotification(context,
            timePrayerPref.getLong(PREF_TIME_PRAYER_ALARM + "Fajr".toLowerCase(), 0),
            "Fajr", 1001)
        setPrayerTimeNotification(context,
            timePrayerPref.getLong(PREF_TIME_PRAYER_ALARM + "Sunrise".toLowerCase(), 0),
            "Sunrise", 1002)
        setPrayerTimeNotification(context,
            timePrayerPref.getLong(PREF_TIME_PRAYER_ALARM + "Dhuhr".toLowerCase(), 0),
            "Dhuhr", 1003)
        setPrayerTimeNotification(context,
            timePrayerPref.getLong(PREF_TIME_PRAYER_ALARM + "Asr".toLowerCase(), 0),
            "Asr", 1004)
        setPrayerTimeNotification(context,
            timePrayerPref.getLong(PREF_TIME_PRAYER_ALARM + "Maghrib".toLowerCase(),0),
            "Maghrib", 1005)
        setPrayerTimeNotification(context,
            timePrayerPref.getLong(PREF_TIME_PRAYER_ALARM + "Isha".toLowerCase(), 0),
            "Isha", 1006)
        setSchedulerAlarm(context)
    }

    /**
     * Uses only the time of day in the stored millis: LocalTime drops the date and toDateTimeToday
     * puts that time on today, so a Fajr saved for 05:12 yesterday becomes 05:12 today. A stored 0
     * means no time was saved and sets nothing; at 06:00 that Fajr is already past and is skipped
     * as well.
     */
    private fun setPrayerTimeNotification(context: Context, prayerTime: Long, prayerName: String, id: Int) {
        val dateFormat = SimpleDateFormat("HH:mm")
        val prayerDate = LocalTime(prayerTime).toDateTimeToday()
        // Prayers that already passed today get no reminder
        if (prayerTime == 0L || prayerDate.millis < DateTime.now().millis) {
            return
        }

        // The extras carry the prayer name, the time formatted as "HH:mm" (such as "05:12") and
        // the current location name, all for the receiver's REMIND action.
        val receiverIntent = Intent(context, PrayerTimeReminderBroadcastReceiver::class.java).apply {
            putExtra("prayer_name_key", prayerName)
            putExtra("prayer_time_key", dateFormat.format(prayerDate.toDate()))
            putExtra("prayer_location_key", getTimePrayerLocationName())
            addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING)
            action = "com.renronix.services.broadcastreceivers.PrayerTimeReminderBroadcastReceiver.REMIND"
        }

        // FLAG_UPDATE_CURRENT keeps the PendingIntent for this request code and refreshes its
        // extras, so a new time and location replace the old ones.
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(context, id, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep; set() with the
        // same PendingIntent replaces any alarm already pending for it.
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            prayerDate.millis,
            pendingIntent
        )
    }

    /**
     * Arms a SCHEDULE broadcast to the same receiver, kept apart from the six REMIND alarms by its
     * request code 1000.
     */
    private fun setSchedulerAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val receiverIntent = Intent(context, PrayerTimeReminderBroadcastReceiver::class.java).apply {
            action = "com.renronix.services.broadcastreceivers.PrayerTimeReminderBroadcastReceiver.SCHEDULE"
        }
        // FLAG_CANCEL_CURRENT drops any existing PendingIntent for code 1000 before making a new
        // one, so only one scheduler alarm is pending.
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 1000, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        // One second after the start of tomorrow
        val schedulerTime = DateTime.now().withTimeAtStartOfDay().plusDays(1).plusSeconds(1)
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            schedulerTime.millis,
            pendingIntent
        )
    }

}
