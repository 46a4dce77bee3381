/*
 * A screen for adding a photo to an existing review: the user picks a photo type, can re-crop the
 * image and add a caption, then uploads it. openActivity passes the photo URI, review id and shop
 * id as extras, and onCreate reads them. Re-cropping goes out through MediaUtils and comes back in
 * onActivityResult, which replaces mPhotoUri. On submit the image file is resized, rotated and
 * uploaded as multipart. On success the activity finishes, opens either a celebration screen or a
 * shop tip list, and posts a ReviewPhotoAdded event on the EventBus.
 */
package com.renronix.screens.post

import android.app.Activity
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

import com.facebook.CallbackManager
import com.renronix.R
import com.renronix.events.ReviewEvents
import com.renronix.models.Photo
import com.renronix.models.Shop
import com.renronix.models.UserPoint
import com.renronix.networking.PhotoAPI
import com.renronix.networking.ShopAPI
import com.renronix.screens.CelebrationActivity
import com.renronix.screens.UserDetailsActivity
import com.renronix.utils.ActivityUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.MediaUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.yalantis.ucrop.UCrop

import kotlinx.android.synthetic.main.activity_add_review_photo.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import timber.log.Timber

class AddReviewPhotoActivity : AppCompatActivity() {

    @JvmField
    internal var mShopId: String? = null

    @JvmField
    internal var mReviewId: String? = null

    private var callbackManager: CallbackManager? = null
    /**
     * Replaced by UserSettings.getUserId() in onCreate, so this default holds only before onCreate
     * runs.
     */
    private var mAppUserId = "1"
    /**
     * Set from the photo_uri extra and overwritten by each successful crop; submit is refused
     * while StringUtils.isValid rejects it.
     */
    private var mPhotoUri = ""
    /**
     * Set only in uploadPhoto from the checked radio button, and kept between submit attempts.
     */
    private var photoType = ""
    /**
     * Cannot be cancelled. It is shown for the whole upload and dismissed in both the success and
     * error callbacks.
     */
    @JvmField
    var mProgressDialog: ProgressDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_review_photo)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Add Photo"
        }

        // Receives every activity result forwarded in onActivityResult.
        callbackManager = CallbackManager.Factory.create()

        // The extra is cast to a non-null String, so openActivity must always supply photo_uri or
        // onCreate throws.
        mPhotoUri = (intent.getStringExtra("photo_uri") as String).also { photoImageView.setImageURI(it) }
        mReviewId = intent.getStringExtra("review_id")
        mShopId = intent.getStringExtra("shop_id")
        mAppUserId = UserSettings.getUserId()

        mProgressDialog = ProgressDialog(this)
        mProgressDialog?.isIndeterminate = true
        mProgressDialog?.setCancelable(false)
        mProgressDialog?.setMessage("Submitting photo...")

        initClickListener()
    }

    private fun initClickListener() {

        editPhotoButton.setOnClickListener { v -> pushEditImage(v) }

        submitButton.setOnClickListener { v -> pushSubmitButton(v) }
    }


    public override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun pushEditImage(v: View) {
        // The cropped image comes back through onActivityResult with request code
        // UCrop.REQUEST_CROP.
        MediaUtils.launchCropPhotoActivity(this, Uri.parse(mPhotoUri))
    }

    fun pushSubmitButton(v: View) {
        // Points are reset before validation, so even a rejected submit clears them.
        UserSettings.resetPointsGained()
        if (!StringUtils.isValid(mPhotoUri)) {
            Utils.showToastWithStatus("Invalid photo. Please select other photo.")
            return
        }

        // ImageUtils decodes by file path, so the content URI is turned into a path first.
        val photoPath = MediaUtils.getRealPathFromURI(this, Uri.parse(mPhotoUri))

        uploadPhoto(photoPath)
    }

    private fun uploadPhoto(photoPath: String) {
        val params = HashMap<String, String>()
        val radioButtonID = radioGroup.checkedRadioButtonId
        // A value of -1 means no radio button is checked, so no type parameter is added.
        if (radioButtonID != -1) {
            when (radioButtonID) {
                R.id.radio_dish -> photoType = "dish"
                R.id.radio_exterior -> photoType = "exterior"
                R.id.radio_interior -> photoType = "interior"
                R.id.radio_menu -> photoType = "menu"
                R.id.radio_people -> photoType = "people"
            }

            params["type"] = photoType
        }

        // Checks the field rather than the current selection, so a type chosen on an earlier
        // attempt still passes.
        if (!StringUtils.isValid(photoType)) {
            Utils.showToastWithStatus(this, "Choose photo type")
            return
        }

        // Disabled to block double submits; both callbacks enable it again.
        submitButton.isEnabled = false

        Utils.hideKeyboard(this)
        mProgressDialog?.show()
        val targetSize = 960
        var bitmap = ImageUtils.decodeFileAndResizeBitmap(photoPath, targetSize)
        // Rotation is corrected by reading the same path, so the file must still exist after
        // decoding.
        bitmap = ImageUtils.correctPhotoRotation(photoPath, bitmap)
        val byteData = ImageUtils.getByteFromBitmap(bitmap)
        params["user_id"] = mAppUserId
        // Kotlin turns a null id into the text "null", so a missing shop_id extra is sent as
        // "null".
        params["shop_id"] = mShopId.toString()
        params["review_id"] = mReviewId.toString()

        // Trimming drops every character at or below a space, so a caption of only whitespace is
        // not sent.
        val caption = captionEditText.text.toString().trim { it <= ' ' }
        if (StringUtils.isValid(caption)) {
            params["caption"] = caption
        }

        PhotoAPI.AddPhotoMultipart(params, byteData,
            { response ->
                Timber.d("Response %s", response)

                // optJSONObject gives null when a key is missing; UserPoint and Photo are still
                // built from the result.
                val shopPhotoJson = response.optJSONObject("shop_photo")
                val userPointJson = response.optJSONObject("user_points")
                val addedUserPoint = UserPoint(userPointJson)

                val photo = Photo(shopPhotoJson)
                Timber.d("photo.id: " + photo.id)

                mProgressDialog?.dismiss()
                submitButton.isEnabled = true
                // The activity finishes before the next screen opens, but it is still used as the
                // context for starting it.
                finish()

                // A level-up shows the celebration screen instead of the tip list, and no shop
                // request is made.
                if (addedUserPoint.isLevelUp) {
                    CelebrationActivity.openActivity(this)
                } else {

                    // The shop is fetched only for its name and country. Errors are ignored, so a
                    // failed fetch simply opens no further screen.
                    ShopAPI.Show(mShopId, UserSettings.getUserId(),
                        { response ->
                            Timber.d("Response %s", response)

                            val shop = Shop(response)

                            UserDetailsActivity.openHalalTipListActivity(
                                this,
                                UserSettings.getUserId(),
                                false,
                                false,
                                true,
                                mShopId.toString(),
                                shop.name,
                                shop.country,
                                mReviewId.toString(),
                                "review"
                            )

                        }
                    ) { error -> }.start()
                }


                // Posted after both branches, with the parsed photo and the review id.
                EventBus.getDefault().post(ReviewEvents.ReviewPhotoAdded(photo, mReviewId))
            },
            { error ->
                try {
                    // If networkResponse is null or the body is not JSON, the exception path shows
                    // the generic toast. A blank status field shows no toast at all.
                    val json = String(error.networkResponse.data)
                    val message = JSONObject(json).optString("status")
                    if (StringUtils.isValid(message)) {
                        Utils.showToastWithStatus(message)
                    }
                } catch (e: Exception) {
                    Utils.showToastWithStatus("Error submitting photo, please try again.")
                }

                // The dialog is dismissed and the button re-enabled so the user can retry.
                mProgressDialog?.dismiss()
                submitButton.isEnabled = true
            }).start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // ActivityUtils handles the item first; the superclass handles it only when ActivityUtils
        // returns false.
        return ActivityUtils.defaultOnOptionsItemSelected(this, item) || super.onOptionsItemSelected(item)
    }

    // Hide the keyboard when touching outside the focused text field
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only a finger-down is checked. Raw screen coordinates are compared with the field's
        // global visible rectangle, and the event is always passed on to super.
        if (ev.action == MotionEvent.ACTION_DOWN) {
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
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        // A result carrying data_media_uri is sent straight to cropping, so a newly picked image
        // is cropped before it replaces the photo.
        if (requestCode == 400 && resultCode == Activity.RESULT_OK && data != null) {
            val uri = Uri.parse(data.getStringExtra("data_media_uri"))
            MediaUtils.launchCropPhotoActivity(this, uri)
        }

        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            if (data != null) {
                // The cropped output replaces mPhotoUri, so later edits and submits use the
                // cropped file.
                mPhotoUri = (UCrop.getOutput(data) as Any?).toString() + ""
                photoImageView.setImageURI(mPhotoUri)
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            if (data != null) {
                Timber.d("Error: " + UCrop.getError(data))
            }
        }

    }

    override fun onBackPressed() {
        // Back always asks for confirmation instead of closing at once.
        handleBackButton()
    }

    private fun handleBackButton() {
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Discard photo review")
        builder.setMessage("All info will be discarded.")
        // Discard clears the source-from setting, then finishes. Cancel has no listener, so it
        // only closes the dialog.
        builder.setPositiveButton("Discard") { dialog, which ->
            UserSettings.setClearSourceFrom()
            finish()
        }

        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    companion object {

        /**
         * Supplies the three extras that onCreate reads.
         */
        fun openActivity(context: Context, photoUri: String, reviewId: String, shopId: String) {
            val intent = Intent(context, AddReviewPhotoActivity::class.java)
            intent.putExtra("photo_uri", photoUri)
            intent.putExtra("review_id", reviewId)
            intent.putExtra("shop_id", shopId)
            context.startActivity(intent)
        }

    }
}
