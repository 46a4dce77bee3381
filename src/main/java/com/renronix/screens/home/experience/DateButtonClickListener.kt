/*
 * Opens the reservation date dialog starting at the current date. When a date is picked, it stores
 * it as the activity's selectedDate and shows it as yyyy-MM-dd in dateText, which
 * SubmitBookingClickListener later reads back as the booking date.
 */
package com.renronix.screens.home.experience

import android.view.View
import android.widget.TextView
import com.renronix.R
import com.renronix.widgets.dialog.DateDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class DateButtonClickListener(private val activity: BookTourActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val date = Date()
        DateDialog.openReservationDialog(activity, date, object : DateDialog.Listener {
            override fun onSelectDate(date: Date?) {
                date?.let {
                    activity.selectedDate = it
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    val formattedDate = simpleDateFormat.format(it)
                    activity.findViewById<TextView>(R.id.dateText).text = "$formattedDate"
                }
            }
        })
    }
}
