/*
 * Shows an order form for a single concierge item, fills in the customer's name and email from the
 * user API, and submits the order through ConciergeAPI. open() serializes the Concierge into the
 * launch intent, and onCreate rebuilds it; only when that succeeds does onCreate wire up the date
 * picker, location picker, price and booking-count display, and submit button. Submitting checks
 * the form in a fixed order, shows the shared progress dialog, and on a non-error status opens a
 * success dialog whose close button finishes the activity. The location label is refilled in
 * onActivityResult from a value SearchUtils holds once the search screen returns.
 */
package com.renronix.screens.home.concierge

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.OnCompositionLoadedListener
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.android.volley.Response
import com.android.volley.VolleyError
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.snackbar.Snackbar
import com.renronix.R
import com.renronix.models.Concierge
import com.renronix.models.User
import com.renronix.networking.ConciergeAPI
import com.renronix.networking.UserAPI
import com.renronix.screens.search.SearchLocationsActivity
import com.renronix.utils.SearchUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.dialog.DateDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

class ConciergeOrderActivity : AppCompatActivity() {

    /**
     * Created once in onCreate and reused for every submission; hidden after each response and
     * dismissed only in onDestroy.
     */
    private var mProgressDialog: ProgressDialog? = null
    var mConcierge: Concierge? = null
    /**
     * Set when a date is picked, but submission reads the formatted label text rather than this
     * field.
     */
    var selectedDate: Date? = null

    companion object {
        /**
         * Passes the concierge as a string under "concierge_data"; onCreate reads the same key
         * with Concierge.toObject, so both sides must use the same key and serialization.
         */
        fun open(activity: Activity, concierge: Concierge) {
            val intent = Intent(activity, ConciergeOrderActivity::class.java)
            intent.putExtra("concierge_data", Concierge.toString(concierge))
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_concierge_order)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = ""
        // Indeterminate and not cancelable, so the user cannot dismiss it while an order request
        // is in flight.
        mProgressDialog = ProgressDialog(this)
        mProgressDialog!!.isIndeterminate = true
        mProgressDialog!!.setCancelable(false)
        if (intent != null) {
            mConcierge = Concierge.toObject(intent.getStringExtra("concierge_data"))
        }

        // If deserialization yields null, none of the listeners below are attached, and the layout
        // shows with no working controls.
        if (mConcierge != null) {
            val mImageView = findViewById<View>(R.id.mImageView) as SimpleDraweeView
            mImageView.setImageURI(mConcierge!!.coverPhotoUrl)
            val mNameTxtView = findViewById<View>(R.id.mNameTextView) as TextView
            mNameTxtView.text = mConcierge!!.name

            findViewById<LinearLayout>(R.id.dateTextView).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    // The picker always opens on the current moment, not on a previously chosen
                    // date.
                    val initialDate: Date = Date()

                    DateDialog.openReservationDialog(this@ConciergeOrderActivity, initialDate, object : DateDialog.Listener {
                        override fun onSelectDate(date: Date?) {
                            // A null date from the dialog leaves both selectedDate and the label
                            // unchanged.
                            if (date != null) {
                                selectedDate = date
                                // Locale.US keeps the digits ASCII whatever the device locale; the
                                // result is a four-digit year, two-digit month and two-digit day
                                // joined by hyphens, and this exact text is sent as the "date"
                                // parameter.
                                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                val dateString = format.format(date)
                                val dateText = findViewById<TextView>(R.id.dateText)
                                dateText.text = dateString
                            }
                        }
                    })
                }
            })


            // Prefills the contact fields from the stored user id; on failure the error listener
            // does nothing, so the fields stay as they are and the user types them in.
            val userId = UserSettings.getUserId()
            val responseListener = object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    val user = User(response)

                    val mNameText = findViewById<View>(R.id.mNameEditText) as EditText
                    mNameText.setText(user.displayName)
                    val mEmailText = findViewById<View>(R.id.mEmailEditText) as EditText
                    mEmailText.setText(user.email)
                }
            }
            val errorListener = object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {

                }
            }
            UserAPI.Show(userId, responseListener, errorListener).start()

            val locText = findViewById<TextView>(R.id.locationText)
            // This placeholder text doubles as the "not chosen" marker that the submit handler
            // compares against.
            locText.text = "Choose location"


            findViewById<TextView>(R.id.locationText).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // onActivityResult does not check this request code or the result code; it
                    // reads the chosen name from SearchUtils instead.
                    SearchLocationsActivity.openActivityForResult(this@ConciergeOrderActivity, 888)
                }
            })

            val priceTxtView = findViewById<View>(R.id.priceText) as TextView
            priceTxtView.text = mConcierge!!.price

            // "RM" + 0.0 builds the string "RM0.0", so only a price formatted exactly that way
            // takes the free branch; any other price text, such as "RM12.0", fetches the booking
            // count.
            if (mConcierge!!.price != "RM" + 0.0) {
                val bookingCountListener = object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        val orderTimes = response.optString("booking")
                        val totalText = findViewById<TextView>(R.id.totalText)
                        // The count is shown as it comes back, e.g. a booking value of 7 gives
                        // "Total (7/10)".
                        totalText.text = "Total (" + orderTimes + "/10)"
                        // The price is struck through while the booking count is 10 or less
                        if (orderTimes.toInt() > 10) {
                            val priceTxtView = findViewById<View>(R.id.priceText) as TextView
                            // Setting paintFlags to 0 removes the strike-through along with any
                            // other paint flags on the view.
                            priceTxtView.paintFlags = 0
                        } else {
                            val priceTxtView = findViewById<View>(R.id.priceText) as TextView
                            priceTxtView.paintFlags = priceTxtView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        }

                    }
                }
                // A failed count request leaves the total label and the price styling as set in
                // the layout.
                val bookingCountErrorListener = object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                    }
                }
                ConciergeAPI.GetTotalBook(mConcierge!!.id.toString(), bookingCountListener, bookingCountErrorListener).start()
            } else {
                // For the free price there is no count request; the label is plain and every paint
                // flag is cleared.
                val totalText = findViewById<TextView>(R.id.totalText)
                totalText.text = "Total"
                val priceTxtView = findViewById<View>(R.id.priceText) as TextView
                priceTxtView.paintFlags = 0
            }


            findViewById<LinearLayout>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Hides the keyboard first so the toasts and the progress dialog below are not
                    // covered by it.
                    Utils.hideKeyboard(this@ConciergeOrderActivity)

                    val dateText = findViewById<TextView>(R.id.dateText)
                    val date = dateText.text.toString()
                    val locText = findViewById<TextView>(R.id.locationText)
                    val loc = locText.text.toString()
                    val mNoteText = findViewById<View>(R.id.mNoteEditText) as EditText
                    val note = mNoteText.text.toString()
                    val mNameText = findViewById<View>(R.id.mNameEditText) as EditText
                    val name = mNameText.text.toString()
                    val mEmailText = findViewById<View>(R.id.mEmailEditText) as EditText
                    val email = mEmailText.text.toString()
                    val mPhoneText = findViewById<View>(R.id.mPhoneEditText) as EditText
                    val phone = mPhoneText.text.toString()

                    // The date counts as missing only while its label still reads exactly "Choose
                    // date"; onSelectDate replaces it with the formatted date.
                    if (date == "Choose date"){
                        Utils.showToastWithStatus(this@ConciergeOrderActivity, "Please choose date")
                        return
                    }


                    // Checks run in order (date, location, name, email, phone), and only the first
                    // failure is reported before returning. The note is optional and may be empty.
                    if (loc == "Choose location"){
                        Utils.showToastWithStatus(this@ConciergeOrderActivity, "Please choose location")
                        return
                    }

                    if (name.isEmpty()){
                        Utils.showToastWithStatus(this@ConciergeOrderActivity, "Please enter your name")
                        return
                    }
                    if (email.isEmpty()){
                        Utils.showToastWithStatus(this@ConciergeOrderActivity, "Please enter your email")
                        return
                    }
                    if (phone.isEmpty()){
                        Utils.showToastWithStatus(this@ConciergeOrderActivity, "Please enter your phone number")
                        return
                    }
                    // All values are sent as strings; hn_id is the stored user id, not the name
                    // typed into the form.
                    val params: MutableMap<String, String> = HashMap()
                    params["concierge_id"] = mConcierge!!.id.toString()
                    params["customer_phone"] = phone
                    params["customer_email"] = email
                    params["customer_name"] = name
                    params["hn_id"] = UserSettings.getUserId()
                    params["date"] = date
                    params["location"] = loc
                    params["notes"] = note
                    showProgressDialog("Submitting your order...")
                    ConciergeAPI.Order(params, object : Response.Listener<JSONObject?> {
                        override fun onResponse(response: JSONObject?) {

                            Timber.d("Value : $response")
                            // A missing status becomes "", and the check is case-insensitive, so a
                            // status such as "Success" or an absent status counts as success,
                            // while "ERROR" or "validation_error" shows status_data instead.
                            val status = response!!.optString("status", "")
                            val s = status.toLowerCase()
                            if (!s.contains("error")){
                                showOrderSuccessPopUp()
                            }
                            else
                            {
                                val statusData = response!!.optString("status_data", "")
                                Utils.showToastWithStatus(statusData)
                            }
                            // Runs after either branch, so the progress dialog is hidden behind
                            // the success popup or once the error toast shows.
                            hideProgressDialog()
                        }
                    }, object : Response.ErrorListener {
                        override fun onErrorResponse(error: VolleyError) {
                            // Any transport or HTTP failure shows the same generic message; the
                            // form keeps its contents, so the user can submit again.
                            Utils.showToastWithStatus("Unexpected error, please try again later")
                            hideProgressDialog()
                        }
                    }).start()
                }
            })
        }
    }

    /**
     * Copies the submitted form values into a dialog layout, plays a tinted tick animation, and
     * closes the whole activity when its button is pressed.
     */
    fun showOrderSuccessPopUp() {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_concierge_success, null)
        val btn: LinearLayout = dialogView.findViewById<LinearLayout>(R.id.button_close) as LinearLayout

        val classDate = dialogView.findViewById<View>(R.id.text_time_date) as TextView
        val dateView = findViewById<TextView>(R.id.dateText)
        // The date is read back from the label, so it shows the same formatted string that was
        // sent.
        classDate.text = "At " + dateView.text

        dialogView.findViewById<TextView>(R.id.text_name).text = findViewById<EditText>(R.id.mNameEditText).text
        dialogView.findViewById<TextView>(R.id.text_email).text = findViewById<EditText>(R.id.mEmailEditText).text
        dialogView.findViewById<TextView>(R.id.text_phone).text = findViewById<EditText>(R.id.mPhoneEditText).text

        dialogView.findViewById<TextView>(R.id.concierge_name).text = findViewById<TextView>(R.id.mNameTextView).text


        dialogView.findViewById<TextView>(R.id.location_text).text = findViewById<TextView>(R.id.locationText).text
        dialogView.findViewById<TextView>(R.id.text_notes).text = findViewById<EditText>(R.id.mNoteEditText).text

        // Reads the email field as it is now, which is the value that was just submitted, since
        // the form stays on screen until this dialog closes.
        dialogView.findViewById<TextView>(R.id.text_bottom).text = "We have sent you the details of your concierge order to " + findViewById<EditText>(R.id.mEmailEditText).text


        var animationView : LottieAnimationView
        animationView = dialogView.findViewById<LottieAnimationView>(R.id.animation_view) as LottieAnimationView


        val assets : Map<String, String> = object : HashMap<String, String>() {
            init {
                put("WeAccept.json", "Images/WeAccept")
            }
        }

        animationView.imageAssetsFolder = assets["simple_tick.json"]
        // The composition loads asynchronously; the listener returns early on a null composition,
        // leaving the animation view empty.
        LottieComposition.Factory.fromAssetFileName(this , "simple_tick.json",
                OnCompositionLoadedListener { composition: LottieComposition? ->
                     if (composition == null) {
                         return@OnCompositionLoadedListener
                     }
                    // If the animation has image layers but no image folder is set, a Snackbar
                    // warning appears and the composition is still applied.
                    if (composition.hasImages() && TextUtils.isEmpty(
                                    animationView.imageAssetsFolder
                            )) {
                        Snackbar.make(animationView, "This animation has images and no image folder was set", Snackbar.LENGTH_LONG)
                                .show()
                    }
                    animationView.setComposition((composition))
                    animationView.setScale(1.7f)
                    var tintColor : Int = Color.rgb(187, 242, 212)
                    var filter = PorterDuffColorFilter(tintColor,  PorterDuff.Mode.SRC_ATOP)
                    // The "**" segment matches every descendant of the named layer, so the filter
                    // tints all of that layer's content. SRC_ATOP keeps the layer's alpha and
                    // replaces its colour with a pale green.
                    animationView.addValueCallback(
                            KeyPath("形状图层 1", "**"),
                            LottieProperty.COLOR_FILTER,LottieValueCallback(filter)
                    )

                    // The second layer is given a darker green, so the two layers show in
                    // different shades.
                    tintColor  = Color.rgb(36, 160, 89)
                    filter = PorterDuffColorFilter(tintColor,  PorterDuff.Mode.SRC_ATOP)
                    animationView.addValueCallback(
                            KeyPath("对勾", "**"),
                            LottieProperty.COLOR_FILTER,LottieValueCallback(filter)
                    )

                    // The animation is resumed 300 ms after loading rather than started at once.
                    Handler().postDelayed({ animationView.resumeAnimation() }, 300)

                })


        dialogBuilder.setView(dialogView)

        val alertDialog = dialogBuilder.create()
        // Replaces the window's default background with transparent so only the inflated layout is
        // drawn.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        btn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                alertDialog.dismiss()
                // Finishing right after dismissing sends the user back to the previous screen once
                // the order is confirmed.
                finish()
            }
        })

        // Not cancelable, so back presses and outside taps are ignored and the close button is the
        // only way out.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }


    fun showProgressDialog(message: String) {
        mProgressDialog?.setMessage(message)
        mProgressDialog?.show()
    }

    fun hideProgressDialog() {
        // hide() keeps the dialog attached so it can be shown again on the next submission.
        mProgressDialog?.hide()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The screen keeps "Choose location" unless the search screen left a non-empty name in
        // SearchUtils. This also runs after a cancelled search, so any name already stored is
        // applied then.
        if (SearchUtils.getSearchLocationName() != ""){
            val locText = findViewById<TextView>(R.id.locationText)
            locText.text = SearchUtils.getSearchLocationName()
        }

    }



    override fun onDestroy() {
        // Dismissed here, not just hidden, so its window does not outlive the activity.
        mProgressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Handles the action-bar up arrow enabled in onCreate by closing the screen.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
