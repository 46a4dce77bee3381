/*
 * onCreate sets up the RecyclerView with a CouponAdapter; guests stop there with the login view
 * and get no listeners and no request. Otherwise the scroll listener and pull-to-refresh both lead
 * to fetchCoupons, which records the page, sets isLoading and, once answered, updates hasNextPage
 * and the adapter rows. isLoading and hasNextPage gate both triggers, so only one coupon request
 * runs at a time.
 */
package com.renronix.screens.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.CouponAdapter
import com.renronix.models.Coupon
import com.renronix.networking.CouponAPI
import com.renronix.utils.UserSettings

import kotlinx.android.synthetic.main.activity_coupon_list.*

import org.json.JSONObject

/**
 * All coupons of the selected country, ten per page; the next page loads when the list is
 * scrolled to its end. Each row opens CouponDetailsActivity. Guests get the login view instead.
 */
class CouponListActivity : AppCompatActivity() {
    private var mAdapter: CouponAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var isLoading = false
    private var hasNextPage = false
    /**
     * Set by fetchCoupons before each request, so scrolling asks for the page after the last one
     * requested.
     */
    private var mCurrentPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_list)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Coupons"
        }

        mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = CouponAdapter(this)
        mRecyclerView.adapter = mAdapter

        if (UserSettings.isAnonymousUser()) {
            // Pull-to-refresh is switched off and the return skips the listeners, so guests never
            // fetch coupons.
            mSwipeRefreshLayout.isEnabled = false
            mAdapter?.showLoginView()
            return
        }

        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only upward scrolls are skipped; a call with dy of 0, which RecyclerView makes
                // after a layout changes the visible range, still passes, so a short first page
                // can bring the next one unscrolled.
                if (dy < 0 || isLoading || !hasNextPage) return
                val lastVisible = mLayoutManager?.findLastVisibleItemPosition() ?: return
                // Example: with 10 coupon rows, itemCount is 10 and the next page is asked for
                // once position 9 is visible.
                if (lastVisible >= (mLayoutManager?.itemCount ?: 0) - 1) {
                    // The spinner row is removed again by both listeners of fetchCoupons.
                    mAdapter?.addSpinner()
                    fetchCoupons(mCurrentPage + 1)
                }
            }
        })

        mSwipeRefreshLayout.setOnRefreshListener {
            // A refresh during a running load is dropped and its indicator cleared, so two
            // requests never overlap.
            if (isLoading) {
                mSwipeRefreshLayout.isRefreshing = false
                return@setOnRefreshListener
            }
            // Refresh restarts at page 1; the old rows stay until the response clears them.
            fetchCoupons(1)
        }

        fetchCoupons(1)
    }

    /**
     * Page 1 replaces the rows (first load and refresh); later pages append.
     */
    private fun fetchCoupons(page: Int) {
        mCurrentPage = page
        isLoading = true
        CouponAPI.GetCoupons(page, 10,
            Response.Listener<JSONObject> { response ->
                isLoading = false
                mSwipeRefreshLayout.isRefreshing = false
                mAdapter?.removeSpinner()
                hasNextPage = response.optBoolean("has_next_page", false)
                // Rows are cleared only after a successful page 1, so a failed refresh keeps the
                // old rows.
                if (page == 1) mAdapter?.clearAll()
                val couponArray = response.optJSONArray("coupons")
                // Counts only entries that were added; for example an empty coupons array on page
                // 1 leaves count at 0 and shows the no-data view.
                var count = 0
                if (couponArray != null) {
                    for (i in 0 until couponArray.length()) {
                        couponArray.optJSONObject(i)?.let {
                            mAdapter?.addCoupon(Coupon(it))
                            count++
                        }
                    }
                }
                if (page == 1 && count == 0) mAdapter?.showNoDataView()
            },
            Response.ErrorListener {
                isLoading = false
                // Scroll loading stops after any failure; only a later successful response sets
                // hasNextPage again.
                hasNextPage = false
                mSwipeRefreshLayout.isRefreshing = false
                mAdapter?.removeSpinner()
                // A failure on a later page keeps the rows already shown and adds no no-data view.
                if (page == 1) mAdapter?.showNoDataView()
            }
        ).start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun openActivity(context: Context) {
            context.startActivity(Intent(context, CouponListActivity::class.java))
        }
    }
}
