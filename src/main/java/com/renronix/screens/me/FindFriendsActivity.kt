/*
 * Lists the user's Facebook friends who also use the app, filtered by follow state, and lets the
 * user follow or unfollow them one at a time or follow them all. Once a Facebook access token
 * holding PERMISSION exists, the connect panel is hidden and fetchFacebookFriend loads page 1. The
 * token can already exist at start, or come from the login flow, whose result reaches the callback
 * through onActivityResult. Scrolling to the end of the list loads more pages while the server
 * reports one, adding rows to mUsers, which the adapter shows. Three tab buttons pick the filter
 * sent with each request and restart from page 1, and isLoading blocks tab changes and duplicate
 * page loads while a request is running.
 */
package com.renronix.screens.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.renronix.R
import com.renronix.adapters.GeneralListAdapter
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.utils.ActivityUtils
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class FindFriendsActivity : AppCompatActivity(), GeneralListAdapter.GeneralListAdapterListener {

    private var mAdapter: GeneralListAdapter? = null
    private var callbackManager: CallbackManager? = null
    /**
     * Typed as Any, but didPushFollowButtonAtIndex acts only on entries that are User.
     */
    private val mUsers = ArrayList<Any>()
    /**
     * The last page requested; stays 0 until the first fetch.
     */
    private var mCurrentPage = 0
    /**
     * Set from the server's has_next_page on each successful response; while it is false,
     * scrolling never starts a load.
     */
    private var hasNextPage: Boolean = false
    /**
     * True from the start of a fetch until its success or error callback runs; it gates onScroll
     * and the three tab buttons.
     */
    private var isLoading: Boolean = false
    /**
     * The filter string sent to the server; it starts as FOLLOW to match followButton, which
     * onCreate selects.
     */
    private var mShow = FOLLOW
    /**
     * Taken from the server's total_items, then lowered locally when a row stops matching the
     * current filter.
     */
    private var totalFriends: Int = 0
    /**
     * Sent with every friends request; null until an existing token or a login result supplies it.
     */
    private var mFacebookId: String? = null
    private var mFooterProgressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FacebookSdk.sdkInitialize(applicationContext)
        setContentView(R.layout.activity_find_friends)
        ActivityUtils.setActionBarWithTitle(this, "Find Facebook friends")

        // The footer spinner is attached to the list and shown while a page loads.
        val view = layoutInflater.inflate(R.layout.footer_progress_bar, null)
        mFooterProgressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        findViewById<ListView>(R.id.mListView).addFooterView(view)

        // Matches the initial mShow, so a first tap on followButton does nothing.
        findViewById<TextView>(R.id.followButton).isSelected = true
        mAdapter = GeneralListAdapter(this, mUsers, this)
        findViewById<ListView>(R.id.mListView).adapter = mAdapter
        findViewById<ListView>(R.id.mListView).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, i: Int) {

            }

            override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Fires once the last rows are in view, and totalItemCount includes the footer.
                // Example: 21 items (20 users plus footer) with 8 visible triggers at
                // firstVisibleItem 13 or more. fetchFacebookFriend sets isLoading before it
                // returns, so the repeated onScroll calls during a fling start only one request.
                if (hasNextPage && firstVisibleItem >= totalItemCount - visibleItemCount && !isLoading) {
                    fetchFacebookFriend(mCurrentPage + 1, mShow)
                    mFooterProgressBar?.visibility = View.VISIBLE
                }
            }
        })

        callbackManager = CallbackManager.Factory.create()
        // Registered before checkFbPermission and before any button tap, so a login started from
        // mFacebookButton reports here.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                mFacebookId = loginResult.accessToken.userId
                findViewById<RelativeLayout>(R.id.mFacebookConnectLayout).visibility = View.GONE
                // Loads page 1 as soon as login succeeds; the login request asked only for
                // PERMISSION.
                fetchFacebookFriend(1, mShow)
                timber.log.Timber.d("On success")
            }

            override fun onCancel() {
                timber.log.Timber.d("FB Cancel")
            }

            override fun onError(exception: FacebookException) {
                timber.log.Timber.e(exception, "FB Error")
            }
        })
        initClickListener()
        // Runs last, after the adapter and listeners are set up, because it may start a fetch
        // right away.
        checkFbPermission()
    }

    private fun initClickListener() {
        findViewById<Button>(R.id.mFacebookButton).setOnClickListener { pushFacebookButton() }
        findViewById<TextView>(R.id.followButton).setOnClickListener { pushFollowButton() }
        findViewById<TextView>(R.id.followedButton).setOnClickListener { pushFollowedButton() }
        findViewById<TextView>(R.id.allButton).setOnClickListener { pushAllButton() }
        findViewById<Button>(R.id.mFollowAllButton).setOnClickListener { pushFollowAllButton() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return ActivityUtils.defaultOnOptionsItemSelected(this, item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the Facebook login result to callbackManager, which calls the registered
        // FacebookCallback; without this, onSuccess would never run.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    private fun pushFacebookButton() {
        requestFbPermission()
    }

    private fun checkFbPermission() {
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null) {
            // The connect panel is skipped only when the token already holds PERMISSION; otherwise
            // it stays until the user logs in through the button.
            val hasPublishPermission = accessToken.permissions.contains(PERMISSION)
            if (hasPublishPermission) {
                mFacebookId = accessToken.userId
                timber.log.Timber.d("Have permission")
                findViewById<RelativeLayout>(R.id.mFacebookConnectLayout).visibility = View.GONE
                fetchFacebookFriend(1, mShow)
            }
        }
    }

    private fun requestFbPermission() {
        LoginManager.getInstance().logInWithReadPermissions(this, listOf(PERMISSION))
    }

    private fun pushFollowButton() {
        // Ignored when this tab is already selected or a fetch is running, so a second page-1
        // request can't overlap the first.
        if (!findViewById<TextView>(R.id.followButton).isSelected && !isLoading) {
            findViewById<TextView>(R.id.followButton).isSelected = true
            findViewById<TextView>(R.id.followedButton).isSelected = false
            findViewById<TextView>(R.id.allButton).isSelected = false
            mShow = FOLLOW
            // Cleared before the request so rows from the old filter disappear while the new ones
            // load.
            mUsers.clear()
            if (mAdapter != null) {
                mAdapter!!.notifyDataSetChanged()
            }
            // The follow-all button shows on the FOLLOW and ALL tabs only; pushFollowedButton
            // hides it.
            findViewById<Button>(R.id.mFollowAllButton).visibility = View.VISIBLE
            fetchFacebookFriend(1, mShow)
        }
    }

    private fun pushFollowedButton() {
        if (!findViewById<TextView>(R.id.followedButton).isSelected && !isLoading) {
            findViewById<TextView>(R.id.followedButton).isSelected = true
            findViewById<TextView>(R.id.followButton).isSelected = false
            findViewById<TextView>(R.id.allButton).isSelected = false
            mShow = FOLLOWED
            mUsers.clear()
            if (mAdapter != null) {
                mAdapter!!.notifyDataSetChanged()
            }
            findViewById<Button>(R.id.mFollowAllButton).visibility = View.GONE
            fetchFacebookFriend(1, mShow)
        }
    }

    private fun pushAllButton() {
        if (!findViewById<TextView>(R.id.allButton).isSelected && !isLoading) {
            findViewById<TextView>(R.id.allButton).isSelected = true
            findViewById<TextView>(R.id.followButton).isSelected = false
            findViewById<TextView>(R.id.followedButton).isSelected = false
            mShow = ALL
            mUsers.clear()
            if (mAdapter != null) {
                mAdapter!!.notifyDataSetChanged()
            }
            findViewById<Button>(R.id.mFollowAllButton).visibility = View.VISIBLE
            fetchFacebookFriend(1, mShow)
        }
    }

    private fun fetchFacebookFriend(page: Int, show: String) {
        mFooterProgressBar?.visibility = View.VISIBLE
        mCurrentPage = page
        isLoading = true
        // Pages are 20 users each. mCurrentPage is updated before the request so onScroll asks for
        // the page after this one; a failure steps it back so the failed page is asked for again.
        UserAPI.FacebookFriends(UserSettings.getUserId(), show, mFacebookId, page, 20, Response.Listener<JSONObject> { jsonObject ->
            hasNextPage = jsonObject.optBoolean("has_next_page")
            val usersArray = jsonObject.optJSONArray("users")
            // With no users array in the response, the list and the count keep their old values,
            // but the spinner and isLoading are still reset below.
            if (usersArray != null) {
                // Page 1 replaces the list. This matters for refreshes after follow-all and the
                // event handler, where mUsers still holds the old rows.
                if (page == 1) {
                    mUsers.clear()
                }
                val count = usersArray.length()
                for (i in 0 until count) {
                    val userObject = usersArray.optJSONObject(i)
                    mUsers.add(User(userObject))
                }
                if (mAdapter != null) {
                    mAdapter!!.notifyDataSetChanged()
                }

                // The count label follows total_items from the server, not the number of rows
                // loaded so far.
                totalFriends = jsonObject.optInt("total_items")
                findViewById<TextView>(R.id.mFriendCountTextView).text = StringUtils.pluralFromCount("friend", totalFriends) + " on Halal Navi"
            }
            mFooterProgressBar?.visibility = View.GONE
            isLoading = false
            timber.log.Timber.d("Response %s", jsonObject)
        }, Response.ErrorListener {
            mFooterProgressBar?.visibility = View.GONE
            mCurrentPage = page - 1
            isLoading = false
        }).start()
    }

    private fun pushFollowAllButton() {
        // Anonymous users get a login prompt and no request is sent.
        if (UserSettings.isAnonymousUser()) {
            Utils.showLoginSnackbar(this)
            return
        }
        // Disabled until the request finishes so repeated taps send nothing more; both callbacks
        // enable it again.
        findViewById<Button>(R.id.mFollowAllButton).isEnabled = false
        val parameters = HashMap<String, String>()
        timber.log.Timber.d("Followall UserId: " + UserSettings.getUserId())
        parameters.put("user_id", UserSettings.getUserId())
        parameters.put("medium", "facebook")
        UserAPI.FollowAllFbFriends(parameters, Response.Listener<JSONObject> { jsonObject ->
            Utils.showToastWithStatus("Success following all Facebook friends")
            // Reloads page 1 so each row's follow state matches the server after the bulk follow.
            fetchFacebookFriend(1, mShow)
            findViewById<Button>(R.id.mFollowAllButton).isEnabled = true
        }, Response.ErrorListener { volleyError ->
            timber.log.Timber.d("Error: " + volleyError)
            Utils.showToastWithStatus("Error following all Facebook friends")
            findViewById<Button>(R.id.mFollowAllButton).isEnabled = true
        }).start()

    }

    override fun didPushFollowButtonAtIndex(index: Int) {
        // The follow state flips locally right away; Follow and Unfollow get no listener, so the
        // row does not depend on how the request turns out.
        val anyObject = mUsers.get(index)
        if (anyObject is User) {
            val user = anyObject
            if (user.isFollowing) {
                UserAPI.Unfollow(user).start()
                user.isFollowing = false
                AnalyticsUtils.logUserUnfollowed(user, "Search Friends")

                // On the FOLLOWED tab an unfollowed user no longer matches, so the row is removed
                // and the count drops, for example from 5 friends to 4. On ALL the row stays, with
                // its state flipped.
                if (mShow == FOLLOWED) {
                    mUsers.remove(anyObject)
                    totalFriends--
                    findViewById<TextView>(R.id.mFriendCountTextView).text = StringUtils.pluralFromCount("friend", totalFriends) + " on Halal Navi"
                }
            } else {
                UserAPI.Follow(user).start()
                user.isFollowing = true
                AnalyticsUtils.logUserFollowed(user, "Search Friends")
                // The same rule applies in reverse: on the FOLLOW tab a newly followed user leaves
                // the list.
                if (mShow == FOLLOW) {
                    mUsers.remove(anyObject)
                    totalFriends--
                    findViewById<TextView>(R.id.mFriendCountTextView).text = StringUtils.pluralFromCount("friend", totalFriends) + " on Halal Navi"
                }
            }
            if (mAdapter != null) {
                mAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Reloads page 1 with the current filter whenever the event bus delivers to it.
     */
    @Subscribe
    fun onEventMainThread() {
        timber.log.Timber.d("User logged in")
        fetchFacebookFriend(1, mShow)
    }

    companion object {

        fun openActivity(context: Context) {
            context.startActivity(Intent(context, FindFriendsActivity::class.java))
        }

        /**
         * Sent as the show value for the follow tab, whose rows are removed once followed.
         */
        private val FOLLOW = "unfollowed"
        private val FOLLOWED = "followed"
        private val ALL = "all"

        /**
         * The read permission requested at login and required in an existing token before friends
         * load.
         */
        private val PERMISSION = "user_friends"
    }
}
