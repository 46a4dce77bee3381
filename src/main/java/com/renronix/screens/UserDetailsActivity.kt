/*
 * Shows one user's profile. It reads the launch extras, places a feed fragment for the user, and
 * fills a header, a level progress bar and a per-country points list from UserAPI responses that
 * arrive asynchronously. onResume calls fetchUserData, which hands the parsed User to
 * updateHeaderView, and publishProgress, which animates the bar for selectedCountryCode.
 * updateUserPointsByCountry fills mPoints, the list that CountryAdapter shows in the points
 * dialog. For admins, updateUserFlags, pushFlagUser and openFlagUserDialog run in turn: they load
 * the current flags, then the flag options, then send the choice. The companion launchers look the
 * user up first and send official accounts to their shop page instead.
 */
package com.renronix.screens

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.common.primitives.Booleans
import com.renronix.R
import com.renronix.events.AppEvents
import com.renronix.models.Country
import com.renronix.models.Point
import com.renronix.models.Shop
import com.renronix.models.User
import com.renronix.networking.CommonAPI
import com.renronix.networking.ShopAPI
import com.renronix.networking.UserAPI
import com.renronix.screens.home.UserDetailsFeedContainerFragment
import com.renronix.screens.me.CheckInListActivity
import com.renronix.screens.me.FindAndFollowFriendActivity
import com.renronix.screens.post.AddReviewPhotoActivity
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.UserUtils
import com.renronix.utils.Utils
import com.renronix.widgets.dialog.CountryDialog
import com.renronix.widgets.photoviewer.PhotoViewerActivity

import java.util.ArrayList
import java.util.Comparator
import java.util.Locale

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.activity_user_details.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

class UserDetailsActivity : AppCompatActivity() {
    private var mUser: User? = null
    /**
     * Country whose level the progress bar shows. It starts from the saved UserSettings choice
     * when the activity object is built, and it changes only when the country dialog returns a
     * country.
     */
    var selectedCountryCode: String = UserSettings.getSelectedCountryCode()
    /**
     * Id from the "user_id" extra. Every API call here uses it, and onCreate finishes the screen
     * when it is missing.
     */
    private var mReceivedUserId: String? = null
    /**
     * Signed-in user's id. It is compared with the shown user's id to decide whether the follow
     * button acts as "Find & Follow Friends".
     */
    private var mAppUserId: String? = null
    private var mOpenHalalTipListActivity = false
    private var mShowCelebration = false
    private var mPointsEarned = false
    private var shopId: String? = null
    private var shopName: String? = null
    private var shopCountry: String? = null
    /**
     * Flag values already set on the shown user. updateUserFlags refills it, and
     * openFlagUserDialog matches it against the option values.
     */
    private var mUserFlags = ArrayList<String>()
    /**
     * Total label inside the points dialog. It stays null until the dialog has been built once, so
     * updates made before that only change totalPoints.
     */
    private var totalPoint: TextView? = null
    private var totalPoints = 0
    /**
     * All flag options from FlagUserList. The error path of pushFlagUser reuses it, so entries
     * from an earlier load can still be shown.
     */
    private val mUserFlagArray = ArrayList<UserFlag>()
    private var mAdapter: CountryAdapter? = null
    /**
     * This is the same list instance handed to CountryAdapter, so clearing and refilling it and
     * then calling notifyDataSetChanged is how the dialog list refreshes.
     */
    private val mPoints = ArrayList<Point>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_details)
        // Registration happens before the missing-id check below; finish() still leads to
        // onDestroy, which unregisters.
        EventBus.getDefault().register(this)

        val userId = intent.getStringExtra("user_id")
        mOpenHalalTipListActivity = intent.getBooleanExtra("open_halal_tips", false)
        mShowCelebration = intent.getBooleanExtra("show_celebration", false)
        mPointsEarned = intent.getBooleanExtra("point_earned", false)
        shopId = intent.getStringExtra("shop_id")
        shopName = intent.getStringExtra("shop_name")
        shopCountry = intent.getStringExtra("shop_country")
        val reviewId = intent.getStringExtra("review_id")
        val type = intent.getStringExtra("type")


        mReceivedUserId = userId
        if (mReceivedUserId == null) {
            Utils.showToastWithStatus("Failed to open user profile.")
            finish()
            return
        }

        // Admins get a black action bar.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Profile"
            if (UserSettings.isAdmin()) setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }

        mAppUserId = UserSettings.getUserId()
        Timber.d("Open user details, id:%s", userId)

        // With a shop id the fragment is attached two seconds later, while the halal tip,
        // celebration and share screens below are launched from onCreate straight away.
        if (shopId == null) {
            setupInitialData()
        } else {
            // commitAllowingStateLoss in setupInitialData lets this delayed commit go through even
            // if the activity state has been saved by then.
            Handler().postDelayed(Runnable { setupInitialData() }, 2000)
        }

        mAdapter = CountryAdapter(this, mPoints)
        // mPoints is always empty at this point in onCreate, so the per-country points are
        // requested once per creation. showPointsDetails asks again only if that request has not
        // filled the list.
        if (mPoints.size == 0)
            updateUserPointsByCountry()


        if (mOpenHalalTipListActivity)
            HalalTipListActivity.openActivity(this, shopId, shopName, shopCountry, "open_from_posted_review", true)

        if (mShowCelebration)
            CelebrationActivity.openActivity(this)

        if (mPointsEarned)
            ShareReviewActivity.openActivity(this, reviewId, type)

        // A chosen country replaces selectedCountryCode and reloads the bar; a null country leaves
        // both unchanged.
        mCountrySelectorLayout.setOnClickListener {
            CountryDialog.openDialog(this, true, false, object : CountryDialog.Listener {
                override fun onSelectCountry(country: Country?) {
                    if (country != null) {
                        selectedCountryCode = country.code
                        publishProgress(selectedCountryCode)
                    }
                }
            })
        }

    }

    /**
     * Replaces whatever is in R.id.content with a new feed fragment for mReceivedUserId. Calling
     * it again, as resetUserDetails does, therefore rebuilds the feed instead of stacking a second
     * one.
     */
    private fun setupInitialData() {
        val ft = fragmentManager.beginTransaction()
        ft.replace(R.id.content, UserDetailsFeedContainerFragment.newInstance(mReceivedUserId))
        ft.commitAllowingStateLoss()
    }

    /**
     * Requests this user's points for one country. On a non-null response it rewrites the level
     * title and country name and animates the bar from 0 to point.levelUpProgress. Errors are
     * ignored, so the previous values stay on screen.
     */
    fun publishProgress(countryCode: String) {
        UserAPI.PointDetails(mReceivedUserId, countryCode, Response.Listener { response ->
            if (response != null) {
                val point = Point(response, countryCode)
                mPointsProgressBarTitle.text = "Level " + point.level + " in "
                mCountryText.text = LocationUtils.getCountryNameByCode(this, countryCode)
                val animation = ProgressBarAnimation(mPointsProgressBar, mPointsProgressBarNumber, 0, point.levelUpProgress, point)
                // Duration scales with progress at 10 ms per unit: progress 45 gives 450 ms and
                // 100 gives one second.
                animation.duration = (point.levelUpProgress / 100.0 * 1000).toLong()
                mPointsProgressBar.startAnimation(animation)
            }
        }, Response.ErrorListener { }).start()
    }

    /**
     * Drives both the bar and its number from the same interpolated value, so the label counts up
     * towards point.pointsAllTime as the bar fills.
     */
    inner class ProgressBarAnimation(private val progressBar: ProgressBar, private val progressBarNumber: TextView, private val from: Int, private val to: Int, private val point: Point) : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            super.applyTransformation(interpolatedTime, t)
            // Example: from 0 to 40 with pointsAllTime 200, at interpolatedTime 0.5 value is 20.
            // The bar shows 20 and the label shows 20 / 40 * 200 = 100 points; at the end the
            // label reads 200.
            val value = from + (to - from) * interpolatedTime
            progressBar.progress = value.toInt()
            val pointsPercentage = (value / point.levelUpProgress) * point.pointsAllTime
            progressBarNumber.text = "${pointsPercentage.toInt()} points"
            // While the truncated value is 0, the label shows pointsCurrentLevel instead. This
            // includes a whole run where levelUpProgress is 0 and the division above gives NaN.
            if (value.toInt() == 0)
                progressBarNumber.text = "${point.pointsCurrentLevel} points"
        }
    }

    /**
     * Builds the per-country points dialog on mAdapter. The list and total show what mPoints and
     * totalPoints hold now, and they keep updating if the request started here completes while the
     * dialog is open.
     */
    private fun showPointsDetails() {
        val builder = AlertDialog.Builder(this)
        val inflater: LayoutInflater = this.layoutInflater
        val view = inflater.inflate(R.layout.dialog_points_details, null)
        val exitLayout = view.findViewById<LinearLayout>(R.id.button_close)
        val listView = view.findViewById<ListView>(R.id.list_view)
        listView.adapter = mAdapter
        if (mPoints.size == 0)
            updateUserPointsByCountry()
        // Stored in the field so that updateUserPointsByCountry can refresh the total after the
        // dialog is shown.
        totalPoint = view.findViewById<TextView>(R.id.total_point)
        if (totalPoint != null) {
            totalPoint!!.setText("Total: $totalPoints points")
        }


        builder.setView(view)
        val dialog = builder.create()
        // A transparent window background means only the inflated layout's own background is
        // drawn.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        exitLayout.setOnClickListener({
            dialog.dismiss()
        })
        dialog.show()
    }

    /**
     * Adapter over the shared mPoints list; each row shows a flag, the all-time points and the
     * level for one country.
     */
    class CountryAdapter(context: Context, points: ArrayList<Point>) :
            ArrayAdapter<Point>(context, 0, points) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val point = getItem(position)
            val holder: ViewHolder
            val view: View
            // A row is inflated only when no recycled view is offered. Its looked-up views are
            // kept in the tag, so recycled rows skip findViewById.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.points_by_country, parent, false)
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }
            // The flag drawable is found by name: code "MY" gives "flag_my". Locale.ENGLISH keeps
            // the lowercasing independent of the device locale.
            val flagName = "flag_" + point!!.countryCode.toLowerCase(Locale.ENGLISH)
            holder.countryImageView.setImageResource(Utils.getResourceId(flagName))
            holder.pointsTextView.text = "${point.pointsAllTime} pts"
            // The context is cast to Activity, so the adapter must be built with an Activity, as
            // onCreate does.
            holder.levelTextView.text = "Level ${point.level} in " +
                    LocationUtils.getCountryNameByCode(context as Activity, point.countryCode)


            return view
        }

        /**
         * Holds the three child views of one points_by_country row, found once when the row is
         * inflated.
         */
        class ViewHolder(var background: View) {
            var countryImageView = background.findViewById<ImageView>(R.id.image_country_flag)
            var pointsTextView = background.findViewById<TextView>(R.id.text_country_points)
            var levelTextView = background.findViewById<TextView>(R.id.text_country_level)
        }
    }

    /**
     * Fetches the user's points response and builds one Point per listed country code from it,
     * then sorts them by all-time points, highest first. Errors are ignored.
     */
    private fun updateUserPointsByCountry() {
        UserAPI.PointDetails(mReceivedUserId, Response.Listener { response ->
            if (response != null) {
                mPoints.clear()
                // Every Point is built from the same response, each with a different country code.
                mPoints.add(Point(response, "RU"))
                mPoints.add(Point(response, "KR"))
                mPoints.add(Point(response, "TW"))
                mPoints.add(Point(response, "DE"))
                mPoints.add(Point(response, "JP"))
                mPoints.add(Point(response, "US"))
                mPoints.add(Point(response, "HK"))
                mPoints.add(Point(response, "NZ"))
                mPoints.add(Point(response, "AU"))
                mPoints.add(Point(response, "GB"))
                mPoints.add(Point(response, "TH"))
                mPoints.add(Point(response, "SG"))
                mPoints.add(Point(response, "MY"))
                // Descending order: a country with 300 points sorts before one with 120.
                mPoints.sortWith(object : Comparator<Point> {
                    override fun compare(p1: Point, p2: Point): Int {
                        return p2.pointsAllTime - p1.pointsAllTime
                    }
                })
                mAdapter?.notifyDataSetChanged()
                if (mPoints.size != 0) {
                    var pointCount = 0
                    totalPoints = 0
                    // Sums every country's points into totalPoints and refreshes the dialog label
                    // if it exists.
                    for (point in mPoints) {
                        totalPoints += point.pointsAllTime
                        totalPoint?.setText("Total: $totalPoints points")
                        // Because the list is sorted, the first country with more than 0 points is
                        // the one saved as most contributed. Later ties do not replace it, and
                        // when every country has 0 nothing is saved.
                        if (point.pointsAllTime > pointCount) {
                            pointCount = point.pointsAllTime
                            UserSettings.seMostContributedCountryCode(point.countryCode)
                        }
                    }
                }

            }

        }, Response.ErrorListener { }).start()
    }

    /**
     * Runs on every return to the screen, so the header and the level bar are fetched again each
     * time. The null check skips both requests when no user id was given.
     */
    override fun onResume() {
        super.onResume()
        if (mReceivedUserId == null)
            return
        fetchUserData()
        publishProgress(selectedCountryCode)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Loads the user, records it through UserUtils.saveRecentUser and rebinds the header. A failed
     * request leaves the header as it was.
     */
    private fun fetchUserData() {
        UserAPI.Show(mReceivedUserId, Response.Listener { response ->
            if (response != null) {
                mUser = User(response)
                UserUtils.saveRecentUser(mUser)
                updateHeaderView(mUser)
            }
        }, Response.ErrorListener { }).start()
    }

    /**
     * Binds every header view from one User and sets the click handlers. It runs again on each
     * fetch, so each handler is replaced rather than added to.
     */
    private fun updateHeaderView(user: User?) {
        if (user == null)
            return

        val nameText: String = user.displayName

        // A letter image made from the display name is the placeholder, shown until a photo URL
        // loads, or for good when there is none.
        profilePictureView.hierarchy.setPlaceholderImage(ImageUtils.createLetterImage(this, nameText))

        if (StringUtils.isValid(user.profilePhotoUrl)) {
            profilePictureView.setImageURI(Uri.parse(user.profilePhotoUrl))
        }

        profilePictureView.setOnClickListener { pushProfileImage(user) }

        if (StringUtils.isValid(user.displayName)) {
            // Official accounts get a trailing space and the official icon after the name. Other
            // accounts have any icon cleared, because this view is rebound on each resume.
            if (user.isOfficial) {
                userNameTextView.text = nameText + " "
                userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0)
            } else {
                userNameTextView.text = nameText
                userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            userNameTextView.visibility = View.VISIBLE
        } else {
            userNameTextView.visibility = View.GONE
        }
        // The flag control is visible only to admins.
        flagUser.visibility = if (UserSettings.isAdmin()) View.VISIBLE else View.GONE
        flagUser.setOnClickListener {
            updateUserFlags()
        }

        if (user.isTopUser) {
            topUserIcon.visibility = View.VISIBLE
        } else {
            topUserIcon.visibility = View.GONE
        }

        userInfoTextView.text = user.description
        userAboutMeTextView.text = user.selfIntroduction

        if (user.isFollowing) {
            handleUserFollow(true)
        } else {
            handleUserFollow(false)
        }

        followingCountTextView.text = user.friendCount.toInt().toString()
        followerCountTextView.text = user.followerCount.toInt().toString()
        // Singular label for 0 or 1 followers, plural from 2 up.
        followerTextView.text = if (user.followerCount.toInt() < 2) "Follower" else "Followers"
        checkinCountTextView.text = user.checkInCount.toInt().toString()

        checkinCountTextView.setOnClickListener {
            if (user.checkInCount.toInt() > 0) {
                CheckInListActivity.openActivity(this, user.id)
            }
        }

        // For the signed-in user's own profile, or for user id 1, the follow button becomes a
        // shortcut to finding friends. This runs after handleUserFollow, so its label wins.
        // followBtnClicked checks the same condition.
        if (user.id.toString() == mAppUserId || user.id == 1) {
            followTextView.text = "Find & Follow Friends"
            followImageView.visibility = View.GONE
        }

        followLayout.visibility = View.VISIBLE
        followLayout.setOnClickListener { followBtnClicked(user) }
        followingLayout.setOnClickListener { pushFollowingCountLayout(user) }
        followerLayout.setOnClickListener { pushFollowerCountLayout(user) }
        checkInLayout.setOnClickListener { pushCheckInCountLayout(user) }

        mPointsInfoButton.setOnClickListener {
            showPointsDetails()
        }
    }

    /**
     * First step of flagging. It loads the user's current flag values from the "array" of objects
     * with a "flag" field, then moves on to pushFlagUser. Any parse error shows a toast and stops
     * the chain.
     */
    private fun updateUserFlags() {
        CommonAPI.UserFlags(mReceivedUserId, Response.Listener { response ->
            try {
                val jsonArray = response.getJSONArray("array")
                if (jsonArray != null) {
                    mUserFlags.clear()
                    val size = jsonArray.length()
                    for (i in 0 until size) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        var flag = jsonObject.optString("flag", "")
                        mUserFlags.add(flag)
                    }
                }
            } catch (e: Exception) {
                Utils.showToastWithStatus("Failed to load user flags.")
                return@Listener
            }
            // The flag dialog is opened only after this user's current flags have loaded, so the
            // existing flags start checked.
            pushFlagUser()
        }, Response.ErrorListener {
            Utils.showToastWithStatus("Failed to load user flags.")
        }).start()
    }

    /**
     * Second step: loads every flag option as a display name and a value, all unchecked. A parse
     * error keeps the options read so far, and a request error keeps the previous options. Either
     * way, the dialog opens only when at least one option exists.
     */
    private fun pushFlagUser() {
        CommonAPI.FlagUserList(Response.Listener { response ->
            try {
                val jsonArray = response.getJSONArray("array")
                if (jsonArray != null) {
                    mUserFlagArray.clear()
                    val size = jsonArray.length()
                    for (i in 0 until size) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        var displayName = jsonObject.optString("display_name", "")
                        var value = jsonObject.optString("value", "")
                        mUserFlagArray.add(UserFlag(displayName, value, false))
                    }
                }
            } catch (e: Exception) {
            }
            if (mUserFlagArray.size != 0)
                openFlagUserDialog(mUserFlagArray)

        }, Response.ErrorListener {
            if (mUserFlagArray.size != 0)
                openFlagUserDialog(mUserFlagArray)
        }).start()
    }

    /**
     * One option in the flag dialog. selected is rewritten from mUserFlags when the dialog opens
     * and changes with each checkbox tap.
     */
    inner class UserFlag(val displayName: String, val value: String, var selected: Boolean)

    private fun openFlagUserDialog(flags: ArrayList<UserFlag>) {
        val displayNameArray = flags.map {
            it.displayName
        }

        /**
         * Every option is reset first so that checks from an earlier dialog do not carry over;
         * this can happen when the error path reuses mUserFlagArray. Then options whose value
         * appears in mUserFlags are checked.
         */
        flags.forEach { userFalg ->
            userFalg.selected = false
            mUserFlags.forEach {
                if (userFalg.value == it) {
                    userFalg.selected = true
                }
            }
        }

        val selectedArray: List<Boolean> = flags.map {
            it.selected
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Flag this user as")

        /**
         * Guava's Booleans.toArray turns the list into the boolean array the dialog takes. Index i
         * of the checked states matches index i in flags.
         */
        builder.setMultiChoiceItems(displayNameArray.toTypedArray(), Booleans.toArray(selectedArray),
                DialogInterface.OnMultiChoiceClickListener { dialogInterface, i, b ->
                    flags.get(i).selected = b
                })

        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialogInterface, i -> })
        /**
         * Done joins the checked values with commas and drops the last comma, so values a and b
         * give "a,b", and sends that to CommonAPI.FlagUser. Cancel sends nothing.
         */
        builder.setPositiveButton("Done", DialogInterface.OnClickListener { dialogInterface, i ->
            val filterList = flags.filter { it.selected }
            var result = ""
            filterList.forEach {
                result += it.value + ","
            }
            if (result.length > 0) {
                result = result.removeRange(result.length - 1, result.length)
            }
            CommonAPI.FlagUser(mReceivedUserId, result).start()
        })

        builder.show()
    }

    /**
     * Own profile or user id 1 opens friend search, and anonymous users get the login snackbar.
     * Otherwise the follow state and follower count change on screen before the request is
     * started.
     */
    private fun followBtnClicked(user: User) {
        if (user.id.toString() == mAppUserId || user.id == 1) {
            FindAndFollowFriendActivity.openActivity(this)
            return
        }

        if (UserSettings.isAnonymousUser()) {
            Utils.showLoginSnackbar(this)
            return
        }

        if (user.isFollowing) {
            Timber.d("Unfollow user..")
            user.isFollowing = false
            handleUserFollow(false)
            // Example: 2 followers becomes 1, and the label switches to "Follower".
            user.followerCount = user.followerCount.toInt() - 1
            followerCountTextView.text = user.followerCount.toInt().toString()
            followerTextView.text = if (user.followerCount.toInt() < 2) "Follower" else "Followers"
            UserAPI.Unfollow(user).start()
            AnalyticsUtils.logUserUnfollowed(user, "User Profile")
        } else {
            Timber.d("Follow user..")
            user.isFollowing = true
            handleUserFollow(true)
            user.followerCount = user.followerCount.toInt() + 1
            followerCountTextView.text = user.followerCount.toInt().toString()
            followerTextView.text = if (user.followerCount.toInt() < 2) "Follower" else "Followers"
            UserAPI.Follow(user).start()
            AnalyticsUtils.logUserFollowed(user, "User Profile")
        }


    }

    /**
     * Opens the full-screen viewer only when the user has a valid photo URL.
     */
    private fun pushProfileImage(user: User?) {
        if (user != null) {
            val url = user.profilePhotoUrl
            if (!StringUtils.isValid(url))
                return
            PhotoViewerActivity.openPagerActivity(this, user.displayName, url)
        }
    }

    /**
     * The following, follower and check-in lists open only when their count is above 0.
     */
    private fun pushFollowingCountLayout(user: User?) {
        if (user != null && user.friendCount.toInt() > 0) {
            UserListActivity.openActivity(this, user.id.toString(), UserListActivity.UserListTypes.FOLLOWING)
        }
    }

    private fun pushFollowerCountLayout(user: User?) {
        if (user != null && user.followerCount.toInt() > 0) {
            UserListActivity.openActivity(this, user.id.toString(), UserListActivity.UserListTypes.FOLLOWERS)
        }
    }

    private fun pushCheckInCountLayout(user: User?) {
        if (user != null && user.checkInCount.toInt() > 0) {
            CheckInListActivity.openActivity(this, user.id)
            AnalyticsUtils.logOtherCheckInButtonViewed(user)
        }
    }

    /**
     * Swaps text, colours, background and icon between the following and not-following looks. The
     * fully transparent filter removes the white tint set in the following state.
     */
    private fun handleUserFollow(isFollow: Boolean) {
        if (isFollow) {
            followTextView.text = "Following"
            followTextView.setTextColor(ContextCompat.getColor(this, R.color.white))
            followLayout.setBackgroundResource(R.drawable.background_friends_selected)
            followImageView.setImageResource(R.drawable.card_followed)
            followImageView.setColorFilter(Color.WHITE)
        } else {
            followTextView.text = "Follow"
            followTextView.setTextColor(ContextCompat.getColor(this, R.color.button_followed))
            followLayout.setBackgroundResource(R.drawable.background_friends)
            followImageView.setImageResource(R.drawable.card_follow)
            followImageView.setColorFilter(Color.argb(0, 0, 0, 0))
        }
    }


    private fun resetUserDetails() {
        setupInitialData()
    }

    /**
     * EventBus handler: a login event rebuilds the feed fragment through resetUserDetails.
     */
    @Subscribe
    fun onEventMainThread(event: AppEvents.UserLoggedIn) {
        Timber.d("User logged in")
        resetUserDetails()
    }

    /**
     * With no data, only a cancelled result goes on, and it then fails the RESULT_OK check below.
     * The branch therefore runs only for request code 100 with RESULT_OK and data, and passes the
     * media URI, shop id and review id to AddReviewPhotoActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            if (resultCode != Activity.RESULT_CANCELED)
            return
        }
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val imageUri = Uri.parse(data!!.getStringExtra("data_media_uri"))
            val shopId = data.getStringExtra("data_shop_id")
            val reviewId = data.getStringExtra("data_review_id")
            AddReviewPhotoActivity.openActivity(this, imageUri.toString(), reviewId, shopId)
        }
    }

    companion object {
        const val TYPE_REVIEWS = "type_reviews"
        const val TYPE_PHOTOS = "type_photos"
        const val TYPE_ALL = "type_all"

        /**
         * Looks up a user by public id, or by plain id when isPublicId is false, before launching.
         * Official users go to their shop page, and if that shop fails to load, the profile opens
         * with the numeric user id. A failed user lookup opens nothing. A call with only context
         * and id goes to the two-parameter overload below, because Kotlin prefers it to one that
         * needs a default.
         */
        fun openActivity(context: Context, userPublicId: String, isPublicId: Boolean = true) {
            if (!StringUtils.isValid(userPublicId))
                return

            UserAPI.PublicShow(userPublicId, isPublicId, Response.Listener { response ->
                if (response != null) {
                    val user = User(response)
                    if (user.isOfficial) {
                        ShopAPI.Show(user.officialShopId.toInt().toString(), UserSettings.getUserId(),
                                Response.Listener {
                                    val shop = Shop(it)
                                    ShopDetailsActivity.open(context, shop)
                                }, object : Response.ErrorListener {
                            override fun onErrorResponse(error: VolleyError) {
                                val intent = Intent(context, UserDetailsActivity::class.java).apply {
                                    putExtra("user_id", user.id.toString())
                                }
                                context.startActivity(intent)
                            }
                        }
                        ).start()
                    } else {
                        val intent = Intent(context, UserDetailsActivity::class.java).apply {
                            putExtra("user_id", user.id.toString())
                        }
                        context.startActivity(intent)
                    }
                }
            }, Response.ErrorListener {
            }).start()
        }

        /**
         * userId must be a numeric string, because it goes through toInt. Ids that
         * Utils.isRenroNixAccount accepts are skipped. Unlike the overload above, a failed user
         * lookup still opens the profile with the given id.
         */
        fun openActivity(context: Context, userId: String) {
            if (!StringUtils.isValid(userId) || Utils.isRenroNixAccount(userId.toInt()))
                return

            UserAPI.Show(userId, Response.Listener { response ->
                if (response != null) {
                    val user = User(response)
                    if (user.isOfficial) {
                        ShopAPI.Show(user.officialShopId.toInt().toString(), UserSettings.getUserId(),
                                Response.Listener {
                                    val shop = Shop(it)
                                    ShopDetailsActivity.open(context, shop)
                                }, object : Response.ErrorListener {
                            override fun onErrorResponse(error: VolleyError) {
                                val intent = Intent(context, UserDetailsActivity::class.java).apply {
                                    putExtra("user_id", userId)
                                }
                                context.startActivity(intent)
                            }
                        }
                        ).start()
                    } else {
                        val intent = Intent(context, UserDetailsActivity::class.java).apply {
                            putExtra("user_id", userId)
                        }
                        context.startActivity(intent)
                    }
                }
            }, Response.ErrorListener {
                val intent = Intent(context, UserDetailsActivity::class.java).apply {
                    putExtra("user_id", userId)
                }
                context.startActivity(intent)
            }).start()
        }

        /**
         * Starts this screen directly with every extra that onCreate reads; the key strings here
         * and in onCreate must stay the same.
         */
        @JvmStatic
        fun openHalalTipListActivity(context: Context, userId: String, openHalalTipListActivity: Boolean, showCelebration: Boolean, pointsEarned: Boolean, shopId: String, shopName: String, shopCountry: String, reviewId: String, type: String) {
            if (!StringUtils.isValid(userId) || Utils.isRenroNixAccount(userId.toInt()))
                return

            val intent = Intent(context, UserDetailsActivity::class.java).apply {
                putExtra("user_id", userId)
                putExtra("open_halal_tips", openHalalTipListActivity)
                putExtra("show_celebration", showCelebration)
                putExtra("point_earned", pointsEarned)
                putExtra("shop_id", shopId)
                putExtra("shop_name", shopName)
                putExtra("shop_country", shopCountry)
                putExtra("review_id", reviewId)
                putExtra("type", type)
            }
            context.startActivity(intent)
        }
    }
}
