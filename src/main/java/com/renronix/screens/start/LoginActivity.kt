/*
 * Signs a user in either with email and password checked locally and sent to the login API, or
 * with a Facebook login whose token is traded for an app token before the Facebook profile is
 * matched to an account. Both paths end in registerUserLogin in the companion object, which stores
 * the user's details in UserSettings, tags crash and analytics reporting with the user id, fetches
 * country fields and posts a sticky UserLoggedIn event. The Facebook path only works because
 * callbackManager, created in setupFacebookLogin during onCreate, is fed activity results through
 * onActivityResult. When neither the Facebook email nor the Facebook id finds an account, the user
 * is sent to SignupActivity with the Facebook id.
 */
package com.renronix.screens.start

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.crashlytics.android.Crashlytics
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.flurry.android.FlurryAgent
import com.renronix.R
import com.renronix.events.AppEvents
import com.renronix.networking.UserAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.RegisterMethod
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.dialog.ResetPasswordDialog

import kotlinx.android.synthetic.main.activity_login.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import timber.log.Timber

class LoginActivity : AppCompatActivity() {

    companion object {

        /**
         * The first Facebook login asks for all of REQUESTED_PERMISSIONS, but only
         * REQUIRED_PERMISSIONS must all be granted, so declining user_friends alone does not block
         * login.
         */
        private val REQUESTED_PERMISSIONS = listOf("email", "public_profile", "user_friends")
        private val REQUIRED_PERMISSIONS = listOf("email", "public_profile")

        fun openActivity(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * A null userData returns with nothing stored or posted; fromSiginup only decides whether
         * SignUpShareScreen is posted once the profile arrives.
         */
        fun registerUserLogin(userData: JSONObject?, fromSiginup: Boolean) {
            if (userData == null) {
                return
            }
            val displayName = userData.optString("display_name")
            val profilePicture = userData.optString("profile_picture", "")
            // The id comes from "user_id" and falls back to "id" when that is absent or 1; for
            // example {"id": 42} gives 42.
            var userId = userData.optInt("user_id", 1)
            if (userId == 1) userId = userData.optInt("id", 1)
            val official = userData.optBoolean("official", false)
            var countryCode = ""
            var countryName = ""
            var originalCountry = ""
            UserSettings.setUserId(userId.toString())
            UserSettings.setDisplayName(displayName)
            UserSettings.setProfilePicture(profilePicture)
            UserSettings.setOfficial(official)

            // The same id string tags both Crashlytics and Flurry reports.
            Crashlytics.setUserIdentifier(userId.toString())
            FlurryAgent.setUserId(userId.toString())
            // Add country code of current country
            UserAPI.Show(userId.toString(), Response.Listener { profile->
                originalCountry = profile.optString("country", "")
                // The country settings are written only inside this listener; the error listener
                // is empty, so a failed profile lookup leaves them as they were.
                countryCode = profile.optString("current_country_code", "")
                countryName = profile.optString("current_country", "")
                UserSettings.setOriginalCountry(originalCountry)
                UserSettings.setCurrentCountryCode(countryCode)
                UserSettings.setCurrentCountry(countryName)
                if (fromSiginup){
                    Timber.d("From signup")
                    // Sticky, so a subscriber that registers later still receives it.
                    EventBus.getDefault().postSticky(AppEvents.SignUpShareScreen())
                    return@Listener
                } else {
                    return@Listener
                }

            }, Response.ErrorListener{

            }).start()
            // The toast and the UserLoggedIn event do not depend on the profile lookup above
            // succeeding.
            Utils.showToastWithStatus("Logged in to Halal Navi")
            EventBus.getDefault().postSticky(AppEvents.UserLoggedIn())
        }

    }

    /**
     * Null until setupFacebookLogin runs; onActivityResult checks it before forwarding.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Shown by pushLoginButton and dismissed by either listener in submitLoginData.
     */
    var mProgressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        if (supportActionBar != null) {
            val actionBar = supportActionBar
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar!!.setTitle("Log In")

        }

        mProgressDialog = ProgressDialog(this)
        mProgressDialog!!.isIndeterminate = true
        // Not cancelable, so the user cannot dismiss it while the login request is pending.
        mProgressDialog!!.setCancelable(false)
        mProgressDialog!!.setMessage("Authenticating...")

        overridePendingTransition(0, 0)
        // setupFacebookLogin also attaches the Facebook button's click listener, so it must run
        // after setContentView.
        setupFacebookLogin()
        initClickListener()
    }


    private fun initClickListener() {
        forgotPasswordTextView.setOnClickListener { pushForgotPassword() }
        signUpButton.setOnClickListener { pushSignup() }
        mLoginButton.setOnClickListener { pushLoginButton() }
    }

    /**
     * Forwarding to callbackManager is what makes the Facebook SDK invoke the FacebookCallback
     * registered in setupFacebookLogin; without it onSuccess, onCancel and onError never run.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (callbackManager != null) {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun pushForgotPassword() {
        // Pre-fills the dialog with whatever is in the email field, even if empty or invalid.
        ResetPasswordDialog.openDialog(this, mEmailEditText.text.toString())
    }


    private fun pushSignup() {
        // A null second argument means a plain sign-up with no Facebook id, unlike
        // registerOrLogin.
        SignupActivity.openActivity(this, null)
        AnalyticsUtils.logSignUpButtonTapped()
    }

    private fun pushLoginButton() {
        Timber.d("Push Login Button")
        // Trimming with it <= ' ' strips spaces and control characters from both ends.
        val email = mEmailEditText.text.toString().trim { it <= ' ' }
        val password = mPasswordEditText.text.toString().trim { it <= ' ' }
        if (checkInputIsValid(email, password)) {
            Utils.hideKeyboard(this)
            // Disabled so a second tap cannot send a duplicate request; both listeners of
            // submitLoginData enable it again.
            mLoginButton.isEnabled = false
            submitLoginData(email, password)
            if (mProgressDialog != null) {
                mProgressDialog!!.show()
            }
        }

    }

    private fun checkInputIsValid(email: String, password: String): Boolean {
        var isValid = true
        if (StringUtils.isValid(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailEditText.error = null
        } else {
            mEmailEditText.error = "Plese enter valid email address."
            isValid = false
        }
        if (StringUtils.isValid(password) && password.length >= 8) {
            mPasswordEditText.error = null
        } else {
            mPasswordEditText.error = "Password must be more than 8 characters"
            isValid = false
        }
        return isValid
    }

    private fun submitLoginData(email: String, password: String) {
        Timber.d("email: $email")
        // Two steps: Login returns a token that is stored in UserSettings before UserAPI.Me is
        // started, and Me's user data is then passed to registerUserLogin before the screen
        // closes.
        UserAPI.Login(email, password, Response.Listener { response ->
            Timber.d("Token response %s", response)

            if (response != null) {
                UserSettings.setUserToken(response.optString("token"))
                UserAPI.Me(Response.Listener<JSONObject> { userData ->
                    Timber.d("Login response %s", userData)
                    if (userData != null) {
                        LoginActivity.registerUserLogin(userData, false)
                        finish()
                    } else {
                        Utils.showToastWithStatus("Login failed, please try again.")
                    }
                }, Response.ErrorListener {
                    Utils.showToastWithStatus("Login failed, please try again.")
                }).start()
            } else {
                Utils.showToastWithStatus("Login failed, please try again.")
            }
            // This runs right after UserAPI.Me(...).start() returns, without waiting for Me's
            // reply.
            mLoginButton.isEnabled = true
            if (mProgressDialog != null) {
                mProgressDialog!!.dismiss()
            }
        }, Response.ErrorListener { error ->
            try {

                // A missing networkResponse, or a body that is not JSON with a "message" field,
                // throws and falls into the catch branch with the connection message instead.
                val errorBody = String(error.networkResponse.data)
                Timber.d(JSONObject(errorBody).getString("message"))
                Utils.showToastWithStatus("Either e-mail or password is wrong.")
                mLoginButton.isEnabled = true

            } catch (e: Exception) {
                e.printStackTrace()
                Utils.showToastWithStatus("Error, please check you internet connection and try again.")
            }
            // Runs after either branch, so the button and dialog are reset whatever the error was.
            mLoginButton.isEnabled = true
            if (mProgressDialog != null) {
                mProgressDialog!!.dismiss()
            }
        }).start()
    }

    override fun onResume() {
        super.onResume()
        // getStickyEvent returns null when no login has been posted since the last removal.
        val loggedInEvent = EventBus.getDefault().getStickyEvent(AppEvents.UserLoggedIn::class.java)
        if (loggedInEvent != null) {
            // Removing the event keeps the next LoginActivity from closing itself as soon as it
            // resumes.
            EventBus.getDefault().removeStickyEvent(loggedInEvent)
            Timber.d("User logged in")
            finish()
        }
    }

    private fun setupFacebookLogin() {
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Timber.d("FB login success")
                // Settings are cleared before the register method is set, so nothing from an
                // earlier user remains.
                UserSettings.clearSettings()
                UserSettings.setRegisterMethod(RegisterMethod.FACEBOOK)
                handleLoginSuccess()
            }

            override fun onCancel() {
                Timber.d("FB login cancelled")
                handleLoginCancelled()
            }

            override fun onError(error: FacebookException) {
                Timber.e(error, "FB login error")
                handleLoginError()
            }
        })

        mFacebookButton.setOnClickListener{
            // Inside this lambda, this is the activity, which LoginManager needs to start the
            // Facebook login.
            LoginManager.getInstance().logInWithReadPermissions(this, REQUESTED_PERMISSIONS)
        }
    }

    private fun handleLoginSuccess() {
        if (hasRequiredPermissions()) {
            requestFacebookProfile()
        } else {
            handleDeclinedPermission()
        }
    }

    private fun hasRequiredPermissions(): Boolean {
        val accessToken = AccessToken.getCurrentAccessToken()
        val approvedPermissions = accessToken.permissions
        Timber.d("Approved permissions: $approvedPermissions")

        // All required permissions are granted only when the intersection is as large as the list;
        // for example granting public_profile without email gives size 1 against 2.
        return REQUIRED_PERMISSIONS.intersect(approvedPermissions).size == REQUIRED_PERMISSIONS.size
    }

    private fun handleDeclinedPermission() {
        Timber.d("Required permission not satisfied")

        val dialogBuilder = android.app.AlertDialog.Builder(this)
        dialogBuilder.setMessage("Please allow us to use your email address as an id for your account. We won't send any spam. Do you want to approve it now?")
                .setTitle("Email information needed")

        // OK asks again for email only; the result returns through the same FacebookCallback and
        // so through handleLoginSuccess again.
        dialogBuilder.setPositiveButton("OK") { dialogInterface, i -> reRequestPermission() }

        // Later ends the Facebook session so the next tap starts a fresh login.
        dialogBuilder.setNegativeButton("Later") { dialogInterface, i -> LoginManager.getInstance().logOut() }

        dialogBuilder.create().show()
    }

    private fun reRequestPermission() {
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("email"))
    }

    /**
     * UserAPI.FacebookLogin runs first with the Facebook token, and both of its listeners then
     * start the Graph "me" request, so any app token is stored before the profile step. The
     * profile's email is looked up with GetIdByFacebookEmail; a match logs in and links the
     * Facebook id through UserAPI.Edit, whose replies are ignored, while an error falls through to
     * registerOrLogin with the Facebook id.
     */
    private fun requestFacebookProfile() {
        val params = HashMap<String, String>()
        val accessToken = AccessToken.getCurrentAccessToken()
        params["facebook_token"] = accessToken.token
        val request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken()) { json, response ->
            if (json != null) {
                Timber.d("facebook profile: $json")
                // 1. Check if user with same email has already registered or not
                val email = json.optString("email")
                val id = json.optString("id")
                UserAPI.GetIdByFacebookEmail(email, Response.Listener { userData ->
                    val linkParams = HashMap<String, String>()
                    // A matching account without an app token stops here; tokenMissing has already
                    // shown the toast and logged out of Facebook.
                    if (userData != null && tokenMissing()) {
                        return@Listener
                    }
                    if (userData != null) {
                        LoginActivity.registerUserLogin(userData, false)
                        // link facebook to current account
                        linkParams["id"] = userData.optInt("user_id", 1).toString()
                        // The account id is read from "user_id" with 1 as the default, as in
                        // registerUserLogin.
                        linkParams["facebook_id"] = id
                        UserAPI.Edit(linkParams, Response.Listener<JSONObject> { resultData ->

                        }, Response.ErrorListener {

                        }).start()
                    }
                    // Reached with or without a match, so a null userData also closes the screen
                    // without logging in.
                    finish()
                    // 2. If user doesn't exist either by facebook id or e-mail login directly or ask new signup with facebook info
                }, Response.ErrorListener { error -> registerOrLogin(id) })
                        .start()
            } else {
                Timber.e("FB request error")
                Utils.showToastWithStatus("FB request failed, please try again.")
                // handleLoginError only logs out of Facebook; it shows no message of its own.
                handleLoginError()
            }
        }

        val parameters = Bundle()
        // Only id and email are read from the reply: email for the account lookup, id for linking
        // or sign-up.
        parameters.putString("fields", "id,name,email,gender")
        request.parameters = parameters
        UserAPI.FacebookLogin(params, Response.Listener<JSONObject> { response ->
            Timber.d("Token response %s", response)

            if (response != null) {
                UserSettings.setUserToken(response.optString("token"))
            }
            request.executeAsync()
        }, Response.ErrorListener {
            // No app token (e.g. no account for this Facebook login yet): the profile flow still
            // leads to sign-up, and logs no one in without a token
            request.executeAsync()
        }).start()
    }

    fun handleLoginError() {
        // Logging out of Facebook leaves the next button tap to start a fresh login.
        LoginManager.getInstance().logOut()
    }

    /**
     * With no valid app token, shows the login-failed toast, logs out of Facebook and returns
     * true, so the caller stops. Otherwise does nothing and returns false.
     */
    private fun tokenMissing(): Boolean {
        if (!StringUtils.isValid(UserSettings.getUserToken())) {
            Utils.showToastWithStatus("Login failed, please try again.")
            handleLoginError()
            return true
        }
        return false
    }

    private fun handleLoginCancelled() {
        // Same as handleLoginError: the Facebook session is ended so a later attempt starts over.
        LoginManager.getInstance().logOut()
    }

    /**
     * A match by Facebook id logs in only when an app token is present; an error reply opens
     * SignupActivity with the Facebook id. registerUserLogin ignores a null userData, but finish
     * still runs.
     */
    fun registerOrLogin(facebookId: String) {
        UserAPI.GetIdByFacebookId(facebookId, Response.Listener { userData ->
            if (tokenMissing()) {
                return@Listener
            }
            registerUserLogin(userData, false)
            finish()
        }, Response.ErrorListener { error ->
            SignupActivity.openActivity(this@LoginActivity, facebookId)
        }).start()
    }
}
