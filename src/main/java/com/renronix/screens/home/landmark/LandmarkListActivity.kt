/*
 * Shows a paged list of shops near a landmark, under a collapsing header with an image and a
 * title. A caller starts it through openActivity, and onCreate reads those intent extras into
 * fields, wires the toolbar, list and app-bar listener, then requests page 1. Later pages load as
 * the user scrolls down: fetchShop records the page, shows a spinner and appends each returned
 * shop to the adapter. The scroll listener and the request callbacks share isLoading, hasNextPage
 * and mCurrentPage, which hold back a new scroll request while one is loading and stop loading at
 * the last page. The app-bar offset callback keeps the filter layout just below the shrinking
 * header.
 */
package com.renronix.screens.home.landmark

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.google.android.material.appbar.AppBarLayout
import com.renronix.R
import com.renronix.adapters.CurationListAdapter
import com.renronix.models.Shop
import com.renronix.networking.ExploreAPI
import com.renronix.utils.AnalyticsUtils

import kotlinx.android.synthetic.main.activity_landmark_list.*

import timber.log.Timber

class LandmarkListActivity : AppCompatActivity(),
        SwipeRefreshLayout.OnRefreshListener,
        AppBarLayout.OnOffsetChangedListener {

    private val mObjects = ArrayList<Any>()
    private var mAdapter: CurationListAdapter? = null
    private var mTitle: String? = null
    private var mImage: String? = null
    private var mCoordinate: String? = null
    /**
     * Filled from the intent in onCreate; fetchShop asserts it is non-null, so it must be set
     * before the first request.
     */
    private var mRadius: Int? = null
    /**
     * Page most recently requested; set before the response arrives and moved back by one on
     * failure.
     */
    private var mCurrentPage = 1
    private var isLoading: Boolean = false
    private var hasNextPage: Boolean = false
    /**
     * Status bar height in pixels, subtracted from the app bar height in onOffsetChanged.
     */
    private var titleBarHeight = 0

    companion object {
        /**
         * The extra keys written here must match the ones read in onCreate.
         */
        fun openActivity(context: Context, title: String, coordinate: String, radius: Int, urlPicture: String) {
            val intent = Intent(context, LandmarkListActivity::class.java)
            intent.putExtra("title",title)
            intent.putExtra("coordinate",coordinate)
            intent.putExtra("radius", radius)
            intent.putExtra("urlPicture", urlPicture)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landmark_list)
        if (intent != null) {
            mTitle = intent.getStringExtra("title")
            mCoordinate =intent.getStringExtra("coordinate")
            // Defaults to 20000 when the caller passed no radius.
            mRadius =intent.getIntExtra("radius", 20000)
            mImage = intent.getStringExtra("urlPicture")

            setSupportActionBar(toolbar)
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            mSwipeRefreshLayout.setOnRefreshListener(this)
            // Pull-to-refresh starts disabled, so onRefresh cannot be triggered by a swipe until
            // it is enabled.
            mSwipeRefreshLayout.isEnabled = false
            collapsing_toolbar.title = mTitle
            collapsing_toolbar.setExpandedTitleTextAppearance(R.style.ExpandedAppBar)

            mAdapter = CurationListAdapter(this)
            mAdapter?.removeFilterViewModel()
            updateTextDetails()

            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            mRecyclerView.setHasFixedSize(true)
            mRecyclerView.layoutManager = layoutManager
            mRecyclerView.adapter = mAdapter
            mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Only downward scrolls can bring the end of the list into view, so upward
                    // ones are ignored.
                    if (dy > 0) {
                        val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                        val totalItemCount = layoutManager.itemCount
                        val visibleItemCount = layoutManager.childCount

                        // hasNextPage to detect last page from server
                        // pastVisibleItems >= totalItemCount - visibleItemCount to detect last row in recycler view
                        // !isLoading to make this function only run when it's not loading.
                        if (hasNextPage && pastVisibleItems >= totalItemCount - visibleItemCount && !isLoading) {
                            // Example: with 20 items, 5 on screen and the first visible at
                            // position 15, 15 >= 20 - 5 holds and page mCurrentPage + 1 is
                            // requested.
                            fetchShop(mCurrentPage + 1)
                        }
                    }
                }
            })

            imageView.setImageURI(Uri.parse(mImage), null)
            app_bar_layout.addOnOffsetChangedListener(this)

            // Read once here and reused on every offset change to place the filter layout.
            titleBarHeight = statusBarHeight
            fetchShop(1)

        } else {
            Timber.d("Error opening curation list")
            this.finish()
        }
    }

    private fun fetchShop(page: Int) {
        // Recorded before the response arrives, so the scroll listener's next request asks for the
        // page after this one.
        mCurrentPage = page;
        // Keeps the scroll listener from starting another request until a callback clears it.
        isLoading = true
        mAdapter?.addSpinnerViewModel()
        ExploreAPI.NearbyShopInLandmark(page, mCoordinate, mRadius!!, Response.Listener { response ->
            hasNextPage = response.optBoolean("has_next_page", false)
            val shops = response.optJSONArray("shops")
            if (shops != null) {

                val shopLength = shops.length()
                for (i in 0 until shopLength) {
                    val shopSource = shops.optJSONObject(i)
                    val s = Shop(shopSource)
                    mAdapter?.addShopItem(s)
                    mAdapter?.notifyDataSetChanged()
                }

                mObjects.add(shops)
                isLoading = false
                mAdapter?.hideSpinnerViewModel()
                AnalyticsUtils.logExploreListViewed(mTitle)

            }
        }, Response.ErrorListener { error ->
            Timber.e(error, "Error loading landmark shops page %d", page)
            // Moving back lets the next qualifying scroll request this same page again: if page 3
            // fails, mCurrentPage returns to 2 and the retry fetches page 3.
            mCurrentPage = page - 1
            isLoading = false
            mAdapter?.hideSpinnerViewModel()
        }).start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
        // offset is 0 when the bar is fully expanded and grows negative as it collapses. For
        // example, a 600 px bar, a 72 px status bar and an offset of -200 give a top margin of
        // 328.
        val totalHeight = appBarLayout.height - titleBarHeight
        // The margin change is posted to the main thread's queue to run later, not inside the
        // offset callback.
        filterLayout.post(object : Runnable {
            override fun run() {
                val params = filterLayout.layoutParams as CoordinatorLayout.LayoutParams
                params.topMargin = totalHeight + offset;
                filterLayout.layoutParams = params;
            }
        })
    }

    // for status bar height
    private val statusBarHeight: Int
        get() {
            // getIdentifier returns 0 when the platform has no such dimension, which gives a
            // height of 0.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (resourceId > 0) {
                resources.getDimensionPixelSize(resourceId)
            } else 0
        }

    private fun updateTextDetails() {
        main_filter_content.visibility = View.GONE

        val text = "Restaurants near ${mTitle?.capitalize()}"
        textDetails.text = text
    }

    /**
     * Clear the list items on swipe to refresh
     */
    override fun onRefresh() {
        // Only the items are cleared; no page is fetched, and mCurrentPage and hasNextPage keep
        // their values.
        mAdapter?.removeAllCurationItems()
        mSwipeRefreshLayout.isRefreshing = false
    }
}
