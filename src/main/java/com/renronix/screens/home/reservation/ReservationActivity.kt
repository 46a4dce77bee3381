/*
 * Shows a paged list of shops for the user's chosen location, loading pages from the server and
 * appending them to a list adapter. onCreate wires pull-to-refresh, a retry button and an
 * endless-scroll listener, and each of them calls fetchReservation with a page number.
 * fetchReservation picks a city, state or country request from UserSettings and sends replies to
 * handleResponse and failures to handleError. The fields mCurrentPage, isLoading and hasNextPage
 * are shared by these callbacks: the page and the loading flag are set before a request,
 * hasNextPage is set by each reply, and the loading flag is cleared once the reply or failure is
 * handled.
 */
package com.renronix.screens.home.reservation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.android.volley.VolleyError
import com.renronix.R
import com.renronix.adapters.CurationListAdapter
import com.renronix.models.Shop
import com.renronix.networking.ApiRequest
import com.renronix.networking.ShopAPI
import com.renronix.screens.MainActivity
import com.renronix.utils.LocationUtils
import com.renronix.utils.UserSettings
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class ReservationActivity : AppCompatActivity() {

    /**
     * Last page requested. It is set before each request and stepped back by one on failure, so
     * the retry button's mCurrentPage + 1 asks for the failed page again. For example, page 3
     * fails, this becomes 2, and retry requests 3. A failed page 1 gives 0, and retry requests
     * page 1.
     */
    private var mCurrentPage: Int = 1
    private var mAdapter: CurationListAdapter? = null
    /**
     * Shops received since the last page-1 request, which clears it. Its size decides whether the
     * empty panel is shown.
     */
    private val mShops: MutableList<Shop> = ArrayList()
    private val mObjects: MutableList<Any> = ArrayList()
    /**
     * Stops the scroll listener from starting a second request while one is in flight.
     */
    private var isLoading = false

    /**
     * Read from the "has_next_page" field of each reply, defaulting to false. Scrolling loads more
     * only while this is true.
     */
    private var hasNextPage = false

    private var mActivity: Activity? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation)

        val act = this
        mActivity = act

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.title = "Reservation"

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)

        // Clears the adapter's rows before reloading from page 1. fetchReservation(1) clears
        // mShops as well, so both lists restart together.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                mAdapter?.removeAllReservations()
                fetchReservation(1)
            }
        })


        findViewById<Button>(R.id.mRetryButton).setOnClickListener {
            fetchReservation(mCurrentPage + 1)
        }

        mAdapter = CurationListAdapter(act)
        mAdapter?.removeFilterViewModel()

        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter

        // Loads the next page when the user scrolls near the end of the list.
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    val visibleItemCount: Int = linearLayoutManager.childCount
                    val totalItemCount: Int = linearLayoutManager.itemCount

                    val pastVisibleItems: Int = linearLayoutManager.findFirstVisibleItemPosition()

                    if (hasNextPage) {
                        // Fires when the first visible position reaches the number of rows that
                        // are off screen. For example, with 20 rows and 6 visible, a first visible
                        // position of 14 gives 14 >= 14, so the next page is requested.
                        if (pastVisibleItems >= totalItemCount - visibleItemCount) {
                            if (!isLoading) {
                                fetchReservation(mCurrentPage + 1)
                            }
                        }
                    }
                }
            }
        })

        fetchReservation(1)
    }


    /**
     * Page 1 shows the centred progress bar and clears mShops. Later pages add a spinner row to
     * the adapter instead, so the loaded rows stay visible.
     */
    private fun fetchReservation(page: Int) {
        hideAllEmptyView()

        mCurrentPage = page
        isLoading = true

        if (page == 1) {
            showProgressBar(true)
            mShops.clear()

        } else {
            mAdapter!!.addSpinnerViewModel()
        }
        var req: ApiRequest? = null

        // "none" means no selection. A selected city gives a city request, which also sends the
        // state. Otherwise a selected state gives a state request, and with neither selected the
        // whole country is requested. Together these three branches cover every combination.
        if (UserSettings.getSelectedCity() != "none") {
            req = ShopAPI.ReservationByCity(page, UserSettings.getSelectedState(), UserSettings.getSelectedCity(), object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    // hasNextPage is updated before handleResponse, so the scroll listener sees
                    // the new value once isLoading is cleared.
                    hasNextPage = response.optBoolean("has_next_page", false)
                    handleResponse(response)
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(e: VolleyError) {
                    handleError()
                }
            })

        } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
            req = ShopAPI.ReservationByState(page, UserSettings.getSelectedState(), object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    hasNextPage = response.optBoolean("has_next_page", false)
                    handleResponse(response)
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(e: VolleyError) {
                    handleError()
                }
            })

        } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
            req = ShopAPI.ReservationByCountry(page, object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    hasNextPage = response.optBoolean("has_next_page", false)
                    handleResponse(response)
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(e: VolleyError) {
                    handleError()
                }
            })
        }

        req?.start()
    }


    /**
     * Steps the page back, removes the spinner row and clears the loading flag through
     * stopAllProgressIndicator. It then shows the error panel and enables retry.
     */
    private fun handleError() {
        mCurrentPage -= 1
        mAdapter?.hideSpinnerViewModel()
        stopAllProgressIndicator()
        showEmptyErrorView()
        findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.VISIBLE
        findViewById<Button>(R.id.mRetryButton).isEnabled = true
    }

    /**
     * Each non-null object in the "shops" array becomes a Shop, which is stored in mShops and
     * added to the adapter. Null entries are skipped.
     */
    private fun handleResponse(response: JSONObject) {
        findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE

        Timber.d("Response %s", response)

        val shops: JSONArray? = response.optJSONArray("shops")

        shops?.let {
            val toAddObjects = mutableListOf<Any>()

            var i = 0
            val len = shops.length()
            while (i < len) {
                val obj: JSONObject? = shops.optJSONObject(i)
                if (obj != null) {
                    val shop = Shop(obj)
                    mShops.add(shop)

                    mAdapter!!.addReservation(shop)
                    mAdapter!!.notifyDataSetChanged()
                }
                i++
            }


            // Uses the total across all loaded pages, so an empty later page does not bring up the
            // empty panel when earlier pages had shops.
            if ((mShops.size ?: 0) > 0) {
                hideAllEmptyView()
            } else {
                showEmptyView()
            }


            mObjects.add(toAddObjects)

            isLoading = false
            mAdapter?.hideSpinnerViewModel()
        }

        // Runs whether or not "shops" was present, so the progress indicators, loading flag and
        // retry button are reset after every reply.
        stopAllProgressIndicator()
        findViewById<Button>(R.id.mRetryButton).isEnabled = true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_location_picker, menu)
        return true
    }

    private fun showProgressBar(isShow: Boolean) {
        val progressBarCenter = findViewById<ProgressBar>(R.id.progressBarCenter)
        progressBarCenter.visibility = if (isShow) View.VISIBLE else View.GONE
    }


    /**
     * The message names the most specific selected location, using the same three-way choice as
     * fetchReservation. The error and login panels are hidden so only the empty panel shows.
     */
    private fun showEmptyView() {
        findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.VISIBLE

        if (UserSettings.getSelectedCity() != "none") {
            findViewById<TextView>(R.id.mEmptyTextView).text =
                "No reservation available in " + UserSettings.getSelectedCity()

        } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
            findViewById<TextView>(R.id.mEmptyTextView).text =
                "No reservation available in " + UserSettings.getSelectedState()

        } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
            findViewById<TextView>(R.id.mEmptyTextView).text = "No reservation available in " +
                    LocationUtils.getCountryNameByCode(this, UserSettings.getSelectedCountryCode())
        }

        findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.mEmptyLoginView).visibility = View.GONE
    }


    /**
     * Called at the start of every fetch so no panel from an earlier result stays over the list
     * while loading.
     */
    private fun hideAllEmptyView() {
        findViewById<LinearLayout>(R.id.mEmptyLoginView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE
    }

    /**
     * Also clears isLoading, so after a failure the scroll listener can request again.
     */
    private fun stopAllProgressIndicator() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        showProgressBar(false)
        isLoading = false
    }

    /**
     * Shows the error panel and hides the empty and login panels, so only the error panel is
     * shown.
     */
    private fun showEmptyErrorView() {
        findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.mEmptyLoginView).visibility = View.GONE
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // When this screen is alone in its task, MainActivity is started with
        // FLAG_ACTIVITY_CLEAR_TOP before finishing, so the user lands on the main screen instead
        // of leaving the app.
        if (isTaskRoot) {
            val i = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(i)
            finish()
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The cancel item follows the same route as the back button and reports the event as
            // handled.
            R.id.item_cancel -> {
                if (isTaskRoot) {
                    val i = Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivity(i)
                    finish()
                } else {
                    finish()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Starts this screen from the given activity with no extras. The location comes from
         * UserSettings instead.
         */
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, ReservationActivity::class.java))
        }
    }
}
