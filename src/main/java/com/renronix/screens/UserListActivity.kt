/*
 * onCreate reads the id and list type from the intent, adds a footer spinner, registers this
 * activity as scroll listener and asks for page 1. fetchUsers picks the request by mType, appends
 * each user to mUsers, which SuggestedUserAdapter shows, and then hideActiveUI resets the spinners
 * and isLoading. onScroll asks for mCurrentPage + 1 only while hasNextPage is true and no request
 * is running, so at most one page request is in flight. The follow button callback changes the
 * user in mUsers and redraws the list.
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
import com.renronix.adapters.SuggestedUserAdapter
import com.renronix.models.User
import com.renronix.networking.HotelAPI
import com.renronix.networking.MarketAPI
import com.renronix.networking.MosqueAPI
import com.renronix.networking.NewsAPI
import com.renronix.networking.PhotoAPI
import com.renronix.networking.ReviewAPI
import com.renronix.networking.UserAPI
import com.renronix.utils.AnalyticsUtils

import kotlinx.android.synthetic.main.activity_user_list.*

import org.json.JSONObject

/**
 * Users who liked a review, photo or comment, or who follow or are followed by a user. The list
 * request is picked by UserListTypes, and the next page loads once the list is scrolled to its
 * end.
 */
class UserListActivity : AppCompatActivity(), SuggestedUserAdapter.UserListAdapterListener, AbsListView.OnScrollListener {

    /**
     * Each value maps to one request in fetchUsers; that when is exhaustive, so a new value needs
     * its own branch there.
     */
    enum class UserListTypes {
        LIKES, PHOTO_LIKES, COMMENT_LIKES, NEWS_COMMENT_LIKES, PHOTO_COMMENT_LIKES, MOSQUE_COMMENT_LIKES,
        HOTEL_COMMENT_LIKES, MARKET_COMMENT_LIKES, FOLLOWING, FOLLOWERS
    }

    /**
     * Passed unchanged to every request; it is null if the extra was not set.
     */
    private var mId: String? = null
    private lateinit var mType: UserListTypes
    /**
     * Filled only with User objects here, but typed Any, so didPushFollowButtonAtIndex casts with
     * as? and ignores anything else.
     */
    private val mUsers = ArrayList<Any>()
    private var mAdapter: SuggestedUserAdapter? = null
    private var mFooterProgressBar: ProgressBar? = null
    private var isLoading = false
    /**
     * Starts false and is set only by a successful response, so no scroll loading happens before
     * page 1 has answered.
     */
    private var hasNextPage = false
    /**
     * The page most recently asked for; the error listener steps it back by one.
     */
    private var mCurrentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)

        mId = intent.getStringExtra(EXTRA_ID)
        // The as cast throws if EXTRA_TYPE is absent, so this screen must be started with the type
        // set, as openActivity does.
        mType = intent.getSerializableExtra(EXTRA_TYPE) as UserListTypes

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = when (mType) {
                UserListTypes.FOLLOWING -> "Following"
                UserListTypes.FOLLOWERS -> "Followers"
                else -> "Likes"
            }
        }

        val footerView = LayoutInflater.from(this).inflate(R.layout.footer_progress_bar, null)
        mFooterProgressBar = footerView.findViewById(R.id.progress_bar)
        // The footer is added before the adapter is set; older platform versions accept ListView
        // footers only in that order.
        mListView.addFooterView(footerView)
        mListView.setOnScrollListener(this)

        mAdapter = SuggestedUserAdapter(this, mUsers, this)
        mListView.adapter = mAdapter
        fetchUsers(1)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun fetchUsers(page: Int) {
        mCurrentPage = page
        isLoading = true
        // Only the first page uses the centre spinner; later pages rely on the footer spinner that
        // onScroll shows.
        if (page == 1) progressBarCenter.visibility = View.VISIBLE

        val listener = Response.Listener<JSONObject> { response ->
            hasNextPage = response.optBoolean("has_next_page", false)
            val users = response.optJSONArray("users")
            if (users != null) {
                for (i in 0 until users.length()) {
                    // Null entries are skipped, so a page of 20 entries can add fewer users.
                    users.optJSONObject(i)?.let { mUsers.add(User(it)) }
                }
                mAdapter?.notifyDataSetChanged()
            }
            hideActiveUI()
        }
        val errorListener = Response.ErrorListener {
            // the next scroll asks for the failed page again
            mCurrentPage = page - 1
            // If page 1 fails, hasNextPage is still false and mCurrentPage becomes 0, so scrolling
            // never asks again.
            hideActiveUI()
        }

        // Every request takes the same page number and COUNT of 20.
        val request = when (mType) {
            UserListTypes.LIKES -> UserAPI.Likes(mId, page, COUNT, listener, errorListener)
            UserListTypes.PHOTO_LIKES -> PhotoAPI.GetLikeUsers(mId, page, COUNT, listener, errorListener)
            UserListTypes.COMMENT_LIKES -> ReviewAPI.GetCommentLikes(mId, page, COUNT, listener, errorListener)
            UserListTypes.NEWS_COMMENT_LIKES -> NewsAPI.GetCommentLikes(mId, page, COUNT, listener, errorListener)
            UserListTypes.PHOTO_COMMENT_LIKES -> PhotoAPI.GetPhotoCommentLikeUsers(mId, page, COUNT, listener, errorListener)
            UserListTypes.MOSQUE_COMMENT_LIKES -> MosqueAPI.GetMosqueCommentLikeUsers(mId, page, COUNT, listener, errorListener)
            UserListTypes.HOTEL_COMMENT_LIKES -> HotelAPI.GetHotelPostLikeUsers(mId, page, COUNT, listener, errorListener)
            UserListTypes.MARKET_COMMENT_LIKES -> MarketAPI.GetMarketPostLikeUsers(mId, page, COUNT, listener, errorListener)
            UserListTypes.FOLLOWING -> UserAPI.Friends(mId, page, COUNT, listener, errorListener)
            UserListTypes.FOLLOWERS -> UserAPI.Followers(mId, page, COUNT, listener, errorListener)
        }
        request.start()
    }

    private fun hideActiveUI() {
        // Both spinners are hidden whichever was shown; clearing isLoading here is what lets
        // onScroll ask for another page.
        progressBarCenter.visibility = View.GONE
        mFooterProgressBar?.visibility = View.GONE
        isLoading = false
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
    }

    /**
     * totalItemCount includes the footer row, so the next page is asked for once the footer is on
     * screen.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Example: 20 users plus the footer give 21 items; with 8 rows visible the call fires once
        // firstVisibleItem reaches 13. onScroll also runs after the list lays out new rows, so a
        // first page that fits on screen brings the next page without any scrolling.
        if (hasNextPage && !isLoading && firstVisibleItem >= totalItemCount - visibleItemCount) {
            mFooterProgressBar?.visibility = View.VISIBLE
            fetchUsers(mCurrentPage + 1)
        }
    }

    /**
     * Follow state and count change at once; the request result is not awaited.
     */
    override fun didPushFollowButtonAtIndex(index: Int) {
        val user = mUsers[index] as? User ?: return
        // The count moves by one either way: 10 followers become 11 on follow and 10 again on
        // unfollow; a failed request leaves the local change in place.
        if (user.isFollowing) {
            UserAPI.Unfollow(user).start()
            user.isFollowing = false
            user.followerCount = user.followerCount - 1
            AnalyticsUtils.logUserUnfollowed(user, "User List")
        } else {
            UserAPI.Follow(user).start()
            user.isFollowing = true
            user.followerCount = user.followerCount + 1
            AnalyticsUtils.logUserFollowed(user, "User List")
        }
        // Every row is redrawn so the tapped user's button and count show the new state.
        mAdapter?.notifyDataSetChanged()
    }

    companion object {
        private const val EXTRA_ID = "extra_id"
        private const val EXTRA_TYPE = "extra_type"
        /**
         * Page size for every list type.
         */
        private const val COUNT = 20

        @JvmStatic
        fun openActivity(context: Context, id: String, type: UserListTypes) {
            val intent = Intent(context, UserListActivity::class.java)
            intent.putExtra(EXTRA_ID, id)
            // The enum is Serializable, which is how onCreate reads it back with
            // getSerializableExtra.
            intent.putExtra(EXTRA_TYPE, type)
            context.startActivity(intent)
        }
    }
}
