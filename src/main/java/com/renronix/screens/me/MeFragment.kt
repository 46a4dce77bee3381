package com.renronix.screens.me

import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.login.LoginManager
import com.renronix.R
import com.renronix.events.AppEvents
import com.renronix.events.NotificationReceivedEvents
import com.renronix.events.SubmissionEvents
import com.renronix.models.PendingReview
import com.renronix.networking.ChatAPI
import com.renronix.networking.DeviceAPI
import com.renronix.screens.AddNewPlaceActivity
import com.renronix.screens.SavedPlacesActivity
import com.renronix.screens.UserDetailsActivity
import com.renronix.screens.chat.ChatListActivity
import com.renronix.screens.start.LoginActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DeviceUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.MosqueUtils
import com.renronix.utils.SearchType
import com.renronix.utils.SearchUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.ShopUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.TimePrayerUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.UserUtils
import com.renronix.utils.Utils
import com.renronix.widgets.customtabs.CustomTabActivityHelper
import com.renronix.widgets.photoviewer.PhotoViewerActivity
import com.uxcam.UXCam

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

import org.json.JSONObject

/**
 * Shows the profile, menu and settings screen. It also keeps the unread chat badge current from
 * NotificationReceivedEvents.
 */
class MeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_me, container, false)

        // Registration is paired with the unregister in onDestroy, so events keep arriving while
        // the view is destroyed and rebuilt.
        EventBus.getDefault().register(this)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Anonymous users see only the login block. The profile, logout, user functions and chat
        // badge are hidden.
        if (UserSettings.isAnonymousUser()) {
            view.findViewById<LinearLayout>(R.id.mProfileLayout).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.mLogoutLayout).visibility = View.GONE

            view.findViewById<FrameLayout>(R.id.mLoginLayout).visibility = View.VISIBLE

            view.findViewById<LinearLayout>(R.id.mUserFunctionLayout).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.chatNotificationLayout).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.mProfileLayout).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.mLogoutLayout).visibility = View.VISIBLE

            view.findViewById<FrameLayout>(R.id.mLoginLayout).visibility = View.GONE

            view.findViewById<LinearLayout>(R.id.mUserFunctionLayout).visibility = View.VISIBLE
            view.findViewById<RelativeLayout>(R.id.chatNotificationLayout).visibility = View.VISIBLE
            /* User Profile */
            Timber.d("User settings %s, %s", UserSettings.getProfilePicture(), UserSettings.getDisplayName())
            val displayName = UserSettings.getDisplayName()
            val profilePicture = UserSettings.getProfilePicture()

            // The letter image is set as the placeholder first. It shows while the photo loads,
            // and it stays when there is no valid picture URL.
            view.findViewById<SimpleDraweeView>(R.id.mUserImageView)?.hierarchy?.setPlaceholderImage(
                    ImageUtils.createLetterImage(activity, displayName)
            )

            if (StringUtils.isValid(profilePicture))
                view.findViewById<SimpleDraweeView>(R.id.mUserImageView)?.setImageURI(Uri.parse(profilePicture))

            if (UserSettings.isOfficial()) {
                // The trailing space separates the name from the official badge drawn at the end
                // of the text.
                view.findViewById<TextView>(R.id.mUserNameTextView)?.text = "$displayName "
                view.findViewById<TextView>(R.id.mUserNameTextView)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0)
            } else {
                view.findViewById<TextView>(R.id.mUserNameTextView)?.text = displayName
                // Clears the badge drawable so a reused view does not keep it after the user loses
                // official status.
                view.findViewById<TextView>(R.id.mUserNameTextView)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }

            view.findViewById<ImageView>(R.id.notificationButton).setOnClickListener {
                ChatListActivity.open(activity)
                // Hide the unread badge shortly after opening the chat list
                Handler().postDelayed({
                    // The view is looked up again after the delay. If the view was destroyed
                    // within that second, the safe calls do nothing.
                    this@MeFragment.view?.findViewById<TextView>(R.id.chatCountText)?.visibility = View.GONE
                }, 1000)
            }
        }

        /* Version */
        view.findViewById<TextView>(R.id.mVersionTextView).text = "Ver 3.3.0 Build 110"

        /* Time & Prayer */
        Timber.d("Switch: " + TimePrayerUtils.getSwitchTimePrayer().toString())
        view.findViewById<RelativeLayout>(R.id.prayerTimeLayout).visibility = View.GONE
        // The initial state is set before pushOnClick attaches the change listener, so this
        // assignment never shows the toast.
        view.findViewById<Switch>(R.id.showTimePrayerSwitch).isChecked = TimePrayerUtils.getSwitchTimePrayer()
        updateUnreadChatCount()

        /* Push On Click */
        pushOnClick()
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    /**
     * Must run after onCreateView has returned, as from onViewCreated. Each view!! throws once the
     * view is destroyed.
     */
    private fun pushOnClick() {
        view!!.findViewById<Button>(R.id.mLoginButton).setOnClickListener { view -> pushLoginButton(view) }

        view!!.findViewById<LinearLayout>(R.id.mProfileLayout).setOnClickListener { view -> pushMeSection(view) }
        view!!.findViewById<LinearLayout>(R.id.mBookingLayout).setOnClickListener { view -> pushBooking(view) }
        view!!.findViewById<LinearLayout>(R.id.mBookmarkLayout).setOnClickListener { view -> pushBookmark(view) }
        view!!.findViewById<LinearLayout>(R.id.mCheckInButton).setOnClickListener { view -> pushCheckIn(view) }
        view!!.findViewById<LinearLayout>(R.id.mReceiptLayout).setOnClickListener { view -> pushReceipt(view) }
        view!!.findViewById<LinearLayout>(R.id.mAccountSettingLayout).setOnClickListener { view -> pushAccountSettings(view) }
        view!!.findViewById<LinearLayout>(R.id.mAddPlaceLayout).setOnClickListener { view -> pushAddPlace(view) }
        view!!.findViewById<LinearLayout>(R.id.mMuslimDietaryLayout).setOnClickListener { view -> pushGetMuslimDietaryCard(view) }
        view!!.findViewById<LinearLayout>(R.id.mFindFriendsLayout).setOnClickListener { view -> pushFindFriends(view) }
        view!!.findViewById<LinearLayout>(R.id.mInviteFriendsLayout).setOnClickListener { view -> pushInviteFriends(view) }
        view!!.findViewById<LinearLayout>(R.id.mRateLayout).setOnClickListener { view -> pushRate(view) }
        view!!.findViewById<LinearLayout>(R.id.mFacebookLayout).setOnClickListener { view -> pushFacebook(view) }
        view!!.findViewById<LinearLayout>(R.id.mTwitterLayout).setOnClickListener { view -> pushTwitter(view) }
        view!!.findViewById<LinearLayout>(R.id.mInstaLayout).setOnClickListener { view -> pushInstagram(view) }
        view!!.findViewById<LinearLayout>(R.id.mWebsiteLayout).setOnClickListener { view -> pushWebsite(view) }
        view!!.findViewById<LinearLayout>(R.id.mTermConditionsLayout).setOnClickListener { view -> pushTermsConditions(view) }
        view!!.findViewById<LinearLayout>(R.id.mPrivacyPolicyLayout).setOnClickListener { view -> pushPrivacyPolicy(view) }
        view!!.findViewById<LinearLayout>(R.id.mLogoutLayout).setOnClickListener { view -> pushLogout(view) }

        // The lambda's view parameter is the long-pressed TextView, not the fragment's view.
        view!!.findViewById<TextView>(R.id.mVersionTextView).setOnLongClickListener { view -> longTapTextVersion(view) }

        view!!.findViewById<Switch>(R.id.showTimePrayerSwitch).setOnCheckedChangeListener { _, _ ->
            Toast.makeText(context, "Disable at the moment", Toast.LENGTH_SHORT).show()
        }

        // The switch is disabled after its listener is attached, so users cannot toggle it. Its
        // checked state still mirrors the stored setting.
        view!!.findViewById<Switch>(R.id.showTimePrayerSwitch).isEnabled = false
    }

    /**
     * The lookup on the next line relies on this check, so a layout without the badge makes this a
     * no-op.
     */
    private fun updateUnreadChatCount() {
        if (view!!.findViewById<TextView>(R.id.chatCountText) == null) return
        // Captured once, so the response updates the TextView that existed when the request
        // started.
        val chatCountIndicator = view!!.findViewById<TextView>(R.id.chatCountText)!!

        val listener = Response.Listener<JSONObject> { response ->
            val total = response.optInt("total_unread_count", 0)
            // A missing key counts as 0, so both absent and zero totals hide the badge.
            if (total == 0) {
                chatCountIndicator.visibility = View.GONE
                return@Listener
            }
            chatCountIndicator.visibility = View.VISIBLE
            // Caps the badge text. For example, 150 unread shows "99" and 42 shows "42".
            if (total > 99) {
                chatCountIndicator.text = "99"
            } else {
                chatCountIndicator.text = total.toString()
            }
        }

        // On failure the badge keeps whatever visibility and text it already had.
        val errorListener = Response.ErrorListener {
        }

        ChatAPI.MyProfile(listener, errorListener).start()
    }

    /* Setting */
    private fun pushLoginButton(view: View) {
        // Every navigation out of this screen first calls setFinishState(false). Logout is the
        // exception.
        UserSettings.setFinishState(false)
        LoginActivity.openActivity(activity)
    }

    private fun pushMeSection(view: View) {
        UserSettings.setFinishState(false)
        val userId = UserSettings.getUserId()
        UserDetailsActivity.openActivity(activity, userId)

        AnalyticsUtils.logUserProfileViewedUserDetail()
    }

    private fun pushBooking(view: View?) {
        UserSettings.setFinishState(false)
        BookingActivity.openActivity(context)
    }

    private fun pushBookmark(view: View) {
        UserSettings.setFinishState(false)
        SavedPlacesActivity.open(activity)
    }

    private fun pushCheckIn(view: View) {
        UserSettings.setFinishState(false)
        CheckInListActivity.openActivity(activity, UserSettings.getUserId().toInt())

        AnalyticsUtils.logMyCheckInTapped()
    }

    private fun pushReceipt(view: View) {
        UserSettings.setFinishState(false)
        ReceiptActivity.open(activity)
    }

    private fun pushAccountSettings(view: View) {
        UserSettings.setFinishState(false)
        AccountSettingsActivity.open(activity)
    }

    private fun pushAddPlace(view: View) {
        UserSettings.setFinishState(false)
        // Anonymous users get a login prompt instead of the picker. The points counter is reset
        // only when the picker opens.
        if (!UserSettings.isAnonymousUser()) {
            UserSettings.resetPointsGained()
            showAddNewPlacePopUp()
        } else {
            Utils.showLoginSnackbar(activity)
        }
    }

    private fun pushGetMuslimDietaryCard(view: View) {
        UserSettings.setFinishState(false)
        if (!UserSettings.isAnonymousUser()) {
            showMuslimDietaryCard()
        } else {
            Utils.showLoginSnackbar(activity)
        }
    }

    private fun pushFindFriends(view: View) {
        UserSettings.setFinishState(false)
        FindFriendsActivity.openActivity(activity)
    }

    private fun pushInviteFriends(view: View) {
        UserSettings.setFinishState(false)
        ShareUtils.shareInviteFriend(activity)
    }

    private fun pushRate(view: View) {
        UserSettings.setFinishState(false)
        val appPackageName = activity.packageName

        // Opens the store page for this app's own package through any app that handles the URL.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")))
    }

    private fun pushFacebook(view: View) {
        UserSettings.setFinishState(false)
        CustomTabActivityHelper.openCustomTab(activity, "https://www.facebook.com/sampleapp")
    }

    private fun pushTwitter(view: View) {
        UserSettings.setFinishState(false)
        CustomTabActivityHelper.openCustomTab(activity, "https://mobile.twitter.com/sampleapp")
    }

    private fun pushInstagram(view: View) {
        UserSettings.setFinishState(false)
        CustomTabActivityHelper.openCustomTab(activity, "https://www.instagram.com/sampleapp/")
    }

    private fun pushWebsite(view: View) {
        UserSettings.setFinishState(false)
        CustomTabActivityHelper.openCustomTab(activity, "https://www.app-site.example/")
    }

    private fun pushTermsConditions(view: View) {
        UserSettings.setFinishState(false)
        CustomTabActivityHelper.openCustomTab(activity, "https://www.app-site.example/terms")
    }

    private fun pushPrivacyPolicy(view: View) {
        UserSettings.setFinishState(false)
        CustomTabActivityHelper.openCustomTab(activity, "https://www.app-site.example/privacy")
    }

    private fun pushLogout(view: View) {
        AlertDialog.Builder(activity)
            .setTitle("Log Out")
            .setMessage("Log out now?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Log Out") { _, _ -> handleUserLogOut() }
            .show()
    }

    /**
     * Returning true consumes the long press. When activity is null, false is returned and no
     * dialog opens.
     */
    private fun longTapTextVersion(view: View): Boolean {
        if (activity == null) return false
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Sample App by Example Studio")

        val input = EditText(activity)
        input.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
        builder.setView(input)

        // Entering the admin passcode grants admin mode, anything else revokes it
        builder.setPositiveButton("Ok") { _, _ ->
            if (input.text.toString() != "<ADMIN_PASSCODE>") {
                UserSettings.setAdmin(false)
                Utils.showToastWithStatus("Data resetted")
            } else {
                UserSettings.setAdmin(true)
                Utils.showToastWithStatus("Success")
            }
            Utils.hideKeyboard(activity)
            // Posted for both outcomes, so subscribers reload whatever depends on the admin flag.
            EventBus.getDefault().post(AppEvents.UserLoggedIn())
        }
        builder.setNegativeButton("Cancel", null)

        builder.show()
        return true
    }

    /**
     * Both branches post the same RemoveTimePrayer event. Only the stored flag differs.
     */
    fun timePrayerSwitchToggle() {
        if (view!!.findViewById<Switch>(R.id.showTimePrayerSwitch).isChecked) {
            TimePrayerUtils.setSwitchTimePrayer(true)
            EventBus.getDefault().post(SubmissionEvents.RemoveTimePrayer())
        } else {
            TimePrayerUtils.setSwitchTimePrayer(false)
            EventBus.getDefault().post(SubmissionEvents.RemoveTimePrayer())
        }
    }

    /* Show Dialog */
    private fun showMuslimDietaryCard() {
        val images = ArrayList<String>()
        images.add("https://media.app-site.example/muslim-dietary-card/front.jpg")
        images.add("https://media.app-site.example/muslim-dietary-card/back.jpg")

        // Sets the flag here too, because this is reached from pushGetMuslimDietaryCard.
        UserSettings.setFinishState(false)
        PhotoViewerActivity.openMuslimDietary(activity, images)
    }

    private fun showAddNewPlacePopUp() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
        val layoutInflater = activity.layoutInflater

        // Inflated with no parent, so the root's layout params from XML are not applied.
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_new_place, null)
        val buttonClose = dialogView.findViewById<LinearLayout>(R.id.button_close)
        val shopLayout = dialogView.findViewById<RelativeLayout>(R.id.add_selection_shop_layout)
        val mosqueLayout = dialogView.findViewById<RelativeLayout>(R.id.add_selection_mosque_layout)
        val marketLayout = dialogView.findViewById<RelativeLayout>(R.id.add_selection_market_layout)
        val hotelLayout = dialogView.findViewById<RelativeLayout>(R.id.add_selection_hotel_layout)

        builder.setView(dialogView)

        val dialog = builder.create()
        // A transparent window background lets the dialog layout's own background define its
        // shape.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        buttonClose.setOnClickListener { dialog.dismiss() }
        shopLayout.setOnClickListener {
            UserSettings.setFinishState(false)
            // Only the shop option records a source value before opening the form.
            UserSettings.setSourceFrom(50)
            AddNewPlaceActivity.openActivity(activity, SearchType.SHOP.type)
            // Each option opens the form first, then closes the picker.
            dialog.dismiss()
        }
        mosqueLayout.setOnClickListener {
            UserSettings.setFinishState(false)
            AddNewPlaceActivity.openActivity(activity, SearchType.MOSQUE.type)
            dialog.dismiss()
        }
        marketLayout.setOnClickListener {
            UserSettings.setFinishState(false)
            AddNewPlaceActivity.openActivity(activity, SearchType.MARKET.type)
            dialog.dismiss()
        }
        hotelLayout.setOnClickListener {
            UserSettings.setFinishState(false)
            AddNewPlaceActivity.openActivity(activity, SearchType.HOTEL.type)
            dialog.dismiss()
        }

        dialog.show()
    }

    /* Handle Logout */
    private fun handleUserLogOut() {
        Timber.d("Start Log Out")
        // The id is read before the settings are cleared, so the logout request is built with it.
        val userId = UserSettings.getUserId()
        // The request is started without waiting for it. Local data below is cleared regardless of
        // its outcome.
        DeviceAPI.Logout(userId, DeviceUtils.getUuid()).start()

        UserSettings.clearSettings()
        SearchUtils.clearSearchHistory()

        PendingReview.delete()

        ShopUtils.clearRecentAndCheckInShops()
        MosqueUtils.clearRecentMosques()
        UserUtils.clearRecentUsers()

        // Also ends the Facebook SDK session, so the next login does not silently reuse it.
        LoginManager.getInstance().logOut()

        // Posted after all local data is cleared, so subscribers see the logged-out state.
        EventBus.getDefault().post(AppEvents.UserLoggedOut())

        //UXCam stop session when user logs out
        UXCam.stopSessionAndUploadData()
    }

    /* Event */
    @Subscribe
    fun onEventMainThread(event: NotificationReceivedEvents) {
        // With no threadMode on @Subscribe, this runs on the thread that posted the event. The
        // method name does not choose the thread.
        updateUnreadChatCount()
    }

    /**
     * Repeats the profile setup from onViewCreated, but only when both profile views exist in the
     * layout. The chat count is refreshed either way.
     */
    fun refreshUserProfile() {
        // view!! throws if this is called before onCreateView or after the view is destroyed.
        if (view!!.findViewById<SimpleDraweeView>(R.id.mUserImageView) != null &&
                view!!.findViewById<TextView>(R.id.mUserNameTextView) != null) {

            val displayName = UserSettings.getDisplayName()
            val profilePicture = UserSettings.getProfilePicture()

            view!!.findViewById<SimpleDraweeView>(R.id.mUserImageView)?.hierarchy?.setPlaceholderImage(
                    ImageUtils.createLetterImage(activity, displayName)
            )

            if (StringUtils.isValid(profilePicture))
                view!!.findViewById<SimpleDraweeView>(R.id.mUserImageView)?.setImageURI(Uri.parse(profilePicture))

            if (UserSettings.isOfficial()) {
                view!!.findViewById<TextView>(R.id.mUserNameTextView)?.text = "$displayName "
                view!!.findViewById<TextView>(R.id.mUserNameTextView)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0)
            } else {
                view!!.findViewById<TextView>(R.id.mUserNameTextView)?.text = displayName
                view!!.findViewById<TextView>(R.id.mUserNameTextView)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }

        updateUnreadChatCount()
    }
}
