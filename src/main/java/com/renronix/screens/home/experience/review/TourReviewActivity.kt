/*
 * Lists the reviews of one tour in a paged RecyclerView. Each page comes from TourAPI.ReviewShow,
 * and its parsed TourReview items are appended to a CurationListAdapter. The tour id comes either
 * from a serialized Tour extra or from tour_id and review_id extras, matching the two open methods
 * in the companion. Page 1 is requested on create, on pull-to-refresh and on retry. Scrolling near
 * the end requests mCurrentPage + 1 while the last response reported has_next_page. The isLoading
 * flag stops a second request from starting while one is still running.
 */
package com.renronix.screens.home.experience.review

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.renronix.R
import com.renronix.adapters.CurationListAdapter
import com.renronix.models.Tour
import com.renronix.models.TourReview
import com.renronix.networking.TourAPI
import com.renronix.screens.home.experience.TourDetailsActivity
import com.renronix.utils.LocationUtils
import com.renronix.utils.UserSettings

import org.json.JSONArray
import org.json.JSONObject

class TourReviewActivity : AppCompatActivity() {
    private var mActivity: Activity? = null
    private var mTour: Tour? = null
    /**
     * Set only when the screen is opened by ids; once a review with this id arrives, the list
     * scrolls to it.
     */
    private var reviewId: String? = null
    private var tourId: String? = null
    /**
     * The page most recently requested; the scroll listener asks for the page after this one.
     */
    private var mCurrentPage = 1
    private var isLoading = false
    /**
     * Taken from has_next_page in each successful response; it stays false until the first
     * response, so no further page is requested before then.
     */
    private var hasNextPage = false
    private var mAdapter: CurationListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tour_review)
        mActivity = this

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        setTitle("Reviews")

        if (intent != null) {
            val extra = intent.getStringExtra("tour")
            // A Tour extra takes precedence; tour_id and review_id are read only when it is
            // absent, so reviewId stays null when the screen is opened with a Tour.
            if (extra != null) {
                mTour = Tour.toObject(extra)
                tourId = mTour!!.id.toString()
            } else {
                tourId = intent.getStringExtra("tour_id")
                reviewId = intent.getStringExtra("review_id")
            }
        }

        //Swipe Refresh
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            // A pull-to-refresh during a running request is ignored, so the list is not cleared
            // under that request.
            if (isLoading) {
                return@setOnRefreshListener
            }

            if (mAdapter != null) {
                // Clearing first keeps the reloaded page 1 from being appended after the reviews
                // already shown.
                mAdapter!!.removeAllReviewItems()
            }
            fetchReview(1)
        }

        findViewById<Button>(R.id.mRetryButton).setOnClickListener {
            mAdapter?.removeAllReviewItems()
            fetchReview(1)
        }

        //View
        showProgressBar(true)

        //Recycle View
        mAdapter = CurationListAdapter(mActivity)
        mAdapter?.removeFilterViewModel()
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter

        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) {
                    // scrolling down

                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                    if (hasNextPage)
                    {
                        // True once the first visible row is within one screenful of the end; with
                        // 20 items and 6 visible, it fires when the first visible position reaches
                        // 14.
                        if (firstVisibleItemPosition >= (totalItemCount - visibleItemCount)) {
                            if (!isLoading) {
                                //Fetch more pagination
                                fetchReview(mCurrentPage + 1)
                            }
                        }
                    }
                }
            }
        })

        //Fetch
        fetchReview(1)
    }

    /**
     * Requests one page and appends its reviews. Page 1 is treated as a fresh load, and callers
     * clear the adapter themselves first. A later page shows a spinner row at the end of the list
     * while it loads. tourId and the stored user id must both parse as integers, or
     * Integer.parseInt throws before the request starts.
     */
    private fun fetchReview(page: Int) {
        hideAllEmptyView()
        // mCurrentPage and isLoading are set before the call starts, so scroll events during the
        // call neither request the page again nor skip ahead.
        mCurrentPage = page
        isLoading = true
        //starts section bottom spinner
        if (page != 1) {
            mAdapter?.addSpinnerViewModel()
        }

        //create callback
        val successCallback = Response.Listener { response: JSONObject ->
            //parse response to review model list
            hasNextPage = response.optBoolean("has_next_page", false)
            // When review_tour is missing, nothing is added; only the progress indicators are
            // stopped and the retry button is enabled below.
            val jsonArray: JSONArray? = response.optJSONArray("review_tour")
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    val curatorItem = jsonArray.optJSONObject(i)
                    val review = TourReview(curatorItem)

                    //add to recycleView
                    mAdapter?.addReview(review)
                    mAdapter?.notifyDataSetChanged()

                    //scroll to item detail
                    if (reviewId != null) {
                        // reviewId is parsed for every item, so it must hold a decimal integer or
                        // parseInt throws.
                        if (review.id == Integer.parseInt(reviewId!!)) {
                            findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(i)
                        }
                    }
                }

                // The empty state is decided only for page 1; an empty later page leaves the
                // existing list as it was.
                if (page == 1) {

                    //show view
                    if (jsonArray.length() > 0) {
                        hideAllEmptyView()
                    } else {
                        showEmptyView()
                    }
                }
                isLoading = false

                //hide spinner
                if (page != 1) {
                    mAdapter?.hideSpinnerViewModel()
                }
            }
            // Runs whether or not review_tour was present; it clears the refresh spinner, the
            // centre progress bar and isLoading.
            stopAllProgressIndicator()

            val retryButton = findViewById<Button>(R.id.mRetryButton)
            retryButton.isEnabled = true
        }

        //create error callback
        val errorCallback = Response.ErrorListener {
            // A failed page is requested again on the next scroll.
            mCurrentPage = page - 1
            // The spinner row is only added for pages after 1, so it is only removed for those
            // pages.
            if (page != 1) {
                mAdapter?.hideSpinnerViewModel()
            }
            // Also clears isLoading through stopAllProgressIndicator, which lets retry, refresh
            // and scroll paging request again.
            handleError()
        }

        //start call
        TourAPI.ReviewShow(
                Integer.parseInt(tourId!!),
                Integer.parseInt(UserSettings.getUserId()),
                page,
                successCallback, errorCallback).start()
    }

    // Shows the error view and re-enables the retry button.
    private fun handleError() {
        //stop progress indicators
        stopAllProgressIndicator()

        //empty error view
        showEmptyErrorView()

        val layout = findViewById<LinearLayout>(R.id.mEmptyErrorView)
        layout.visibility = View.VISIBLE

        val retryButton = findViewById<Button>(R.id.mRetryButton)
        retryButton.isEnabled = true
    }

    private fun showProgressBar(show: Boolean) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBarCenter)
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showEmptyView() {
        //show empty view
        val layout = findViewById<LinearLayout>(R.id.mEmptyLayout)
        layout.visibility = View.VISIBLE

        //set text label
        if (UserSettings.getSelectedCity() != "none") {
            val textView = findViewById<TextView>(R.id.mEmptyTextView)
            textView.text = "No experiences tour available in ${UserSettings.getSelectedCity()}"
        } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
            val textView = findViewById<TextView>(R.id.mEmptyTextView)
            textView.text = "No experiences tour available in ${UserSettings.getSelectedState()}"
        } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
            val textView = findViewById<TextView>(R.id.mEmptyTextView)
            textView.text = "No experiences tour available in ${LocationUtils.getCountryNameByCode(this, UserSettings.getSelectedCountryCode())}"
        }

        // The empty, error and login layouts are shown one at a time, so showing this one hides
        // the other two.
        val errorview = findViewById<LinearLayout>(R.id.mEmptyErrorView)
        errorview.visibility = View.GONE

        val loginView = findViewById<LinearLayout>(R.id.mEmptyLoginView)
        loginView.visibility = View.GONE
    }

    /**
     * Called at the start of every fetch, so an earlier empty, error or login view does not stay
     * over new results.
     */
    private fun hideAllEmptyView() {
        val loginView = findViewById<LinearLayout>(R.id.mEmptyLoginView)
        loginView.visibility = View.GONE

        val errorview = findViewById<LinearLayout>(R.id.mEmptyErrorView)
        errorview.visibility = View.GONE

        val layout = findViewById<LinearLayout>(R.id.mEmptyLayout)
        layout.visibility = View.GONE
    }

    /**
     * Shared by the success and error paths; clearing isLoading here allows the next refresh,
     * retry or page request.
     */
    private fun stopAllProgressIndicator() {
        //hide indicator
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.isRefreshing = false
        showProgressBar(false)

        isLoading = false
    }

    /**
     * Shows the error layout and hides the other two empty-state layouts, keeping only one of the
     * three visible.
     */
    private fun showEmptyErrorView() {
        //empty error view
        val layout = findViewById<LinearLayout>(R.id.mEmptyErrorView)
        layout.visibility = View.VISIBLE

        //hide empty view
        val emptyLayout = findViewById<LinearLayout>(R.id.mEmptyLayout)
        emptyLayout.visibility = View.GONE

        //hide login view
        val loginView = findViewById<LinearLayout>(R.id.mEmptyLoginView)
        loginView.visibility = View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                //handle back
                if (isTaskRoot) {
                    val upIntent = Intent(this, TourDetailsActivity::class.java)
                    upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(upIntent)
                    finish()
                } else {
                    finish()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Passes the whole tour serialized with Tour.toString, which onCreate reads back with
         * Tour.toObject.
         */
        fun open(activity: Activity, tour: Tour) {
            val intent = Intent(activity, TourReviewActivity::class.java)
            intent.putExtra("tour", Tour.toString(tour))
            activity.startActivity(intent)
        }

        /**
         * Opens by ids only; both must be numeric strings, and reviewId makes the list scroll to
         * that review once it loads.
         */
        fun open(context: Context, reviewId: String, tourId: String) {
            //launch review tour
            val intent = Intent(context, TourReviewActivity::class.java)
            intent.putExtra("review_id", reviewId)
            intent.putExtra("tour_id", tourId)
            context.startActivity(intent)
        }
    }
}
