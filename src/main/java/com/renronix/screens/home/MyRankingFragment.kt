/*
 * Shows the signed-in user's own ranking entry in a list, loading it from the user API on first
 * display, on swipe, on retry and on event-bus messages. onViewCreated wires the list, adapter,
 * retry button and swipe listener, starts the first fetch and registers for events, and
 * onDestroyView unregisters. Every path ends in fetchUser, which either shows the login view for
 * anonymous users or requests the user record and hands it to the adapter. The request callbacks
 * share isLoading and mUser: the flag blocks overlapping swipe refreshes, and mUser decides
 * whether a failure replaces the list with the error view.
 */
package com.renronix.screens.home

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.MyRankingAdapter
import com.renronix.events.AppEvents
import com.renronix.events.SubmissionEvents
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.utils.UserSettings

import kotlinx.android.synthetic.main.fragment_my_ranking.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

import timber.log.Timber

class MyRankingFragment : Fragment() {

    private lateinit var myRankingAdapter: MyRankingAdapter
    private var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * Holds the last successfully parsed user. It is null until the first success and again after
     * reloadData, and the error listener checks it so a failed refresh keeps an entry that is
     * already shown.
     */
    private var mUser: User? = null

    private var currentPage = 1
    /**
     * True from the start of a request until either listener runs; only the swipe listener reads
     * it.
     */
    private var isLoading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_my_ranking, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefresh = view!!.findViewById(R.id.swipeRefresh)

        // ========================================================
        // Set up the RecyclerView related references and listeners
        // ========================================================
        mRecyclerView.setHasFixedSize(true)
        val mLayoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity, RecyclerView.VERTICAL
                , false)
        mRecyclerView.layoutManager = mLayoutManager

        // Set up the adapter
        myRankingAdapter = MyRankingAdapter(activity!!)
        mRecyclerView.adapter = myRankingAdapter

        mRetryButton.setOnClickListener {
            // The spinner is put back before refetching because the error path cleared the
            // adapter.
            myRankingAdapter.addSpinner()
            fetchUser(1)
        }

        // Initial data fetching call
        fetchUser(1)

        // Register to event bus
        EventBus.getDefault().register(this)

        // Swipe Refresh
        swipeRefresh!!.setOnRefreshListener {
            // A swipe during a running request starts no second request.
            if (isLoading) return@setOnRefreshListener
            fetchUser(1)
        }
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * Fetches the current user from the api and hands it to the adapter.
     * Anonymous users are shown the login view instead.
     *
     * @param page Page to remember as the current one.
     */
    private fun fetchUser(page: Int) {

        // Anonymous users get the login view instead of their ranking
        if (UserSettings.isAnonymousUser()) {
            myRankingAdapter.showLoginView()
            // No request runs for anonymous users, so the refresh indicator is stopped here.
            swipeRefresh?.isRefreshing = false
            return
        }

        isLoading = true
        currentPage = page

        // Hidden before each attempt, so it shows again only if this attempt fails while no user
        // is held.
        mEmptyErrorView?.visibility = View.GONE

        UserAPI.Show(
                UserSettings.getUserId(),
                Response.Listener<JSONObject> { response ->
                    Timber.d("Success: $response")
                    isLoading = false
                    swipeRefresh?.isRefreshing = false

                    // A null response clears the loading state but leaves the adapter and mUser
                    // unchanged.
                    if (response == null) {
                        return@Listener
                    }

                    mUser = User(response)
                    mUser?.let { myRankingAdapter.addUser(it) }
                },
                Response.ErrorListener {
                    isLoading = false
                    swipeRefresh?.isRefreshing = false

                    // The list is cleared and the error view shown only when nothing has loaded
                    // yet; otherwise the earlier user stays visible.
                    if (mUser == null) {
                        myRankingAdapter.clearAll()
                        mEmptyErrorView?.visibility = View.VISIBLE
                    }
                })
                .start()
    }

    /**
     * Drops the current entry and mUser first, so the list shows a spinner and a failure shows the
     * error view instead of stale data.
     */
    private fun reloadData() {
        //clear items
        myRankingAdapter.clearAll()
        mUser = null
        //add spinner
        myRankingAdapter.addSpinner()
        //reload data
        fetchUser(1)
    }

    /**
     * A country change and earned points both trigger a full reload.
     */
    @Subscribe
    fun onEventMainThread(event: AppEvents.SelectedCountryChanged) {
        Timber.d("Ranking Country changed. Refreshing my ranking...")
        reloadData()
    }

    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.PointsEarned) {
        reloadData()
    }
}
