/*
 * First signup step: collects an email, display name, password and optional photo, validates them
 * with the server, stores them on the hosting SignupActivity and then shows SignupFragmentTwo.
 * mActivity can be set by newInstance, by onAttach, or by a fallback cast of activity in the
 * methods that need it. A text watcher keeps validString current on every display-name change. The
 * next button checks that flag, then checks for empty fields, then sends ValidateStep1Register,
 * with the button disabled and a progress dialog shown until a response arrives. Photos are picked
 * through MediaSelectorActivity with REQUEST_CODE_SELECT_PHOTO, and the returned path is saved on
 * the activity and shown in the image view.
 */
package com.renronix.screens.start

import android.app.Activity
import android.app.Fragment
import android.app.FragmentTransaction
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.textfield.TextInputEditText
import com.renronix.R
import com.renronix.networking.UserAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils
import com.renronix.widgets.mediaselector.MediaSelectorActivity

import org.json.JSONObject

import timber.log.Timber

/**
 * Signup Fragment One
 */
class SignupFragmentOne : Fragment() {

    /**
     * Receives the entered values and photo path for the later signup steps.
     */
    var mActivity : SignupActivity? = null
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Starts true, so an untouched display name passes this check; an empty name is caught by
     * inputsNotEmpty instead.
     */
    var validString = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_signup_one, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if(mActivity == null) {
            mActivity = this.activity as SignupActivity
        }

        // Indeterminate and not cancelable, so the user cannot dismiss it while validation runs;
        // onDestroyView dismisses it and clears the reference.
        mProgressDialog = ProgressDialog(activity)
        mProgressDialog!!.isIndeterminate = true
        mProgressDialog!!.setCancelable(false)

        val displayNameInput = view.findViewById<TextInputEditText>(R.id.displayNameInput)
        displayNameInput.addTextChangedListener(object: TextWatcher {

                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Fires only when the length is exactly 25, so it shows each time the text
                    // passes through 25 characters, not while it stays above that.
                    if (s.length == 25) {
                        Utils.showToastWithStatus("Reach maximum display name limit")
                    }
                    // The whole text is rechecked on each change, so removing the bad character
                    // sets the flag back to true.
                    validString = StringUtils.isValidStringForDisplayName(s.toString())
                    if (validString == false) {
                        Utils.showToastWithStatus("Your display name includes an invalid character.")
                    }
                }
            })

        view.findViewById<Button>(R.id.nextButton).setOnClickListener {
            // The character check runs before the empty-field check, so an invalid name is
            // reported even if other fields are empty.
            if(validString == false) {
                Utils.showToastWithStatus("Your display name includes an invalid character.")
                return@setOnClickListener
            }

            val email = view.findViewById<TextInputEditText>(R.id.emailInput).text.toString()
            val displayName = view.findViewById<TextInputEditText>(R.id.displayNameInput).text.toString()
            val password = view.findViewById<TextInputEditText>(R.id.passwordInput).text.toString()
            if (inputsNotEmpty(email, displayName, password)) {
                showProgressDialog("Loading...")

                // Disabled so repeated taps do not send duplicate requests; both the success and
                // the error listener enable it again.
                view.findViewById<Button>(R.id.nextButton).isEnabled = false
                // Only email and password are sent; the display name is stored only after the
                // server accepts them.
                val validateRequest = UserAPI.ValidateStep1Register(email, password, Response.Listener<JSONObject> {
                    hideProgressDialog()
                    view.findViewById<Button>(R.id.nextButton).isEnabled = true
                    // Values reach the activity only on success, so later steps see data that
                    // passed server validation.
                    mActivity?.mEmail = email
                    mActivity?.mDisplayName = displayName
                    mActivity?.mPassword = password
                    Utils.hideKeyboard(activity)
                    openNextFragment()
                }, Response.ErrorListener{ error ->
                    if (error.networkResponse?.data != null) {
                        // Expects a UTF-8 JSON body holding description.messages and shows one
                        // toast per message; any parse failure is swallowed, so a malformed body
                        // shows nothing.
                        try {
                            val bytes = error.networkResponse.data
                            val message = String(bytes, Charsets.UTF_8)
                            val content = JSONObject(message)
                            val description = content.getJSONObject("description")
                            val messages = description.getJSONArray("messages")
                            for (i in 0 until messages.length()) {
                                Utils.showToastWithStatus(activity, messages.getString(i))
                            }
                        } catch (exception: Exception) {
                        }
                    }
                    // Runs whether or not the body could be parsed, so the form is usable again
                    // after any error.
                    hideProgressDialog()
                    view.findViewById<Button>(R.id.nextButton).isEnabled = true
                })
                validateRequest.start()
            }
            // Logged on every tap that passes the character check, including taps that stop at an
            // empty field.
            AnalyticsUtils.logSignupOneNextButtonTapped()
        }
        // Called here because pushOnClick reads view, which is set only once onCreateView has
        // returned.
        pushOnClick()
    }

    private fun pushOnClick() {
        view!!.findViewById<Button>(R.id.mAddPhotoButton).setOnClickListener {
            pushPhoto()
        }
        view!!.findViewById<SimpleDraweeView>(R.id.mUserImageView).setOnClickListener {
            pushPhoto()
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // When the context is not a SignupActivity, mActivity keeps whatever newInstance set.
        if (context is SignupActivity) {
            mActivity = context
        }
    }

    private fun pushPhoto() {
        val intent = Intent(activity, MediaSelectorActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
    }

    /*
     * Check if any of the inputs are empty, if they are then show a toast with just the first input that is empty
     */
    fun inputsNotEmpty(email: String, displayName: String, password: String): Boolean {

        var inputsNotEmpty = true

        // Only the first empty field in the order email, display name, password gets a toast; with
        // email and name both empty, only the email message shows and false is returned.
        if (email.isEmpty()) {
            Utils.showToastWithStatus(activity, "Please enter your email")
            inputsNotEmpty = false
        } else if (displayName.isEmpty()) {
            Utils.showToastWithStatus(activity, "Please enter your display name")
            inputsNotEmpty = false
        } else if (password.isEmpty()) {
            Utils.showToastWithStatus(activity, "Please enter your password")
            inputsNotEmpty = false
        }
        return inputsNotEmpty
    }

    /**
     * Hides this fragment instead of removing it, so its inputs survive and the back-stack entry
     * "SignupTwo" returns to it when back is pressed.
     */
    fun openNextFragment() {
        if(mActivity == null) {
            mActivity = this.activity as SignupActivity
        }
        if(mActivity == null) {
            return
        }
        val fragmentTransaction = fragmentManager?.beginTransaction() // start of the transaction
        if (getSignupFragmentOne() != null) {
            fragmentTransaction?.hide(getSignupFragmentOne()!!) // hide signup one
        }
        fragmentTransaction?.add(R.id.fragment_container, SignupFragmentTwo.newInstance(mActivity!!), "SignupTwo") // add the fragment
                ?.addToBackStack("SignupTwo") // add the fragment to back stack (back button of phone takes you to the back fragment)
                ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE) // animation of the transaction
                ?.commit() // commit the transaction
    }

    /**
     * Returns the fragment registered under SIGNUP_ONE, or null when there is none; the cast
     * assumes that tag belongs to this class.
     */
    private fun getSignupFragmentOne(): SignupFragmentOne? {
        if (fragmentManager?.findFragmentByTag(SIGNUP_ONE) != null) {
            return fragmentManager?.findFragmentByTag(SIGNUP_ONE) as SignupFragmentOne
        }
        return null
    }

    fun showProgressDialog(message: String?) {
        mProgressDialog?.setMessage(message)
        mProgressDialog?.show()
    }

    fun hideProgressDialog() {
        // Hides rather than dismisses, so the same dialog can be shown again on the next attempt.
        mProgressDialog?.hide()
    }

    override fun onDestroyView() {
        // Dismissed before the view goes away so the dialog window does not outlive it.
        mProgressDialog?.dismiss()
        mProgressDialog = null
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("Request code %s, result code %s, data %s", requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SELECT_PHOTO) {
            // A cancelled pick or a missing intent leaves the current photo and mPhotoPath
            // unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The selector returns the chosen media under the extra key "data_media_uri"; it
                // is stored as mPhotoPath and parsed into a Uri for the image view.
                val path = data.getStringExtra("data_media_uri")
                if(mActivity == null) {
                    mActivity = this.activity as SignupActivity
                }
                mActivity?.mPhotoPath = path!!
                view!!.findViewById<SimpleDraweeView>(R.id.mUserImageView).setImageURI(Uri.parse(path))
            }
        }
    }

    companion object {

        const val SIGNUP_ONE = "SignupOne"

        /**
         * Links pushPhoto's request to the matching branch in onActivityResult.
         */
        private const val REQUEST_CODE_SELECT_PHOTO = 200

        fun newInstance(activity: SignupActivity): SignupFragmentOne {
            val signupFragment = SignupFragmentOne()
            // Set before the fragment is attached, so mActivity is available even before onAttach
            // runs.
            signupFragment.mActivity = activity
            return signupFragment
        }

    }
}
