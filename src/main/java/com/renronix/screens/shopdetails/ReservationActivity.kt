/*
 * Runs a reservation form for one shop: the shop comes in as a serialized intent extra, and the
 * pickers only start working after the shop's reservation settings are loaded. The number of
 * guests, date and time are chosen from dialogs built from those settings, which supply the
 * maximum number of guests and the opening hours. The Reserve button checks the fields in order
 * and sends one request. A successful response opens an animated summary dialog that reads back
 * the same fields the form stored.
 */
package com.renronix.screens.shopdetails

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.android.volley.Response
import com.google.android.material.snackbar.Snackbar
import com.renronix.R
import com.renronix.models.ReservationSettings
import com.renronix.models.Shop
import com.renronix.networking.CommonAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DateFormatter
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.dialog.DateDialog
import com.renronix.widgets.dialog.ListDialog

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_shop_reservation.*

import org.json.JSONObject

import timber.log.Timber

class ReservationActivity : AppCompatActivity() {

    private var shop: Shop? = null

    /**
     * Set only by the date picker and read by the time picker to check whether the chosen day is
     * today; it stays null until a date is picked.
     */
    var selectedDate: Date? = null

    private var mProgressDialog: ProgressDialog? = null
    /**
     * The text fields are copied from the inputs on each Reserve tap. mDate and mTime are set only
     * by the pickers, as "yyyy-MM-dd" and "HH:mm". mPax of 0 means no count has been entered, and
     * validation rejects it. The success popup reads all of these back.
     */
    var mName = ""
    var mEmail = ""
    var mPhone = ""
    var mPax = 0
    var mDate = ""
    var mTime = ""
    var mNotes = ""

    companion object {
        /**
         * The shop is passed as a string under "obj_shop", and onCreate turns it back into an
         * object with Shop.toObject, so both sides must use the same key.
         */
        fun openActivity(context: Context, shop: Shop) {
            val intent = Intent(context, ReservationActivity::class.java)
            intent.putExtra("obj_shop", Shop.toString(shop))
            context.startActivity(intent)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_reservation)
        shop = Shop.toObject(intent.getStringExtra("obj_shop"))

        // If the extra is missing or cannot be read, the activity closes before any view or
        // request is set up.
        if (shop == null) {
            Timber.d("Error opening reservation page.")
            Utils.showToastWithStatus("Error opening reservation page.")
            finish()
            return
        }
        // The loading views stay up until fetchReservationSettings hides them, which it does on
        // success and on error.
        this.emptyLayout.visibility = View.VISIBLE
        progressBarCenter.visibility = View.VISIBLE
        // This non-null local shadows the nullable field, so the click lambdas below capture a
        // value they can use without checks.
        val shop = shop!!
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Reservation for " + shop.name
        }

        // The dialog cannot be cancelled, so the user cannot dismiss it while a request is
        // running; both response listeners hide it.
        mProgressDialog = ProgressDialog(this)
        mProgressDialog?.setIndeterminate(true)
        mProgressDialog?.setCancelable(false)

        // auto-fill name if not anonymous user
        if (!UserSettings.isAnonymousUser()) {
            nameInput.setText(UserSettings.getDisplayName())
            nameInput.setSelection(UserSettings.getDisplayName().length)
        }

        reserveButton.setOnClickListener {
            Utils.hideKeyboard(this)

            mName = nameInput.text.toString()
            mEmail = emailInput.text.toString()
            mPhone = phoneInput.text.toString()

            // The pax field holds a label such as "2 people". Stripping every non-digit leaves
            // "2", which parses to 2. If the field fails StringUtils.isValid, mPax keeps its
            // earlier value.
            if (StringUtils.isValid(paxInput.text.toString())) {
                var paxString = paxInput.text.toString().trim()
                paxString = Regex("[^0-9]").replace(paxString, "")
                mPax = Integer.parseInt(paxString)
            }

            mNotes = notesInput.text.toString()

            // Only the first missing item produces a toast, checked in this order: name, email,
            // phone, pax, date, time. Nothing is sent until all of them pass.
            if (mName.isEmpty()) {
                Utils.showToastWithStatus(this, "Please enter your name")
            } else if (mEmail.isEmpty()) {
                Utils.showToastWithStatus(this, "Please enter your email")
            } else if (mPhone.isEmpty()) {
                Utils.showToastWithStatus(this, "Please enter your phone number")
            } else if (mPax == 0) {
                Utils.showToastWithStatus(this, "Number of people cannot be zero")
            } else if (mDate.isEmpty()) {
                Utils.showToastWithStatus(this, "Please specify reservation date")
            } else if (mTime.isEmpty()) {
                Utils.showToastWithStatus(this, "Please specify reservation time")
            } else {
                // shop_id, channel and pax are always sent. user_id is added only for signed-in
                // users, and each text field is added only when StringUtils accepts it.
                val optionalParams = HashMap<String, String>()
                optionalParams["shop_id"] = shop.id.toString()
                optionalParams["channel"] = "#testbanyak"
                optionalParams["pax"] = mPax.toString()

                if (!UserSettings.isAnonymousUser()) {
                    optionalParams["user_id"] = UserSettings.getUserId()
                }

                if (StringUtils.isValid(mName)) {
                    optionalParams["name"] = mName
                }
                if (StringUtils.isValid(mEmail)) {
                    optionalParams["email"] = mEmail
                }
                if (StringUtils.isValid(mPhone)) {
                    optionalParams["phone"] = mPhone
                }
                if (StringUtils.isValid(mDate)) {
                    optionalParams["date"] = mDate
                }
                if (StringUtils.isValid(mTime)) {
                    optionalParams["time"] = mTime
                }
                if (StringUtils.isValid(mNotes)) {
                    optionalParams["notes"] = mNotes
                }


                for (key in optionalParams.keys) {
                    Timber.d("key: $key | value: ${optionalParams[key]}")
                }

                showProgressDialog("Submitting your reservation...")
                CommonAPI.SendReservation(
                    optionalParams,
                    Response.Listener<JSONObject> {

                        // The call counts as a success unless the status contains "error" in any
                        // letter case. For example, "Error" fails, while a missing status gives ""
                        // and opens the success popup.
                        val status = it.optString("status", "")
                        if (!status.toLowerCase().contains("error")) {
                            showReservationSuccessPopUp()
                        } else {
                            val description = it.optString("status_data", "")
                            Utils.showToastWithStatus(description)
                        }
                        // The progress dialog is hidden after either branch, so a rejected
                        // reservation also lets the user edit and resubmit.
                        hideProgressDialog()
                    },
                    Response.ErrorListener {
                        Utils.showToastWithStatus("Unexpected error, please try again later")
                        hideProgressDialog()
                    }
                ).start()
            }
        }

        val publicId = shop.publicId
        fetchReservationSettings(publicId)
    }


    /**
     * Loads the shop's reservation settings by public id. On success, it hides the loading views
     * and attaches the pax, date and time click listeners. All three listeners capture the same
     * ReservationSettings, so the picker limits come from this one response.
     */
    private fun fetchReservationSettings(publicId: String) {
        val fetchReservationSettingsForSelectedShop =
            CommonAPI.GetReservationSettings(
                publicId,
                { response ->
                    Timber.d(response.toString())
                    this.emptyLayout.visibility = View.GONE
                    progressBarCenter.visibility = View.GONE
                    val reservationSettings = ReservationSettings(response)

                    paxInput.setOnClickListener {

                        val list = ArrayList<String>()
                        val maxPax = reservationSettings.getMaxPaxCount()
                        // With maxPax 3, the list is "1 person", "2 people", "3 people". If maxPax
                        // is below 1, the range is empty and the dialog gets no items.
                        for (x in 1..maxPax) {
                            if (x == 1) {
                                list.add("$x person")
                            } else {
                                list.add("$x people")
                            }
                        }
                        ListDialog.open(
                            this,
                            "Number of people",
                            list.toTypedArray(),
                            object : ListDialog.Listener {
                                override fun onSelectedItem(item: String) {
                                    paxInput.setText(item)
                                }
                            })
                    }

                    dateInput.setOnClickListener {
                        val now = Date()
                        // The dialog opens at the current moment. Its range of selectable dates is
                        // set by DateDialog.
                        DateDialog.openReservationDialog(this, now, object : DateDialog.Listener {
                            override fun onSelectDate(date: Date?) {
                                if (date != null) {
                                    selectedDate = date
                                    val formattedDate = SimpleDateFormat(
                                        "yyyy-MM-dd",
                                        Locale.US
                                    ).format(date)
                                    dateInput.setText(formattedDate)

                                    mDate = formattedDate

                                    // A time picked earlier may be too early for today. For
                                    // example, if today is chosen with mTime "09:00" and
                                    // getStartHourBefore is "11:00", mTime becomes "11:00" and the
                                    // field shows "11:00 AM". If no slots remain, the time is
                                    // cleared instead. When getTimeArray returns null, the else
                                    // branch runs.
                                    if (StringUtils.isValid(mTime)) {
                                        if (DateFormatter.isSameDay(selectedDate, Date())) {
                                            val dateFormat = SimpleDateFormat(
                                                "HH:mm",
                                                Locale.US
                                            )

                                            val timeSelected = dateFormat.parse(mTime)
                                            val newTime = dateFormat.parse(reservationSettings.getStartHourBefore())

                                            if (timeSelected.before(newTime)) {
                                                val times = getTimeArray(
                                                    reservationSettings.getStartHourBefore(),
                                                    reservationSettings.getEndHour(),
                                                    30
                                                )

                                                if (times != null && times.isEmpty()) {
                                                    mTime = ""
                                                    timeInput.setText("")
                                                } else {
                                                    val newFormat = SimpleDateFormat("hh:mm a", Locale.US)
                                                    mTime = dateFormat.format(newTime)
                                                    timeInput.setText(newFormat.format(newTime))
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        })
                    }

                    timeInput.setOnClickListener {
                        // Slots normally begin at getStartHour. When the chosen date is today,
                        // they begin at getStartHourBefore instead, using the same same-day check
                        // as the date picker.
                        var startTime = reservationSettings.getStartHour()

                        if (selectedDate != null && DateFormatter.isSameDay(selectedDate, Date())) {
                            startTime = reservationSettings.getStartHourBefore()
                        }

                        val times = getTimeArray(startTime, reservationSettings.getEndHour(), 30);

                        if (times != null && times.size > 0) {
                            ListDialog.open(
                                this,
                                "Set reservation time",
                                times,
                                object : ListDialog.Listener {
                                    override fun onSelectedItem(item: String) {
                                        timeInput.setText(item)
                                        // The list shows 12-hour labels, but the request needs
                                        // 24-hour time. For example, "07:30 PM" parses and is
                                        // stored as "19:30".
                                        try {
                                            val twelveHourFormat = SimpleDateFormat("hh:mm a", Locale.US)
                                            val date = twelveHourFormat.parse(item)

                                            val twentyFourHourFormat = SimpleDateFormat("HH:mm", Locale.US)
                                            mTime = twentyFourHourFormat.format(date)

                                        } catch (e: Exception) {
                                            Utils.showToastWithStatus("Error parsing time")
                                        }
                                    }
                                })
                        } else {
                            // This runs when getTimeArray returns null or an empty array, for
                            // example when the start hour is not before the end hour.
                            Utils.showToastWithStatus("Please try another date")
                        }
                    }
                },
                { error ->
                    this.emptyLayout.visibility = View.GONE
                    progressBarCenter.visibility = View.GONE
                    Utils.showToastWithStatus("Unexpected error, please try again later")
                })

        // Nothing is requested until start() is called. Before the callback runs, the pax, date
        // and time fields have no click listeners from this class.
        fetchReservationSettingsForSelectedShop.start()
    }


    /**
     * finish() runs after the default back handling, so the activity closes even if that handling
     * does not.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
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

    /**
     * Only a dialog created in onCreate is shown. If mProgressDialog is null, both this method and
     * hideProgressDialog do nothing.
     */
    fun showProgressDialog(message: String) {
        mProgressDialog?.setMessage(message)
        mProgressDialog?.show()
    }

    fun hideProgressDialog() {
        mProgressDialog?.dismiss()
    }

    /**
     * Dismissing the dialog before the window goes away stops Android from reporting a leaked
     * window when the activity is destroyed mid-request.
     */
    override fun onDestroy() {
        mProgressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Builds the confirmation dialog from the stored form fields and shop details, and plays the
     * tick animation after the composition loads. Its close button dismisses the dialog and hands
     * off to handlePopup.
     */
    fun showReservationSuccessPopUp() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView =
            inflater.inflate(R.layout.dialog_reservation_success, null)

        val closeLayout =
            dialogView.findViewById<LinearLayout>(R.id.button_close)

        val nameTextView =
            dialogView.findViewById<TextView>(R.id.text_name)
        val emailTextView =
            dialogView.findViewById<TextView>(R.id.text_email)
        val phoneTextView =
            dialogView.findViewById<TextView>(R.id.text_phone)
        // The guest count and the word "people" go to StringUtils.pluralFromCount, which decides
        // the wording for mPax.
        val paxText = StringUtils.pluralFromCount("people", mPax)
        val paxTextView =
            dialogView.findViewById<TextView>(R.id.text_pax)
        val dateTimeTextView =
            dialogView.findViewById<TextView>(R.id.text_time_date)
        val restaurantTextView =
            dialogView.findViewById<TextView>(R.id.text_restaurant)
        val notesTextView =
            dialogView.findViewById<TextView>(R.id.text_notes)
        val bottomTextView =
            dialogView.findViewById<TextView>(R.id.text_bottom)

        nameTextView.text = mName
        emailTextView.text = mEmail
        phoneTextView.text = mPhone
        paxTextView.text = paxText
        // mTime is shown in its stored 24-hour form, followed by mDate in yyyy-MM-dd form.
        dateTimeTextView.text = "At $mTime, $mDate"
        restaurantTextView.text = "${shop?.name}, ${shop?.city}"
        if (mNotes.isEmpty()) {
            notesTextView.text = "-"
        } else {
            notesTextView.text = mNotes
        }
        bottomTextView.text = "We have sent you the details of your seats reservation to $mEmail"

        val animationView = dialogView.findViewById<LottieAnimationView>(R.id.animation_view)


        animationView.setImageAssetsFolder(object : HashMap<String, String>() {
            init {
                put("WeAccept.json", "Images/WeAccept")
            }
        }.get("simple_tick.json"))

        // The composition loads asynchronously from the assets folder. The callback returns early
        // on null, leaving the view without a composition.
        LottieComposition.Factory.fromAssetFileName(
            this,
            "simple_tick.json",
            { composition ->

                if (composition == null) {
                    return@fromAssetFileName
                }

                // This warns on screen when the animation refers to images but the view has no
                // image folder to load them from.
                if (composition.hasImages() && TextUtils.isEmpty(animationView.getImageAssetsFolder())) {
                    Snackbar.make(
                        animationView,
                        "This animation has images and no image folder was set",
                        Snackbar.LENGTH_LONG
                    ).show()
                }

                animationView.setComposition(composition)
                animationView.scale = 1.7f;


                // Two SRC_ATOP filters recolour layers of the animation: a pale green for the
                // first key path and a darker green for the tick key path. The "**" pattern
                // applies each filter to the named layer and every layer below it.
                val colorFilter: ColorFilter =
                    PorterDuffColorFilter(
                        Color.rgb(
                            187,
                            242,
                            212
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                var keyPath = KeyPath("形状图层 1", "**")
                animationView.addValueCallback(keyPath, LottieProperty.COLOR_FILTER,
                    LottieValueCallback<ColorFilter>(colorFilter))

                val colorFilterTick: ColorFilter =
                    PorterDuffColorFilter(
                        Color.rgb(
                            36,
                            160,
                            89
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                var keyPathTick = KeyPath("对勾", "**")
                animationView.addValueCallback(keyPathTick, LottieProperty.COLOR_FILTER,
                    LottieValueCallback<ColorFilter>(colorFilterTick))


                // Playback resumes 300 ms later, on the main thread that created this Handler.
                Handler().postDelayed({
                    animationView.resumeAnimation()
                }, 300)

            }
        )

        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This calls handlePopup(false), which builds the follow-up dialog and wires its buttons
        // but shows it only when passed true.
        closeLayout.setOnClickListener { v ->
            alertDialog.dismiss()
            handlePopup(false)
        }

        // disable backside touches to dismiss dialog
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Builds a centered, full-width dialog with a transparent background. Each of its three
     * tappable views dismisses the dialog and finishes the activity. The image and "view more"
     * taps also log an analytics event, and the dialog is shown only when status is true.
     */
    private fun handlePopup(status: Boolean) {
        val alertDialog = Dialog(this)
        alertDialog.setContentView(R.layout.dialog_start_popup)
        alertDialog.setCanceledOnTouchOutside(false)

        val window = alertDialog.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setGravity(Gravity.CENTER)
            window.setLayout(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val popupImage = alertDialog.findViewById<ImageView>(R.id.popup_image)
        val closeLayout =
            alertDialog.findViewById<LinearLayout>(R.id.button_close)
        val viewMore = alertDialog.findViewById<LinearLayout>(R.id.view_more)

        closeLayout.setOnClickListener {
            alertDialog.dismiss()
            finish()
        }

        popupImage.setOnClickListener {
            AnalyticsUtils.logReservePopupTapped()

            alertDialog.dismiss()
            finish()
        }

        viewMore.setOnClickListener {
            AnalyticsUtils.logReservePopupTapped()

            alertDialog.dismiss()
            finish()
        }
        if (status)
            alertDialog.show()

    }

    /**
     * Lists 12-hour labels from startTime up to and including endTime, stepping by
     * intervalMinutes. Both inputs must be "HH:mm" strings. For example, ("10:00", "11:00", 30)
     * gives "10:00 AM", "10:30 AM", "11:00 AM". A start equal to or after the end gives an empty
     * array.
     */
    fun getTimeArray(startTime: String, endTime: String, intervalMinutes: Int): Array<String>? {
        try {
            val twentyFourHourSDF = SimpleDateFormat("HH:mm", Locale.US)
            val startDate = twentyFourHourSDF.parse(startTime)
            val endDate = twentyFourHourSDF.parse(endTime)
            val twelveHourSDF = SimpleDateFormat("hh:mm a", Locale.US)
            val list = ArrayList<String>();

            // The parsed times fall on the same base day, so the loop compares only times of day
            // and never crosses midnight.
            val calendar = GregorianCalendar.getInstance()
            calendar.time = startDate
            // The start time is added only when it is before the end. The loop then adds one label
            // per step as long as the time does not pass the end.
            if (calendar.time.before(endDate)) {
                list.add(twelveHourSDF.format(calendar.time))
                calendar.add(Calendar.MINUTE, intervalMinutes)
                // The loop stops once the time passes the end. With ("10:00", "10:45", 30), it
                // adds 10:00 and 10:30, then stops at 11:00.
                while (!calendar.time.after(endDate)) {
                    list.add(twelveHourSDF.format(calendar.time))
                    calendar.add(Calendar.MINUTE, intervalMinutes)
                }

            }
            return list.toTypedArray()
        } catch (e: Exception) {
            // If either string fails to parse, the method returns null instead of an array. The
            // time picker treats null like an empty list.
            Timber.d(e.localizedMessage)
            return null
        }
    }
}
