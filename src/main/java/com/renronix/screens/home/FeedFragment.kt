/*
 * Shows a paged feed of reviews and shop photos in a RecyclerView, either the recent feed or a
 * follow feed depending on an int argument. onViewCreated sets up the adapter, endless scroll,
 * pull-to-refresh and the retry and login buttons, then loads page 1. fetchReview sends a request
 * whose callbacks go to handleResponse or handleError; these rebuild the adapter rows and switch
 * the empty, error, login and progress views. isLoading is set when a load starts and cleared by
 * hideActiveUI, so scroll and refresh do not start a second load. A page-1 response also triggers
 * suggestion and coupon requests, and EventBus events refresh the feed or edit rows in place.
 */
package com.renronix.screens.home

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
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
import com.android.volley.VolleyError
import com.renronix.R
import com.renronix.adapters.RecycleFeedAdapter
import com.renronix.events.AppEvents
import com.renronix.events.ReviewEvents
import com.renronix.events.SubmissionEvents
import com.renronix.models.Coupon
import com.renronix.models.IFeed
import com.renronix.models.Message
import com.renronix.models.Photo
import com.renronix.models.Review
import com.renronix.models.User
import com.renronix.networking.ApiRequest
import com.renronix.networking.CouponAPI
import com.renronix.networking.FeedAPI
import com.renronix.networking.UserAPI
import com.renronix.screens.start.LoginActivity
import com.renronix.utils.UserSettings

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class FeedFragment : Fragment() {
    /**
     * Passed to the adapter only when it is built in onViewCreated, so setListener must be called
     * before the view is created to reach the adapter.
     */
    private var mListener: Listener? = null

    var mAppUserId: String? = null
    /**
     * Holds only the review and photo models that were also added to the adapter, not suggestions,
     * coupons or messages. Its size drives the empty view and the suggestion and coupon
     * thresholds.
     */
    val mFeedItems = ArrayList<IFeed>()
    var mAdapter: RecycleFeedAdapter? = null
    /**
     * Last page whose response was handled; it stays 0 until the first response arrives.
     */
    private var mCurrentPage = 0
    /**
     * Taken from each response's has_next_page flag, defaulting to false, so scroll paging stops
     * when the flag is absent.
     */
    private var hasNextPage = false
    private var isLoading = false
    /**
     * Set by refreshFeed and cleared in onResume after one scroll to the top.
     */
    private var needScrollToTop = false
    /**
     * Read from the arguments in onCreateView and compared against ALL_FEED and MY_FEED.
     */
    var feedType = 0

    interface Listener {
        fun onViewAllCoupon()
    }

    fun setListener(listener: Listener) {
        mListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_feed, container, false)

        // Subscribe to EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registered here and unregistered in onDestroy. The isRegistered check matters
            // because EventBus rejects a second register of the same subscriber when the view is
            // recreated for this instance.
            EventBus.getDefault().register(this)
        }

        mAppUserId = UserSettings.getUserId()
        // Arguments must be set, as newInstance does. A missing key falls back to ALL_FEED, the
        // recent feed.
        feedType = arguments.getInt(FEED_TYPE, RecycleFeedAdapter.ALL_FEED)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new adapter is built for every created view, so rows from an earlier view are not
        // kept.
        mAdapter = RecycleFeedAdapter(activity, feedType, mListener)
        view!!.findViewById<RecyclerView>(R.id.mRecycleView).adapter = mAdapter

        // Init LinearLayout Manager
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.mRecycleView).layoutManager = layoutManager

        // Setup Scroll Listener
        view!!.findViewById<RecyclerView>(R.id.mRecycleView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    val lastVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    val totalItemCount = layoutManager.itemCount
                    val visibleItemCount = layoutManager.childCount

                    // Uses the first visible position. With 30 items and 5 children attached, the
                    // next page loads once position 25 is first on screen, provided a next page
                    // exists and no load is running.
                    if (hasNextPage && (lastVisibleItem >= totalItemCount - visibleItemCount) && !isLoading) {
                        fetchReview(mCurrentPage + 1)

                        // The spinner row is appended after fetchReview has set isLoading, and
                        // hideActiveUI removes it when the load ends.
                        mAdapter?.addSpinnerViewModel()
                    }
                }
            }
        })

        // Setup Swipe to Refresh
        view!!.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull during a running load is ignored; hideActiveUI stops the refresh
                // indicator when that load finishes.
                if (isLoading) {
                    return
                }

                fetchReview(1)
            }
        })

        view!!.findViewById<Button>(R.id.mRetryButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Retry skips the isLoading check that scroll and refresh use.
                val progressBarCenter: ProgressBar = view!!.findViewById<View>(R.id.progressBarCenter) as ProgressBar
                progressBarCenter.visibility = View.VISIBLE

                fetchReview(1)
            }
        })

        view!!.findViewById<Button>(R.id.mLoginButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loginButtonTapped()
            }
        })

        view!!.findViewById<TextView>(R.id.mEmptyTextView).text = "Nothing to show yet.\nStart posting review or photo."

        // The first load always asks for page 1, which clears and rebuilds the rows.
        fetchReview(1)
    }

    override fun onResume() {
        super.onResume()

        // Rebinds every row on return, since events may have changed the adapter while the
        // fragment was hidden.
        mAdapter?.notifyDataSetChanged()
        mAdapter?.updateTimePrayerModel()

        // A scroll requested by refreshFeed while the fragment was away runs here, once.
        if (needScrollToTop) {
            scrollToTop()
            needScrollToTop = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unsubscribe to EventBus
        EventBus.getDefault().unregister(this)
    }

    // Fetch Review
    private fun fetchReview(page: Int) {
        // Every load starts by hiding the empty layout; handleResponse shows it again if nothing
        // is loaded.
        view!!.findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE

        // An anonymous user on MY_FEED gets the login prompt and no request. hideActiveUI also
        // clears isLoading and any spinner row.
        if (UserSettings.isAnonymousUser() && feedType == RecycleFeedAdapter.MY_FEED) {
            view!!.findViewById<LinearLayout>(R.id.mEmptyLoginView).visibility = View.VISIBLE
            hideActiveUI()
            return
        }
        view!!.findViewById<LinearLayout>(R.id.mEmptyLoginView).visibility = View.GONE

        val progressBarCenter: ProgressBar = view!!.findViewById<View>(R.id.progressBarCenter) as ProgressBar
        progressBarCenter.visibility = View.VISIBLE

        Timber.d("Fetching feed data... page=$page")
        // Blocks further scroll and refresh loads until hideActiveUI runs.
        isLoading = true
        view!!.findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE

        val api: ApiRequest

        // ALL_FEED selects the recent feed; any other value uses the follow feed.
        if (feedType == RecycleFeedAdapter.ALL_FEED) {
            // Both feed requests capture page, so the response handler knows whether to replace or
            // append.
            api = FeedAPI.RecentFeed(mAppUserId, page, object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    handleResponse(response, page)
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(e: VolleyError) {
                    handleError()
                }
            })
        } else {
            api = FeedAPI.RecentFeedFollow(mAppUserId, page, object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    handleResponse(response, page)

                    // Runs after handleResponse, so on this feed an empty result leaves
                    // mEmptyLayout hidden even after showEmptyView showed it.
                    view?.findViewById<LinearLayout>(R.id.mEmptyLayout)?.visibility = View.GONE
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(e: VolleyError) {
                    handleError()
                }
            })
        }

        api.start()
    }

    private fun handleResponse(response: JSONObject, page: Int) {
        // The response can arrive after the view is destroyed; nothing is touched then.
        if (view == null) {
            return
        }

        // The page is recorded once its response arrives, so a scroll request for the next page
        // is built from this value.
        mCurrentPage = page
        hasNextPage = response.optBoolean("has_next_page", false)

        // When feed_items is missing, this whole block is skipped, so the spinners, isLoading and
        // empty views stay as they were.
        val feedItems: JSONArray? = response.optJSONArray("feed_items")
        if (feedItems != null) {
            // Page 1 replaces all rows and starts the suggestion and coupon requests. Those run
            // asynchronously and check mFeedItems.size only when their own callbacks fire.
            if (page == 1) {
                mFeedItems.clear()
                mAdapter?.clearAllModels()

                fetchSuggestions()
                fetchCoupons()
            }

            val length = feedItems.length()
            for (i in 0 until length) {
                val feedItem: JSONObject = feedItems.optJSONObject(i)
                val type: String = feedItem.optString("item_type")

                // Items of any other item_type are skipped and go into neither list.
                var model: IFeed? = null
                if (type == "review") {
                    val review = Review(feedItem)
                    model = review
                    mAdapter?.addReview(review)
                } else if (type == "shop_photo") {
                    val photo = Photo(feedItem)
                    model = photo
                    mAdapter?.addPhoto(photo)
                }

                model?.let {
                    mFeedItems.add(it)
                }
            }

            view!!.findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE

            // Ends the loading state before the empty check, because hideActiveUI also hides
            // mEmptyLayout.
            hideActiveUI()

            // Show the empty view if there is nothing to show
            if (mFeedItems.isEmpty()) {
                showEmptyView()
            }

            mAdapter?.notifyDataSetChanged()
        }
    }

    private fun handleError() {
        if (view == null) {
            return
        }

        // The error view appears only when nothing has loaded yet. A failed later page just drops
        // the spinner row, and since hasNextPage is unchanged, the next scroll asks for the same
        // page again.
        if (mFeedItems.isEmpty()) {
            view!!.findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.VISIBLE
        }

        hideActiveUI()
    }

    private fun fetchSuggestions() {
        // Ignores the response when the users array is missing, and ignores any errors.
        val api = UserAPI.SuggestedList(
            mAppUserId,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    val usersJson: JSONArray? = response.optJSONArray("users")
                    usersJson?.let {
                        val suggestedUsers = ArrayList<User>()
                        val length = it.length()
                        for (i in 0 until length) {
                            val userJson = it.optJSONObject(i)
                            userJson?.let { json ->
                                val user = User(json)
                                suggestedUsers.add(user)
                            }
                        }

                        // With 10 or more feed items, suggestions are appended. With none and
                        // MY_FEED, a welcome message comes first. With 1 to 9 items nothing is
                        // added: for example, 4 items add no rows.
                        if (suggestedUsers.isNotEmpty()) {
                            // add suggestions only if there are enough posts to show
                            if (mFeedItems.size >= 10) {
                                mAdapter?.addSuggestedUsers(suggestedUsers, false)
                            } else if (mFeedItems.size == 0 && feedType == RecycleFeedAdapter.MY_FEED) {
                                val message = Message(
                                    "Welcome to Halal Navi!",
                                    "Follow users to see reviews and photos in this feed.",
                                    R.color.background
                                )

                                mAdapter?.addMessage(message)
                                mAdapter?.addSuggestedUsers(suggestedUsers, false)
                                mAdapter?.notifyDataSetChanged()
                            }
                        } else {
                            // Runs only when the first list yields no users, and applies the same
                            // item-count rules to a second list.
                            val api = UserAPI.SuggestedRandomList(
                                mAppUserId,
                                object : Response.Listener<JSONObject> {
                                    override fun onResponse(response: JSONObject) {
                                        val usersJson: JSONArray? = response.optJSONArray("users")
                                        usersJson?.let {
                                            val suggestedUsers = ArrayList<User>()
                                            val length = it.length()
                                            for (i in 0 until length) {
                                                val userJson = it.optJSONObject(i)
                                                userJson?.let { json ->
                                                    val user = User(json)
                                                    suggestedUsers.add(user)
                                                }
                                            }

                                            if (suggestedUsers.isNotEmpty()) {
                                                // add suggestions only if there are enough posts to show
                                                if (mFeedItems.size >= 10) {
                                                    mAdapter?.addSuggestedUsers(suggestedUsers, false)
                                                } else if (mFeedItems.size == 0 && feedType == RecycleFeedAdapter.MY_FEED) {
                                                    val message = Message(
                                                        "Welcome to Halal Navi!",
                                                        "Follow users to see reviews and photos in this feed.",
                                                        R.color.background
                                                    )

                                                    mAdapter?.addMessage(message)
                                                    mAdapter?.addSuggestedUsers(suggestedUsers, false)
                                                    mAdapter?.notifyDataSetChanged()
                                                }
                                            }
                                        }
                                    }
                                },
                                object : Response.ErrorListener {
                                    override fun onErrorResponse(e: VolleyError?) {
                                        // ignore any error
                                    }
                                }
                            )
                            api.start()
                        }

                        // For MY_FEED this hides the empty layout whenever a users array arrives,
                        // even when the second request was just started or nothing was added.
                        if (feedType == RecycleFeedAdapter.MY_FEED) {
                            view?.findViewById<LinearLayout>(R.id.mEmptyLayout)?.visibility = View.GONE
                        }
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(e: VolleyError?) {
                    // ignore any error
                }
            }
        )
        api.start()
    }

    private fun fetchCoupons() {
        val api = CouponAPI.GetCoupons(
            1, 3,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    val couponsJson: JSONArray? = response.optJSONArray("coupons")
                    couponsJson?.let {
                        val coupons = ArrayList<Coupon>()
                        val length = it.length()
                        for (i in 0 until length) {
                            val couponJson = it.optJSONObject(i)
                            couponJson?.let { json ->
                                val coupon = Coupon(json)
                                coupons.add(coupon)
                            }
                        }

                        // Coupons need at least 3 feed items, so a feed of 2 items shows none.
                        if (coupons.isNotEmpty() && mFeedItems.size >= 3) {
                            mAdapter?.addCoupons(coupons, false)
                            mAdapter?.notifyDataSetChanged()
                        }
                    }
                }

            },
            object : Response.ErrorListener {
                override fun onErrorResponse(e: VolleyError?) {

                }
            }
        )
        api.start()
    }

    /**
     * Ends every loading state: refresh indicator, spinner row, center progress and isLoading. It
     * also hides mEmptyLayout, so callers show the empty view afterwards if needed.
     */
    private fun hideActiveUI() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
        mAdapter?.removeSpinnerViewModel()
        view!!.findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE
        isLoading = false
    }

    /**
     * Shows the empty text and hides the error and login variants, so only one empty state is
     * visible.
     */
    private fun showEmptyView() {
        view!!.findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.mEmptyTextView).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.mEmptyLoginView).visibility = View.GONE
    }

    private fun loginButtonTapped() {
        LoginActivity.openActivity(activity)
    }

    /**
     * With clearReviews true, the rows are emptied at once and the center progress bar is shown.
     * With false, the current rows stay until the reload replaces them. Either way isLoading stays
     * or becomes true during the wait, blocking scroll and refresh loads.
     */
    private fun refreshFeed(clearReviews: Boolean) {
        if (clearReviews) {
            isLoading = true
            mFeedItems.clear()
            mAdapter?.clearAllModels()
            mAdapter?.notifyDataSetChanged()
            view!!.findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.VISIBLE
            mAdapter?.removeSpinnerViewModel()
            view!!.findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE
        }

        // Applied in onResume, so a refresh triggered while the fragment is hidden still scrolls
        // to the top on return.
        needScrollToTop = true

        // Waits 2000 ms before reloading page 1, and skips the reload if the view is gone by then.
        Handler().postDelayed({
            if (view != null) {
                fetchReview(1)
            }
        }, 2000)
    }

    private fun scrollToTop() {
        // Posting to the view defers the scroll until the pending layout pass has run.
        view!!.findViewById<RecyclerView>(R.id.mRecycleView).post {
            view!!.findViewById<RecyclerView>(R.id.mRecycleView).smoothScrollToPosition(0)
        }
    }

    // UI Callback
    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.ReviewSubmitted) {
        Timber.d("Review submitted. Refreshing feed... feedType=$feedType")
        // Existing rows stay visible until the delayed reload replaces them.
        refreshFeed(false)
    }

    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.UpdatePendingReview) {
        if (mAdapter != null) {
            mAdapter?.checkPendingPostIsAvailable()
        }
    }

    @Subscribe
    fun onEventMainThread(event: ReviewEvents.ReviewPhotoAdded) {
        // Events without a photo, or arriving before the adapter exists, are ignored.
        if (mAdapter == null || event.mPhoto == null) {
            return
        }

        // The review id arrives as a string; a non-numeric id makes parseInt throw
        // NumberFormatException.
        mAdapter?.insertPhoto(event.mPhoto!!, Integer.parseInt(event.mReviewId))
    }

    @Subscribe
    fun onEventMainThread(event: ReviewEvents.ReviewPhotoDeleted) {
        if (mAdapter == null || event.mPhoto == null) {
            return
        }

        mAdapter?.removeAllPhoto(event.mPhoto!!)
    }

    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.PhotoSubmitted) {
        Timber.d("Photo submitted. Refreshing feed... feedType=$feedType")
        refreshFeed(false)
    }

    @Subscribe
    fun onEventMainThread(event: AppEvents.SelectedCountryChanged) {
        Timber.d("Country changed. Refreshing feed... feedType=$feedType")
        // A country change clears the rows at once, since the old items no longer match.
        refreshFeed(true)
    }

    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.ShowTimePrayer) {
        // Scrolls to the top before asking the adapter to show the row.
        scrollToTop()
        mAdapter?.showTimePrayer()
    }

    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.RemoveTimePrayer) {
        mAdapter?.removeTimePrayer()
    }

    companion object {
        private const val FEED_TYPE = "feed_type"

        /**
         * Always supplies the arguments Bundle that onCreateView reads FEED_TYPE from.
         */
        fun newInstance(feedType: Int) : FeedFragment {
            val fragment = FeedFragment()
            val args = Bundle()
            args.putInt(FEED_TYPE, feedType)
            fragment.arguments = args
            return fragment
        }
    }
}
