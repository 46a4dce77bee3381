/*
 * Shows a leaderboard of users in a RecyclerView, fetched from one of two ranking requests chosen
 * by the type string passed through newInstance. fetchUsers is the single loading path: it sets
 * isLoading, hides the empty and error views and starts the request, and the request's listeners
 * clear isLoading, stop the swipe spinner and hand parsed User objects to rankingAdapter. The
 * first load, pull-to-refresh, the retry button, scrolling near the end, and EventBus events for a
 * country change or earned points all lead into fetchUsers. The EventBus registration made in
 * onViewCreated is undone in onDestroy.
 */
package com.renronix.screens.home

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.RankingAdapter
import com.renronix.events.AppEvents
import com.renronix.events.SubmissionEvents
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.utils.LocationUtils
import com.renronix.utils.UserSettings

import kotlinx.android.synthetic.main.fragment_ranking.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

import timber.log.Timber

class RankingFragment : Fragment() {
    /**
     * Holds only the users from the latest non-empty response, because each response clears it
     * first; the error listener checks whether it is empty to decide whether to show the error
     * view.
     */
    private val mUsers = ArrayList<User>()
    /**
     * Defaults to the all-time ranking and is overwritten from the arguments in onViewCreated.
     */
    private var selectedType = "type_all_time"
    private var currentPage = 1
    /**
     * Must be true for the scroll listener to request another page.
     */
    private var hasNextPage = false
    /**
     * Set by fetchUsers and cleared by either listener; while it is true, scroll paging and
     * pull-to-refresh start no new request.
     */
    private var isLoading = false
    lateinit var rankingAdapter: RankingAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ranking, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The default applies when the arguments lack the key, so the list then falls back to the
        // all-time ranking.
        this.selectedType = this.arguments.getString(RANKING_TYPE, "type_all_time")
        recyclerView.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        rankingAdapter = RankingAdapter(this.activity, this.selectedType)
        recyclerView.adapter = rankingAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward or zero scroll deltas are considered, so scrolling up never
                // triggers paging.
                if (dy >= 0) {
                    // Check for scroll down
                    if (!isLoading) {
                        val visibleItemCount = recyclerView.childCount
                        val totalItemCount = layoutManager.itemCount
                        val pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                        // Fires when the items past the visible ones number no more than the first
                        // visible position plus one; for example, 20 items with 8 on screen and
                        // the first visible at 11 gives 12 <= 12, so the next page is requested.
                        if (hasNextPage && (totalItemCount - visibleItemCount) <= (pastVisiblesItems + 1)) {
                            Timber.d("Load next page")

                            // The spinner row is added before the request so the end of the list
                            // shows progress.
                            rankingAdapter.addSpinner()
                            fetchUsers(currentPage + 1)
                        }
                    }
                }
            }
        })

        fetchUsers(1)

        // Guarded because EventBus throws when an already registered subscriber registers again,
        // and onViewCreated can run again on the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        mSwipeRefreshLayout.setOnRefreshListener {
            // A pull during an ongoing request is ignored so two responses cannot feed the list at
            // once.
            if (isLoading) {
                return@setOnRefreshListener
            }

            fetchUsers(1)
        }

        mRetryButton.setOnClickListener {
            fetchUsers(1)
        }

        // The empty-state text names the selected country; reloadData rewrites it after a country
        // change.
        mEmptyTextView.setText("Start contribute something\nand be a top leader board\nin ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}")
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onViewCreated; without it the bus would keep delivering
        // events to this destroyed fragment.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Records the requested page before the response arrives, so the next scroll-triggered call
     * asks for the page after it; only the two known type strings start a request.
     */
    private fun fetchUsers(page: Int) {
        isLoading = true
        this.currentPage = page

        // The synthetic view lookups can yield null once the layout is gone, which can happen
        // while a request is still pending, so every view access here and in the listeners is
        // null-checked.
        if (mEmptyLayout != null) {
            mEmptyLayout.visibility = View.GONE
        }
        if (mEmptyErrorView != null) {
            mEmptyErrorView.visibility = View.GONE
        }

        // The two branches differ only in which UserAPI request they build; their success and
        // error listeners are the same.
        if (this.selectedType == "type_all_time") {
            val api = UserAPI.AllTimeRanking(
                UserSettings.getUserId(),
                UserSettings.getSelectedCountryCode(),
                Response.Listener<JSONObject> { response ->
                    Timber.d("Success: $response")
                    isLoading = false

                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.isRefreshing = false
                    }

                    // Page 1 replaces the rows so a refresh or reload does not append to old ones,
                    // while later pages append.
                    if (page == 1) {
                        rankingAdapter.clearAll()
                    }

                    // A response without this array changes nothing beyond the page-1 clear above
                    // and shows no empty view.
                    val jsonArray = response.optJSONArray("array")
                    if (jsonArray != null) {
                        mUsers.clear()

                        val jsonList = MutableList(jsonArray.length()) { jsonArray.optJSONObject(it) }
                        val parsedUsers = jsonList.map { User(it) }

                        if (parsedUsers.isNotEmpty()) {
                            mUsers.addAll(parsedUsers)
                            rankingAdapter.addUsers(parsedUsers)
                        } else {
                            // An empty batch clears every row, including rows from earlier pages,
                            // and then shows the empty layout.
                            rankingAdapter.clearAll()

                            if (mEmptyLayout != null) {
                                mEmptyLayout.visibility = View.VISIBLE
                            }
                        }
                    }
                },
                Response.ErrorListener { e ->
                    isLoading = false

                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.isRefreshing = false
                    }

                    // The error view appears only when no users are held, so a failed refresh over
                    // a loaded list leaves the list visible.
                    if (mUsers.size == 0) {
                        if (mEmptyErrorView != null) {
                            mEmptyErrorView.visibility = View.VISIBLE
                        }
                    }
                })
            api.start()
        } else if (this.selectedType == "type_this_month") {
            val api = UserAPI.ThisMonthRanking(
                UserSettings.getUserId(),
                UserSettings.getSelectedCountryCode(),
                Response.Listener<JSONObject> { response ->
                    Timber.d("Success: $response")
                    isLoading = false

                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.isRefreshing = false
                    }

                    if (page == 1) {
                        rankingAdapter.clearAll()
                    }

                    val jsonArray = response.optJSONArray("array")
                    if (jsonArray != null) {
                        mUsers.clear()

                        val jsonList = MutableList(jsonArray.length()) { jsonArray.optJSONObject(it) }
                        val parsedUsers = jsonList.map { User(it) }

                        if (parsedUsers.isNotEmpty()) {
                            mUsers.addAll(parsedUsers)
                            rankingAdapter.addUsers(parsedUsers)
                        } else {
                            rankingAdapter.clearAll()

                            if (mEmptyLayout != null) {
                                mEmptyLayout.visibility = View.VISIBLE
                            }
                        }
                    }
                },
                Response.ErrorListener { e ->
                    isLoading = false

                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.isRefreshing = false
                    }

                    if (mUsers.size == 0) {
                        if (mEmptyErrorView != null) {
                            mEmptyErrorView.visibility = View.VISIBLE
                        }
                    }
                })
            api.start()
        }
    }

    /**
     * Rebuilds from scratch: clears the rows, shows a spinner, updates the country name in the
     * empty text, then requests page 1.
     */
    private fun reloadData() {
        rankingAdapter.clearAll()
        rankingAdapter.addSpinner()

        if (mEmptyTextView != null) {
            mEmptyTextView.setText("Start contribute something\nand be a top leader board\nin ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}")
        }

        fetchUsers(1)
    }

    ////////////////////////////////////////////////////////
    // Events /////////////////////////////////////////////
    //////////////////////////////////////////////////////
    @Subscribe
    fun onEventMainThread(event: AppEvents.SelectedCountryChanged) {
        Timber.d("Ranking Country changed. Refreshing ranking...")

        // A new country changes both the ranking and the wording of the empty state.
        reloadData()
    }

    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.PointsEarned) {
        // Earned points can change the ranking, so the list is reloaded from page 1.
        reloadData()
    }

    ////////////////////////////////////////////////////////
    // Companion object ///////////////////////////////////
    //////////////////////////////////////////////////////
    companion object {
        private const val RANKING_TYPE = "ranking_type"

        /**
         * Passes the type through the arguments so the framework can restore it when it recreates
         * the fragment; fetchUsers acts only on type_all_time and type_this_month.
         */
        fun newInstance(rankingType: String): RankingFragment {
            val f = RankingFragment()

            val b = Bundle()
            b.putString(RANKING_TYPE, rankingType)

            f.arguments = b

            return f
        }
    }
}
