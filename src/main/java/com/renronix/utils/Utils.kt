/*
 * Holds stateless helpers for dialogs, snackbars, toasts, tooltips, the soft keyboard, distance
 * text, resource lookup, Volley error messages and JSON field reads, all in one singleton with no
 * fields of its own. Several helpers take a nullable Context or Activity and do nothing when it is
 * null, while others cast the Context to Activity, so callers must pass an Activity there. Toast
 * helpers that take no context use the application context from AppApplication, so they work
 * without a screen. The medal snackbar appears only after its animation finishes loading, then
 * removes itself on a timer.
 */
package com.renronix.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import com.renronix.AppApplication
import com.renronix.Constants
import com.renronix.R
import com.renronix.models.AppVersion
import com.renronix.models.Comment
import com.renronix.screens.start.WelcomeActivity
import com.uxcam.OnVerificationListener
import com.uxcam.UXCam

import it.sephiroth.android.library.tooltip.Tooltip

import java.util.HashMap

import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

import org.json.JSONObject

import timber.log.Timber

object Utils {
    /**
     * Method to start the UXCam session and log crash point's links
     */
    fun logCrashPointWithUXcam() {
        // The session starts before the listener is added; once verification succeeds, the
        // listener stores the session and user recording links as Crashlytics keys so crash
        // reports carry them, and a failed verification is ignored.
        UXCam.startWithKey(Constants.UXCAM_KEY)
        UXCam.addVerificationListener(object : OnVerificationListener {
            override fun onVerificationSuccess() {
                Crashlytics.setString("UXCam: Session Recording link", UXCam.urlForCurrentSession())
                Crashlytics.setString("UXCam: User Recordings link", UXCam.urlForCurrentUser())
            }

            override fun onVerificationFailed(errorMessage: String) {}
        })
    }

    /**
     * Method for showing app update message dialog
     *
     * @param context app context
     * @param version app version model
     */
    fun showUpdateAlertDialog(context: Context, version: AppVersion) {
        val title = version.title
        val content = version.content
        // A missing or invalid title or message falls back to fixed text, and the positive button
        // gets no listener here because one is attached to the button after the dialog is shown.
        val builder = AlertDialog.Builder(context)
                .setTitle(if (!StringUtils.isValid(title)) "New version available" else title)
                .setPositiveButton("Update", null)
                .setMessage(if (!StringUtils.isValid(content)) "Please update on the Google Play Store." else content)
        // A compulsory update gets no "Later" button, and since cancelling is disabled below, the
        // dialog can only be left through the Play Store.
        if (!version.compulsory) {
            builder.setNegativeButton("Later", null)
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // AlertDialog buttons exist only once the dialog is shown, and a listener set directly on
        // the button replaces the dialog's automatic dismiss, so a compulsory dialog stays open
        // after the store opens.
        dialog.setOnShowListener {
            val updateButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            updateButton.setOnClickListener {
                val packageName = context.getPackageName()
                //Open the play store.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)))
                //Dismiss dialog if update is not compulsory.
                if (!version.compulsory) {
                    dialog.dismiss()
                }
            }
        }
        // The cast requires an Activity context, and a finishing Activity is skipped because
        // showing a dialog on its window can fail.
        if (!(context as Activity).isFinishing) {
            dialog.show()
        }
    }

    /**
     * Method to show tooltip from point
     * @param context
     * @param point
     * @param gravity
     * @param text
     */
    fun showTooltip(context: Context, point: Point, gravity: Tooltip.Gravity, text: String) {
        // Builds a tooltip anchored at a screen point, closed by a touch inside it, fitted to the
        // screen, capped at 640 wide, with no overlay and the app's tooltip style.
        val builder = Tooltip.Builder(0)
                .anchor(point, gravity)
                .text(text)
                .closePolicy(Tooltip.ClosePolicy.TOUCH_INSIDE_CONSUME, 0)
                .maxWidth(640)
                .fadeDuration(200)
                .fitToScreen(true)
                .withOverlay(false)
                .withStyleId(R.style.NormalToolTipStyle)
        Tooltip.make(
                context,
                builder.build()
        ).show()
    }

    /**
     * Method to show keyboard
     * @param activity
     */
    fun showKeyboard(activity: Activity?) {
        // Returns early when no view has focus; toggleSoftInput flips the keyboard state, so
        // calling this while the keyboard is open may hide it.
        if (activity == null || activity.currentFocus == null) return
        val inputManager = activity
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
    }

    /**
     * Method to hide keyboard
     * @param activity
     */
    fun hideKeyboard(activity: Activity?) {
        // The focus check above is what makes the non-null assertion on currentFocus hold when its
        // window token is read.
        if (activity == null || activity.currentFocus == null) return
        val inputManager = activity
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(
                activity.currentFocus!!.windowToken, 0
        )
    }

    /**
     * Method to check comment exists in list
     * @param comment
     * @param mComments
     * @return
     */
    fun isCommentExists(comment: Comment, mComments: List<Comment>): Boolean {
        // Matches by id only, so a different object with the same id counts as present; an empty
        // list gives false.
        for (existComment in mComments) {
            if (existComment.id == comment.id) {
                return true
            }
        }
        return false
    }

    fun showToastWithStatus(status: String) {
        // Uses the application context, so it can be called without an Activity; the toast is
        // centred on screen.
        val toast = Toast.makeText(AppApplication.getContext(), status, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    fun showToastWithStatus(context: Context?, status: String) {
        // A null context silently shows nothing, and this toast keeps the default position.
        if (context != null) {
            Toast.makeText(context, status, Toast.LENGTH_SHORT).show()
        }
    }

    fun showLongToastWithStatus(status: String) {
        // Same as the short variant but long duration and default position.
        Toast.makeText(AppApplication.getContext(), status, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun formatDistance(distance: Float): String {
        // Input is metres and the result is truncated, not rounded: 850.7 gives "850m", 2345 gives
        // formatDec(2.345, 1) = "2.3km", and 12500 gives "12km".
        return if (distance < 1000) {
            distance.toInt().toString() + "m"
        } else if (distance < 10000) {
            formatDec(distance / 1000f, 1) + "km"
        } else {
            (distance / 1000f).toInt().toString() + "km"
        }
    }

    private fun formatDec(value: Float, dec: Int): String {
        // The factor is 10 to the power dec; the integer part is truncated and the fraction is the
        // scaled absolute value modulo the factor. Example: 2.345 with dec 1 gives factor 10,
        // front 2, back 23 % 10 = 3, so "2.3".
        val factor = Math.pow(10.0, dec.toDouble()).toInt()
        val front = value.toInt()
        val back = Math.abs(value * factor).toInt() % factor
        return "$front.$back"
    }

    /**
     * Returns `true` if the arguments are equal to each other and `false` otherwise.
     * If `a` is `null`, `false` is returned unless it is the same reference as `b`.
     * Otherwise, equality is determined by using the [equals][Object.equals] method
     * of the first argument.
     *
     * @param a an object
     * @param b an object to be compared with `a` for equality
     * @return `true` if the arguments are equal to each other and `false` otherwise
     * @see Object.equals
     */
    fun equals(a: Any?, b: Any) = a === b || a != null && a == b

    fun showLoginSnackbar(context: Context?) {
        // A null context is a no-op; a null view makes the overload below use the Activity's root
        // content view.
        if (context != null)
            showLoginSnackbar(context, null)
    }

    fun showLoginSnackbar(context: Context?, view: View?) {
        // The context is cast to Activity to find the root content view when no view is given; the
        // action opens WelcomeActivity with the same context.
        if (context == null) return
        val activity = context as Activity
        val v = view ?: activity.findViewById<View>(android.R.id.content)
        val snackbar = Snackbar.make(v, "You need to login to proceed", Snackbar.LENGTH_LONG)
                .setAction("LOGIN NOW") { view1 -> WelcomeActivity.openActivity(context) }
                .setActionTextColor(ContextCompat.getColor(context, R.color.snackbar_action_color))

        val snackbarView = snackbar.view
        // The message TextView inside the snackbar's view is looked up so its text can be made
        // white.
        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(Color.WHITE)
        snackbar.show()
    }

    fun showLocationPermissionDeniedSnackbar(activity: Activity?, view: View?) {
        // Falls back to the root content view; the action opens this app's settings page so the
        // user can grant the permission.
        if (activity == null) return
        val v = view ?: activity.findViewById<View>(android.R.id.content)
        val snackbar = Snackbar.make(v, "Location permission denied, please enable in settings.", Snackbar.LENGTH_LONG)
                .setAction("GO TO SETTINGS") { view1 -> openPermissionsSettings(activity) }
        val snackbarView = snackbar.view
        // A light background with dark text is applied here instead of the default snackbar
        // colours.
        snackbarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.white_opacity_90))
        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(ContextCompat.getColor(activity, R.color.text_black))
        snackbar.show()
    }

    fun showMedalSnackView(activity: Activity?, rank: Int?) {
        // Nothing is shown without both an Activity and a rank; the snackbar has empty text and no
        // timeout, since its content is the inflated animation layout and it is dismissed by a
        // timer below.
        if (activity == null || rank == null) return
        val snackbar = Snackbar
                .make(activity.findViewById<View>(android.R.id.content), "",
                        Snackbar.LENGTH_INDEFINITE)
        val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
        val inflater = activity.layoutInflater
        val snackbarView = inflater.inflate(R.layout.snackbar_medal_animation, null)
        // The snackbar's own FrameLayout params are reused with top gravity, so the medal shows at
        // the top of the screen rather than the bottom.
        val parentParams = snackbarLayout.layoutParams as FrameLayout.LayoutParams
        parentParams.gravity = Gravity.TOP
        snackbarView.layoutParams = parentParams
        val animationView = snackbarView.findViewById<View>(R.id.animation_view) as LottieAnimationView
        snackbarLayout.addView(snackbarView)
        animationView.imageAssetsFolder = object : HashMap<String?, String?>() {
            init {
                put("WeAccept.json", "Images/WeAccept")
            }
        }["medal.json"]
        // The composition loads asynchronously and the snackbar is only shown inside the callback;
        // a null composition means nothing is shown and no timers start.
        LottieComposition.Factory.fromAssetFileName(activity, "medal.json") { composition ->
            if (composition == null) {
                return@fromAssetFileName
            }
            // An animation that has images while no image folder is set produces a short snackbar
            // message on the animation view, and loading continues.
            if (composition.hasImages()) {
                if (TextUtils.isEmpty(animationView.imageAssetsFolder)) {
                    Snackbar.make(animationView, "This animation has images and no image folder was set", Snackbar.LENGTH_SHORT).show()
                }
            }
            animationView.setComposition(composition)
            // Rank 1 and rank 2 get their own colours; rank 3 and any other rank keep the starting
            // colour.
            var color = Color.rgb(209, 137, 66)
            if (rank == 1) color = Color.rgb(255, 215, 0)
            if (rank == 2) color = Color.rgb(173, 173, 173)
            if (rank == 3) color = Color.rgb(209, 137, 66)
            val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            // The "**" key path matches every layer, so SRC_ATOP tints the whole animation with
            // the rank colour.
            animationView.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER, LottieValueCallback(filter))
            snackbar.show()
            // Playback resumes 300 ms after showing, and the snackbar is dismissed at 2500 ms
            // because LENGTH_INDEFINITE never dismisses itself.
            val handler = Handler()
            handler.postDelayed({ animationView.resumeAnimation() }, 300)
            handler.postDelayed({ snackbar.dismiss() }, 2500)
        }
    }

    /**
     * Method for showing points earned toast after a short delay
     *
     * @param activity
     * @param point
     * @param message
     */
    @JvmStatic
    fun showPointsEarnedView(activity: Activity, point: Int, message: String) {
        val inflater = activity.layoutInflater
        // Inflates the custom layout with no parent and writes the point count into it as text.
        val layout = inflater.inflate(R.layout.custom_toast,
                null)
        val textPoints = layout.findViewById<View>(R.id.text_points) as TextView
        textPoints.text = point.toString()
        val toast = Toast(AppApplication.getContext())
        // FILL gravity stretches the custom view over the screen, and showing is delayed by one
        // second on a Handler.
        toast.setGravity(Gravity.FILL, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        Handler().postDelayed({ toast.show() }, 1000)
    }

    fun openPermissionsSettings(activity: Activity?) {
        // A null activity is a no-op; the intent opens this package's app details settings.
        if (activity == null) return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    fun getResourceId(name: String): Int {
        // Lowercases the name and looks it up as a drawable in the app package; getIdentifier
        // returns 0 when nothing matches, so -1 is returned only if the lookup throws.
        val pVariableName = name.toLowerCase()
        var imageResource = -1
        try {
            imageResource = AppApplication.getContext().getResources().getIdentifier(pVariableName,
                    "drawable",
                    AppApplication.getContext().getPackageName())
        } catch (e: Exception) {
            // fall back to -1
        }
        return imageResource
    }

    fun getResourceId(context: Context, pVariableName: String, pResourcename: String, pPackageName: String): Int {
        return try {
            // Prefixes "flag_" to the lowercased name, so "US" looks up "flag_us" of the caller's
            // resource type and package; a miss gives 0, an exception gives -1.
            context.resources.getIdentifier("flag_" + pVariableName.toLowerCase(), pResourcename, pPackageName)
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    fun getUriFromResource(resourceId: Int): Uri {
        // Builds a Uri with the "res" scheme and the decimal resource id as its path.
        return Uri.Builder()
                .scheme("res")
                .path(java.lang.String.valueOf(resourceId))
                .build()
    }

    /**
     * Method for getting the error string from volley error
     *
     * @param error
     * @return error string
     */
    fun getErrorMessage(error: VolleyError): String {
        // Volley's NoConnectionError is a subclass of NetworkError, so it must be checked before
        // the NetworkError branch to get the connection message.
        val errorMessage: String = if (error is TimeoutError || error is NoConnectionError) {
            "No internet connection, please try again."
        } else if (error is ServerError) {
            // The server body is decoded as UTF-8 JSON and its "error" field returned; a missing
            // response, non-JSON body or absent key all yield an empty string.
            try {
                val responseBody = String(error.networkResponse.data, Charsets.UTF_8)
                val jsonObject = JSONObject(responseBody)
                jsonObject.getString("error")
            } catch (e: Exception) {
                ""
            }
        } else if (error is NetworkError) {
            "Network error, please try again."
        } else {
            "Error, please try again."
        }
        return errorMessage
    }

    /**
     * Method for logging parameter using Timber.d for debugging purpose.
     *
     * @param params
     */
    fun logParameters(params: HashMap<String, String>) {
        // Logs each pair at debug level through Timber, which prints only when a Timber tree is
        // planted.
        for (key in params.keys) {
            Timber.d("Key: $key, value: ${params[key]}")
        }
    }

    fun optString(json: JSONObject, key: String): String {
        // isNull is true for both a missing key and a JSON null, and both give an empty string;
        // without the check, org.json's optString turns a JSON null into the text "null".
        return if (json.isNull(key)) {
            ""
        } else json.optString(key, "")
    }

    fun optInt(json: JSONObject, key: String): Int? {
        // A missing or null key gives null; any other value goes through optInt, which yields 0
        // for a value that is not a number.
        return if (json.isNull(key)) {
            null
        } else json.optInt(key)
    }

    fun optBoolean(json: JSONObject, key: String): Boolean? {
        // A missing or null key gives null; any other value goes through optBoolean, which yields
        // false when the value is not a boolean.
        return if (json.isNull(key)) {
            null
        } else json.optBoolean(key)
    }

    fun isRenroNixAccount(userId: Int): Boolean {
        // True only for user id 1.
        return userId == 1
    }

}
