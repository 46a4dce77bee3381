/*
 * Shows one selected photo with its caption and type and returns them to the caller, either as a
 * new attachment or, in edit mode, as a change to the photo at a given index. The openActivity
 * helpers start it for a result with the photo data as extras. onCreate reads these into fields,
 * sets the title, and passes the photo-type mode to SelectReviewPhotoFragment through its
 * companion. The attach or edit menu item calls attachPhoto, which sends back the current field
 * values. A successful crop updates both the fragment and mPhotoUri first, so the returned URI is
 * the cropped one.
 */
package com.renronix.screens.post

import android.app.Fragment
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.renronix.R
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils
import com.renronix.widgets.BaseFragmentActivity
import com.yalantis.ucrop.UCrop
import timber.log.Timber

class SelectReviewPhotoActivity : BaseFragmentActivity() {

    /**
     * attachPhoto returns whatever these hold when it runs, including any changes made after
     * onCreate.
     */
    lateinit var mPhotoUri: String
    lateinit var mCaption: String
    lateinit var mPhotoType: String
    /**
     * Read-only view of isEditMode for code outside this class.
     */
    val editMode: Boolean
        get() = isEditMode
    private var isEditMode = false
    private var mIndex: Int = 0
    private var mOptionPhotoType: Boolean = true

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isEditMode = intent.getBooleanExtra("edit_mode", false)
        mOptionPhotoType = intent.getBooleanExtra("photo_type", true)
        // Defaults to 1 when no index is given; it is returned only in edit mode.
        mIndex = intent.getIntExtra("index", 1)
        // The mode is set through a companion function of the fragment class, not through fragment
        // arguments.
        SelectReviewPhotoFragment.setOptionPhotoType(mOptionPhotoType)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            if (isEditMode) {
                actionBar.title = "Edit Attached Photo"
            } else {
                actionBar.title = "Selected Photo"
            }
        }

        mPhotoUri = intent.getStringExtra("data_media_uri")
        // A missing caption becomes an empty string, so the result never carries a null caption.
        mCaption =
            if (intent.getStringExtra("data_photo_caption") != null) intent.getStringExtra("data_photo_caption") else ""
        // A missing type likewise becomes an empty string rather than null.
        mPhotoType = intent.getStringExtra("data_photo_type") ?: ""
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater
        // Edit mode and select mode inflate different menus; the attach and edit items from both
        // lead to attachPhoto.
        if (isEditMode) {
            menuInflater.inflate(R.menu.menu_edit_review_photo, menu)
        } else {
            menuInflater.inflate(R.menu.menu_select_review_photo, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.attach, R.id.edit -> {
                attachPhoto()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun createFragment(): Fragment {
        return SelectReviewPhotoFragment.newInstance()
    }

    /**
     * On a press outside the focused text field's visible bounds, focus is cleared and the
     * keyboard is hidden. The event still goes to super, so the tap also reaches whatever was
     * pressed.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val childViewCurrentFocused = currentFocus
            if (childViewCurrentFocused is EditText) {
                val outRect = Rect()
                childViewCurrentFocused.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    childViewCurrentFocused.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(childViewCurrentFocused.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    fun attachPhoto() {
        // Without type mode, an empty type is sent so the caller always finds a type extra; the
        // index is added only in edit mode.
        if (!mOptionPhotoType) {
            val intent = Intent()
            intent.putExtra("data_media_uri", mPhotoUri)
            intent.putExtra("data_photo_caption", mCaption)
            intent.putExtra("data_photo_type", "")
            if (isEditMode) {
                intent.putExtra("data_media_index", mIndex)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            // If the type fails StringUtils.isValid, a toast asks for one and no result is set,
            // which leaves the activity open.
            if (!StringUtils.isValid(mPhotoType)) {
                Utils.showToastWithStatus(this, "Choose photo type")
            } else {
                val intent = Intent()
                intent.putExtra("data_media_uri", mPhotoUri)
                intent.putExtra("data_photo_caption", mCaption)
                intent.putExtra("data_photo_type", mPhotoType)
                if (isEditMode) {
                    intent.putExtra("data_media_index", mIndex)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A successful crop updates the fragment's displayed photo and mPhotoUri, so a later
        // attachPhoto returns the cropped URI; a null output leaves both unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {

            if (data != null) {
                val resultUri = UCrop.getOutput(data)
                if (resultUri != null) {
                    SelectReviewPhotoFragment.changePhoto(resultUri)
                    mPhotoUri = resultUri.toString()
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            if (data != null) {
                val cropError = UCrop.getError(data)
                Timber.d("Error: $cropError")
            }
        }
    }

    companion object {

        /**
         * Opens select mode with request code 500; the context must be an Activity or the cast
         * throws. With no photo_type extra, types are required.
         */
        fun openActivity(context: Context, photoUri: String) {
            val intent = Intent(context, SelectReviewPhotoActivity::class.java)
            intent.putExtra("data_media_uri", photoUri)
            (context as Activity).startActivityForResult(intent, 500)
        }

        /**
         * Opens edit mode with request code 700. Values come from the map under the same keys as
         * the extras, and a missing key is sent as a null extra.
         */
        fun openActivityForEdit(context: Context, photoData: HashMap<String, String>, index: Int) {
            val intent = Intent(context, SelectReviewPhotoActivity::class.java)
            intent.putExtra("data_media_uri", photoData["data_media_uri"])
            intent.putExtra("data_photo_caption", photoData["data_photo_caption"])
            intent.putExtra("data_photo_type", photoData["data_photo_type"])
            intent.putExtra("edit_mode", true)
            intent.putExtra("index", index)
            (context as Activity).startActivityForResult(intent, 700)
        }

        /**
         * Same as above, but also passes photo_type so the caller can turn off the type
         * requirement.
         */
        fun openActivityForEdit(context: Context, photoData: HashMap<String, String>, index: Int, photoType: Boolean) {
            val intent = Intent(context, SelectReviewPhotoActivity::class.java)
            intent.putExtra("data_media_uri", photoData["data_media_uri"])
            intent.putExtra("data_photo_caption", photoData["data_photo_caption"])
            intent.putExtra("data_photo_type", photoData["data_photo_type"])
            intent.putExtra("edit_mode", true)
            intent.putExtra("index", index)
            intent.putExtra("photo_type", photoType)
            (context as Activity).startActivityForResult(intent, 700)
        }
    }
}
