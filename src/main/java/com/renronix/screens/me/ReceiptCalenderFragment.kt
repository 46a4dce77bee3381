/*
 * Lists the receipts of one chosen date a page at a time and keeps the list in step with receipt
 * changes. onViewCreated records today in UserSettings, where ReceiptActivity reads it for new
 * receipts, and gives it to the adapter. The scroll listener asks fetchReceiptViewModel for the
 * next page once the last row shows. Every response is checked against mRequestSerial, so only the
 * latest request can change the paging state. The fragment stays on the EventBus from onCreate to
 * onDestroy, and its subscribers forward posted, deleted and edited receipts to the adapter.
 */
package com.renronix.screens.me

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.ReceiptAdapter
import com.renronix.events.ReceiptEvents
import com.renronix.models.Receipt
import com.renronix.networking.ReceiptAPI
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import java.text.SimpleDateFormat
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Calendar page of the receipts. The adapter's first row is the month calendar, marked with the
 * days that have receipts; the receipts of the chosen day (today at first) are listed below it,
 * paged from 1.
 */
class ReceiptCalenderFragment : Fragment() {
    /**
     * True from the start of a request until its own response arrives, so the scroll listener
     * cannot start a second load.
     */
    private var isLoading: Boolean = false
    /**
     * Starts false, so scrolling loads nothing until a response reports "has_next_page".
     */
    private var hasNextPage: Boolean = false
    /**
     * The page last requested. It is set back by one on error, so the next scroll asks for the
     * same page again.
     */
    private var mCurrentPage: Int = 0
    /**
     * For example, page 2 of one date is in flight with serial 5 and another date is asked for
     * with serial 6. The late reply for serial 5 is then dropped.
     */
    private var mRequestSerial: Int = 0
    /**
     * Reused as the date when further pages are loaded.
     */
    private var mDate: String = ""
    private var mLayoutManager: LinearLayoutManager? = null
    private var mAdapter: ReceiptAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_receipt_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.mRecyclerView)
        mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = mLayoutManager
        mAdapter = ReceiptAdapter(activity, activity, this)
        recyclerView.adapter = mAdapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Nothing happens on upward scrolls, while a load runs, or after the last page.
                if (dy < 0 || isLoading || !hasNextPage) return
                val lastVisible = mLayoutManager?.findLastVisibleItemPosition() ?: return
                // With 12 items this fires once position 11 is visible.
                if (lastVisible >= (mLayoutManager?.itemCount ?: 0) - 1) {
                    // Both listeners remove this spinner row again.
                    mAdapter?.addSpinner()
                    fetchReceiptViewModel(mCurrentPage + 1, mDate)
                }
            }
        })

        // The calendar opens on today, so today is the chosen day until another one is tapped.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // ReceiptActivity reads this date when a new receipt is added.
        UserSettings.setReceiptDate(today)
        mAdapter?.fetchReceiptCurrentDate(today)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Appends page [page] of the receipts dated [date] ("yyyy-MM-dd"). Callers clear the old rows
     * before asking for page 1.
     */
    fun fetchReceiptViewModel(page: Int, date: String) {
        mCurrentPage = page
        mDate = date
        isLoading = true
        // Each call takes a new serial, which makes every earlier request stale.
        val serial = ++mRequestSerial
        ReceiptAPI.GetReceiptDateSelected(page, date, Response.Listener { response ->
            if (serial != mRequestSerial) return@Listener
            isLoading = false
            mAdapter?.removeSpinner()
            // A missing key counts as the last page.
            hasNextPage = response.optBoolean("has_next_page", false)
            val itemsArray = response.optJSONArray("items")
            if (itemsArray != null) {
                for (i in 0 until itemsArray.length()) {
                    // Entries that are not JSON objects are skipped.
                    itemsArray.optJSONObject(i)?.let { mAdapter?.addReceipt(Receipt(it)) }
                }
            }
        }, Response.ErrorListener {
            if (serial != mRequestSerial) return@ErrorListener
            isLoading = false
            // Rolls back to the page that loaded last.
            mCurrentPage = page - 1
            mAdapter?.removeSpinner()
            // Only a failed first page shows the empty view; after a later page fails, the rows
            // already loaded stay.
            if (page == 1) mAdapter?.showNoDataView()
            Utils.showToastWithStatus(activity, "Error getting receipt, please try again later.")
        }).start()
    }

    @Subscribe
    fun onEventMainThread(event: ReceiptEvents.ReceiptPosted) {
        mAdapter?.receiptPosted(event.mReceipt)
    }

    @Subscribe
    fun onEventMainThread(event: ReceiptEvents.ReceiptDeleted) {
        // Updates the adapter for the deleted receipt and removes its row.
        mAdapter?.receiptDeleted(event.mEvent)
        mAdapter?.removeReceiptViewModel(event.mReceiptViewModel)
    }

    @Subscribe
    fun onEventMainThread(event: ReceiptEvents.ReceiptEdited) {
        // Replaces the row's data with the edited receipt.
        mAdapter?.notifyReceiptViewModel(event.mReceiptViewModel, event.mReceipt)
    }

    companion object {
        /**
         * Takes no arguments, so it is the same as calling the constructor.
         */
        fun newInstance(): ReceiptCalenderFragment {
            return ReceiptCalenderFragment()
        }
    }
}
