/*
 * Loads the current user's record from the server and, only after it arrives, wires this account
 * screen's rows to dialogs that change the email, send a verification email, set, change or reset
 * the password, or link a Facebook login. onCreate shows a spinner and calls fetchUserData, whose
 * success handler builds a User, binds the click handlers to that instance, labels the login
 * method and calls setupFacebookLogin. Each dialog checks its fields locally, starts a UserAPI
 * request, and turns an error body holding description.messages into one toast per message.
 * Facebook linking runs through LoginManager: its result reaches the registered callback only
 * because onActivityResult forwards to callbackManager. It then checks permissions, fetches the
 * Graph profile, compares emails and sends an Edit carrying facebook_id.
 */
package com.renronix.screens.me

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.textfield.TextInputEditText
import com.renronix.R
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.utils.RegisterMethod
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import org.json.JSONObject
import timber.log.Timber

/**
 * Apart from the action bar and the edit-profile row, nothing on this screen responds to taps
 * until the user fetch succeeds, because every other handler needs the fetched User.
 */
class AccountSettingsActivity : AppCompatActivity() {

    companion object {
        /**
         * Asked for at each Facebook login; user_friends is requested but not required, so
         * declining it alone still lets linking go ahead.
         */
        private val REQUESTED_PERMISSIONS = listOf("email", "public_profile", "user_friends")
        /**
         * hasRequiredPermissions checks every entry here against the granted set; one missing
         * entry sends the flow to handleDeclinedPermission.
         */
        private val REQUIRED_PERMISSIONS = listOf("email", "public_profile")
        /**
         * Starts the screen with no extras; which user is shown comes from UserSettings, not from
         * the caller.
         */
        fun open(context: Context) {
            val intent = Intent(context, AccountSettingsActivity::class.java)
            context.startActivity(intent)
        }

    }

    /**
     * Read once when the activity is constructed. Later changes to UserSettings do not change
     * the user shown here.
     */
    private var mAppUserId: String = UserSettings.getUserId()
    /**
     * Stays null until setupFacebookLogin runs after a successful fetch, so an activity result
     * arriving before then is not forwarded. Each fetch success replaces it with a new manager.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Rebuilt from scratch on each fetch success and copied into loginMethodTextView. The
     * set-password success path writes that TextView directly instead.
     */
    var loginMethod = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = "Account Settings"
        }

        val progressBar = findViewById<FrameLayout>(R.id.progressBarCenter)
        // Stays visible until the fetch succeeds. On a failed fetch the activity finishes, so the
        // spinner is never hidden on that path.
        progressBar.visibility = View.VISIBLE

        fetchUserData()

        // Wired at once because EditProfileActivity needs nothing from the fetched user.
        findViewById<LinearLayout>(R.id.editProfileDetailsLayout).setOnClickListener {
            pushEditProfileDetails(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Facebook SDK returns its login result through this activity callback. Without this
        // forwarding, the FacebookCallback registered in setupFacebookLogin never fires.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow closes this screen rather than navigating to a declared parent.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun pushEditProfileDetails(v: View) {
        EditProfileActivity.openActivity(this)
    }

    /**
     * Requests the user by mAppUserId. On success it binds every user-dependent control to one
     * User instance. On any error it shows a toast and closes the screen.
     */
    private fun fetchUserData() {
        val request = UserAPI.Show(mAppUserId,
                Response.Listener { response ->
                    Timber.d("Response %s", response)
                    val user = (User(response))
                    val progressBar = findViewById<FrameLayout>(R.id.progressBarCenter)
                    progressBar.visibility = View.GONE

                    // These lambdas capture this exact User object. changeEmailDialog rebinds the
                    // same three rows after a successful edit so later dialogs see the new email.
                    findViewById<LinearLayout>(R.id.changeLogInEmailLayout).setOnClickListener {
                        changeEmailDialog(user)
                    }

                    findViewById<LinearLayout>(R.id.verifyEmailLayout).setOnClickListener {
                        verifyEmailDialog(user)
                    }

                    findViewById<LinearLayout>(R.id.resetLoginPasswordLayout).setOnClickListener {
                        resetPasswordDialog(user)
                    }

                    // Called on every fetch success, so each fetch registers a fresh callback with
                    // the shared LoginManager.
                    setupFacebookLogin(user)
                    loginMethod = ""
                    // Three cases: a Facebook id with a password gives "Facebook & Email" and
                    // change-password; a Facebook id without a password gives "Facebook" and
                    // set-password; no Facebook id gives "Email" and change-password. For example,
                    // facebookId "123" with hasPassword false lands in the middle case.
                    if (StringUtils.isValid(user.facebookId)) {
                        if (user.hasPassword) {
                            findViewById<TextView>(R.id.editPasswordTextView).text = "Change Login Password"
                            loginMethod = "Facebook & Email"
                            findViewById<TextView>(R.id.editPasswordTextView).setOnClickListener {
                                changePasswordDialog(user)
                            }
                        } else {
                            findViewById<TextView>(R.id.editPasswordTextView).text = "Set Login Password"
                            loginMethod = "Facebook"
                            findViewById<TextView>(R.id.editPasswordTextView).setOnClickListener {
                                setNewPasswordDialog(user)
                            }
                            // There is no password to reset yet. setNewPasswordDialog makes this
                            // row visible again once a password is set.
                            findViewById<LinearLayout>(R.id.resetLoginPasswordLayout).visibility = View.GONE
                        }
                    } else {
                        loginMethod = "Email"
                        findViewById<TextView>(R.id.editPasswordTextView).text = "Change Login Password"
                        findViewById<TextView>(R.id.editPasswordTextView).setOnClickListener {
                            changePasswordDialog(user)
                        }
                    }

                    findViewById<TextView>(R.id.loginMethodTextView).text = loginMethod

                }, Response.ErrorListener {
            // Uses the overload without a context, unlike the dialog validations. The screen
            // cannot work without the user, hence finish().
            Utils.showToastWithStatus("Something when wrong, please try again later.")
            finish()
        })
        request.start()
    }

    /**
     * Builds a custom dialog from a layout instead of builder buttons. The submit click is handled
     * on a view inside the dialog, so failed validation leaves the dialog open for correction.
     */
    fun changeEmailDialog(user: User) {
        val builder = AlertDialog.Builder(this@AccountSettingsActivity)
        val viewInflated = layoutInflater.inflate(R.layout.dialog_change_email, null)
        val dialog_close_button = viewInflated.findViewById<LinearLayout>(R.id.button_close)
        val currentEmail = viewInflated.findViewById<TextInputEditText>(R.id.current_email)
        currentEmail.setText(user.email)
        // Removing the key listener keeps the current email displayed but not editable.
        currentEmail.keyListener = null
        val newEmail = viewInflated.findViewById<TextInputEditText>(R.id.new_email)
        newEmail.requestFocus()
        val confirmEmail = viewInflated.findViewById<TextInputEditText>(R.id.confirm_email)

        builder.setView(viewInflated)

        val submitButton = viewInflated.findViewById<Button>(R.id.button_submit)

        val dialog = builder.create()

        // Replaces the default window background with a transparent one, so only what the inflated
        // layout draws is visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog_close_button.setOnClickListener {
            dialog.dismiss()
        }

        // The dialog is shown before the submit listener is attached. The listener still takes
        // effect because it sits on a view inside the already-built dialog.
        dialog.show()

        submitButton.setOnClickListener {
            val newEmailText = newEmail.text.toString()
            val confirmEmailText = confirmEmail.text.toString()
            if (newEmailText.isEmpty()) {
                Utils.showToastWithStatus(this@AccountSettingsActivity, "Please enter your new email")
            } else if (!StringUtils.equals(newEmailText, confirmEmailText)) {
                Utils.showToastWithStatus(this@AccountSettingsActivity, "Email are not match")
            } else {
                val params = HashMap<String, String>()
                // The id comes from the fetched user, not from mAppUserId.
                params["id"] = user.id.toString()
                params["email"] = newEmailText

                val requestEdit = UserAPI.Edit(params, Response.Listener { response ->
                    Timber.d("Response %s", response)
                    Utils.showToastWithStatus("Email changed")

                    // Rebuilt from the response's "user" object. Only these three rows get the
                    // updated user; the password row and Facebook button keep the user from the
                    // fetch.
                    val updatedUser = User(response.optJSONObject("user"))
                    findViewById<LinearLayout>(R.id.changeLogInEmailLayout).setOnClickListener {
                        changeEmailDialog(updatedUser)
                    }

                    findViewById<LinearLayout>(R.id.verifyEmailLayout).setOnClickListener {
                        verifyEmailDialog(updatedUser)
                    }

                    findViewById<LinearLayout>(R.id.resetLoginPasswordLayout).setOnClickListener {
                        resetPasswordDialog(updatedUser)
                    }

                    dialog.dismiss()
                }, Response.ErrorListener { error ->
                    if (error.networkResponse?.data != null) {
                        try {
                            val response = String(error.networkResponse.data)
                            val json = JSONObject(response)
                            val desc = json.getJSONObject("description")
                            val messages = desc.getJSONArray("messages")
                            for (x in 0 until messages.length()) {
                                val message = messages.getString(x)
                                Utils.showToastWithStatus(message)
                            }
                        } catch (e: Exception) {
                            Utils.showToastWithStatus("Unexpected error, please try again later.")
                        }

                    }

                })
                requestEdit.start()

            }
        }
    }

    /**
     * Uses the framework AlertDialog with builder buttons, so any button tap closes it. The choice
     * between the two messages rests only on user.state equalling "verified".
     */
    fun verifyEmailDialog(user: User) {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle("Verify email")
        if(StringUtils.equals(user.state, "verified")) {

            builder.setMessage("This account is already verified.")
            builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
                builder.create().dismiss()
            })

        } else {

            builder.setMessage("Verification email will be sent to " + user.email + ".")

            builder.setPositiveButton("Confirm", DialogInterface.OnClickListener { dialog, which ->

                val params = HashMap<String, String>()
                // Only the user id is sent; the server chooses the address, while the dialog text
                // shows user.email.
                params["id"] = user.id.toString()


                val requestVerifyEmail = UserAPI.SendVerificationEmail(params, Response.Listener { response ->
                    Utils.showToastWithStatus("Verification email sent")

                    builder.create().dismiss()

                }, Response.ErrorListener { error ->
                    if (error.networkResponse?.data != null) {
                        try {
                            val response = String(error.networkResponse.data)
                            val json = JSONObject(response)
                            val desc = json.getJSONObject("description")
                            val messages = desc.getJSONArray("messages")
                            for (x in 0 until messages.length()) {
                                val message = messages.getString(x)
                                Utils.showToastWithStatus(message)
                            }
                        } catch (e: Exception) {
                            // Shown when the error body cannot be read as description.messages,
                            // even though this request carries no password.
                            Utils.showToastWithStatus("Invalid current password")
                        }

                    }

                })
                requestVerifyEmail.start()

            })

            builder.setNegativeButton("Cancel", null)

        }

        builder.show()
    }

    /**
     * Same custom-dialog pattern as changeEmailDialog. It is reached only when the fetched user
     * has a password or has no Facebook id.
     */
    fun changePasswordDialog(user: User) {

        val builder = AlertDialog.Builder(this@AccountSettingsActivity)
        val viewInflated = layoutInflater.inflate(R.layout.dialog_change_password, null)
        val dialog_close_button = viewInflated.findViewById<LinearLayout>(R.id.button_close)
        val currentPassword = viewInflated.findViewById<TextInputEditText>(R.id.current_password)
        val newPassword = viewInflated.findViewById<TextInputEditText>(R.id.new_password)
        val confirmPassword = viewInflated.findViewById<TextInputEditText>(R.id.confirm_password)

        builder.setView(viewInflated)

        val submitButton = viewInflated.findViewById<Button>(R.id.button_submit)

        val dialog = builder.create()

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog_close_button.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        submitButton.setOnClickListener {

            val currentPasswordText = currentPassword.text.toString()
            val newPasswordText = newPassword.text.toString()
            val confirmPasswordText = confirmPassword.text.toString()

            // Order of checks: current password empty, new password empty, new and confirm
            // unequal. For example, "x", "abc", "abd" stops at the third check with "Password are
            // not match". A new password equal to the current one is not rejected here.
            if (currentPasswordText.isEmpty()) {
                Utils.showToastWithStatus(this@AccountSettingsActivity, "Please enter your current password")
            } else if (newPasswordText.isEmpty()) {
                Utils.showToastWithStatus(this@AccountSettingsActivity, "Please enter your new password")
            } else if (!StringUtils.equals(newPasswordText, confirmPasswordText)) {
                Utils.showToastWithStatus(this@AccountSettingsActivity, "Password are not match")
            } else {

                val params = HashMap<String, String>()
                params["id"] = user.id.toString()
                // The current password is sent with the new one; whether it is correct is only
                // learned from the server's reply.
                params["current_password"] = currentPasswordText
                params["new_password"] = newPasswordText


                val requestChangePassword = UserAPI.ChangePassword(params, Response.Listener { response ->
                    Utils.showToastWithStatus("Password changed")
                    dialog.dismiss()

                }, Response.ErrorListener { error ->
                    if (error.networkResponse?.data != null) {
                        try {
                            val response = String(error.networkResponse.data)
                            val json = JSONObject(response)
                            val desc = json.getJSONObject("description")
                            val messages = desc.getJSONArray("messages")
                            for (x in 0 until messages.length()) {
                                val message = messages.getString(x)
                                Utils.showToastWithStatus(message)
                            }
                        } catch (e: Exception) {
                            // Shown when the error body is unreadable, whatever the server
                            // actually rejected.
                            Utils.showToastWithStatus("Invalid current password")
                        }

                    }

                })
                requestChangePassword.start()
            }
        }
    }

    /**
     * Reached only for a Facebook user without a password. It sends a single new password, with no
     * current one, through SetPassword.
     */
    fun setNewPasswordDialog(user: User) {
        val builder = AlertDialog.Builder(this@AccountSettingsActivity)
        val viewInflated = layoutInflater.inflate(R.layout.dialog_set_password, null)
        val dialog_close_button = viewInflated.findViewById<LinearLayout>(R.id.button_close)
        val setPassword = viewInflated.findViewById<TextInputEditText>(R.id.password)
        val confirmPassword = viewInflated.findViewById<TextInputEditText>(R.id.confirm_password)

        builder.setView(viewInflated)

        val submitButton = viewInflated.findViewById<Button>(R.id.button_submit)

        val dialog = builder.create()

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog_close_button.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        submitButton.setOnClickListener {
            val setPasswordText = setPassword.text.toString()
            val confirmPasswordText = confirmPassword.text.toString()
            // Empty is checked first, then an exact match with the confirmation field.
            if (setPasswordText.isEmpty()) {
                Utils.showToastWithStatus(this@AccountSettingsActivity, "Please enter password")
            } else if (!StringUtils.equals(setPasswordText, confirmPasswordText)) {
                Utils.showToastWithStatus(this@AccountSettingsActivity, "Password are not match")
            } else {
                val params = HashMap<String, String>()
                params["id"] = user.id.toString()
                params["password"] = setPasswordText


                val requestSetPassword = UserAPI.SetPassword(params, Response.Listener { response ->
                    Utils.showToastWithStatus("Password set")

                    // The screen is switched to the Facebook-and-password state locally, with no
                    // new fetch. The row now opens changePasswordDialog with the same user object.
                    findViewById<TextView>(R.id.loginMethodTextView).text = "Facebook & Email"
                    findViewById<TextView>(R.id.editPasswordTextView).text = "Change Login Password"
                    findViewById<TextView>(R.id.editPasswordTextView).setOnClickListener {
                        changePasswordDialog(user)
                    }

                    // Undoes the hiding done in fetchUserData for users without a password.
                    findViewById<LinearLayout>(R.id.resetLoginPasswordLayout).visibility = View.VISIBLE
                    dialog.dismiss()
                }, Response.ErrorListener { error ->
                    if (error.networkResponse?.data != null) {
                        // Same error body shape as in changeEmailDialog. Any other shape falls to
                        // the catch.
                        try {
                            val response = String(error.networkResponse.data)
                            val json = JSONObject(response)
                            val desc = json.getJSONObject("description")
                            val messages = desc.getJSONArray("messages")
                            for (x in 0 until messages.length()) {
                                val message = messages.getString(x)
                                Utils.showToastWithStatus(message)
                            }
                        } catch (e: Exception) {
                            Utils.showToastWithStatus("Unexpected error, please try again later.")
                        }

                    }

                })
                requestSetPassword.start()

            }
        }
    }

    /**
     * Framework dialog with builder buttons; Confirm starts the request and the dialog closes on
     * the tap.
     */
    fun resetPasswordDialog(user: User) {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle("Reset Password")
        builder.setMessage("Link for reset password will be sent to " + user.email + ".")
        builder.setPositiveButton("Confirm", DialogInterface.OnClickListener { dialog, which ->

            val params = HashMap<String, String>()
            params["id"] = user.id.toString()

            // This request is keyed by user.email, taken from whichever User this row was last
            // bound to.
            val requestResetPassword = UserAPI.ResetPassword(user.email, Response.Listener { response ->
                Utils.showToastWithStatus("Link for reset password sent")
                builder.create().dismiss()

            }, Response.ErrorListener { error ->
                if (error.networkResponse?.data != null) {
                    try {
                        val response = String(error.networkResponse.data)
                        val json = JSONObject(response)
                        val desc = json.getJSONObject("description")
                        val messages = desc.getJSONArray("messages")
                        for (x in 0 until messages.length()) {
                            val message = messages.getString(x)
                            Utils.showToastWithStatus(message)
                        }
                    } catch (e: Exception) {
                        // Shown only when an error body exists but cannot be parsed into messages.
                        Utils.showToastWithStatus("Error, please check your internet connection and try again.")
                    }

                }

            })
            requestResetPassword.start()
        })

        builder.setNegativeButton("Cancel", null)

        builder.show()
    }

    /**
     * Creates a new callback manager, registers a callback that captures this user, and wires the
     * Facebook row. The row either starts a Facebook login or, when an id is already present, only
     * shows an information dialog.
     */
    fun setupFacebookLogin(user: User) {

        callbackManager = CallbackManager.Factory.create()
        // LoginManager is a single shared instance, so this registration replaces whatever
        // callback an earlier fetch had set.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Timber.d("FB login success")
                // The register method is set to Facebook before the profile is fetched and
                // linked.
                UserSettings.setRegisterMethod(RegisterMethod.FACEBOOK)

                handleLoginSuccess(user)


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

        findViewById<LinearLayout>(R.id.mFacebookButton).setOnClickListener {

            val currentFacebookId = user.facebookId
            // An empty facebookId starts the login. Any non-empty value only reports that an
            // account is already connected.
            if (currentFacebookId.isEmpty()) {
                // The result comes back through onActivityResult and then to the callback
                // registered above.
                LoginManager.getInstance().logInWithReadPermissions(this@AccountSettingsActivity, REQUESTED_PERMISSIONS)
            } else {
                val builder = android.app.AlertDialog.Builder(this)
                builder.setTitle("Link to Facebook Account")
                builder.setMessage("This account is already connected to facebook.")
                builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
                    builder.create().dismiss()
                })

                builder.show()
            }
        }
    }

    /**
     * Continues to the profile request only when every required permission was granted.
     */
    private fun handleLoginSuccess(user: User) {
        if (hasRequiredPermissions()) {
            requestFacebookProfile(user)
        } else {
            handleDeclinedPermission()
        }
    }

    /**
     * Reads the granted set from the SDK's current token. For example, granting public_profile and
     * user_friends without email returns false at the "email" entry.
     */
    private fun hasRequiredPermissions(): Boolean {
        val accessToken = AccessToken.getCurrentAccessToken()
        val grantedPermissions = accessToken.permissions
        Timber.d("Approved permissions: " + grantedPermissions)
        for (permission in REQUIRED_PERMISSIONS) {
            if (!grantedPermissions.contains(permission)) {
                return false
            }
        }
        return true
    }

    /**
     * OK asks again for email only. Later logs out of Facebook, so the next tap on the Facebook
     * row starts a full login.
     */
    private fun handleDeclinedPermission() {
        Timber.d("Required permission not satisfied")
        val builder = android.app.AlertDialog.Builder(this)
        builder.setMessage("Please allow us to use your email address as an id for your account. We won't send any spam. Do you want to approve it now?")
                .setTitle("Email information needed")
        builder.setPositiveButton("OK") { _, _ -> reRequestPermission() }
        builder.setNegativeButton("Later") { _, _ -> LoginManager.getInstance().logOut() }
        builder.create().show()
    }

    /**
     * The re-request goes through the same registered callback, so a success re-enters
     * handleLoginSuccess and checks permissions again.
     */
    private fun reRequestPermission() {
        LoginManager.getInstance().logInWithReadPermissions(this@AccountSettingsActivity, listOf("email"))
    }

    /**
     * Fetches the Graph "me" profile asynchronously and links only when its email equals
     * user.email. Each failure case shows the same toast.
     */
    private fun requestFacebookProfile(user: User) {
        val request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken()) { profileJson, _ ->
            if (profileJson != null) {
                Timber.d("facebook profile: " + profileJson)
                // optString yields an empty string when the field is absent, which then fails the
                // email comparison unless user.email is also empty.
                val email = profileJson.optString("email")
                val facebookId = profileJson.optString("id")

                // Only link when the Facebook account uses the same email as this account
                if (StringUtils.equals(user.email, email.toString())) {

                    val params = HashMap<String, String>()
                    params["id"] = user.id.toString()
                    params["facebook_id"] = facebookId

                    // On success the only effect is a toast; the screen and the captured user are
                    // left as they were.
                    val requestLink = UserAPI.Edit(params, Response.Listener {

                        Utils.showToastWithStatus("FB linked.")

                    }, Response.ErrorListener {

                        Utils.showToastWithStatus("FB request failed, please try again.")

                    })
                    requestLink.start()
                } else {
                    Utils.showToastWithStatus("FB request failed, please try again.")
                }

            } else {
                Utils.showToastWithStatus("FB request failed, please try again.")
            }
        }
        val parameters = Bundle()
        // Four fields are requested, but only id and email are read in the callback.
        parameters.putString("fields", "id,name,email,gender")
        request.parameters = parameters
        request.executeAsync()

    }

    /**
     * Both error and cancel log out of Facebook, clearing whatever session the attempt left.
     */
    private fun handleLoginError() {
        LoginManager.getInstance().logOut()
    }

    private fun handleLoginCancelled() {
        LoginManager.getInstance().logOut()
    }
}
