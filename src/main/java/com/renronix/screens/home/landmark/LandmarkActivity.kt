/*
 * Shows a grid of landmarks for the selected city, state or country from UserSettings, with paging
 * on scroll, pull-to-refresh and a search box. fetchLandmarks and searchLandmarks each set the
 * page, mark loading, take a new request id and start an ExploreAPI request. Callbacks pass to
 * handleResponse or errorResponse only if no newer request has started since. handleResponse
 * replaces the shared mLandmarks list on page 1 and appends on later pages before the adapter
 * redraws. Both outcomes end in stopAllProgressIndicator, which clears isLoading so the scroll
 * listener can ask for the next page.
 */
package com.renronix.screens.home.landmark

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.android.volley.VolleyError
import com.renronix.R
import com.renronix.adapters.CategoryAdapter
import com.renronix.models.Landmark
import com.renronix.networking.ApiRequest
import com.renronix.networking.ExploreAPI
import com.renronix.screens.MainActivity
import com.renronix.utils.LocationUtils
import com.renronix.utils.SearchUtils
import com.renronix.utils.UserSettings
import com.renronix.widgets.CustomSwipeRefreshLayout
import com.renronix.widgets.HeaderGridView
import org.json.JSONObject
import timber.log.Timber

class LandmarkActivity : AppCompatActivity() {
    companion object {
        /**
         * Starts this screen from any activity; it needs no extras, as everything it loads comes
         * from UserSettings.
         */
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, LandmarkActivity::class.java))
        }
    }

    private lateinit var mActivity: Activity
    /**
     * True from the start of a request until stopAllProgressIndicator; the scroll and refresh
     * listeners check it so they start no request while one is running.
     */
    private var isLoading: Boolean = false
    /**
     * Page of the latest request, starting at 1. handleResponse reads it to choose between
     * clearing and appending, and the scroll listener asks for the page after it.
     */
    private var mCurrentPage: Int = 0
    /**
     * Copied from the last successful response; while false, scrolling to the end loads nothing
     * more.
     */
    private var hasNextPage: Boolean = false
    /**
     * Increases by one for each request started. A callback whose own id no longer matches is
     * ignored, so only the newest request can change the list.
     */
    private var mRequestId: Int = 0

    /**
     * Held by this activity and handed to CategoryAdapter, so changes here show only after
     * notifyDataSetChanged.
     */
    private val mLandmarks: ArrayList<Landmark> = ArrayList()
    private var mFooterProgressBar: ProgressBar? = null
    private var footerView: View? = null
    private var mAdapter: CategoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landmark)
        mActivity = this

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.title = "Landmarks"
        }

        findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull during a running load is ignored. Otherwise it reloads page 1 without the
                // search text, even if the search box holds a query.
                if (isLoading) return
                fetchLandmarks(1)
            }
        })


        showProgressBar(true)
        // Runs before the adapter is set below; the response arrives later through a callback, so
        // mAdapter is set by the time handleResponse uses it.
        fetchLandmarks(1)

        footerView = layoutInflater.inflate(R.layout.footer_progress_bar, null)
        mFooterProgressBar = footerView?.findViewById<ProgressBar>(R.id.progress_bar)
        findViewById<HeaderGridView>(R.id.mGridView).addFooterView(footerView)
        mFooterProgressBar?.visibility = View.GONE
        findViewById<HeaderGridView>(R.id.mGridView).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {

            }

            override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (hasNextPage) {
                    // True once the last rows are on screen. Example: with 20 items, 8 visible and
                    // the first visible at 12, 12 >= 20 - 8, so the next page loads.
                    if (firstVisibleItem >= totalItemCount - visibleItemCount) {
                        if (!isLoading) {
                            val query = findViewById<SearchView>(R.id.searchView).query.toString()
                            // The next page follows whatever the box shows now: a search if it
                            // holds text, otherwise the plain list. capitalize() turns "tower"
                            // into "Tower".
                            if (query.isNotBlank()) searchLandmarks(mCurrentPage + 1, query.capitalize()) else fetchLandmarks(mCurrentPage + 1)
                            mFooterProgressBar?.visibility = View.VISIBLE
                        }
                    }
                }
            }
        })

        mAdapter = CategoryAdapter(mActivity, mLandmarks, 0)
        findViewById<HeaderGridView>(R.id.mGridView).apply {
            adapter = mAdapter
        }

        findViewById<Button>(R.id.mRetryButton).apply {
            setOnClickListener {
                val query = findViewById<SearchView>(R.id.searchView).query.toString()
                // Retries from page 1 whatever the failed page was, with the same search-or-list
                // choice as scrolling.
                if (query.isNotBlank()) searchLandmarks(1, query.capitalize()) else fetchLandmarks(1)
            }
        }

        // With text in the box, gaining focus searches page 1 again. With an empty box, any focus
        // change, gained or lost, reloads the plain list from page 1.
        findViewById<SearchView>(R.id.searchView).setOnQueryTextFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (findViewById<SearchView>(R.id.searchView).query.toString().isNotEmpty()) {
                if (hasFocus) {
                    searchLandmarks(1, findViewById<SearchView>(R.id.searchView).query.toString().capitalize())
                }
            } else {
                fetchLandmarks(1)
            }
        }

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Timber.d("onQueryTextSubmit %s", query)
                // The keyword is saved before the blank check, so blank submissions are saved too.
                SearchUtils.saveSearchKeyword(query)
                if (query.isBlank()) {
                    fetchLandmarks(1)
                } else {
                    searchLandmarks(1, query.capitalize())
                }
                // Returning true marks the submit as handled, so SearchView takes no default
                // action of its own.
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Runs on every keystroke. Each call starts a new request, and the request id
                // check drops the results of the ones it replaces.
                if (newText.isBlank()) {
                    fetchLandmarks(1)
                } else {
                    searchLandmarks(1, newText.capitalize())
                }
                return false
            }
        })

    }

    private fun fetchLandmarks(page: Int) {
        var mRequest: ApiRequest? = null
        mCurrentPage = page
        hideAllEmptyView()
        isLoading = true
        // Captured in each callback below. Example: request 3 is still pending when request 4
        // starts; when 3 answers, mRequestId is 4, so its result is dropped.
        val requestId = ++mRequestId

        // The city test comes first, so a city with a state uses the city request, a state alone
        // uses the state request, and neither uses the country request.
        if (UserSettings.getSelectedCity() != "none") {
            mRequest = ExploreAPI.LandmarkByCity(
                page, UserSettings.getSelectedState(),
                UserSettings.getSelectedCity(), object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        if (requestId == mRequestId) handleResponse(response)
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        if (requestId == mRequestId) errorResponse()
                    }
                })
        } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
            mRequest = ExploreAPI.LandmarkByState(
                page, UserSettings.getSelectedState(),
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        if (requestId == mRequestId) handleResponse(response)
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        if (requestId == mRequestId) errorResponse()
                    }
                })
        } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
            mRequest = ExploreAPI.LandmarkByCountry(
                page, object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        if (requestId == mRequestId) handleResponse(response)
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        if (requestId == mRequestId) errorResponse()
                    }
                })
        }


        // Null only if none of the branches above matched; then no request starts and isLoading
        // stays true.
        mRequest?.start()
    }

    private fun handleResponse(response: JSONObject) {
        findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
        // Read before the array check; optBoolean gives false when the key is missing, which stops
        // further paging.
        hasNextPage = response.optBoolean("has_next_page")
        val jsonLandmark = response.optJSONArray("landmark")
        // Without a "landmark" array, the list and empty views stay as they are, and only the
        // progress indicators are stopped below.
        if (jsonLandmark != null) {
            if (mCurrentPage == 1) {
                // Page 1 replaces the list, so a refresh or a new search does not add to old
                // results; later pages append.
                mLandmarks.clear()
            }
            for (i in 0 until jsonLandmark.length()) {
                val landmarkJson = jsonLandmark.optJSONObject(i)
                val landmark = Landmark(landmarkJson)
                mLandmarks.add(landmark)
            }
            // Checks the whole list, not just this page, so an empty later page keeps the grid
            // showing.
            if (mLandmarks.size > 0) {
                hideAllEmptyView()
            } else {
                showEmptyView()
            }
            mAdapter?.notifyDataSetChanged()
        }
        stopAllProgressIndicator()

    }

    /**
     * Same flow as fetchLandmarks, but calls the search endpoints with the keyword, choosing the
     * scope by the same order of city, state and country tests.
     */
    private fun searchLandmarks(page: Int, searchKeyword: String) {
        var mRequest: ApiRequest? = null

        mCurrentPage = page
        hideAllEmptyView()
        isLoading = true
        // Shares the counter with fetchLandmarks, so a search makes any pending plain fetch stale,
        // and the reverse.
        val requestId = ++mRequestId
        if (UserSettings.getSelectedCity() != "none") {
            mRequest = ExploreAPI.SearchLandmarkByCity(
                page, UserSettings.getSelectedState(),
                UserSettings.getSelectedCity(), searchKeyword, object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        if (requestId == mRequestId) handleResponse(response)
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        if (requestId == mRequestId) errorResponse()
                    }
                })
        } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
            mRequest = ExploreAPI.SearchLandmarkByState(
                page, UserSettings.getSelectedState(), searchKeyword,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        if (requestId == mRequestId) handleResponse(response)
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        if (requestId == mRequestId) errorResponse()

                    }
                })
        } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
            mRequest = ExploreAPI.SearchLandmarkByCountry(
                page, searchKeyword, object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        if (requestId == mRequestId) handleResponse(response)
                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        if (requestId == mRequestId) errorResponse()
                    }
                })
        }

        mRequest?.start()
    }

    /**
     * Called only for the newest request; it shows the error view and enables retry in place of
     * any empty message.
     */
    private fun errorResponse() {
        // A failed later page is requested again on the next scroll.
        if (mCurrentPage > 1) mCurrentPage--
        stopAllProgressIndicator()
        // Also hides the empty and login views, so only the error panel is shown.
        showEmptyErrorView()
        findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.VISIBLE
        findViewById<Button>(R.id.mRetryButton).isEnabled = true
    }

    private fun showProgressBar(show: Boolean) {
        findViewById<ProgressBar>(R.id.progressBarCenter).visibility = if (show) View.VISIBLE else View.GONE
    }

    //Empty View
    private fun showEmptyView() {
        // The message names the narrowest scope chosen, using the same city, state and country
        // order as the requests; the country name comes from the saved country code.
        findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.VISIBLE

        if (UserSettings.getSelectedCity() != "none") {
            findViewById<TextView>(R.id.mEmptyTextView).text = "No landmark available in ${UserSettings.getSelectedCity()}"
        } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
            findViewById<TextView>(R.id.mEmptyTextView).text = "No landmark available in ${UserSettings.getSelectedState()}"
        } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
            findViewById<TextView>(R.id.mEmptyTextView).text = "No landmark available in ${LocationUtils.getCountryNameByCode(this, UserSettings.getSelectedCountryCode())}"
        }

        findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.mEmptyLoginView).visibility = View.GONE
    }

    /**
     * Called at the start of every request, so no empty or error message stays up while a new page
     * loads.
     */
    private fun hideAllEmptyView() {
        findViewById<LinearLayout>(R.id.mEmptyLoginView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE
    }

    /**
     * Ends every kind of loading indicator, whichever one started it: the swipe spinner, the
     * centre bar and the grid footer bar. It also clears isLoading, which allows the next request.
     */
    private fun stopAllProgressIndicator() {

        findViewById<CustomSwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
        showProgressBar(false)
        mFooterProgressBar?.visibility = View.GONE
        isLoading = false
    }

    private fun showEmptyErrorView() {
        findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.mEmptyLoginView).visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // menu_location_picker supplies the item_cancel action handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_location_picker, menu)
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // When this is the only activity in its task, MainActivity is started before finishing, so
        // leaving this screen does not close the app's task.
        if (isTaskRoot) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return if (item.itemId == R.id.item_cancel) {
            if (isTaskRoot) {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            } else {
                finish()
            }
            true
        } else super.onOptionsItemSelected(item)
    }
}
