/*
 * Lets the user review a batch of picked photos in a vertical list before attaching them, then
 * returns them to the caller as four parallel string lists. openActivity starts it for a result
 * with the URIs and a count, and onCreate builds EditPhotosAdapter from those extras. attachPhotos
 * later reads each photo's Intent back from that adapter. Crop results and extra picked photos
 * arrive through onActivityResult and go to the same adapter, so the adapter is the state shared
 * between editing and attaching.
 */
package com.renronix.screens.post

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renronix.R
import com.renronix.adapters.EditPhotosAdapter
import com.renronix.utils.Utils
import com.yalantis.ucrop.UCrop
import kotlinx.android.synthetic.main.activity_edit_photos.*
import timber.log.Timber

class EditReviewPhotosActivity : AppCompatActivity() {

    /**
     * URIs passed in by the caller; null if the extra was absent, and the adapter receives the
     * value as it is.
     */
    private var mPhotoUris: ArrayList<String>? = null
    private var mAdapter: EditPhotosAdapter? = null
    private var mReviewPhotoCounter: Int = 0
    /**
     * True means each photo must have a type before attaching; it defaults to true, so the
     * three-argument openActivity also opens in that mode.
     */
    private var mOptionPhotoType: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_photos)

        findViewById<TextView>(R.id.attachButton).setOnClickListener { v -> attachPhotos() }

        mPhotoUris = intent.getStringArrayListExtra("data_media_uris")
        mReviewPhotoCounter = intent.getIntExtra("photo_count", 0)
        mOptionPhotoType = intent.getBooleanExtra("photo_type", true)

        // The four-argument constructor is used only when types are not required; otherwise the
        // three-argument one is used.
        mAdapter =
            if (!mOptionPhotoType) EditPhotosAdapter(this, mPhotoUris, mReviewPhotoCounter, mOptionPhotoType)
            else EditPhotosAdapter(this, mPhotoUris, mReviewPhotoCounter)

        mRecycleView.adapter = mAdapter
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mRecycleView.layoutManager = layoutManager

        mRecycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Any nonzero vertical movement, up or down, notifies the adapter the same way;
                // callbacks with a dy of 0 do nothing.
                if (dy > 0) {
                    //Recycle view scrolling downward..
                    mAdapter?.isScrolling()
                } else if (dy < 0) {
                    //Recycle view scrolling upward
                    mAdapter?.isScrolling()
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reads each photo's Intent from the adapter and copies four extras into parallel lists, so
     * index i of every list describes the same photo.
     */
    private fun attachPhotos() {
        if (mAdapter == null) return

        val list = mAdapter?.getDatas() ?: return

        val photoUris = ArrayList<String?>()
        val captions = ArrayList<String?>()
        val photoTypes = ArrayList<String?>()
        val editStatus = ArrayList<String?>()
        for (data in list) {
            if (!mOptionPhotoType) {
                photoUris.add(data.getStringExtra("data_media_uri"))
                captions.add(data.getStringExtra("data_photo_caption"))
                // Types are not collected in this mode, but an empty string keeps the four lists
                // the same length.
                photoTypes.add("")
                editStatus.add(data.getStringExtra("data_media_uri_edited"))
            } else {
                // The first photo without a type stops the whole attach: a toast is shown, the
                // list scrolls to that photo, and no result is set, so the activity stays open.
                if (data.getStringExtra("data_photo_type") == null) {
                    Utils.showToastWithStatus(this, "Choose photo type")
                    mRecycleView.smoothScrollToPosition(list.indexOf(data))
                    return
                }

                photoUris.add(data.getStringExtra("data_media_uri"))
                captions.add(data.getStringExtra("data_photo_caption"))
                photoTypes.add(data.getStringExtra("data_photo_type"))
                editStatus.add(data.getStringExtra("data_media_uri_edited"))
            }

        }

        // For example, two typed photos produce four lists of size two, returned with RESULT_OK
        // just before the activity closes.
        val intent = Intent()
        intent.putStringArrayListExtra("data_media_uris", photoUris)
        intent.putStringArrayListExtra("data_photo_captions", captions)
        intent.putStringArrayListExtra("data_photo_types", photoTypes)
        intent.putStringArrayListExtra("data_media_uris_edit_status", editStatus)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or empty results are ignored: empty ones here, and cancelled ones because each
        // branch below checks its own result code.
        if (data != null) {
            if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
                val resultUri = UCrop.getOutput(data)
                // The cropped URI replaces the one on whichever photo the adapter reports as being
                // edited.
                mAdapter?.getEditingReviewPhotoViewModel()?.changePhotoUri(resultUri)
            } else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
                val cropError = UCrop.getError(data)
                Timber.d("Error: $cropError")
            } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
                // Additional photos were picked
                val photoUris = data.getStringArrayListExtra("data_media_uris")
                // Newly picked URIs are handed to the adapter to add to the current list.
                mAdapter?.addMorePhotoViewModel(photoUris)
            }
        }
    }

    companion object {
        /**
         * The context must be an Activity, because the cast throws otherwise; the result comes
         * back to that Activity's onActivityResult under request code 600.
         */
        fun openActivity(context: Context, photoUris: ArrayList<String>, reviewPhotoCounter: Int) {
            val intent = Intent(context, EditReviewPhotosActivity::class.java)
            intent.putStringArrayListExtra("data_media_uris", photoUris)
            intent.putExtra("photo_count", reviewPhotoCounter)
            (context as Activity).startActivityForResult(intent, 600)
        }

        /**
         * Same as above but also passes photo_type, so false opens the mode where types are
         * neither required nor returned.
         */
        fun openActivity(context: Context, photoUris: ArrayList<String>, reviewPhotoCounter: Int, photoType: Boolean) {
            val intent = Intent(context, EditReviewPhotosActivity::class.java)
            intent.putStringArrayListExtra("data_media_uris", photoUris)
            intent.putExtra("photo_count", reviewPhotoCounter)
            intent.putExtra("photo_type", photoType)
            (context as Activity).startActivityForResult(intent, 600)
        }
    }
}
