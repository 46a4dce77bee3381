/*
 * Lets the user post a photo to a shop. It shows the image passed in the launch intent, loads the
 * preselected shop, lets the user crop the image, pick a shop and a photo type, add a caption, and
 * upload the result as a multipart request. The photo URI, chosen shop and photo type live in
 * fields that clicks, EventBus shop-selection events and activity results update, and submission
 * reads them. onCreate must run first: it registers on EventBus (undone in onDestroy), creates the
 * Facebook callback manager that onActivityResult forwards to, and builds the progress dialog that
 * the upload shows and dismisses. A successful upload closes the screen, routes to user details or
 * a celebration screen, and posts a PhotoSubmitted event.
 */
package com.renronix.screens.post

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.renronix.R
import com.renronix.events.ShopEvents
import com.renronix.events.SubmissionEvents
import com.renronix.models.Photo
import com.renronix.models.Shop
import com.renronix.models.UserPoint
import com.renronix.networking.PhotoAPI
import com.renronix.networking.ShopAPI
import com.renronix.screens.CelebrationActivity
import com.renronix.screens.UserDetailsActivity
import com.renronix.utils.ActivityUtils
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.MediaUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.yalantis.ucrop.UCrop

import kotlinx.android.synthetic.main.activity_add_photo.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

import timber.log.Timber

class PhotoPostActivity : AppCompatActivity() {

    /**
     * Null until a shop is loaded or selected; pushSubmitButton refuses to submit while it is
     * null, and updateShopSection switches between the select button and the shop info on it.
     */
    private var mShop: Shop? = null
    /**
     * String form of the image URI; onActivityResult replaces it with the crop output, so later
     * edits and the upload use the cropped image.
     */
    private var mPhotoUri = ""
    private var mShopId: String? = null
    private var mSetToMenu: Boolean = false
    private var mOpenUserDetails: Boolean = false
    private var mProgressDialog: ProgressDialog? = null
    private var callbackManager: CallbackManager? = null
    /**
     * Empty until set from mSetToMenu or from the checked radio button at upload time; uploadPhoto
     * stops while it is not valid.
     */
    private var photoType = ""
    /**
     * Set from the upload response and passed on to user details, or used to decide whether the
     * celebration screen opens.
     */
    private var pointsEarned = false
    private var showCelebration = false

    companion object {
        /**
         * The shop id goes into the intent only when a shop is given; without it, onCreate hides
         * changeShopButton.
         */
        fun openActivity(context: Context, photoUri: String, shop: Shop?, openUserDetails: Boolean) {
            val intent = Intent(context, PhotoPostActivity::class.java)
            intent.putExtra("photo_uri", photoUri)
            intent.putExtra("open_user_details", openUserDetails)
            shop?.let {
                intent.putExtra("shop_id", it.id.toString())
            }
            context.startActivity(intent)
        }

        /**
         * Same as the other overload, but also passes set_to_menu, which makes onCreate preselect
         * the menu type.
         */
        fun openActivity(context: Context, photoUri: String, shop: Shop?, openUserDetails: Boolean, setToMenu: Boolean) {
            val intent = Intent(context, PhotoPostActivity::class.java)
            intent.putExtra("photo_uri", photoUri)
            intent.putExtra("open_user_details", openUserDetails)
            intent.putExtra("set_to_menu", setToMenu)
            shop?.let {
                intent.putExtra("shop_id", it.id.toString())
            }
            context.startActivity(intent)
        }
    }

    /**
     * Overwritten from UserSettings in onCreate before any request reads it.
     */
    private var mAppUserId = "1"

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_photo)

        // Lets onEventMainThread receive ShopSelected events; paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Add Photo"
        }

        // Must exist before facebookSwitchToggle registers a callback with it and before
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create()

        mPhotoUri = intent.getStringExtra("photo_uri")
        mOpenUserDetails = intent.getBooleanExtra("open_user_details", false)
        mSetToMenu = intent.getBooleanExtra("set_to_menu", false)

        photoImageView.setImageURI(mPhotoUri)

        mShopId = intent.getStringExtra("shop_id")

        // The change button is shown only when the screen was opened with a shop.
        changeShopButton.visibility = if (mShopId != null) View.VISIBLE else View.GONE

        mAppUserId = UserSettings.getUserId()

        // mShop is still null here, so the select button shows until fetchShopData's response
        // fills in the shop asynchronously.
        updateShopSection()
        fetchShopData()

        mProgressDialog = ProgressDialog(this)
        mProgressDialog!!.isIndeterminate = true
        mProgressDialog!!.setCancelable(false)
        mProgressDialog!!.setMessage("Submitting photo...")

        // Restores the saved preference; the switch listener is attached later in
        // initClickListener, so this does not start the permission request.
        if (UserSettings.getPhotoPostToFacebook()) {
            facebookSwitch.isChecked = true
        }

        // Preselects the menu radio button and sets photoType directly to match it.
        if (mSetToMenu) {
            radioGroup.check(R.id.radio_menu)
            photoType = "menu"
        }

        initClickListener()
    }

    private fun initClickListener() {

        editPhotoButton.setOnClickListener { pushEditImage(it) }

        changeShopButton.setOnClickListener { pushChangeShopButton(it) }

        selectShopButton.setOnClickListener { pushSelectShopButton(it) }

        submitButton.setOnClickListener { pushSubmitButton(it) }

        // The toggle logic runs on checked change.
        facebookSwitch.setOnCheckedChangeListener { _, _ -> facebookSwitchToggle() }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Receives the shop chosen in SelectShopActivity; an event with a null shop is ignored.
     */
    @Subscribe fun onEventMainThread(event: ShopEvents.ShopSelected) {
        if (event.mShop != null) {
            updateShopInfo(event.mShop!!)
        }
    }

    private fun updateShopSection() {
        if (mShop != null) {
            selectShopButton.visibility = View.GONE
            shopInfoLayout.visibility = View.VISIBLE
        } else {
            selectShopButton.visibility = View.VISIBLE
            shopInfoLayout.visibility = View.GONE
        }
    }

    /**
     * Errors are only logged, so on failure mShop stays null and the select button stays visible.
     */
    private fun fetchShopData() {
        ShopAPI.Show(mShopId, mAppUserId, Response.Listener { response ->
            val shop = Shop(response)
            updateShopInfo(shop)
        }, Response.ErrorListener { Timber.d("Error fetching shop data") }).start()
    }

    /**
     * When getFormattedAddress returns null, the address label keeps whatever text it had before.
     */
    private fun updateShopInfo(shop: Shop) {
        mShop = shop
        shopImageView.setImageURI(Uri.parse(shop.getCoverPhotoUrl()))
        shopNameTextView.text = shop.name
        val address = shop.getFormattedAddress()
        if (address != null) {
            shopAddressTextView.text = address
        }
        updateShopSection()
    }

    /**
     * The cropped result comes back to onActivityResult under UCrop.REQUEST_CROP.
     */
    private fun pushEditImage(v: View) {
        val mediaUri = Uri.parse(mPhotoUri)
        MediaUtils.launchCropPhotoActivity(this, mediaUri)
    }

    /**
     * Like the select button, this opens the picker; the choice arrives through the ShopSelected
     * event, not as an activity result.
     */
    private fun pushChangeShopButton(v: View) {
        SelectShopActivity.openActivity(this)
    }

    private fun pushSelectShopButton(v: View) {
        SelectShopActivity.openActivity(this)
    }

    fun pushSubmitButton(v: View) {

        // Runs before validation, so the points counter is reset even when the submission is
        // refused.
        UserSettings.resetPointsGained()

        if (mShop == null) {
            Utils.showToastWithStatus("Please select restaurant.")
            return
        }

        if (StringUtils.isValid(mPhotoUri)) {
            val uri = Uri.parse(mPhotoUri)
            // ImageUtils reads from a file path, so the content URI is resolved to one first.
            val photoPath = MediaUtils.getRealPathFromURI(this, uri)
            uploadPhoto(photoPath)
        } else {
            Utils.showToastWithStatus("Invalid photo. Please select other photo.")
        }
    }

    private fun uploadPhoto(photoPath: String) {

        val params = HashMap<String, String>()

        // -1 means no button is checked; then "type" is not added and photoType keeps any earlier
        // value, such as "menu" from mSetToMenu.
        val checkedId = radioGroup.checkedRadioButtonId
        if (checkedId != -1) {
            when (checkedId) {
                R.id.radio_interior -> photoType = "interior"
                R.id.radio_menu -> photoType = "menu"
                R.id.radio_exterior -> photoType = "exterior"
                R.id.radio_people -> photoType = "people"
                R.id.radio_dish -> photoType = "dish"
            }
            params["type"] = photoType
        }

        if (!StringUtils.isValid(photoType)) {
            Utils.showToastWithStatus(this, "Choose photo type")
            return
        }

        // pushSubmitButton, the only caller, has already returned when mShop is null.
        val selectedShop = mShop!!

        // Disabling the button and showing the non-cancelable dialog blocks a second submit until
        // either callback re-enables it.
        submitButton.isEnabled = false
        Utils.hideKeyboard(this)
        mProgressDialog?.show()

        // The file is decoded with 960 passed as the resize argument, rotated according to the
        // file, then encoded to the bytes that are uploaded.
        val bitmap = ImageUtils.decodeFileAndResizeBitmap(photoPath, 960)
        val correctedBitmap = ImageUtils.correctPhotoRotation(photoPath, bitmap)
        val byteArray = ImageUtils.getByteFromBitmap(correctedBitmap)

        params["user_id"] = mAppUserId
        params["shop_id"] = selectedShop.id.toString()

        // The trim drops spaces and control characters at both ends, so a caption of only
        // whitespace is not sent.
        val caption = editTextCaption.text.toString().trim { it <= ' ' }
        if (StringUtils.isValid(caption)) {
            params["caption"] = caption
        }

        PhotoAPI.AddPhotoMultipart(params, byteArray, Response.Listener { response ->

            Timber.d("Response %s", response)

            val pointsObject = response.optJSONObject("user_points")
            val userPoints = UserPoint(pointsObject)
            // Only updated while false, so once a level-up has been seen, showCelebration stays
            // true for later uploads from this screen.
            if (!showCelebration) {
                pointsEarned = true
                showCelebration = userPoints.isLevelUp
            }

            mProgressDialog?.dismiss()
            submitButton.isEnabled = true

            // The returned shop photo is used for the Facebook share and its id is passed to user
            // details.
            val shopPhotoObject = response.optJSONObject("shop_photo")
            val shopPhoto = Photo(shopPhotoObject)

            if (facebookSwitch.isChecked) {
                ShareUtils.postToFacebook("post_type_photo", shopPhoto, null)
            }

            // The following screens are started with this activity as context after finish has
            // been requested.
            finish()

            if (!showCelebration) {
                pointsEarned = true
            }

            // Opening user details takes precedence and receives the celebration flag; otherwise
            // the celebration screen opens only on a level-up.
            if (mOpenUserDetails) {
                val userId = UserSettings.getUserId()
                val shopId = selectedShop.id.toString()
                val shopName = selectedShop.name
                val country = selectedShop.country
                UserDetailsActivity.openHalalTipListActivity(this, userId, false, showCelebration, pointsEarned, shopId, shopName, country, shopPhoto.id.toString(), "photo")
            } else if (showCelebration) {
                CelebrationActivity.openActivity(this)
            }

            // Tells other subscribers that a photo was submitted.
            EventBus.getDefault().post(SubmissionEvents.PhotoSubmitted())

        }, Response.ErrorListener { volleyError ->

            if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {

                // The server's "status" field is shown when present; a body that is not JSON gives
                // the generic message, and an empty status shows nothing.
                try {

                    val body = String(volleyError.networkResponse.data)
                    val json = JSONObject(body)
                    val message = json.optString("status")

                    if (StringUtils.isValid(message)) {
                        Utils.showToastWithStatus(message)
                    }
                } catch (e: Exception) {
                    Utils.showToastWithStatus("Error submitting photo, please try again.")
                }

            } else {
                Utils.showToastWithStatus("Error submitting photo, please try again.")
            }

            // Runs on every error path, so the user can retry.
            mProgressDialog?.dismiss()
            submitButton.isEnabled = true

        }).start()

        // Logged right after the request starts, before any response, so failed uploads are
        // counted too.
        AnalyticsUtils.logPhotoButtonPosted(selectedShop)

        val country = selectedShop.country
        if ("JP" == country) {
            AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Photo Submitted")
        }
    }

    /**
     * Turning the switch on saves the preference at once if the token already has publish_actions;
     * otherwise it asks for that permission. A decline, cancel or error sets the switch back off,
     * which calls this method again and saves false.
     */
    private fun facebookSwitchToggle() {
        Timber.d("Facebook switch toggled. isOn=" + facebookSwitch.isChecked)
        if (facebookSwitch.isChecked) {

            if (hasFbPublishPermission()) {
                UserSettings.setPhotoPostToFacebook(true)
            } else {
                // A callback is registered each time this branch runs; results reach it through
                // the callbackManager forwarding in onActivityResult.
                LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {

                    override fun onSuccess(loginResult: LoginResult) {
                        Timber.d("FB publish permission: onSuccess")
                        if (hasFbPublishPermission()) {
                            Timber.d("User gave permission")
                            UserSettings.setPhotoPostToFacebook(true)
                        } else {
                            Timber.d("User declined permission")
                            facebookSwitch.isChecked = false
                        }
                    }

                    override fun onCancel() {
                        Timber.d("FB publish permission: onCancel")
                        facebookSwitch.isChecked = false
                    }

                    override fun onError(exception: FacebookException) {
                        Timber.d("FB publish permission: onError")
                        facebookSwitch.isChecked = false
                    }
                })

                LoginManager.getInstance().setDefaultAudience(DefaultAudience.EVERYONE).logInWithPublishPermissions(this, listOf("publish_actions"))
            }

        } else {
            UserSettings.setPhotoPostToFacebook(false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return ActivityUtils.defaultOnOptionsItemSelected(this, item) || super.onOptionsItemSelected(item)
    }

    // Hides the keyboard when a touch lands outside the focused text field.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the initial press is checked; every event still goes on to super.
        if (ev.action != MotionEvent.ACTION_DOWN) return super.dispatchTouchEvent(ev)

        val v = currentFocus
        if (v is EditText) {
            val outRect = Rect()
            v.getGlobalVisibleRect(outRect)
            if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                v.clearFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // Lets the Facebook SDK handle results of its login request.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        // Request 400 returns a media URI string in "data_media_uri", which goes straight to
        // cropping.
        if (requestCode == 400 && resultCode == android.app.Activity.RESULT_OK && data != null) {
            val photoUri = Uri.parse(data.getStringExtra("data_media_uri"))
            MediaUtils.launchCropPhotoActivity(this, photoUri)
        }

        // A successful crop replaces mPhotoUri and the preview; a crop error is only logged.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            if (data != null) {
                mPhotoUri = "" + UCrop.getOutput(data)
                photoImageView.setImageURI(mPhotoUri)
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            val error = UCrop.getError(data)
            Timber.d("Error: " + error)
        }
    }

    /**
     * True only when a current token exists and its permissions include publish_actions.
     */
    private fun hasFbPublishPermission(): Boolean {

        var hasPermission = false

        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null && accessToken.permissions.contains("publish_actions")) {
            hasPermission = true
        }

        if (hasPermission) {
            Timber.d("Has publish permission. FB user: " + accessToken!!.userId)
        } else {
            Timber.d("No publish permission.")
        }

        return hasPermission
    }

    /**
     * Back always asks for confirmation instead of closing the screen directly.
     */
    override fun onBackPressed() {
        handleBackButton()
    }

    private fun handleBackButton() {
        val builder = AlertDialog.Builder(this)
                .setTitle("Discard photo review")
                .setMessage("All info will be discarded.")
                .setPositiveButton("Discard") { _, _ ->
                    UserSettings.setClearSourceFrom()
                    finish()
                }
                .setNegativeButton("Cancel", null)

        builder.show()
    }
}
