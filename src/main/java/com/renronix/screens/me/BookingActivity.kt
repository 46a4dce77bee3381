/*
 * Shows a signed-in user's bookings in one of two modes, chosen by the boolean "single_data"
 * extra: a flat, pull-to-refresh list of concierge orders grouped under month headers, or a tabbed
 * BookingFragment. In list mode, onCreate reads the extra, loadUI wires the RecyclerView and
 * CurationListAdapter, and fetchData calls HistoryAPI.BookingList. Its success callback passes the
 * "history" object to responseData, which rebuilds mBookData and mDateData and refills the
 * adapter. Anonymous users see only a login prompt. The show*View helpers each make one of the
 * empty, error or login overlays visible and hide the others.
 */
package com.renronix.screens.me

import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.android.volley.VolleyError
import com.renronix.R
import com.renronix.adapters.CurationListAdapter
import com.renronix.models.Booking
import com.renronix.networking.HistoryAPI
import com.renronix.screens.MainActivity
import com.renronix.screens.start.LoginActivity
import com.renronix.utils.UserSettings

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_booking.*

import org.json.JSONArray
import org.json.JSONObject

class BookingActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * Starts without the extra, so singleData stays false and the tabbed fragment is shown.
         */
        fun openActivity(context: Context) {
            context.startActivity(Intent(context, BookingActivity::class.java))
        }

        /**
         * Passing true selects the flat concierge-order list; false behaves like openActivity.
         */
        fun open(context: Context, single: Boolean) {
            val intent = Intent(context, BookingActivity::class.java)
            intent.putExtra("single_data", single)
            context.startActivity(intent)
        }
    }

    /**
     * This is the framework android.app manager, which matches BookingFragment's base class;
     * loadUI uses it once to place that fragment.
     */
    private var manager: FragmentManager = fragmentManager
    private var singleData = false
    /**
     * Holds the bookings from the last response, sorted newest first, and is cleared on every
     * responseData call.
     */
    private val mBookData = mutableListOf<Booking>()
    /**
     * Holds unique "Month Year" labels in the order first seen; addBookingRow blanks each label
     * once its header has been emitted.
     */
    private val mDateData = mutableListOf<String>()
    private var mAdapter: CurationListAdapter? = null
    private var bookingFragment: BookingFragment? = null

    override fun onResume() {
        super.onResume()

        // mAdapter is set only in list mode for a signed-in user, so this reloads the list when
        // the user returns to the screen and does nothing in the other modes.
        if(singleData && mAdapter != null) {
            fetchData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_booking)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)

            // The extra is read only when an action bar exists; without one, singleData stays
            // false. It must be set before loadUI, which branches on it.
            intent?.run {
                singleData = getBooleanExtra("single_data", false)

                if(singleData) {
                    it.title = "Orders"
                }
                else {
                    it.title = "Bookings"
                }
            }
        }

        loadUI()
    }

    private fun loadUI() {
        // Anonymous users get the login overlay and neither the list nor the fragment is set up,
        // so mAdapter stays null.
        if(UserSettings.isAnonymousUser()) {
            showLoginView()
        }
        else {
            if(singleData) {
                listView.visibility = View.VISIBLE
                listFragment.visibility = View.GONE
                mAdapter = CurationListAdapter(this)
                mAdapter?.removeFilterViewModel()
                val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                recyclerView.setHasFixedSize(true)
                recyclerView.layoutManager = layoutManager
                recyclerView.adapter = mAdapter
                swipeRefreshLayout.setOnRefreshListener(this)
                // The centre spinner shows only for this first load; pull-to-refresh relies on the
                // swipe indicator instead.
                showProgressBar(true)
                fetchData()
            }
            else {
                listView.visibility = View.GONE
                listFragment.visibility = View.VISIBLE
                bookingFragment = BookingFragment.newInstance()
                val fragmentTransaction = manager.beginTransaction()
                fragmentTransaction.replace(R.id.listFragment, bookingFragment)
                fragmentTransaction.commit()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                // When this is the task's only activity, going up launches MainActivity with
                // FLAG_ACTIVITY_CLEAR_TOP, so the user lands in the app rather than leaving it.
                if(isTaskRoot) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
                else {
                    finish()
                }

                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun fetchData() {
        HistoryAPI.BookingList(
            UserSettings.getUserId(),
            Response.Listener { response: JSONObject ->

                val tmpHistory: JSONObject? = response.optJSONObject("history")
                val tmpStatus: JSONObject? = tmpHistory?.optJSONObject("status")
                val tmpConcierge = tmpStatus?.optInt("concierge")

                // A list is built only when history.status.concierge is exactly 200; a missing
                // object or any other code shows the empty view.
                if(tmpConcierge != null && tmpConcierge == 200) {
                    responseData(tmpHistory)
                }
                else {
                    showEmptyView()
                }

                // Both callbacks end by stopping the spinner and swipe indicator, whatever the
                // outcome.
                stopAllProgressIndicator()
            },
            Response.ErrorListener { _: VolleyError ->
                showEmptyErrorView()

                stopAllProgressIndicator()
            }
        ).start()
    }

    private fun responseData(history: JSONObject?) {

        with(mBookData) {
            clear()
        }

        mDateData.clear()

        // Adapter rows are cleared as well, so each fetch replaces the list instead of appending
        // to it.
        mAdapter!!.removeAllModel()

        history?.run {
            val orders: JSONArray? = optJSONArray("concierge_order")
            // On a null array the loop below adds nothing, and the later total check runs again.
            if (orders == null) {
                showEmptyView()
            }

            var i = 0
            orders?.run {
                while (i < this.length()) {
                    mBookData.add(Booking(this.getJSONObject(i), "concierge"))
                    i++
                }
            }

            mBookData.toMutableList()

            if(mBookData.size > 1) {
                // Descending order puts the newest booking first, so the month headers also appear
                // newest first.
                mBookData.sortByDescending { book -> book.sortedDate }
            }

            i = 0
            while(i < mBookData.size) {
                val date = mBookData[i].sortedDate
                // Date.month is zero-based, so index 2 maps to the locale's third month name, for
                // example "March", and the label becomes that name, a space and the Calendar year.
                val dateMonth = getMonthForInt(date.month)
                val uniueDate = "$dateMonth ${getYear(mBookData[i].sortedDate)}"
                storeDate(uniueDate)
                i++
            }

            i = 0
            while(i < mBookData.size) {
                addBookingRow(i)
                i++
            }

            // The empty view depends on what the adapter counts after filling, not on the size of
            // mBookData.
            val total = mAdapter!!.checkBookItemsTotal()
            if (total <= 0) {
                showEmptyView()
            } else {
                hideAllEmptyView()
            }
        }
    }

    // Adds the month header once, before the first booking of that month
    private fun addBookingRow(i: Int) {
        var k = 0
        while(k < mDateData.size) {
            val uniueDate = mDateData[k]
            val date = mBookData[i].sortedDate
            val dateMonth = getMonthForInt(date.month)

            if(uniueDate == "$dateMonth ${getYear(mBookData[i].sortedDate)}") {
                mAdapter!!.addTitle(mDateData[k])
                // Blanking the label stops later bookings of the same month from matching it, so
                // each header is added once even though every label is compared on every call.
                mDateData[k] = ""
            }

            k++
        }

        mAdapter!!.addBook(mBookData[i])
    }

    private fun storeDate(date: String) {
        // Keeps first-seen order, so the labels follow the descending booking order.
        if(!mDateData.contains(date)) mDateData.add(date)
    }

    private fun getYear(date: Date):String {
        val cal = Calendar.getInstance()
        cal.time = date
        // The year comes from a default-timezone Calendar, while the month comes from Date.month;
        // both read the same instant.
        return cal.get(Calendar.YEAR).toString()
    }

    private fun getMonthForInt(num: Int): String {
        var month = "wrong"
        val dfs = DateFormatSymbols()
        val months = dfs.months
        // Indices outside 0..11 return the literal "wrong" instead of throwing.
        if (num >= 0 && num <= 11) {
            month = months[num]
        }
        return month
    }

    private fun showProgressBar(isShown: Boolean) {
        if(progressBarCenter != null) progressBarCenter.visibility = if(isShown) View.VISIBLE else View.GONE
    }

    private fun showEmptyView() {
        if(mEmptyLayout != null) {
            mEmptyLayout.visibility = View.VISIBLE
            mEmptyTextView.text = "No concierge order"
        }

        if(mEmptyErrorView != null) {
            mEmptyErrorView.visibility = View.GONE
        }

        if(mEmptyLoginView != null) {
            mEmptyLoginView.visibility = View.GONE
        }
    }

    private fun showLoginView() {
        if(mEmptyLoginView != null) {
            mEmptyLoginView.visibility = View.VISIBLE

            mLoginButton.setOnClickListener {
                UserSettings.setFinishState(false)
                LoginActivity.openActivity(this)
            }
        }

        if(mEmptyLayout != null) {
            mEmptyLayout.visibility = View.GONE
        }

        if(mEmptyErrorView != null) {
            mEmptyErrorView.visibility = View.GONE
        }
    }

    private fun showEmptyErrorView() {
        if(mEmptyErrorView != null) {
            mEmptyErrorView.visibility = View.VISIBLE
        }

        if(mEmptyLayout != null) {
            mEmptyLayout.visibility = View.GONE
        }

        if(mEmptyLoginView != null) {
            mEmptyLoginView.visibility = View.GONE
        }
    }

    private fun hideAllEmptyView() {
        if(mEmptyErrorView != null) {
            mEmptyErrorView.visibility = View.GONE
        }

        if(mEmptyLayout != null) {
            mEmptyLayout.visibility = View.GONE
        }

        if(mEmptyLoginView != null) {
            mEmptyLoginView.visibility = View.GONE
        }
    }

    private fun stopAllProgressIndicator() {
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.isRefreshing = false
        }

        showProgressBar(false)
        // This assumes mAdapter is set. That holds because fetchData, the only caller, runs only
        // in list mode.
        mAdapter!!.hideSpinnerViewModel()
    }

    override fun onRefresh() {
        // The refresh listener is registered only in list mode, and this guard repeats that
        // condition.
        if(singleData) {
            fetchData()
        }
    }
}
