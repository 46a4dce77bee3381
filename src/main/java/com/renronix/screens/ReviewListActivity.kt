/*
 * Shows a shop's reviews in a list that loads more pages as the user scrolls, ten reviews per
 * request. onCreate reads the shop id and name from the intent that openActivity builds, closes
 * the screen when the id is 0, and otherwise sets up the footer spinner and the adapter over
 * mReviews before requesting page 1. onScroll asks for the next page when the end of the list is
 * on screen, the last reply said more pages exist, and no request is running. isLoading is set
 * when a request starts and cleared by hideActiveUI, which keeps two requests from running at
 * once. The ReviewListener callbacks edit or remove entries in mReviews by index and then refresh
 * the adapter.
 */
package com.renronix.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.ReviewAdapter
import com.renronix.listeners.ReviewListener
import com.renronix.models.Review
import com.renronix.models.Shop
import com.renronix.models.User
import com.renronix.networking.ShopAPI
import com.renronix.utils.UserSettings

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_review_list.*

import org.json.JSONObject

import timber.log.Timber

class ReviewListActivity : AppCompatActivity(), ReviewListener, AbsListView.OnScrollListener {
    private var shopId: Int = 0
    private var mAppUserId: String? = null
    private val mReviews = ArrayList<Review>()
    private var mFooterProgressBar: ProgressBar? = null
    private var mAdapter: ReviewAdapter? = null
    private var isLoading = false
    private var mCurrentPage = 0
    private var hasNextPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_list)
        mAppUserId = UserSettings.getUserId()

        shopId = intent.getIntExtra("shopId", 0)
        val shopName = intent.getStringExtra("shopName")
        if (shopId != 0) {
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.title = "Reviews for $shopName"
            }

            // The footer is added before the adapter is set, which older ListView versions
            // require.
            val footerView = LayoutInflater.from(this).inflate(R.layout.footer_progress_bar, null)
            mFooterProgressBar = footerView.findViewById<View>(R.id.progress_bar) as ProgressBar
            mListView.addFooterView(footerView)
            mListView.setOnScrollListener(this)

            mAdapter = ReviewAdapter(this, mReviews, this)
            mListView.adapter = mAdapter
            fetchShopReviews(1)
        } else {
            Timber.d("Error opening review list")
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val fragmentManager = supportFragmentManager
        val id = item.itemId
        if (id == android.R.id.home) {
            // The Up button pops a fragment if the back stack has one, and otherwise closes the
            // screen.
            if (fragmentManager.backStackEntryCount == 0) {
                this.finish()
            } else {
                fragmentManager.popBackStack()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun fetchShopReviews(page: Int) {
        // mCurrentPage advances when the request starts and steps back if it fails.
        mCurrentPage = page
        isLoading = true
        progressBarCenter.visibility = View.VISIBLE

        val reviewsAPI = ShopAPI.Reviews(shopId.toString(), mAppUserId, page, 10, Response.Listener<JSONObject> { response ->
            hasNextPage = response.optBoolean("has_next_page", false)
            val jsonArray = response.optJSONArray("reviews")
            if (jsonArray != null) {
                // Page 1 replaces the list instead of adding to it, so loading the first page
                // again does not duplicate reviews.
                if (page == 1) {
                    mReviews.clear()
                }

                for (i in 0 until jsonArray.length()) {
                    val review = Review(jsonArray.optJSONObject(i))
                    mReviews.add(review)
                }
                mAdapter!!.notifyDataSetChanged()
                hideActiveUI()
            }
        }, Response.ErrorListener {
            // When page 3 fails, mCurrentPage goes back to 2 and hideActiveUI clears isLoading, so
            // the next scroll asks for page 3 again.
            mCurrentPage = page - 1
            hideActiveUI()
        })
        reviewsAPI.start()
    }

    private fun hideActiveUI() {
        progressBarCenter.visibility = View.GONE
        isLoading = false
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

    }

    override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (!isLoading) {
            // Each scroll event hides the footer spinner once no request is running.
            mFooterProgressBar!!.visibility = View.GONE
        }
        // totalItemCount includes the footer row. With 10 reviews plus the footer (11 rows) and 5
        // rows visible, this fires once firstVisibleItem reaches 6, which means the last rows are
        // on screen.
        if (hasNextPage && firstVisibleItem >= totalItemCount - visibleItemCount) {
            if (!isLoading) {
                fetchShopReviews(mCurrentPage + 1)
                // fetchShopReviews sets isLoading before it returns, so the spinner is shown only
                // when a request has really started.
                if (isLoading) {
                    mFooterProgressBar!!.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun didPushLikeButtonAtIndex(index: Int) {
    }

    override fun successDeleteReviewAtIndex(index: Int) {
        // An index at or past the end of the list is ignored. The change is made only while the
        // adapter exists, so the list and the adapter stay in step.
        if (index < mReviews.size) {
            if (mAdapter != null) {
                mReviews.removeAt(index)
                mAdapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun successEditReviewAtIndex(index: Int, newTextReview: String) {
        if (index < mReviews.size) {
            if (mAdapter != null) {
                mReviews[index].text = newTextReview
                mAdapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun didPushBookMarkButtonAtIndex(shop: Shop, index: Int) {

    }

    override fun didPushUnBookMarkButtonAtIndex(shop: Shop, index: Int) {

    }

    override fun didPushFollowUserButtonAtIndex(user: User, index: Int) {

    }

    override fun onResume() {
        super.onResume()
        // Redraws the rows on return to this screen, so review edits made elsewhere are shown.
        mAdapter!!.notifyDataSetChanged()
    }

    companion object {

        /**
         * The extra keys must match the ones onCreate reads. A shopId of 0 makes the screen close
         * at once.
         */
        fun openActivity(context: Context, shopId: Int, shopName: String) {
            val intent = Intent(context, ReviewListActivity::class.java)
            intent.putExtra("shopId", shopId)
            intent.putExtra("shopName", shopName)
            context.startActivity(intent)
        }
    }
}
