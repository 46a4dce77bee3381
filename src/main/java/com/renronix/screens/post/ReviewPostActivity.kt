package com.renronix.screens.post

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Data
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.events.SubmissionEvents
import com.renronix.models.Shop
import com.renronix.utils.ActivityUtils
import com.renronix.utils.DisplayUtils
import com.renronix.utils.Reachability
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.mediaselector.MultipleMediaSelectorActivity
import kotlinx.android.synthetic.main.activity_review_post.*
import org.greenrobot.eventbus.EventBus

/**
 * Writes a review of one shop: the text, photos with caption and type, and the Facebook option.
 * Submitting posts SubmissionEvents.SubmitReview, and MainActivity hands its Data to
 * SubmitReviewWorker. Without a network connection the worker keeps the review as pending.
 */
class ReviewPostActivity : AppCompatActivity() {

    lateinit var mShop: Shop

    /**
     * Parallel lists: index i in each describes the same photo, in the order attached.
     */
    private val mPhotoUris = ArrayList<String>()
    private val mCaptions = ArrayList<String>()
    private val mPhotoTypes = ArrayList<String>()

    companion object {
        fun openActivity(activity: Activity?, shop: Shop) {
            val intent = Intent(activity, ReviewPostActivity::class.java)
            intent.putExtra("obj_shop", Shop.toString(shop))
            activity?.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_post)
        ActivityUtils.setActionBarWithTitle(this, "Write Review")

        mShop = Shop.toObject(intent.getStringExtra("obj_shop"))
        shopImageView.setImageURI(Uri.parse(mShop.coverPhotoUrl))
        shopNameTextView.text = mShop.name
        shopAddressTextView.text = mShop.formattedAddress

        facebookSwitch.isChecked = UserSettings.getReviewPostToFacebook()
        facebookSwitch.setOnCheckedChangeListener { _, isChecked -> UserSettings.setReviewPostToFacebook(isChecked) }

        addPhotoButton.setOnClickListener { MultipleMediaSelectorActivity.openActivity(this, mPhotoUris.size) }
        submitButton.setOnClickListener { pushSubmitButton() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) return

        when (requestCode) {
            // Picked photos are captioned and typed next: a single one alone, several together.
            300 -> {
                val uris = data.getStringArrayListExtra("data_media_uris") ?: return
                if (uris.size == 1) {
                    SelectReviewPhotoActivity.openActivity(this, uris[0])
                } else {
                    EditReviewPhotosActivity.openActivity(this, uris, mPhotoUris.size)
                }
            }
            500 -> addPhoto(data.getStringExtra("data_media_uri"),
                    data.getStringExtra("data_photo_caption"), data.getStringExtra("data_photo_type"))
            600 -> {
                val uris = data.getStringArrayListExtra("data_media_uris") ?: return
                val captions = data.getStringArrayListExtra("data_photo_captions")
                val types = data.getStringArrayListExtra("data_photo_types")
                for (i in uris.indices) {
                    addPhoto(uris[i], captions?.get(i), types?.get(i))
                }
            }
        }
    }

    private fun addPhoto(uri: String?, caption: String?, type: String?) {
        if (uri == null) return
        mPhotoUris.add(uri)
        mCaptions.add(caption ?: "")
        mPhotoTypes.add(type ?: "")

        val image = SimpleDraweeView(this)
        val size = DisplayUtils.dpToPx(this, 80)
        image.layoutParams = LinearLayout.LayoutParams(size, size)
        image.setImageURI(uri)
        photosLayout.addView(image)
    }

    /**
     * The Data keys are the ones SubmitReviewWorker reads. "pending" makes the worker save the
     * review locally instead of posting it.
     */
    private fun pushSubmitButton() {
        val text = reviewEditText.text.toString().trim { it <= ' ' }
        if (!StringUtils.isValid(text)) {
            Utils.showToastWithStatus("Please write your review.")
            return
        }

        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val category = if (Reachability(connectivity).isNetworkConnected) "submit" else "pending"

        val data = Data.Builder()
                .putString("id", mShop.id.toString())
                // The short form: the whole shop can exceed what a work request's Data may hold.
                .putString("object_shop", Shop.toString(Shop(mShop.id, mShop.name, mShop.formattedAddress,
                        mShop.coordinate, mShop.coverPhotoUrl, mShop.country)))
                .putString("review_text", text)
                .putStringArray("image_url", mPhotoUris.toTypedArray())
                .putStringArray("caption", mCaptions.toTypedArray())
                .putStringArray("type", mPhotoTypes.toTypedArray())
                .putBoolean("fb_switch", facebookSwitch.isChecked)
                .putString("category", category)
                .build()

        // The posting notification is shown only when the review is posted now.
        EventBus.getDefault().post(SubmissionEvents.SubmitReview(data, category == "submit"))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return ActivityUtils.defaultOnOptionsItemSelected(this, item) || super.onOptionsItemSelected(item)
    }
}
