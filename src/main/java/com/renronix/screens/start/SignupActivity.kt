/*
 * Runs account sign-up, or a profile update for a signed-in user whose original country is not
 * valid, inside a single fragment container. onCreate picks the mode and the first form fragment,
 * sets up a blocking progress dialog, and loads the survey sources into mSources. The public
 * m-prefixed fields hold the form state that submitSignupData reads; the fragments are created
 * with a reference to this activity. In update mode a single edit request ends the flow. For a new
 * account, a successful register call starts the photo upload and the survey without waiting on
 * them, then a login chain (email or Facebook) saves a token, registers the login and finishes the
 * activity.
 */
package com.renronix.screens.start

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.facebook.AccessToken
import com.renronix.R
import com.renronix.events.AppEvents
import com.renronix.networking.CommonAPI
import com.renronix.networking.UserAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DeviceUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.MediaUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.TimeZoneUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import java.io.ByteArrayOutputStream
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import timber.log.Timber

class SignupActivity : AppCompatActivity() {

    private val fm = fragmentManager
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Set from the intent extra in onCreate; a valid value selects Facebook registration in
     * submitSignupData and the Facebook login chain afterwards.
     */
    private var facebookId: String? = null

    // profile
    var mDisplayName = ""
    var mEmail = ""
    var mPassword = ""
    var mCountry = ""
    var mCurrentCountry = ""
    var mSelfIntroduction = ""
    var mBirthday = ""
    var mGender = ""
    var mReligion = ""

    // registration survey
    var mSource = ""
    /**
     * Replaced by each successful fetchRegisterSurvey response; stays empty when that request
     * fails.
     */
    var mSources = ArrayList<Source>()
    /**
     * Sent as "other" in the survey, but only when mSource equals "others".
     */
    var mSourceOthers = ""
    // profile photo
    var mPhotoPath = ""

    /**
     * True only for a non-anonymous user without a valid original country. It switches the titles,
     * the dialog text, back handling, the first fragment, and whether submit edits or registers.
     */
    private var updateProfile = false

    /**
     * One survey source parsed from a response item's display and key fields, each defaulting to
     * an empty string.
     */
    inner class Source(val display: String, val key: String)

    companion object {
        /**
         * A null or invalid facebookId makes the activity run email sign-up (or a profile update).
         */
        fun openActivity(context: Context, facebookId: String?) {
            val intent = Intent(context, SignupActivity::class.java)
            intent.putExtra("facebookId", facebookId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        facebookId = intent.getStringExtra("facebookId")

        val originalCountry = UserSettings.getOriginalCountry()
        // By De Morgan this is "not anonymous and original country invalid": a signed-in user with
        // no country gets update mode, while an anonymous user always gets sign-up.
        if(!(UserSettings.isAnonymousUser() || StringUtils.isValid(originalCountry))) {
            updateProfile = true
        }

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            if(updateProfile) {
                it.title = "Update Profile"
                // The Up arrow is hidden in update mode, so onOptionsItemSelected's home branch is
                // not reachable there.
                it.setDisplayHomeAsUpEnabled(false)
            } else {
                it.title = "Sign Up"
            }

        }

        // The first fragment is added only when the container is empty, so a recreated activity
        // keeps its restored fragment instead of stacking a second one on top.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            // Facebook sign-up and profile update both start at SignupFragmentTwo under tag
            // "SignupTwo"; only email sign-up starts at SignupFragmentOne.
            if(StringUtils.isValid(facebookId)) {
                val fragment =  SignupFragmentTwo.newInstance(this)
                fm.beginTransaction().add(R.id.fragment_container, fragment, "SignupTwo").commit()
            } else if(updateProfile) {
                val fragment =  SignupFragmentTwo.newInstance(this)
                fm.beginTransaction().add(R.id.fragment_container, fragment, "SignupTwo").commit()
            } else {
                val fragment =  SignupFragmentOne.newInstance(this)
                fm.beginTransaction().add(R.id.fragment_container, fragment, "SignupOne").commit()
            }
        }

        // The dialog is indeterminate and not cancelable, so it stays up during a request until
        // hideProgressDialog closes it.
        mProgressDialog = ProgressDialog(this)
        mProgressDialog?.isIndeterminate = true
        mProgressDialog?.setCancelable(false)
        if(updateProfile) {
            mProgressDialog?.setMessage("Updating profile...")
        } else {
            mProgressDialog?.setMessage("Creating account...")
        }

        // Started on every create, so the source list is refreshed on each recreation.
        this.fetchRegisterSurvey()
    }

    override fun onBackPressed() {
        // In update mode back is ignored, so the screen can be left only through a successful
        // submit. Otherwise it pops a fragment if one is stacked, and finishes when none is left.
        if(!updateProfile) {
            val count = fm.backStackEntryCount
            Timber.d("Count %d", count)
            if (count > 0) {
                fm.popBackStack()
            } else {
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Pops one fragment when there is a back stack, otherwise closes the activity;
                // returns true so the framework does no further handling.
                if (fm.backStackEntryCount == 0) {
                    finish()
                } else {
                    fm.popBackStack()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun fetchRegisterSurvey() {
        val listener = Response.Listener<JSONObject> { response ->
            val items = response.getJSONArray("sources")
            Timber.d("sources: $items")
            if (items != null) {
                // Clearing first makes a repeated response replace the list instead of appending
                // duplicates.
                mSources.clear()
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i);
                    val display: String = item.optString("display", "")
                    val key = item.optString("key", "")
                    mSources.add(Source(display, key))
                }
            }
        }

        val errorListener = Response.ErrorListener { error ->

        }

        CommonAPI.GetRegisterSurvey(listener, errorListener).start()
    }

    /**
     * Builds one form map from the fields. Optional values that fail StringUtils.isValid are left
     * out rather than sent blank, so the request carries only what the user filled in.
     */
    fun submitSignupData() {

        mProgressDialog?.let {
            if(it != null) {
                it.show()
            }
        }

        val data: MutableMap<String, String> = HashMap()

        if(StringUtils.isValid(facebookId)) {
            // register using facebook
            data["register_method"] = "facebook"

            // Facebook registration sends the id and the current SDK access token instead of
            // display name, email and password.
            data["facebook_id"] = facebookId!!
            val accessToken = AccessToken.getCurrentAccessToken()
            data["facebook_token"] = accessToken.token
        } else {
            // register using email
            data["register_method"] = "email"

            if (StringUtils.isValid(mDisplayName)) {
                data["display_name"] = mDisplayName
            }
            if (StringUtils.isValid(mEmail)) {
                data["email"] = mEmail
            }
            if (StringUtils.isValid(mPassword)) {
                data["password"] = mPassword
            }
        }

        if (StringUtils.isValid(mCountry)) {
            data["country_code"] = mCountry
        }
        if (StringUtils.isValid(mCurrentCountry)) {
            data["current_country_code"] = mCurrentCountry
        }
        if (StringUtils.isValid(mSelfIntroduction)) {
            data["self_introduction"] = mSelfIntroduction
        }
        if (StringUtils.isValid(mBirthday)) {
            data["birthday"] = mBirthday
        }
        if (StringUtils.isValid(mReligion)) {
            data["religion"] = mReligion
        }
        if (StringUtils.isValid(mGender)) {
            data["gender"] = mGender
        }

        for (key in data.keys) {
            // secrets are masked in the log
            val value = if (key == "password" || key == "facebook_token") "***" else data[key]
            Timber.d("key: $key | value: $value")
        }

        if(updateProfile) {

            // "id" is added after the logging loop, so it never shows up in the key log; the edit
            // request identifies the user by the stored id.
            val userId = UserSettings.getUserId()
            data["id"] = userId!!

            // On success the dialog is closed and the activity finishes.
            val listener = Response.Listener<JSONObject> { response ->
                Utils.showToastWithStatus("Success updating profile")

                EventBus.getDefault().post(AppEvents.UserProfileEdited())

                hideProgressDialog()
                finish()
            }

            // On failure the dialog is closed and the form stays, so the user can correct it and
            // submit again.
            val errorListener = Response.ErrorListener { error ->
                Timber.d("Error %s", error.toString())
                hideProgressDialog()
                Utils.showToastWithStatus("Error saving profile, please try again.")
            }

            UserAPI.Edit(data, listener, errorListener).start()

        } else {

            // Worked out before the request so the analytics label matches the method used:
            // "Facebook" when facebookId is valid, otherwise "Email".
            val registerMethod = if(StringUtils.isValid(facebookId)) "Facebook" else "Email"

            val listener = Response.Listener<JSONObject> { response ->
                val user = response.optJSONObject("user")
                val userId = user.optString("id")

                // Both calls start their own requests with the new id and return without waiting.
                // Their outcome does not affect login or finishing.
                uploadUserPhoto(userId)
                registerUserSurvey(userId)

                // The dialog is closed before login starts; the login listeners end the flow with
                // finish() or a toast.
                hideProgressDialog()

                if(StringUtils.isValid(facebookId)) {
                    doLoginForFacebook(facebookId)
                } else {
                    doLogin(mEmail, mPassword)
                }

                // Logged as soon as the login request has started, whatever its later outcome.
                AnalyticsUtils.logUserRegistered(registerMethod)
            }

            val errorListener = Response.ErrorListener { error ->
                Timber.d("Error %s", error.toString())
                hideProgressDialog()
                Utils.showToastWithStatus("Sign up failed, please try again.")
            }

            UserAPI.Register(data, listener, errorListener).start()

        }
    }

    /**
     * Login and profile fetch are chained: the token is saved before Me is started, and on that
     * path finish() only runs once Me returns a profile. If the login request itself fails, the
     * activity finishes too, after a toast asking the user to log in.
     */
    private fun doLogin(email: String, password: String) {
        val listener = Response.Listener<JSONObject> { response ->

            if (response != null) {

                val token = response.optString("token")

                UserSettings.setUserToken(token)

                val userListener = Response.Listener<JSONObject> { profile ->
                    Timber.d("Login response %s", profile)
                    if (profile != null) {
                        LoginActivity.registerUserLogin(profile, true)
                        finish()
                    } else {
                        Utils.showToastWithStatus("Sign up failed, please try again.")
                    }

                }

                val userErrorListener = Response.ErrorListener { error ->
                    Utils.showToastWithStatus("Sign up failed, please try again.")
                }

                UserAPI.Me(userListener, userErrorListener).start()

            } else {
                Utils.showToastWithStatus("Sign up failed, please try again.")
            }
        }

        // A failed login still ends the activity, because by this point the account already
        // exists.
        val errorListener = loginErrorListener()


        UserAPI.Login(email, password, listener, errorListener).start()
    }

    /**
     * Exchanges the current Facebook access token for an app token through FacebookLogin, then
     * looks up the user by facebookId, registers the login and finishes. A failure in either
     * request goes to loginErrorListener.
     */
    private fun doLoginForFacebook(facebookId: String?) {
        val tokenParams: MutableMap<String, String> = HashMap()
        val accessToken = AccessToken.getCurrentAccessToken()
        // Read from the SDK here, when login starts, rather than reusing the value sent at
        // registration.
        tokenParams["facebook_token"] = accessToken.token

        val userListener = Response.Listener<JSONObject> { response ->
            LoginActivity.registerUserLogin(response, true)
            finish()
        }

        val userErrorListener = loginErrorListener()

        // GetIdByFacebookId starts only once the token is saved; a failed token exchange ends
        // like a failed look-up, so no one is logged in without a token.
        val facebookListener = Response.Listener<JSONObject> { response ->
            Timber.d("Token response %s", response)
            if (response != null) {
                val token = response.optString("token")
                UserSettings.setUserToken(token)
            }
            UserAPI.GetIdByFacebookId(facebookId, userListener, userErrorListener).start()
        }

        UserAPI.FacebookLogin(tokenParams, facebookListener, userErrorListener).start()
    }

    /**
     * Used when logging in after sign-up fails: the account exists, so the user is asked to log
     * in and the activity finishes.
     */
    private fun loginErrorListener(): Response.ErrorListener = Response.ErrorListener { error ->
        Timber.d("Error %s", error.toString())
        hideProgressDialog()
        Utils.showToastWithStatus("Account created, please log in.")
        finish()
    }

    /**
     * Dismisses only while the dialog is showing and the activity is not finishing, so any success
     * or error path can call it, even one that calls finish() right after.
     */
    private fun hideProgressDialog() {
        if(mProgressDialog != null) {
            if (mProgressDialog!!.isShowing && !this@SignupActivity.isFinishing) {
                mProgressDialog!!.dismiss()
            }
        }
    }

    /**
     * Sends the chosen source, with the free text when the source is "others", plus a country code
     * derived from the device time zone. The country is left out when that lookup returns null.
     * The response is only logged.
     */
    private fun registerUserSurvey(userId: String?) {
        val listener = Response.Listener<JSONObject> { response ->
            Timber.d("response: $response")
        }

        val errorListener = Response.ErrorListener { error ->

        }

        val data: MutableMap<String, String> = HashMap()
        data["user_id"] = userId!!
        if (StringUtils.isValid(mSource)) {
            data["source"] = mSource
            if(mSource.equals("others")) {
                data["other"] = mSourceOthers
            }
        }

        // Based on the device time zone, not on the countries entered in the form.
        val country = TimeZoneUtils.getCountryCode(DeviceUtils.getTimeZone())
        if (country != null) {
            data["country"] = country
        }

        CommonAPI.SendRegisterSurvey(data, listener, errorListener).start()
    }

    /**
     * Does nothing when no valid photo path is set. It resolves the stored URI to a file path,
     * decodes and resizes it with a limit of 960, corrects the rotation, and compresses it to JPEG
     * at quality 90. It then sends the image as Base64 in profile_picture through the same Edit
     * request used for profile updates.
     */
    private fun uploadUserPhoto(userId: String?) {
        if (StringUtils.isValid(mPhotoPath)) {
            val androidImageUri = Uri.parse(mPhotoPath)
            val imagePath = MediaUtils.getRealPathFromURI(this, androidImageUri)

            // resize the photo
            var resizedBitmap = ImageUtils.decodeFileAndResizeBitmap(imagePath, 960)

            if(resizedBitmap == null) {
                Utils.showToastWithStatus("Error uploading photo, please try again or choose different photo.")
                // Stops before any request when decoding fails; the account stays registered
                // without a photo.
                return
            }

            // correct rotation after resizing
            resizedBitmap = ImageUtils.correctPhotoRotation(imagePath, resizedBitmap)

            val stream = ByteArrayOutputStream()
            resizedBitmap?.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            val byteArray = stream.toByteArray()

            // Base64.DEFAULT wraps the output with line breaks, and the string goes into the form
            // map unchanged.
            val photoData = Base64.encodeToString(byteArray, Base64.DEFAULT)

            val data: MutableMap<String, String> = HashMap()
            data["id"] = userId!!
            data["profile_picture"] = photoData

            val listener = Response.Listener<JSONObject> { response ->
                val user = response.optJSONObject("user")
                // The upload event is posted only when the response carries a user object; a
                // response without one is ignored silently.
                if(user != null) {
                    EventBus.getDefault().post(AppEvents.UserProfilePhotoUploaded())
                }
            }

            val errorListener = Response.ErrorListener { error ->
                Utils.showToastWithStatus("Error uploading photo, please try again or choose different photo.")
            }

            UserAPI.Edit(data, listener, errorListener).start()
        }
    }
}
