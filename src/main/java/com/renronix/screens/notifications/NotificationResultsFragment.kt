/*
 * Shows either a paged list of notifications or a paged news feed in one ListView, chosen by the
 * integer argument that newInstance stores. onCreateView reads the user id, device id and type and
 * registers on the default EventBus; onViewCreated then wires the adapter, buttons, footer
 * spinner, scroll listener and swipe refresh, and loads page 1. startFetchingData sends each load
 * to fetchNotifications or fetchNews, which set mCurrentPage and isLoading before the request;
 * stopAllProgressIndicator clears isLoading when a response arrives. onScroll asks for the next
 * page at the bottom of the list while the server reports more pages and fewer than MAX_COUNT
 * items are held. The empty, error and login panels are shown one at a time by the show and hide
 * helpers.
 */
package com.renronix.screens.notifications

import android.app.Fragment
import android.os.Bundle

import com.renronix.R
import com.renronix.adapters.NewsAdapter
import com.renronix.adapters.NotificationAdapter
import com.renronix.models.News
import com.renronix.models.Notification
import com.renronix.networking.UserAPI
import com.renronix.screens.MainActivity
import com.renronix.screens.start.LoginActivity
import com.renronix.utils.DeviceUtils
import com.renronix.utils.NotificationType
import com.renronix.utils.UserSettings

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

class NotificationResultsFragment : Fragment(), android.widget.AbsListView.OnScrollListener {

    companion object {

        /**
         * Bundle key under which newInstance stores the list type and onCreateView reads it back.
         */
        private const val TYPE = "notification_fragment_type"
        /**
         * ACTIVITY and NEWS are the only type values handled; any other value leaves both adapters
         * null, never starts a request and turns off paging.
         */
        const val ACTIVITY = 0
        const val NEWS = 1
        /**
         * Checked before a page is requested, so the list can pass it: with 55 items held, a
         * 20-item page still loads and leaves 75.
         */
        private const val MAX_COUNT = 60

        /**
         * The fragment should be built through this so that onCreateView finds the type in its
         * arguments.
         */
        fun newInstance(type: Int): NotificationResultsFragment {
            val fragment = NotificationResultsFragment()

            val bundle = Bundle()
            bundle.putInt(TYPE, type)

            fragment.arguments = bundle
            return fragment
        }
    }

    private var mAppUserId: String? = null
    private var mUuid: String? = null
    /**
     * These lists are handed to the adapters in onViewCreated; the fetch callbacks change them in
     * place and then call notifyDataSetChanged.
     */
    private val mNotifications = ArrayList<Notification>()
    private val mNews = ArrayList<News>()
    private var mNotificationAdapter: NotificationAdapter? = null
    private var mNewsAdapter: NewsAdapter? = null
    private var fragmentType: Int = 0

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View? {
        val contentView = inflater.inflate(R.layout.fragment_notification_results, container, false)

        mAppUserId = UserSettings.getUserId()
        mUuid = DeviceUtils.getUuid()
        fragmentType = arguments.getInt(TYPE)
        // Paired with unregister in onDestroyView, so events are only received while the view
        // exists.
        org.greenrobot.eventbus.EventBus.getDefault().register(this)

        // Inflated with no parent; it is attached as the list footer in onViewCreated and shown
        // only while a next page loads.
        footerView = inflater.inflate(R.layout.footer_progress_bar, null)
        mFooterProgressBar = footerView!!.findViewById<android.view.View>(R.id.progress_bar) as android.widget.ProgressBar

        return contentView
    }

    override fun onDestroyView() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onViewCreated(view: android.view.View?, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (fragmentType == ACTIVITY) {
            mNotificationAdapter = NotificationAdapter(activity, mNotifications)
            this.view!!.findViewById<android.widget.ListView>(R.id.mListView).adapter = mNotificationAdapter
            this.view!!.findViewById<android.widget.TextView>(R.id.mEmptyTextView).text = "No activities at the moment"
        } else if (fragmentType == NEWS) {
            mNewsAdapter = NewsAdapter(activity, mNews)
            this.view!!.findViewById<android.widget.ListView>(R.id.mListView).adapter = mNewsAdapter
            this.view!!.findViewById<android.widget.TextView>(R.id.mEmptyTextView).text = "No news at the moment"
        }


        // Retry shows the centre spinner and reloads from page 1, which replaces the list.
        this.view!!.findViewById<android.widget.Button>(R.id.mRetryButton).setOnClickListener {
            showProgressBar(true)
            startFetchingData(1)
        }

        this.view!!.findViewById<android.widget.Button>(R.id.mLoginButton).setOnClickListener {
            LoginActivity.openActivity(activity)
        }


        // The footer is part of the list, so it counts in the totalItemCount that onScroll
        // compares against.
        this.view!!.findViewById<android.widget.ListView>(R.id.mListView).addFooterView(footerView)
        this.view!!.findViewById<android.widget.ListView>(R.id.mListView).setOnScrollListener(this)


        // Pull-to-refresh reloads page 1; its spinner is cleared in stopAllProgressIndicator.
        this.view!!.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).setOnRefreshListener {
            startFetchingData(1)
        }

        showProgressBar(true)
        startFetchingData(1)

    }

    /**
     * Page of the latest request, used by onScroll to pick the next page.
     */
    private var mCurrentPage: Int = 0
    /**
     * True from the start of a request until stopAllProgressIndicator runs; it stops repeated
     * onScroll calls from sending duplicate page requests.
     */
    private var isLoading: Boolean = false
    /**
     * Set from the server's has_next_page in each successful response; false until the first
     * response arrives.
     */
    private var hasNextPage: Boolean = false
    private var footerView: android.view.View? = null
    private var mFooterProgressBar: android.widget.ProgressBar? = null

    override fun onScroll(absListView: android.widget.AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (isBelowMaxCount()) {
            if (hasNextPage) {
                // With 21 rows (20 items plus footer) and 8 visible, first visible 13 gives 13 >=
                // 13, so the bottom is reached.
                if (firstVisibleItem >= (totalItemCount - visibleItemCount)) {//reached the bottom of the list
                    if (isLoading) {
                        //do nothing
                    } else {
                        // mCurrentPage is set when a fetch starts and rolled back if it fails, so
                        // this asks for the page after the last one loaded.
                        startFetchingData(mCurrentPage + 1)
                        mFooterProgressBar?.visibility = android.view.View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onScrollStateChanged(absListView: android.widget.AbsListView, scrollState: Int) {
    }

    /**
     * Any unknown type returns false, which turns off paging.
     */
    private fun isBelowMaxCount(): Boolean {
        when (fragmentType) {
            ACTIVITY -> return mNotifications.size < MAX_COUNT
            NEWS -> return mNews.size < MAX_COUNT
            else -> return false
        }
    }

    /**
     * Any received notification event reloads page 1; the notify calls here redraw the current
     * contents, and the reloaded data is shown later by the fetch callbacks.
     */
    @Subscribe
    fun onEventMainThread(event: com.renronix.events.NotificationReceivedEvents) {
        startFetchingData(1)
        mNotificationAdapter?.notifyDataSetChanged()
        mNewsAdapter?.notifyDataSetChanged()
    }

    /**
     * On the activity tab an anonymous user gets the login panel and no request is sent.
     */
    fun startFetchingData(page: Int) {
        when (fragmentType) {
            ACTIVITY -> {
                if (!UserSettings.isAnonymousUser()) {
                    fetchNotifications(page)
                } else {
                    stopAllProgressIndicator()
                    showEmptyLoginView()
                }
            }
            NEWS -> {
                fetchNews(page)
            }

        }
    }

    /**
     * Page 1 replaces the list and later pages append to it; the empty panels are hidden while the
     * request runs.
     */
    private fun fetchNotifications(page: Int) {
        hideAllEmptyView()
        mCurrentPage = page
        isLoading = true
        UserAPI.NotificationList(mAppUserId, mUuid, page, com.android.volley.Response.Listener { response ->
            if (view == null) return@Listener
            val notificationArray = response.optJSONArray("notifications")
            // A missing key reads as false, which stops further paging.
            hasNextPage = response.optBoolean("has_next_page", false)

            if (page == 1) {
                mNotifications.clear()
                mNotificationAdapter?.notifyDataSetChanged()
            }
            // The empty view is only updated when the response contains a
            // "notifications" array.
            if (notificationArray != null) {
                for (i in 0 until notificationArray.length()) {
                    val notification = Notification(notificationArray.optJSONObject(i))
                    // Only items whose type name matches a NotificationType constant are kept, so
                    // a page can add fewer rows than the server sent; since constant names are
                    // unique, each item is added at most once.
                    if (notification.type != null) {
                        for (notificationType in NotificationType.values()) {
                            if (notificationType.name == notification.type!!.name) {
                                mNotifications.add(notification)
                            }
                        }
                    }
                }

                if (mNotifications.size > 0) {
                    hideAllEmptyView()
                } else {
                    showEmptyView()
                }

                mNotificationAdapter?.notifyDataSetChanged()
            }

            // Runs even when the array is missing, so isLoading is cleared and the spinners stop.
            stopAllProgressIndicator()
        }, com.android.volley.Response.ErrorListener { error ->
            Timber.e(error, "Error fetching notifications")
            // The rollback happens before the view check: a failed page 3 leaves mCurrentPage at
            // 2, so the next scroll asks for page 3 again.
            mCurrentPage = page - 1
            if (view == null) return@ErrorListener
            stopAllProgressIndicator()
            // The error panel replaces the list's empty state, and its retry button reloads page
            // 1.
            showEmptyErrorView()
        }).start()
    }

    /**
     * Follows the same request and paging pattern as fetchNotifications, but every item in the
     * news array is kept without filtering.
     */
    private fun fetchNews(page: Int) {
        hideAllEmptyView()
        mCurrentPage = page
        isLoading = true
        com.renronix.networking.NewsAPI.GetNewsFeed(mAppUserId, mUuid, page, com.android.volley.Response.Listener { response ->
            if (view == null) return@Listener
            // Read before page 1 clears the list, so the paging flag is updated even if the news
            // array is missing.
            hasNextPage = response.optBoolean("has_next_page", false)
            if (page == 1) {
                mNews.clear()
                mNewsAdapter?.notifyDataSetChanged()
            }
            val newsArray = response.optJSONArray("news")
            // The empty view and the adapter are only updated when the response contains a
            // "news" array.
            if (newsArray != null) {
                for (i in 0 until newsArray.length()) {
                    val news = News(newsArray.optJSONObject(i))
                    mNews.add(news)
                }

                if (mNews.size > 0) {
                    hideAllEmptyView()
                } else {
                    showEmptyView()
                }

                mNewsAdapter?.notifyDataSetChanged()
            }
            stopAllProgressIndicator()
        }, com.android.volley.Response.ErrorListener { error ->
            Timber.e(error, "Error fetching news")
            mCurrentPage = page - 1
            if (view == null) return@ErrorListener
            stopAllProgressIndicator()
            showEmptyErrorView()
        }).start()
    }

    /**
     * Sets the count for the given type to zero; the tab badge is hidden only when both the
     * activity and news counts are then zero, and a failed cast of the host activity is logged.
     */
    private fun hideNotificationBadge(notificationType: String) {
        UserSettings.setUnseenPNCount(notificationType, 0)

        val unseenPNCountActivity = UserSettings.getUnseenPNCount("pn_type_activity")
        val unseenPNCountNews = UserSettings.getUnseenPNCount("pn_type_news")

        if (unseenPNCountActivity == 0 && unseenPNCountNews == 0) {
            try {
                (activity as MainActivity).mTabLayout.hideNotifyBadge("Notifications")
            } catch (e: Exception) {
                Timber.e(e, e.message)
            }
        }
    }

    /**
     * The null check lets this run on layouts without a centre progress bar.
     */
    private fun showProgressBar(show: Boolean) {
        if (view!!.findViewById<android.widget.ProgressBar>(R.id.progressBarCenter) != null) {
            view!!.findViewById<android.widget.ProgressBar>(R.id.progressBarCenter).visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        }
    }

    /**
     * Each of these three helpers shows one panel and hides the other two, so at most one panel is
     * visible.
     */
    private fun showEmptyView() {
        view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyLayout).visibility = android.view.View.VISIBLE
        view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyErrorView).visibility = android.view.View.GONE
        view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyLoginView).visibility = android.view.View.GONE
    }

    private fun showEmptyErrorView() {
        view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyErrorView).visibility = android.view.View.VISIBLE
        view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyLayout).visibility = android.view.View.GONE
        view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyLoginView).visibility = android.view.View.GONE
    }

    private fun showEmptyLoginView() {
        view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyLoginView).visibility = android.view.View.VISIBLE
        view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyErrorView).visibility = android.view.View.GONE
        view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyLayout).visibility = android.view.View.GONE
    }

    /**
     * Does nothing unless all three panels exist in the layout.
     */
    private fun hideAllEmptyView() {
        if (view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyLoginView) != null && view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyErrorView) != null && view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyLayout) != null) {
            view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyLoginView).visibility = android.view.View.GONE
            view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyErrorView).visibility = android.view.View.GONE
            view!!.findViewById<android.widget.LinearLayout>(R.id.mEmptyLayout).visibility = android.view.View.GONE
        }
    }

    /**
     * Stops the swipe, centre and footer spinners; this is the only place isLoading becomes false,
     * which lets onScroll request pages again.
     */
    private fun stopAllProgressIndicator() {
        if (view!!.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.mSwipeRefreshLayout) != null) {
            view!!.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
        }
        showProgressBar(false)
        isLoading = false

        mFooterProgressBar?.visibility = android.view.View.GONE
    }

    /**
     * The redraw is posted to the list's message queue, so it runs on a later pass of the UI loop,
     * after the current work finishes.
     */
    fun invalidate() {
        view!!.findViewById<android.widget.ListView>(R.id.mListView).post {
            view!!.findViewById<android.widget.ListView>(R.id.mListView).invalidate()
        }
    }
}
