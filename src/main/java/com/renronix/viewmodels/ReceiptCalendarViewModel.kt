/*
 * Epoxy model that shows a month calendar of receipt days and drives the receipt list in
 * ReceiptAdapter. bind keeps the holder in mHolder and wires day clicks and month scrolls: each
 * one stores the chosen yyyy-MM-dd date in UserSettings, clears the adapter, then shows either the
 * empty view or a spinner followed by a page-1 fetch for that day. fetchReceiptCurrentDate and
 * addReceiptToCalendar draw event dots on the calendar through mHolder, so their calendar updates
 * only happen after bind has run. Every path shares one Calendar instance and resets it with
 * setTime before each use.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.graphics.Color
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.android.volley.Response
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import com.renronix.R
import com.renronix.adapters.ReceiptAdapter
import com.renronix.models.Receipt
import com.renronix.networking.ReceiptAPI
import com.renronix.screens.me.ReceiptCalenderFragment
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class ReceiptCalendarViewModel(var activity: Activity, var mAdapter: ReceiptAdapter, receiptCalenderFragment: ReceiptCalenderFragment) : EpoxyModelWithHolder<ReceiptCalendarViewModel.ReceiptCalendarViewHolder>() {
    private var isLoading: Boolean = false
    /**
     * Null until bind runs; until then the safe calls below skip every calendar update while
     * adapter calls still happen.
     */
    private var mHolder: ReceiptCalendarViewHolder? = null

    private val dateFormatForMonth: SimpleDateFormat
    private val simpleDateFormat: SimpleDateFormat
    private val calendar: Calendar

    init {
        dateFormatForMonth = SimpleDateFormat("MMM - yyyy", Locale.getDefault())
        // Every day key is in this form: the server response, UserSettings and the adapter fetch
        // all use it, so string comparisons between them work.
        simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        calendar = Calendar.getInstance(Locale.getDefault())
    }

    override fun bind(holder: ReceiptCalendarViewHolder) {
        mHolder = holder

        holder.compactCalendarView.setFirstDayOfWeek(Calendar.SUNDAY)
        holder.compactCalendarView.displayOtherMonthDays(true)

        // Header text shows the month of the calendar's visible page in the "MMM - yyyy" pattern.
        holder.monthYearTextview.text = dateFormatForMonth.format(holder.compactCalendarView.getFirstDayOfCurrentMonth())

        holder.compactCalendarView.setListener(object : CompactCalendarView.CompactCalendarViewListener {
            override fun onDayClick(dateClicked: Date) {
                mAdapter.clearAllReceiptModels()
                // An empty list means no receipt dots on that day, so no network fetch is made and
                // only the empty view is shown.
                val bookingsFromMap = holder.compactCalendarView.getEvents(dateClicked)
                calendar.setTime(dateClicked)
                val date = simpleDateFormat.format(calendar.time)
                // Stored so that addReceiptToCalendar can tell whether a new receipt belongs to
                // the day currently listed.
                UserSettings.setReceiptDate(date)
                if (bookingsFromMap.size == 0) {
                    mAdapter.showNoDataView()
                } else {
                    mAdapter.addSpinner()
                    mAdapter.fetchReceiptViewModel(1, date)
                }

            }

            override fun onMonthScroll(firstDayOfNewMonth: Date) {
                holder.monthYearTextview.text = dateFormatForMonth.format(firstDayOfNewMonth)

                // A month scroll treats the first day of the new month as the selected day, so the
                // list only shows that day's receipts.
                val events = holder.compactCalendarView.getEvents(firstDayOfNewMonth)
                calendar.setTime(firstDayOfNewMonth)
                val datePresent = simpleDateFormat.format(calendar.time)
                UserSettings.setReceiptDate(datePresent)
                mAdapter.clearAllReceiptModels()
                if (events.size == 0) {
                    mAdapter.showNoDataView()
                } else {
                    mAdapter.addSpinner()
                    mAdapter.fetchReceiptViewModel(1, datePresent)
                }
            }
        })
    }

    /**
     * The model spans the full width of the grid.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_receipt_calendar
    }

    override fun createNewHolder(): ReceiptCalendarViewHolder {
        return ReceiptCalendarViewHolder()
    }

    /**
     * Loads the days that have receipts and rebuilds all dots from them. The response is read as
     * an "array" of objects, each with a "date" and a list of receipt "ids". When a day equals
     * currentDate, a page-1 list fetch for it is started. After the loop the adapter is cleared,
     * and the empty view is shown if today has no dots.
     */
    fun fetchReceiptCurrentDate(currentDate: String) {
        isLoading = true
        val receiptAPI = ReceiptAPI.GetReceiptCurrentDate(Response.Listener<JSONObject> { response ->
            isLoading = false
            try {
                val jarray = response.getJSONArray("array")
                // getJSONArray throws when "array" is missing, and the outer catch swallows it,
                // leaving the calendar unchanged.
                if (jarray != null) {
                    // Existing dots are dropped first, so repeated calls don't add the same
                    // receipt twice.
                    mHolder?.compactCalendarView?.removeAllEvents()
                    for (i in 0 until jarray.length()) {
                        val jsonObject = jarray.getJSONObject(i)
                        val events = Events(jsonObject)
                        if (currentDate == events.date) {
                            mAdapter.fetchReceiptViewModel(1, currentDate)
                        }
                        for (id in events.ids) {
                            var date: Date? = null
                            try {
                                date = simpleDateFormat.parse(events.date)
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }

                            // An unparseable date leaves date null, so the !! throws and the outer
                            // catch abandons the rest of the response.
                            calendar.setTime(date!!)
                            // One dot per receipt id, stamped at midnight of that day, with the id
                            // kept as the event data.
                            val event = Event(Color.argb(255, 169, 68, 65), calendar.timeInMillis, id)
                            mHolder?.compactCalendarView?.addEvent(event, false)
                        }
                    }
                    mAdapter.clearAllReceiptModels()
                    calendar.setTime(Date())
                    // Today is formatted and parsed back to drop the time of day, so getEvents
                    // gets a midnight timestamp like the stamped dots.
                    val currentDate = simpleDateFormat.format(calendar.time)
                    var dateCurrent: Date? = null
                    try {
                        dateCurrent = simpleDateFormat.parse(currentDate)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    calendar.setTime(dateCurrent!!)
                    val events = mHolder?.compactCalendarView?.getEvents(dateCurrent)
                    // events is null when there is no holder, and null == 0 is false, so no empty
                    // view is shown in that case.
                    if (events?.size == 0) {
                        mAdapter.showNoDataView()
                    }


                }
            } catch (ignored: Exception) {

            }
        }, Response.ErrorListener { error ->
            isLoading = false
            mAdapter.showNoDataView()
            Utils.showToastWithStatus(activity, "Error getting receipt, please try again later.")
        })
        receiptAPI.start()
    }

    // One day of the server response: the date and the receipt ids on it
    private inner class Events(json: JSONObject) {

        val date: String = json.optString("date")
        val ids: ArrayList<Int>

        init {
            ids = ArrayList()
            // A day without "ids" gives null here, and length() then throws, which ends the whole
            // response in the outer catch.
            val array = json.optJSONArray("ids")
            val length = array.length()
            for (i in 0 until length) {
                ids.add(array.optInt(i))
            }
        }
    }

    /**
     * Adds one dot for a newly created receipt. If its date equals the day last stored by a click
     * or scroll, the list is refetched from page 1 and the empty view is removed.
     */
    fun addReceiptToCalendar(receipt: Receipt) {
        val date = UserSettings.getReceiptDate()
        var bookingDate: Date? = null
        try {
            bookingDate = simpleDateFormat.parse(receipt.getDate())
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        calendar.setTime(bookingDate!!)
        // Re-formatting puts the receipt date in yyyy-MM-dd, so it can be compared with the stored
        // day string.
        val currentDate = simpleDateFormat.format(bookingDate)
        val event = Event(Color.argb(255, 169, 68, 65), calendar.timeInMillis, receipt.getId())
        mHolder?.compactCalendarView?.addEvent(event, false)
        if (currentDate == date) {
            mAdapter.clearAllReceiptModels()
            mAdapter.fetchReceiptViewModel(1, date)
            mAdapter.removeEmptyView()
        }
    }

    /**
     * This has no effect before bind, because mHolder is still null then.
     */
    fun removeReceiptFromCalendar(event: Event) {
        mHolder?.compactCalendarView?.removeEvent(event, true)
    }

    class ReceiptCalendarViewHolder : NewBaseEpoxyHolder() {
        val compactCalendarView: CompactCalendarView by bind(R.id.compactcalendar_view)
        val monthYearTextview: TextView by bind(R.id.txtMonthYear)
    }
}
