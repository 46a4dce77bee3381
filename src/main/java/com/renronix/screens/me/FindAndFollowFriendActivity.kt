/*
 * Shows a list of suggested users to follow, plus rows that open SearchFriendActivity, open
 * FindFriendsActivity or share an invite. On creation it binds an adapter over mUsers, then asks
 * UserAPI for suggestions. The success callback appends parsed User objects to that list and
 * refreshes the adapter. The adapter reports follow-button taps back through
 * didPushFollowButtonAtIndex. That method starts a Follow or Unfollow request and flips the follow
 * state and follower count on the row's User locally, then refreshes the list again.
 */
package com.renronix.screens.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.SuggestedUserAdapter
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.UserSettings

import org.json.JSONObject

class FindAndFollowFriendActivity : AppCompatActivity(), SuggestedUserAdapter.UserListAdapterListener {
    private var mAdapter: SuggestedUserAdapter? = null
    /**
     * Holds Any, so entries that are not User can sit in the list; didPushFollowButtonAtIndex
     * ignores taps on them.
     */
    private val mUsers = ArrayList<Any>()
    private var mAppUserId: String? = null

    companion object {

        fun openActivity(context: Context) {
            context.startActivity(Intent(context, FindAndFollowFriendActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_findandfollowfriend)
        mAppUserId = UserSettings.getUserId()
        val actionBar = supportActionBar
        actionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = "Find And Follow Friend"
        }
        // The adapter gets mUsers and this activity as its listener, so follow-button taps come
        // back to didPushFollowButtonAtIndex.
        mAdapter = SuggestedUserAdapter(this@FindAndFollowFriendActivity, mUsers, this@FindAndFollowFriendActivity)
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = mAdapter
        fetchSuggestions()
        initClickListener()
    }

    private fun initClickListener() {
        findViewById<LinearLayout>(R.id.findFriendsLayout).setOnClickListener {
            pushFindFriends()
        }

        findViewById<LinearLayout>(R.id.facebookLayout).setOnClickListener {
            pushFindFacebookFriends()
        }

        findViewById<LinearLayout>(R.id.inviteFriendsLayout).setOnClickListener {
            pushInviteFriends()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate just finishes this screen rather than navigating to a
        // parent.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun pushFindFriends() {
        SearchFriendActivity.openActivity(this@FindAndFollowFriendActivity)
    }

    private fun pushFindFacebookFriends() {
        FindFriendsActivity.openActivity(this@FindAndFollowFriendActivity)
    }

    private fun pushInviteFriends() {
        ShareUtils.shareInviteFriend(this@FindAndFollowFriendActivity)
    }

    private fun fetchSuggestions() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBarCenter)
        progressBar.visibility = View.VISIBLE
        // The request carries the stored user id and is sent by start(); both callbacks hide the
        // progress bar, but only success changes the list.
        UserAPI.SuggestedList(mAppUserId, Response.Listener<JSONObject> { response ->
            val users = response.optJSONArray("users")
            // A missing users array or a non-object entry is skipped, so an empty or malformed
            // response leaves the list unchanged.
            users?.let {
                for (i in 0 until it.length()) {
                    val json = it.optJSONObject(i)
                    json?.let {
                        mUsers.add(User(it))
                    }
                }
            }
            // The adapter is refreshed once, after every parsed entry has been appended.
            mAdapter?.notifyDataSetChanged()
            val bar = findViewById<ProgressBar>(R.id.progressBarCenter)
            bar.visibility = View.GONE
        }, Response.ErrorListener {
            val bar = findViewById<ProgressBar>(R.id.progressBarCenter)
            bar.visibility = View.GONE
        }).start()
    }

    override fun didPushFollowButtonAtIndex(index: Int) {
        val user: User
        // The index comes from the adapter and must lie within mUsers, or the list lookup throws.
        val obj = mUsers[index]
        if (obj is User) {
            user = obj
        } else return
        val followerCount = user.followerCount
        val isFollowing = user.isFollowing
        // The model changes right away without waiting for the request: a followed user with 10
        // followers becomes unfollowed with 9, and the list is redrawn.
        if (isFollowing) {
            UserAPI.Unfollow(user).start()
            user.isFollowing = false
            user.followerCount = followerCount!!.minus(1)
            AnalyticsUtils.logUserUnfollowed(user, "Find And Follow")
        } else {
            UserAPI.Follow(user).start()
            user.isFollowing = true
            user.followerCount = followerCount!!.plus(1)
            AnalyticsUtils.logUserFollowed(user, "Find And Follow")
        }
        mAdapter?.notifyDataSetChanged()
    }
}
