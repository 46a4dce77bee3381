/*
 * Offers booking times for the selected tour and writes the chosen one to timeText. Without custom
 * hours it asks the activity for times from the tour's from to its to in 30-minute steps;
 * otherwise it expands the tour's customHours. An empty or null list shows a toast instead of the
 * dialog.
 */
package com.renronix.screens.home.experience

import android.view.View
import android.widget.TextView
import com.renronix.R
import com.renronix.utils.DateFormatter
import com.renronix.utils.Utils
import com.renronix.widgets.dialog.ListDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class TimeButtonClickListener(private val activity: BookTourActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        var startTime = activity.mTour!!.from
        if (activity.selectedDate != null) {
            val isSameDay = DateFormatter.isSameDay(activity.selectedDate, Date())
            if (isSameDay) startTime = activity.mTour!!.from
        }

        var timesfinal = if (!activity.mTour!!.isCustomHours) {
            val endTime = activity.mTour!!.to
            val interval = 30
            activity.getTimeArray(startTime, endTime, interval)
        } else {
            activity.getCustomTimeArray(activity.mTour!!.customHours)
        }

        if (timesfinal != null && timesfinal.isNotEmpty()) {
            ListDialog.open(activity, "Set booking time", timesfinal, object : ListDialog.Listener {
                override fun onSelectedItem(item: String) {
                    activity.findViewById<TextView>(R.id.timeText).text = item
                    // The pick is reformatted from 12-hour "hh:mma" to 24-hour, so "02:30PM"
                    // becomes "14:30". If parsing fails, the raw item stays in timeText and a
                    // toast is shown.
                    try {
                        val dateFormat = SimpleDateFormat("hh:mma", Locale.US)
                        val date = dateFormat.parse(item)
                        val timeFormatted = SimpleDateFormat("HH:mm", Locale.US).format(date!!)
                        activity.findViewById<TextView>(R.id.timeText).text = timeFormatted
                    } catch (e: Exception) {
                        Utils.showToastWithStatus("Error parsing time")
                    }
                }
            })
        } else {
            Utils.showToastWithStatus("Please try another date")
        }
    }
}
