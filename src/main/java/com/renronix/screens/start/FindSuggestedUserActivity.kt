/*
 * Shows a list of suggested users fetched from the server and lets the user follow or unfollow
 * them one at a time, or follow all of them at once. onCreate binds a SuggestedUserAdapter to the
 * shared mUsers list, and fetchSuggestions then fills that list asynchronously and refreshes the
 * adapter. Follow actions change the User objects in place and call notifyDataSetChanged so the
 * rows redraw. The Follow All button is visible only after a fetch has left at least one user in
 * the list. Skip finishes with RESULT_OK, while Up and back finish without setting a result.
 */
package com.renronix.screens.start

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.SuggestedUserAdapter
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.UserSettings

import org.json.JSONObject

import timber.log.Timber

/**
 * Find Suggested User activity
 */
class FindSuggestedUserActivity : AppCompatActivity(), SuggestedUserAdapter.UserListAdapterListener {

    private var mAppUserId: String? = null

    private var mAdapter : SuggestedUserAdapter? = null
    /**
     * The adapter reads this list directly, so every change to it must be followed by
     * notifyDataSetChanged before the rows show it.
     */
    private val mUsers = ArrayList<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_suggest_user)
        mAppUserId = UserSettings.getUserId()
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Follow Users"
        }

        // The activity is passed both as context and as listener, so follow taps on a row reach
        // didPushFollowButtonAtIndex.
        mAdapter = SuggestedUserAdapter(this, mUsers, this)
        val listView = findViewById<ListView>(R.id.mListView)
        listView.adapter = mAdapter

        // The fetch starts only after the adapter is attached, so the response's
        // notifyDataSetChanged has an adapter to refresh.
        fetchSuggestions()

        findViewById<Button>(R.id.mFollowAllButton).setOnClickListener {
            pushFollowAllButton()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_find_suggest_user, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                handleBackButton()
                true
            }
            R.id.skip -> {
                Timber.d("Button Skip")
                skipButton()
                true
            }
            else -> false
        }
    }

    /**
     * Sends a Follow request for each user not yet followed and updates that user's state and
     * count locally without waiting for the server; a user already followed is left as is, so a
     * list with counts 10 (not followed) and 7 (followed) becomes 11 and 7.
     */
    private fun pushFollowAllButton() {
        var size = mUsers.size
        for (i in 0 until size) {
            val user = mUsers[i] as User
            var followerCount = user.followerCount
            if (!user.isFollowing) {
                val followAPI = UserAPI.Follow(user)
                followAPI.start()
                user.isFollowing = true
                user.followerCount = followerCount!! + 1
                AnalyticsUtils.logUserFollowed(user, "Welcome Screen")
            }
            mAdapter?.notifyDataSetChanged()
        }
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Unlike handleBackButton, this sets RESULT_OK with an empty intent before finishing.
     */
    private fun skipButton() {
        setResult(RESULT_OK, Intent())
        finish()
    }

    override fun onBackPressed() {
        handleBackButton()
    }

    /**
     * On success, each object in the "users" array becomes a User appended to mUsers; a missing
     * array or a non-object entry is skipped. Success and error both refresh the button
     * visibility, so after a failed fetch on an empty list the button is hidden.
     */
    private fun fetchSuggestions() {
        val suggestedList = UserAPI.SuggestedList(mAppUserId, Response.Listener<JSONObject> { response ->
            val userArray = response.optJSONArray("users")
            if (userArray != null) {
                val l = userArray.length()
                for (i in 0 until l) {
                    val userJson = userArray.optJSONObject(i) ?: continue
                    val user = User(userJson)
                    mUsers.add(user)
                }
            }
            mAdapter?.notifyDataSetChanged()
            updateFollowAllButtonVisibility()
        }, Response.ErrorListener {
            updateFollowAllButtonVisibility()
        })
        suggestedList.start()
    }

    /**
     * Toggles the follow state of the row at index and ignores entries that are not a User; the
     * count moves by one locally, e.g. a followed user with 5 followers becomes unfollowed with 4.
     */
    override fun didPushFollowButtonAtIndex(index: Int) {
        val item = mUsers[index]
        if (item !is User) {
            return
        }
        val user = item
        val prevFollowerCount = user.followerCount
        val isFollowing = user.isFollowing

        if (isFollowing) {
            val followAPI = UserAPI.Unfollow(user)
            followAPI.start()
            user.isFollowing = false
            user.followerCount = prevFollowerCount!! - 1

            AnalyticsUtils.logUserUnfollowed(user, "Welcome Screen")
        } else {
            val followAPI = UserAPI.Follow(user)
            followAPI.start()
            user.isFollowing = true
            user.followerCount = prevFollowerCount!! + 1

            AnalyticsUtils.logUserFollowed(user, "Welcome Screen")
        }
        mAdapter?.notifyDataSetChanged()
    }

    private fun updateFollowAllButtonVisibility() {
        val followAllButton = findViewById<Button>(R.id.mFollowAllButton)
        // INVISIBLE, not GONE, so the button keeps its space in the layout.
        followAllButton.visibility = if (mUsers.size > 0)
            View.VISIBLE
        else
            View.INVISIBLE
    }

    private fun handleBackButton() {
        finish()
    }

    companion object {
        /**
         * Uses startActivity, not startActivityForResult, so the result set by skipButton is not
         * delivered back to this caller.
         */
        fun openActivity(context: Context) {
            val intent = Intent(context, FindSuggestedUserActivity::class.java)
            context.startActivity(intent)
        }
    }
}
