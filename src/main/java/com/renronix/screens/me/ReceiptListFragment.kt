/*
 * Shows receipts as a paged, pull-to-refresh list that fetches further pages as the user scrolls
 * near the bottom. fetchAllReceipt is the single entry point: it records the requested page, marks
 * loading and stamps a serial, and its listeners ignore any reply that is no longer the newest. A
 * page-1 reply replaces the rows, later pages append, and each reply's has_next_page flag gates
 * further scroll loads. EventBus events for deleted, posted and edited receipts keep the rows in
 * step.
 */
package com.renronix.screens.me

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.android.volley.VolleyError
import com.renronix.R
import com.renronix.adapters.ReceiptAdapter
import com.renronix.events.ReceiptEvents
import com.renronix.models.Receipt
import com.renronix.networking.ReceiptAPI
import com.renronix.utils.Utils

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class ReceiptListFragment : Fragment() {
    /**
     * True from a request until its reply or error is handled. While it is true, scroll loads and
     * pull-to-refresh do nothing.
     */
    private var isLoading: Boolean = false
    /**
     * Starts false, so no scroll load can happen before the page-1 reply sets it.
     */
    private var hasNextPage: Boolean = false

    private var mCurrentPage: Int = 0
    /**
     * Incremented on each request. Each pair of listeners keeps its own copy, so only the latest
     * request's reply changes state.
     */
    private var mRequestSerial: Int = 0
    private var mLayoutManager: LinearLayoutManager? = null
    private var mAdapter: ReceiptAdapter? = null

    /**
     * Mirrors the rows added from replies so emptiness can be checked after a load. It is cleared
     * only by a page-1 reply.
     */
    private val receiptArrayList: ArrayList<Receipt> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_receipt_list, container, false)
        EventBus.getDefault().register(this)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView()!!.findViewById<RecyclerView>(R.id.mRecyclerView).setHasFixedSize(true)
        mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        getView()!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = mLayoutManager
        mAdapter = ReceiptAdapter(activity, activity, null)
        getView()!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        mAdapter?.clearAllReceiptModels()

        getView()!!.findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Ignore upward scrolling (negative dy)
                if (dy >= 0) {
                    // No load while one is in flight, or after a reply that said there are no more
                    // pages.
                    if (isLoading || !hasNextPage) {
                        return
                    }

                    val visibleItemCount = recyclerView.childCount
                    val totalItemCount = mLayoutManager?.itemCount
                    val firstVisibleItemPosition = mLayoutManager?.findFirstVisibleItemPosition()

                    // Loads when the end is in view. For example, 20 items, 5 visible children and
                    // first visible at 15 gives 20 - 5 = 15 <= 15, so page mCurrentPage + 1 is
                    // requested; with first visible at 14, nothing happens.
                    if (totalItemCount != null && firstVisibleItemPosition != null && totalItemCount - visibleItemCount <= firstVisibleItemPosition) {
                        // The spinner row goes in before the request, and both listeners remove
                        // it.
                        mAdapter?.addSpinner()
                        fetchAllReceipt(mCurrentPage + 1)
                    }
                }
            }
        })

        getView()!!.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A refresh during a load only hides the indicator; the running request is left to
                // finish.
                if (isLoading) {
                    getView()!!.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.setRefreshing(false)
                    return
                }
                fetchAllReceipt(1)
            }
        })

        fetchAllReceipt(1)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(event: ReceiptEvents.ReceiptDeleted) {
        val receiptViewModel = event.mReceiptViewModel
        if (receiptViewModel != null) {
            mAdapter?.removeReceiptViewModel(receiptViewModel)
        }
    }

    @Subscribe
    fun onEventMainThread(event: ReceiptEvents.ReceiptPosted) {
        // Reloads page 1 after 1000 ms and skips the isLoading check. The serial bump makes any
        // load still in flight be ignored.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                fetchAllReceipt(1)
            }
        }, 1000)
    }

    @Subscribe
    fun onEventMainThread(event: ReceiptEvents.ReceiptEdited) {
        val receiptViewModel = event.mReceiptViewModel
        if (receiptViewModel != null) {
            mAdapter?.notifyReceiptViewModel(receiptViewModel, event.mReceipt)
        }
    }

    fun fetchAllReceipt(page: Int) {
        // Set when the request is made, not on success, so the next scroll asks for the page after
        // the last one requested. A failure steps it back, so a failed page is asked for again.
        mCurrentPage = page
        isLoading = true
        // Example: a page-2 load takes serial 3, then a ReceiptPosted reload takes serial 4. If
        // the page-2 reply arrives after that, both of its listeners return early.
        val serial = ++mRequestSerial
        val successListener = object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                if (serial != mRequestSerial) return
                isLoading = false
                mAdapter?.removeSpinner()
                // A missing flag counts as no more pages, which stops scroll loads until a page-1
                // reload.
                hasNextPage = response.optBoolean("has_next_page", false)

                val itemsArray = response.optJSONArray("items")
                if (itemsArray != null) {
                    // Old rows are cleared only when the page-1 reply holds an items array, so
                    // they stay visible during a refresh. If items is missing, nothing is cleared
                    // or added.
                    if (page == 1) {
                        mAdapter?.clearAllReceiptModels()
                        receiptArrayList.clear()
                    }
                    for (i in 0..itemsArray.length() - 1) {
                        val jsonObject = itemsArray.optJSONObject(i)

                        if (jsonObject != null) {
                            val receipt = Receipt(jsonObject)
                            mAdapter?.addReceipt(receipt)
                            receiptArrayList.add(receipt)
                        }
                    }

                    // The no-data view appears only when the whole list is empty, not when a later
                    // page returns no items.
                    if (receiptArrayList.size == 0) {
                        mAdapter?.showNoDataView()
                    }
                }
                getView()?.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.setRefreshing(false)
            }
        }

        val errorListener = object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError) {
                if (serial != mRequestSerial) return
                isLoading = false
                mCurrentPage = page - 1
                mAdapter?.removeSpinner()
                getView()?.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.setRefreshing(false)
                // A failure on page 1 shows the no-data view; later pages keep their rows. Any
                // failure shows a toast.
                if (page == 1) mAdapter?.showNoDataView()
                Utils.showToastWithStatus(activity, "Error getting receipt, please try again later." )
            }
        }

        ReceiptAPI.GetAllReceipt(page, successListener, errorListener).start()
    }

    companion object {
        fun newInstance(): ReceiptListFragment {
            val fragment = ReceiptListFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }
}
