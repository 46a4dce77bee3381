/*
 * Shows the tour passed in as a string extra, collects the review text and any number of captioned
 * photos, then hands everything off as WorkManager Data and closes. Photos arrive in two steps:
 * the result for request 300 only forwards the picked URIs to EditReviewPhotosActivity, and the
 * result for request 600 returns them with captions, which addPhoto appends to the two parallel
 * lists and to the thumbnail row. pushSubmitButton reads those lists only when the text passes
 * validation.
 */
package com.renronix.screens.home.experience.review

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Data
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.events.SubmissionEvents
import com.renronix.models.Tour
import com.renronix.screens.post.EditReviewPhotosActivity
import com.renronix.utils.ActivityUtils
import com.renronix.utils.DisplayUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils
import com.renronix.widgets.mediaselector.MultipleMediaSelectorActivity
import kotlinx.android.synthetic.main.activity_write_tour_review.*
import org.greenrobot.eventbus.EventBus

/**
 * Writes a review of a booked tour: the text and captioned photos. Submitting posts
 * SubmissionEvents.SubmitReview with optionPhotoType false, so MainActivity hands its Data to
 * TourReviewWorker.
 */
class WriteTourReviewActivity : AppCompatActivity() {

    /**
     * Rebuilt from the "tour" extra in onCreate, before any listener that reads it is attached.
     */
    private lateinit var mTour: Tour
    /**
     * Read from the "photo_type" extra, false when absent, and only forwarded to the photo editing
     * screen.
     */
    private var mOptionPhotoType = false

    /**
     * Parallel lists: index i in both describes the same photo, in the order attached.
     */
    private val mPhotoUris = ArrayList<String>()
    /**
     * Stays the same length as mPhotoUris, holding "" where no caption came back.
     */
    private val mCaptions = ArrayList<String>()

    companion object {
        /**
         * photoType is handed to the photo editing screen; false, as for tour photos, asks for no
         * photo type.
         */
        fun open(activity: Activity, tour: Tour, photoType: Boolean) {
            val intent = Intent(activity, WriteTourReviewActivity::class.java)
            // Tour.toObject in onCreate reads this string back under the same "tour" key.
            intent.putExtra("tour", Tour.toString(tour))
            intent.putExtra("photo_type", photoType)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_tour_review)
        ActivityUtils.setActionBarWithTitle(this, "Write Review")

        mTour = Tour.toObject(intent.getStringExtra("tour"))
        mOptionPhotoType = intent.getBooleanExtra("photo_type", false)

        tourImageView.setImageURI(Uri.parse(mTour.coverPhotoUrl))
        tourNameTextView.text = mTour.name

        // Passes the number of photos already attached.
        addPhotoButton.setOnClickListener { MultipleMediaSelectorActivity.openActivity(this, mPhotoUris.size) }
        submitButton.setOnClickListener { pushSubmitButton() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or empty results change nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return

        when (requestCode) {
            // Picked photos are captioned next.
            300 -> {
                val uris = data.getStringArrayListExtra("data_media_uris") ?: return
                // Nothing is attached yet; the photos are added only when the 600 result returns.
                EditReviewPhotosActivity.openActivity(this, uris, mPhotoUris.size, mOptionPhotoType)
            }
            600 -> {
                val uris = data.getStringArrayListExtra("data_media_uris") ?: return
                // May be null, in which case every photo gets an empty caption.
                val captions = data.getStringArrayListExtra("data_photo_captions")
                for (i in uris.indices) {
                    addPhoto(uris[i], captions?.get(i))
                }
            }
        }
    }

    private fun addPhoto(uri: String?, caption: String?) {
        // A null URI is skipped before either list grows, which keeps the two lists aligned.
        if (uri == null) return
        mPhotoUris.add(uri)
        mCaptions.add(caption ?: "")

        val image = SimpleDraweeView(this)
        // Square 80 dp thumbnails, for example 160 px at density 2.
        val size = DisplayUtils.dpToPx(this, 80)
        image.layoutParams = LinearLayout.LayoutParams(size, size)
        image.setImageURI(uri)
        photosLayout.addView(image)
    }

    /**
     * The Data keys are the ones TourReviewWorker reads; it only acts on the "submit" category.
     */
    private fun pushSubmitButton() {
        // Removes spaces and control characters at both ends.
        val text = reviewEditText.text.toString().trim { it <= ' ' }
        // The screen stays open and keeps its photos when validation fails.
        if (!StringUtils.isValid(text)) {
            Utils.showToastWithStatus("Please write your review.")
            return
        }

        // toTypedArray copies the lists, so the Data does not change with them.
        val data = Data.Builder()
                .putString("tour_id", mTour.id.toString())
                .putString("review_text", text)
                .putStringArray("image_url", mPhotoUris.toTypedArray())
                .putStringArray("caption", mCaptions.toTypedArray())
                .putString("category", "submit")
                .build()

        EventBus.getDefault().post(SubmissionEvents.SubmitReview(data, true, false))
        // The screen closes right after posting, without waiting for the upload.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the screen, and any other item falls through to super.
        return ActivityUtils.defaultOnOptionsItemSelected(this, item) || super.onOptionsItemSelected(item)
    }
}
