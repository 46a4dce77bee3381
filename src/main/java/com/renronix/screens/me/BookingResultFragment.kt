/*
 * Shows one tab of the user's booking history, with the tab chosen by a "type" string such as
 * "Upcoming", "Completed" or "Cancelled". It fetches the history through HistoryAPI.BookingList
 * and merges restaurant, tour and concierge entries into one list of Booking objects. It sorts
 * that list newest first and adds rows to CurationListAdapter, putting a month header before the
 * first row of each month. A request runs when the view is created, on every resume, on
 * swipe-to-refresh and on the retry button, and each response rebuilds the whole list from
 * scratch.
 */
package com.renronix.screens.me

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.CurationListAdapter
import com.renronix.models.Booking
import com.renronix.networking.HistoryAPI
import com.renronix.utils.UserSettings

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

class BookingResultFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in onViewCreated, so any method that dereferences it with !! must run after the view
     * exists.
     */
    private var mAdapter: CurationListAdapter? = null
    /**
     * Tab name taken from the "type" argument; it picks the status filter in fetchData and fills
     * the empty-state text.
     */
    private var type: String = ""
    /**
     * All bookings from the latest response, across all three sources, before filtering by status.
     */
    private var mBookData = mutableListOf<Booking>()
    /**
     * Distinct "Month Year" labels in sorted order; an entry is blanked to "" once its header has
     * been added.
     */
    private var mDateData = mutableListOf<String>()
    companion object {
        // Stores the tab name in the arguments bundle so it survives the fragment being recreated.
        fun newInstance(type: String): BookingResultFragment {
            val fragmentObj = BookingResultFragment()
            val b = Bundle()
            b.putString("type",type)
            fragmentObj.arguments = b
            return fragmentObj
        }
    }

    /**
     * Copies the tab name into the field as soon as arguments are set, so it is known before the
     * view exists.
     */
    override fun setArguments(args: Bundle) {
        super.setArguments(args)
        this.type = args.getString("type").toString()
    }

    /**
     * Refetches each time the fragment resumes, so the list reflects bookings changed on other
     * screens.
     */
    override fun onResume() {
        super.onResume()
        fetchData(this.type)
    }


    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_booking_result, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        type = arguments.getString("type").toString()
        mAdapter = CurationListAdapter(context)
        mAdapter!!.removeFilterViewModel()

        val linearManagers = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearManagers
        recyclerView.adapter = mAdapter

        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)

        view.findViewById<Button>(R.id.mRetryButton).setOnClickListener {
            fetchData(type)
        }
        // The centre spinner stays visible until a response or error reaches
        // stopAllProgressIndicator.
        showProgressBar(true)

        fetchData(type)
    }

    /**
     * Both callbacks return early when the view is gone, because the response can arrive after the
     * fragment's view has been destroyed.
     */
    private fun fetchData(type:String) {

        val request = HistoryAPI.BookingList(
            UserSettings.getUserId(),
            Response.Listener<JSONObject> { response ->
                if (view == null) return@Listener
                // Each source reports its own status code; a missing "status" object leaves all
                // three null.
                val data = response.optJSONObject("history")
                val status = data?.optJSONObject("status")
                val tour = status?.optInt("tour")
                val restaurant = status?.optInt("restaurant")
                val concierge = status?.optInt("concierge")
                // Shows the empty state only if no source returned 200; a null code also counts as
                // not 200.
                if (tour != 200 && restaurant != 200 && concierge != 200){
                    showEmptyView()
                } else {
                    // A type that matches none of these branches builds no list, but the progress
                    // indicators are still stopped.
                    when(type) {
                        "Upcoming"  -> responseData(data,"pending")
                        "Completed" -> responseData(data,"completed")
                        "Cancelled" -> responseData(data,"cancelled")
                    }
                }
                stopAllProgressIndicator()
            },
            Response.ErrorListener {
                if (view == null) return@ErrorListener
                showEmptyErrorView()
                stopAllProgressIndicator()
            }
        )
        request.start()
    }

    /**
     * Clearing both lists and the adapter first keeps refreshes from duplicating rows.
     */
    private fun responseData(data: JSONObject?, type: String) {
        mBookData.clear()
        mDateData.clear()
        mAdapter!!.removeAllModel()
        if (data != null){
            val restaurantListAry = data.optJSONArray("reservation_restaurant")
            val tourListAry       = data.optJSONArray("booking_tour")
            val conciergeListAry  = data.optJSONArray("concierge_order")

            // This branch can show the empty state early, but the check after the loops decides
            // the final state anyway.
            if (restaurantListAry == null && tourListAry == null && conciergeListAry == null ){
                showEmptyView()
            }
            if (restaurantListAry != null) {
                for (i in 0 until restaurantListAry.length()){
                    val restaurantObj = restaurantListAry.getJSONObject(i)
                    mBookData.add(Booking(restaurantObj, "reservation"))
                }
            }
            if (tourListAry != null) {
                for (i in 0 until tourListAry.length()){
                    val toursObj = tourListAry.getJSONObject(i)
                    mBookData.add(Booking(toursObj, "experiences"))
                }
            }
            if (conciergeListAry != null) {
                for (i in 0 until conciergeListAry.length()){
                    val conciergeObj = conciergeListAry.getJSONObject(i)
                    mBookData.add(Booking(conciergeObj, "concierge"))
                }
            }
            mBookData.toMutableList()
            //Sorting
            if (mBookData.size > 1) {
                // Newest booking comes first, so the month labels below are also stored newest
                // first.
                mBookData.sortWith(compareByDescending { it.getSortedDate() })
            }
            // Dates are collected from every booking before filtering; months with no matching
            // booking never get a header, because addBookingRow only runs for matching rows.
            val m = mBookData.size
            for (i in 0 until m){
                val month = getMonthForInt(mBookData[i].getSortedDate().month)
                val year  = getYear(mBookData[i].getSortedDate())
                storeDate("$month $year")
            }
            val k = mBookData.size
            for (i in 0 until k){
                // "Upcoming" shows pending and accepted bookings, "Cancelled" shows cancelled and
                // declined ones, and "Completed" shows only completed ones.
                if (type == "pending") {
                    if (mBookData[i].getStatus() == "pending" || mBookData[i].getStatus() == "accepted"){
                        addBookingRow(i)
                    }
                } else if (type == "completed") {
                    if (mBookData[i].getStatus() == "completed"){
                        addBookingRow(i)
                    }
                } else if (type == "cancelled") {
                    if (mBookData[i].getStatus() == "cancelled" || mBookData[i].getStatus() == "declined"){
                        addBookingRow(i)
                    }
                }
            }
            // Counts only booking rows, not month headers, when choosing between the list and the
            // empty state.
            if (mAdapter!!.checkBookItemsTotal() > 0) {
                hideAllEmptyView()
            } else {
                showEmptyView()
            }

        }
    }

    /**
     * Adds a month header before the first shown booking of that month. For example, with two
     * bookings in one March and one in the February before it, the labels are March and February;
     * the first March row adds the March header and blanks that label, the second March row finds
     * no match, and the February row adds its own header.
     */
    private fun addBookingRow(i: Int) {
        val k = mDateData.size
        for (j in 0 until k){
            val setDate = mDateData[j]
            val month = getMonthForInt(mBookData[i].getSortedDate().month)
            val year  = getYear(mBookData[i].getSortedDate())
            val date = "$month $year"
            if (setDate == date){
                mAdapter!!.addTitle(mDateData[j])
                mDateData[j] = ""
            }
        }
        mAdapter!!.addBook(mBookData[i])
    }

    /**
     * Keeps each label once while preserving first-seen order.
     */
    private fun storeDate(date: String) {
        if (!mDateData.contains(date)){
            mDateData.add(date)
        }
    }
    /**
     * Reads the year with the default Calendar, so it uses the device's time zone.
     */
    private fun getYear(date: Date): String {
        val cal = Calendar.getInstance()
        cal.time = date
        return cal.get(Calendar.YEAR).toString()
    }
    /**
     * Expects the 0-based month from Date.month, which indexes straight into the locale's month
     * names.
     */
    private fun getMonthForInt(number: Int): String {
        val monthArray = DateFormatSymbols().months
        // Out-of-range values give the literal label "wrong" instead of throwing.
        return if (number >= 0 && 11 >= number) {
            monthArray[number]
        } else {
            "wrong"
        }
    }

    /**
     * Each view helper checks for null first, because the view may not contain the widget.
     */
    private fun showProgressBar(isShow: Boolean) {
        if (view.findViewById<ProgressBar>(R.id.progressBarCenter) != null) {
            view.findViewById<ProgressBar>(R.id.progressBarCenter).visibility = if (isShow) View.VISIBLE else View.GONE
        }
    }

    private fun showEmptyView() {
        if (view.findViewById<LinearLayout>(R.id.mEmptyLayout) != null) {
            view.findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.VISIBLE
            // Builds text such as "No upcoming booking" from the lower-cased tab name.
            view.findViewById<TextView>(R.id.mEmptyTextView).text = "No " + this.type.toLowerCase() + " booking"
        }
        if (view.findViewById<LinearLayout>(R.id.mEmptyErrorView) != null) {
            view.findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
        }
    }
    /**
     * Shows the error panel and hides the empty panel, so the two are never visible together.
     */
    private fun showEmptyErrorView() {
        if (view.findViewById<LinearLayout>(R.id.mEmptyErrorView) != null) {
            view.findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.VISIBLE
        }
        if (view.findViewById<LinearLayout>(R.id.mEmptyLayout) != null) {
            view.findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE
        }
    }
    private fun hideAllEmptyView(){
        if (view.findViewById<LinearLayout>(R.id.mEmptyErrorView) != null) {
            view.findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
        }
        if (view.findViewById<LinearLayout>(R.id.mEmptyLayout) != null) {
            view.findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE
        }
    }
    /**
     * Ends all three loading indicators: the swipe spinner, the centre progress bar and the
     * adapter's spinner row.
     */
    private fun stopAllProgressIndicator() {
        if (view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
        showProgressBar(false)
        mAdapter!!.hideSpinnerViewModel()
    }
    /**
     * SwipeRefreshLayout.OnRefreshListener
     */
    override fun onRefresh() {
        // Swipe-to-refresh runs the same full rebuild as the first load.
        fetchData(this.type)
    }

}
