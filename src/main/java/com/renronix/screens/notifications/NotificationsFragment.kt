/*
 * Shows notifications in a two-tab pager, with Activities first and News second. The pager is
 * built only when lazyLoad runs, either from the LazyFragment base or directly from onViewCreated.
 * onViewCreated calls it directly when a push notification set notificationIdToOpen or
 * notificationType before the view existed. After the pager is built, the type picks the starting
 * tab and a pending id is fetched and opened. Later calls to setPageAndRefresh reuse mAdapter and
 * mTabLayout to switch tabs and reload the chosen page.
 */
package com.renronix.screens.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.android.volley.Response
import com.google.android.material.tabs.TabLayout
import com.renronix.R
import com.renronix.adapters.CommonPagerAdapter
import com.renronix.models.Notification
import com.renronix.networking.UserAPI
import com.renronix.utils.UserSettings
import com.renronix.widgets.LazyFragment

import org.json.JSONObject

class NotificationsFragment : LazyFragment() {
    private var mViewPager: ViewPager? = null
    private var mTabLayout: TabLayout? = null
    private var mAdapter: CommonPagerAdapter? = null

    /* For push notifications */
    var notificationIdToOpen: String? = null
    /**
     * Only "pn_type_activity" and "pn_type_news" select a tab; any other value leaves the default
     * tab.
     */
    var notificationType: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* Set background color */
        val toolbar = view.findViewById<View>(R.id.toolbar) as Toolbar
        // Admin users get a black toolbar, everyone else the primary color.
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, if (UserSettings.isAdmin()) R.color.black else R.color.primary))

        /* Setup toolbar */
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar.title = "Notifications"

        /* Init fields */
        mViewPager = view.findViewById(R.id.view_pager_notifications)
        // With only two pages, a limit of 1 keeps both list fragments alive while either is shown.
        mViewPager?.offscreenPageLimit = 1
        mTabLayout = view.findViewById(R.id.tab_layout_notifications)

        /* Push notification handling */
        if (notificationIdToOpen != null) {
            // This has to run first, because openNotificationOnLoad returns early while mAdapter
            // is still null.
            lazyLoad()
            /* Once fragment is created and lazily loaded, we'll call this to open the notification */
            openNotificationOnLoad()
        }
        // A type without an id still builds the pager, so setupViewPager can select the matching
        // tab.
        if (notificationType != null) {
            lazyLoad()
        }
    }

    /* Sets up the view pager when the fragment is lazily loaded */
    override fun lazyLoad() = setupViewPager(mViewPager, mTabLayout)

    private fun setupViewPager(viewPager: ViewPager?, tabLayout: TabLayout?) {
        /* Set up adapter and add fragments to it */
        mAdapter = CommonPagerAdapter(childFragmentManager)
        // The order of these calls sets tab indices 0 and 1, which the type checks below and
        // setPageAndRefresh rely on.
        mAdapter?.addFragment(NotificationResultsFragment.newInstance(NotificationResultsFragment.ACTIVITY), "Activities")
        mAdapter?.addFragment(NotificationResultsFragment.newInstance(NotificationResultsFragment.NEWS), "News")

        /* Attach adapter */
        if (viewPager != null && tabLayout != null) {
            viewPager.adapter = mAdapter

            /* Connect tab layout with view pager */
            tabLayout.setupWithViewPager(viewPager)
        }

        /* If notification type is set, then set page */
        if (notificationType != null) {
            when {
                notificationType == "pn_type_activity" -> {
                    mTabLayout?.getTabAt(0)?.apply {
                        select()
                    }
                }
                notificationType == "pn_type_news" -> {
                    mTabLayout?.getTabAt(1)?.apply {
                        select()
                    }
                }
                else -> null
            }
        }
    }

    /* Set the page viewed and refresh the fragment data */
    fun setPageAndRefresh(notificationType: String) {
        // For example, "pn_type_news" with an adapter selects tab 1, takes fragment 1 and
        // refreshes it. Any other string, or no adapter yet, gives null and nothing is fetched.
        val page = if (notificationType == "pn_type_news" && mAdapter != null) {
            /* News */
            mTabLayout?.getTabAt(1)?.apply {
                select()
            }

            mAdapter?.getFragment(1) as NotificationResultsFragment
        } else if (notificationType == "pn_type_activity" && mAdapter != null) {
            /* Activities */
            mTabLayout?.getTabAt(0)?.apply {
                select()
            }

            mAdapter?.getFragment(0) as NotificationResultsFragment
        } else {
            null
        }

        /* Refresh data */
        page?.startFetchingData(1)
    }

    /* Fetches the notification with the pending id and opens it */
    fun openNotificationOnLoad() {
        // Without the pager there is nothing to open on top of, so the pending id is kept for a
        // later call.
        if (mAdapter == null) {
            return
        }

        // On success the JSON response becomes a Notification that opens its own screen. Errors
        // are ignored silently.
        val request = UserAPI.NotificationShow(notificationIdToOpen, true, Response.Listener<JSONObject> { response: JSONObject ->
            val notification: Notification = Notification(response)
            notification.openActivity(activity)
        }, Response.ErrorListener {

        })
        request.start()

        // The id is cleared as soon as the request starts, without waiting for a response, so a
        // later view creation won't fetch it again.
        notificationIdToOpen = null
    }
}
