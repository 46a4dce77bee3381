/*
 * Shows the photo picked for a review, with a caption field and optional photo-type radio buttons.
 * It reads its starting values from the hosting SelectReviewPhotoActivity and writes every change
 * straight back into that activity's fields. onViewCreated does the setup: it fills the views,
 * attaches the caption and radio listeners, labels the attach button by edit mode and then wires
 * the click handlers. Taps open the viewer, start cropping through MediaUtils, or hand off to the
 * activity's attachPhoto. Companion state is shared by all instances: a static view reference that
 * changePhoto updates, and a flag that decides whether the photo-type section is shown.
 */
package com.renronix.screens.post

import android.app.Fragment
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import com.renronix.R
import com.renronix.utils.MediaUtils
import com.renronix.utils.StringUtils
import com.renronix.widgets.photodraweeview.PhotoDraweeView
import com.renronix.widgets.photoviewer.PhotoViewerActivity

class SelectReviewPhotoFragment : Fragment() {

    /**
     * Set in onViewCreated by casting the host activity; the click handlers dereference it with
     * !!, so they rely on that cast having run.
     */
    private var mParentActivity: SelectReviewPhotoActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_review_photo, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if the fragment is hosted by any other activity, so this
        // fragment only works inside SelectReviewPhotoActivity.
        mParentActivity = activity as SelectReviewPhotoActivity
        // Held in the companion so changePhoto can reach the view without a fragment instance; it
        // keeps pointing at the last created view until that view is destroyed.
        photoImageView = view!!.findViewById(R.id.image_photo) as PhotoDraweeView?

        // picture image view, and set the photo uri
        val pictureImageView = this.view.findViewById<PhotoDraweeView>(R.id.mImagePhoto)
        pictureImageView?.setImageURI(mParentActivity?.mPhotoUri)
        val captionEditText = this.view.findViewById<EditText>(R.id.captionEditText)
        // The stored caption is restored before the watcher below is attached, so filling the
        // field here does not go through onTextChanged.
        captionEditText.setText(mParentActivity?.mCaption)
        this.view.findViewById<EditText>(R.id.captionEditText).addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                // Copies the whole current text on each change, so the activity always holds the
                // latest caption without a separate save step.
                mParentActivity!!.mCaption = charSequence.toString()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        // The flag lives in the companion, so setOptionPhotoType must run before this view is
        // created; it defaults to true, which shows the section.
        if (!mOptionPhotoType) {
            this.view.findViewById<RelativeLayout>(R.id.photoTypeSection).visibility = View.GONE
            this.view.findViewById<Space>(R.id.blank).visibility = View.GONE
            this.view.findViewById<View>(R.id.line1).visibility = View.GONE
            this.view.findViewById<View>(R.id.line2).visibility = View.GONE
        } else {
            // check the radio button matching the current photo type
            if (StringUtils.isValid(mParentActivity?.mPhotoType)) {
                // Only the five known strings select a button; any other value leaves the group
                // with nothing checked.
                when (mParentActivity?.mPhotoType) {
                    "exterior" -> this.view.findViewById<RadioButton>(R.id.exteriorRadioButton).isChecked = true
                    "interior" -> this.view.findViewById<RadioButton>(R.id.interiorRadioButton).isChecked = true
                    "dish" -> this.view.findViewById<RadioButton>(R.id.dishRadioButton).isChecked = true
                    "menu" -> this.view.findViewById<RadioButton>(R.id.menuRadioButton).isChecked = true
                    "people" -> this.view.findViewById<RadioButton>(R.id.peopleRadioButton).isChecked = true
                }
            }
            this.view.findViewById<RelativeLayout>(R.id.photoTypeSection).visibility = View.VISIBLE
            this.view.findViewById<Space>(R.id.blank).visibility = View.VISIBLE
            this.view.findViewById<View>(R.id.line1).visibility = View.VISIBLE
            this.view.findViewById<View>(R.id.line2).visibility = View.VISIBLE
        }


        // adding onCheckedListener
        this.view.findViewById<RadioGroup>(R.id.radioGroup)!!.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Ids not listed here leave mPhotoType unchanged.
                when (checkedId) {
                    R.id.radio_dish -> mParentActivity?.mPhotoType = "dish"
                    R.id.radio_exterior -> mParentActivity?.mPhotoType = "exterior"
                    R.id.radio_interior -> mParentActivity?.mPhotoType = "interior"
                    R.id.radio_menu -> mParentActivity?.mPhotoType = "menu"
                    R.id.radio_people -> mParentActivity?.mPhotoType = "people"
                }
            }
        })

        // change the button text when edit mode
        if (mParentActivity!!.editMode) {
            this.view.findViewById<Button>(R.id.attachButton).text = "Done"
        } else {
            this.view.findViewById<Button>(R.id.attachButton).text = "Attach Photo"
        }

        pushOnClick()
    }

    override fun onDestroyView() {
        // Clears the shared reference only when it still points at this fragment's view, so a
        // newer fragment that has already replaced it keeps its reference.
        if (photoImageView != null && photoImageView === view?.findViewById<PhotoDraweeView>(R.id.image_photo)) {
            photoImageView = null
        }
        super.onDestroyView()
    }

    private fun pushOnClick() {
        // picture image view
        view.findViewById<PhotoDraweeView>(R.id.mImagePhoto).setOnClickListener(fun(v: View) {
            pushImage(v)
        })

        // edit button
        view.findViewById<TextView>(R.id.mEditPhotoButton).setOnClickListener(fun(v: View) {
            pushEditImage(v)
        })

        // attach button
        view.findViewById<Button>(R.id.attachButton).setOnClickListener(fun(v: View) {
            pushAttach(v)
        })


    }

    private fun pushImage(v: View) {
        // open the photo in the photo viewer
        PhotoViewerActivity.openPagerActivity(activity, null,
                mParentActivity!!.mPhotoUri)
    }

    private fun pushEditImage(v: View) {
        // mPhotoUri is held as a string, so it is parsed into a Uri before being handed to the
        // crop launcher.
        val uri = Uri.parse(mParentActivity!!.mPhotoUri)
        MediaUtils.launchCropPhotoActivity(activity, uri)
    }

    private fun pushAttach(v: View) {
        mParentActivity!!.attachPhoto()
    }


    companion object {

        // declare global
        var photoImageView: PhotoDraweeView? = null
        private var mOptionPhotoType = true

        fun newInstance(): SelectReviewPhotoFragment {
            return SelectReviewPhotoFragment()
        }

        /**
         * Updates whichever view was registered last in onViewCreated; does nothing when no view
         * is alive, since the reference is null then.
         */
        fun changePhoto(resultUri: Uri) {
            photoImageView?.setImageURI(resultUri)
        }

        fun setOptionPhotoType(photoType: Boolean) {
            mOptionPhotoType = photoType
        }
    }

}
