/*
 * Shows one paged list of shops, either ALL or BOOKMARK, chosen by the type int that newInstance
 * stores in the arguments. onViewCreated wires the list, adapter and refresh controls and requests
 * page 1; onScroll requests later pages when the end of the list comes into view. Each request
 * sets mCurrentPage and isLoading before calling HistoryAPI. The Volley listeners append the
 * parsed Shop objects to the list the adapter reads, then clear isLoading through
 * stopAllProgressIndicator. Anonymous users get a login prompt instead of any request, and the
 * three empty views are shown one at a time.
 */
package com.renronix.screens.home.history

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ProgressBar
import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.BookmarkAdapter
import com.renronix.adapters.HistoryAdapter
import com.renronix.models.Shop
import com.renronix.networking.HistoryAPI
import com.renronix.screens.start.WelcomeActivity
import com.renronix.utils.DeviceUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.UserSettings
import kotlinx.android.synthetic.main.fragment_history_results.*
import org.json.JSONObject
import timber.log.Timber

class HistoryResultFragment : Fragment(), AbsListView.OnScrollListener {

    private var mFooterProgressBar: ProgressBar? = null

    private var footerView: View? = null

    /**
     * Holds the last page requested; a failed request rolls it back by one, so the next scroll
     * asks for the same page again.
     */
    private var mCurrentPage = 0
    private var totalPage = 0
    private val mResults = ArrayList<Shop>()
    /**
     * These lists are handed to the adapters by reference: they are changed in place and followed
     * by notifyDataSetChanged.
     */
    private val mBookmark = ArrayList<Shop>()

    private var mHistoryAdapter: HistoryAdapter? = null
    private var mBookmarkAdapter: BookmarkAdapter? = null

    private var fragmentType: Int = 0

    private var mAppUserId: String? = null
    /**
     * hasNextPage comes from the last response; isLoading stops onScroll from starting a second
     * request while one is pending.
     */
    private var hasNextPage: Boolean = false
    private var isLoading: Boolean = false
    private var mUuid: String? = null

    companion object {
        /**
         * Row cap checked by isBelowMaxCount: once a list holds 60 shops, scrolling no longer
         * loads more pages.
         */
        private const val MAX_COUNT = 60
        private const val TYPE = "history_fragment_type"
        const val ALL = 0
        const val BOOKMARK = 1

        fun newInstance(type: Int): HistoryResultFragment {

            val fragment = HistoryResultFragment()
            val args = Bundle()
            args.putInt(TYPE, type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_history_results, container, false)
        footerView = inflater.inflate(R.layout.footer_progress_bar, null)
        // The footer is inflated without a parent because addFooterView attaches it later; its
        // spinner shows only while a next page is loading.
        mFooterProgressBar = footerView?.findViewById<ProgressBar>(R.id.progress_bar) as ProgressBar
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mAppUserId = UserSettings.getUserId()
        mUuid = DeviceUtils.getUuid()

        // The !! needs the fragment to have been built through newInstance; a type other than ALL
        // or BOOKMARK leaves the list without an adapter and makes every fetch a no-op.
        fragmentType = arguments!!.getInt(TYPE)

        mRetryButton.setOnClickListener {
            showProgressBar(true)
            startFetchingData(1)
        }

        mLoginButton.setOnClickListener {
            WelcomeActivity.openActivity(context)
        }

        // The footer is added before the adapter is assigned below, which older ListView versions
        // require.
        listView.addFooterView(footerView)
        listView.setOnScrollListener(this@HistoryResultFragment)

        when (fragmentType) {
            ALL -> {
                mHistoryAdapter = HistoryAdapter(context, mResults)
                listView.adapter = mHistoryAdapter
            }
            BOOKMARK -> {
                mBookmarkAdapter = BookmarkAdapter(context, mBookmark)
                listView.adapter = mBookmarkAdapter

            }
        }

        // Pull to refresh and the retry button both reload page 1, which clears the list in the
        // response handler.
        swipeRefreshLayout.setOnRefreshListener {
            startFetchingData(1)
        }
        showProgressBar(true)
        startFetchingData(1)
    }

    override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
    }

    /**
     * Example: 20 rows plus the footer give totalItemCount 21; with 8 visible, reaching
     * firstVisibleItem 13 meets 13 >= 21 - 8 and requests mCurrentPage + 1.
     */
    override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // load the next page once the end of the list is reached
        if (isBelowMaxCount() && hasNextPage && firstVisibleItem >= totalItemCount - visibleItemCount && !isLoading) {
            startFetchingData((mCurrentPage + 1))

            mFooterProgressBar?.visibility = View.VISIBLE
        }
    }

    private fun isBelowMaxCount(): Boolean {
        return when (fragmentType) {
            ALL -> mResults.size < MAX_COUNT
            BOOKMARK -> mBookmark.size < MAX_COUNT
            else -> false
        }
    }

    private fun startFetchingData(page: Int) {
        // The user check runs on every fetch, including retry and refresh, so an anonymous user
        // never reaches HistoryAPI.
        if (!UserSettings.isAnonymousUser()) {
            when (fragmentType) {
                ALL -> {
                    fetchHistory(page)
                }
                BOOKMARK -> {
                    fetchBookmark(page)
                }
            }
        } else {
            // show login msg to make user login, if user is not login
            stopAllProgressIndicator()
            showEmptyLoginView()
        }
    }

    private fun fetchHistory(page: Int) {
        hideAllEmptyView()

        //it helps to handle for second page data
        mCurrentPage = page
        // Set before the request so onScroll cannot fire a duplicate; both the response and the
        // error path clear it through stopAllProgressIndicator.
        isLoading = true

        // A response can arrive after the fragment's view is gone; the view check then drops it,
        // because the synthetic widgets are looked up through that view.
        val listener = Response.Listener<JSONObject> { response ->
            if (view == null) return@Listener
            val jShops = response.optJSONArray("shop_views")

            hasNextPage = response.optBoolean("has_next_page", false)
            totalPage = response.optInt("total_pages")

            // Page 1 replaces the list; later pages append to it.
            if (page == 1) {
                mResults.clear()
            }

            // If shop_views is missing, the list is not redrawn and no empty view changes, but the
            // progress indicators below are still stopped.
            if (jShops != null) {
                val length = jShops.length()
                for (i in 0 until length) {
                    val jShop = jShops.optJSONObject(i)
                    val shop = Shop(jShop)
                    mResults.add(shop)
                }
                if (mResults.size > 0) {
                    hideAllEmptyView()
                } else {
                    showEmptyView()
                }
                mHistoryAdapter?.notifyDataSetChanged()
                // Tells the adapter which page it now shows and how many pages exist.
                mHistoryAdapter?.currentPage = page
                mHistoryAdapter?.totalPage = totalPage
            }
            stopAllProgressIndicator()
        }

        val errorListener = Response.ErrorListener { error ->
            Timber.e(error, "Error fetching notifications")
            if (view == null) return@ErrorListener
            // Example: a failed request for page 3 sets mCurrentPage to 2, so the next scroll asks
            // for page 3 again; a failed page 1 gives 0.
            mCurrentPage = page - 1
            stopAllProgressIndicator()
            showEmptyErrorView()
        }
        // mCurrentPage equals page here, since it was assigned above.
        HistoryAPI.HistoryList(mAppUserId, mCurrentPage, listener, errorListener).start()
    }

    /**
     * Follows the same steps as fetchHistory, but reads the bookmarks array into mBookmark.
     */
    private fun fetchBookmark(page: Int) {
        hideAllEmptyView()

        //it helps to handle for second page data
        mCurrentPage = page
        isLoading = true

        val listener = Response.Listener<JSONObject> { res ->
            if (view == null) return@Listener

            hasNextPage = res.optBoolean("has_next_page", false)
            totalPage = res.optInt("total_pages")

            if (page == 1) {
                mBookmark.clear()
            }

            val jBookmarks = res.optJSONArray("bookmarks")
            // An absent bookmarks array leaves rows and empty views unchanged. On page 1 the list
            // has already been cleared at that point.
            if (jBookmarks != null) {
                val length = jBookmarks.length()
                for (i in 0 until length) {
                    val jBookmark = jBookmarks.optJSONObject(i)
                    val shop = Shop(jBookmark)
                    mBookmark.add(shop)
                }
                if (mBookmark.size > 0) {
                    hideAllEmptyView()
                } else {
                    showEmptyView()
                }
                mBookmarkAdapter?.notifyDataSetChanged()
                mBookmarkAdapter?.currentPage = page
                mBookmarkAdapter?.totalPage = totalPage
            }
            stopAllProgressIndicator()
        }

        val errorListener = Response.ErrorListener { error ->
            Timber.e(error, "Error fetching news")
            if (view == null) return@ErrorListener
            mCurrentPage = page - 1
            stopAllProgressIndicator()
            showEmptyErrorView()
        }
        HistoryAPI.BookmarkList(mAppUserId, page, listener, errorListener).start()
    }

    /**
     * Picks the place name in order: the selected city, then the state, then the country name
     * looked up from the country code; "none" marks an unset city or state. The error and login
     * views are hidden so only one empty view shows.
     */
    private fun showEmptyView() {
        mEmptyLayout.visibility = View.VISIBLE
        if (fragmentType == ALL) {
            if (UserSettings.getSelectedCity() != "none") {
                mEmptyTextView.text = "No history available in " + UserSettings.getSelectedCity()
            } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
                mEmptyTextView.text = "No history available in " + UserSettings.getSelectedState()
            } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
                val countryName =
                    LocationUtils.getCountryNameByCode(context as Activity?, UserSettings.getSelectedCountryCode())
                mEmptyTextView.text = "No history available in $countryName"
            }
        } else if (fragmentType == BOOKMARK) {
            if (UserSettings.getSelectedCity() != "none") {
                mEmptyTextView.text = "No bookmark available in " + UserSettings.getSelectedCity()
            } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
                mEmptyTextView.text = "No bookmark available in " + UserSettings.getSelectedState()
            } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
                val countryName =
                    LocationUtils.getCountryNameByCode(context as Activity?, UserSettings.getSelectedCountryCode())
                mEmptyTextView.text = "No bookmark available in $countryName"
            }
        }
        mEmptyErrorView.visibility = View.GONE
        mEmptyLoginView.visibility = View.GONE
    }

    /**
     * Shown after a failed request, in place of the other two empty views.
     */
    private fun showEmptyErrorView() {
        mEmptyErrorView.visibility = View.VISIBLE
        mEmptyLayout.visibility = View.GONE
        mEmptyLoginView.visibility = View.GONE
    }

    /**
     * Shown to anonymous users instead of fetching.
     */
    private fun showEmptyLoginView() {
        mEmptyLoginView.visibility = View.VISIBLE
        mEmptyErrorView.visibility = View.GONE
        mEmptyLayout.visibility = View.GONE
    }

    private fun hideAllEmptyView() {
        mEmptyLoginView.visibility = View.GONE
        mEmptyErrorView.visibility = View.GONE
        mEmptyLayout.visibility = View.GONE
    }

    private fun showProgressBar(show: Boolean) {
        val visibility: Int
        if (show) {
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
        progressBarCenter.visibility = visibility
    }

    /**
     * Runs at the end of every response and error, and for anonymous users. It is the only place
     * that clears isLoading, so skipping it would stop all further paging.
     */
    private fun stopAllProgressIndicator() {
        swipeRefreshLayout.isRefreshing = false
        showProgressBar(false)
        isLoading = false
        mFooterProgressBar?.visibility = View.GONE
    }

    /**
     * Posts the redraw to the list's message queue, so it runs on the UI thread whichever thread
     * calls it.
     */
    fun invalidate() {
        listView.post { listView.invalidate() }
    }
}
