/*
 * Reads the party limit and booking hours from JSON and, once at construction, derives the
 * earliest start to offer as zero-padded HH:mm. It uses the configured start, or the current time
 * rounded up to the half hour if the time of day is already past it, plus the before offset in
 * hours.
 */
package com.renronix.models

import com.renronix.utils.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class ReservationSettings(json: JSONObject) {

    private val maxPaxCount: Int
    private val startHour: String
    private val endHour: String
    private val startHourBefore: String

    init {
        this.maxPaxCount = json.optInt("max_pax_count")
        val bookingHours = json.optJSONObject("booking_hours")
        this.startHour = Utils.optString(bookingHours, "start")
        this.endHour = Utils.optString(bookingHours, "end")

        // start must be in H:mm form; a value without a colon or with non-digits makes these lines
        // throw.
        var startHours = this.startHour.split(":")[0].toInt()
        var startMinutes = this.startHour.split(":")[1].toInt()

        val currentDate = Date()
        val formatter = SimpleDateFormat("HH:mm", Locale.US)
        val startDate = formatter.parse(this.startHour)
        // Formatting and then parsing drops the date, so only times of day are compared.
        if (formatter.parse(formatter.format(currentDate)) > startDate) {
            // Round the current time up to the next half hour
            startHours = currentDate.hours
            startMinutes = currentDate.minutes
            // Example with before 2: now 14:10 gives 14:30 and then 16:30; 14:45 gives 15:00 and
            // then 17:00; minutes 0 and 30 stay as they are.
            if (1 <= startMinutes && startMinutes <= 29) {
                startMinutes = 30
            }
            if (startMinutes > 30) {
                startMinutes = 0
                startHours++
            }
        }

        val hours = startHours + bookingHours.optInt("before")

        val hoursString = if (hours < 10) "0" + hours.toString() else hours.toString()
        val minutesString = if (startMinutes < 10) "0" + startMinutes.toString() else startMinutes.toString()
        this.startHourBefore = "$hoursString:$minutesString"
    }

    fun getStartHour(): String {
        return this.startHour
    }

    fun getEndHour(): String {
        return this.endHour
    }

    fun getStartHourBefore(): String {
        return this.startHourBefore
    }

    fun getMaxPaxCount(): Int {
        return this.maxPaxCount
    }

}
