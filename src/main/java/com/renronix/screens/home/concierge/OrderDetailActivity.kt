/*
 * Shows the details of one booking that arrives as a string extra, and offers actions that depend
 * on the booking's type and status. onCreate sets up the toolbar first, then rebuilds the Booking
 * from the extra; only when that gives a non-null object does loadData fill the one shared layout.
 * loadData relabels the same views in one of three ways: for "reservation" bookings, for
 * "experiences" bookings, and for any other type, which it shows as an order. A pending booking
 * gets a cancel action, which sends a request and closes the screen without waiting for the reply;
 * any other status except "cancelled" gets a contact action that fetches a chat link and opens it.
 * Every way out of the screen starts BookingActivity first when this screen is the root of its
 * task.
 */
package com.renronix.screens.home.concierge

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.android.volley.Response
import com.renronix.R
import com.renronix.models.Booking
import com.renronix.networking.CommonAPI
import com.renronix.networking.ConciergeAPI
import com.renronix.networking.ShopAPI
import com.renronix.networking.TourAPI
import com.renronix.screens.home.experience.review.WriteTourReviewActivity
import com.renronix.screens.me.BookingActivity
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import timber.log.Timber

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Stateless apart from mBooking, and it reads mBooking only after onCreate has decoded it, so all
 * data this screen shows comes from the intent extra and nothing is fetched to refresh it.
 */
class OrderDetailActivity : AppCompatActivity() {

    /**
     * Stays null until onCreate decodes the extra. loadData and the click listeners it sets read
     * it with !!, which holds because loadData runs only after the null check in onCreate.
     */
    private var mBooking: Booking? = null

    companion object {

        /**
         * Pattern for the booking's created timestamp. The T and Z are quoted, so they are matched
         * as plain text and no zone is read from the string; getDateWithServerTimeStamp supplies
         * GMT by setting it on the formatter.
         */
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

        /**
         * Entry point used by other screens. The booking travels as the string from
         * Booking.toString under the key "booking_data", the same key onCreate reads, so the two
         * must change together.
         */
        fun openActivity(context: Context, booking: Booking) {
            val intent = Intent(context, OrderDetailActivity::class.java)
            val json = Booking.toString(booking)
            intent.putExtra("booking_data", json)
            context.startActivity(intent)
        }
    }

    /**
     * The toolbar is set up before the data is read, so the back arrow works even when the extra
     * is missing or gives no Booking; in that case the layout is shown without being filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        this.setupUI()

        if (intent != null) {
            val json = intent.getStringExtra("booking_data")
            // The result of Booking.toObject alone decides whether loadData runs below.
            mBooking = Booking.toObject(json)
        }

        if (mBooking != null) {
            this.loadData()
        }
    }

    /**
     * Fills the shared layout from mBooking. The common header comes first, then one of three
     * branches on type relabels the same views, shows or hides the payment rows and wires
     * btnSubmit and btnReview by status.
     */
    private fun loadData() {
        val referenceTextToolbar = findViewById<TextView>(R.id.referenceTextToolbar)
        // The reference id appears twice, in the toolbar and in the body, both with a "# " prefix.
        referenceTextToolbar.text = "# " + mBooking!!.referenceId
        val idText = findViewById<TextView>(R.id.idText)
        idText.text = "# " + mBooking!!.referenceId

        val created = mBooking!!.created
        // No locale or zone is given, so the device defaults apply; the quoted 'at' joins the date
        // and a 12-hour time, so for example 19:30 is shown as 07:30 PM.
        val displayFormat = SimpleDateFormat("dd MMM yyyy 'at' hh:mm aa")
        // The created value is read as GMT and then formatted in the device zone, so the toolbar
        // shows the server time converted to local time.
        val theDate = getDateWithServerTimeStamp(created)

        val dateTextToolbar = findViewById<TextView>(R.id.dateTextToolbar)
        // The !! relies on created matching DATE_FORMAT, because getDateWithServerTimeStamp
        // returns null when parsing fails.
        dateTextToolbar.text = displayFormat.format(theDate!!)

        // Used to join the separate date and time fields with one space before parsing. No zone is
        // set here, so the result is read and shown in the device zone without any shift.
        val inTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

        // Exactly two type strings are matched; a booking of any other type goes to the last
        // branch and is shown as an order with payment details.
        when (mBooking!!.type) {
            "reservation" -> {
                // parse throws a ParseException when the date or time field does not fit
                // yyyy-MM-dd HH:mm, for example a time with seconds.
                val theBookingDate = inTimeFormat.parse(mBooking!!.date + " " + mBooking!!.time)

                val dateText = findViewById<TextView>(R.id.dateText)
                dateText.text = displayFormat.format(theBookingDate)

                val titleIdText = findViewById<TextView>(R.id.titleIdText)
                titleIdText.text = "Reservation ID"
                val titleDateText = findViewById<TextView>(R.id.titleDateText)
                titleDateText.text = "Reservation Date"
                val titleStatusText = findViewById<TextView>(R.id.titleStatusText)
                titleStatusText.text = "Reservation Status"

                val bookName = findViewById<TextView>(R.id.bookName)
                bookName.text = "Restaurant"
                val amountText = findViewById<TextView>(R.id.amountText)
                // For reservations the amount row holds the shop name, with up to two lines,
                // instead of a price.
                amountText.text = mBooking!!.shop!!.name
                amountText.maxLines = 2

                // The payment status and payment reference rows are hidden here and made visible
                // again only in the order branch.
                val statusLayout = findViewById<LinearLayout>(R.id.statusLayout)
                statusLayout.visibility = View.GONE
                val refIdLayout = findViewById<LinearLayout>(R.id.refIdLayout)
                refIdLayout.visibility = View.GONE

                val titleItemText = findViewById<TextView>(R.id.titleItemText)
                titleItemText.text = "Total Pax"
                val itemText = findViewById<TextView>(R.id.itemText)
                // The item row shows the party size for reservations.
                itemText.text = mBooking!!.pax.toString()
                itemText.maxLines = 1

                val orderStatusText = findViewById<TextView>(R.id.orderStatusText)
                // capitalize changes only the first character, so "confirmed" becomes "Confirmed"
                // and the rest of the status is kept as sent.
                orderStatusText.text = mBooking!!.status.capitalize()

                // Pending gets a cancel action, "cancelled" gets no buttons, and every other
                // status gets the contact action; reservations never show the review button.
                when (mBooking!!.status) {
                    "pending" -> {
                        val btnSubmit = findViewById<LinearLayout>(R.id.btnSubmit)
                        btnSubmit.visibility = View.VISIBLE
                        val btnReview = findViewById<LinearLayout>(R.id.btnReview)
                        btnReview.visibility = View.GONE
                        val btnSubmitText = findViewById<TextView>(R.id.btnSubmitText)
                        btnSubmitText.text = "Cancel Reservation"

                        // Sends ref_id together with cancelled set to "true" through
                        // ShopAPI.CancelReservation. The screen closes right after start() without
                        // waiting: success is only logged, and a failure is reported through
                        // Utils.showToastWithStatus.
                        btnSubmit.setOnClickListener {

                            val refList: MutableMap<String, String> = HashMap()
                            refList.put("ref_id", mBooking!!.referenceId)
                            refList.put("cancelled", "true")
                            val request = ShopAPI.CancelReservation(refList, Response.Listener { response ->
                                Timber.d("Value : " + response)
                            }, Response.ErrorListener { error ->
                                Utils.showToastWithStatus("Unexpected error, please try again later")
                            })
                            request.start()

                            // When this screen is the only activity in its task, BookingActivity
                            // is started first so that finishing leaves a screen behind.
                            // FLAG_ACTIVITY_CLEAR_TOP removes anything above an existing
                            // BookingActivity instead of stacking a new copy.
                            if (isTaskRoot) {
                                val intent = Intent(this, BookingActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                                finish()
                            } else {
                                finish()
                            }
                        }
                    }
                    "cancelled" -> {
                        val btnSubmit = findViewById<LinearLayout>(R.id.btnSubmit)
                        btnSubmit.visibility = View.GONE
                        val btnReview = findViewById<LinearLayout>(R.id.btnReview)
                        btnReview.visibility = View.GONE
                    }
                    else -> {
                        // Any status other than pending or cancelled lands here, so unknown
                        // statuses also get the contact action.
                        val btnReview = findViewById<LinearLayout>(R.id.btnReview)
                        btnReview.visibility = View.GONE
                        val btnSubmit = findViewById<LinearLayout>(R.id.btnSubmit)
                        btnSubmit.visibility = View.VISIBLE
                        val btnSubmitText = findViewById<TextView>(R.id.btnSubmitText)
                        btnSubmitText.text = "Contact Oasis Guide"
                        // Sends the reference id and the shop name to CommonAPI.GetWhatsappLink.
                        // The whatsapp_link field of the reply is opened with ACTION_VIEW;
                        // optString gives an empty string when that field is missing, and a
                        // request error shows a short toast.
                        btnSubmit.setOnClickListener {

                            val refId = mBooking!!.referenceId.toString()
                            val productName = mBooking!!.shop.name
                            val reqCall = CommonAPI.GetWhatsappLink(refId, productName, Response.Listener { response ->

                                val whatsappURL = response.optString("whatsapp_link")

                                val whatsappIntent = Intent(Intent.ACTION_VIEW, Uri.parse(whatsappURL))
                                whatsappIntent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                                whatsappIntent.flags = Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                                startActivity(whatsappIntent)
                            }, Response.ErrorListener { error ->
                                Toast.makeText(this, "Unable to proceed", Toast.LENGTH_SHORT).show()
                            })
                            reqCall.start()
                        }
                    }
                }
            }
            "experiences" -> {
                // Same parsing and display as the reservation branch, but the labels and the
                // product name come from the tour.
                val theBookingDate = inTimeFormat.parse(mBooking!!.date + " " + mBooking!!.time)

                val dateText = findViewById<TextView>(R.id.dateText)
                dateText.text = displayFormat.format(theBookingDate)

                val titleIdText = findViewById<TextView>(R.id.titleIdText)
                titleIdText.text = "Booking ID"
                val titleDateText = findViewById<TextView>(R.id.titleDateText)
                titleDateText.text = "Booking Date"
                val titleStatusText = findViewById<TextView>(R.id.titleStatusText)
                titleStatusText.text = "Booking Status"

                val bookName = findViewById<TextView>(R.id.bookName)
                bookName.text = "Exp. Tour"
                val amountText = findViewById<TextView>(R.id.amountText)
                // For experiences the amount row holds the tour name, with up to two lines.
                amountText.text = mBooking!!.tour!!.name
                amountText.maxLines = 2

                val statusLayout = findViewById<LinearLayout>(R.id.statusLayout)
                statusLayout.visibility = View.GONE
                val refIdLayout = findViewById<LinearLayout>(R.id.refIdLayout)
                refIdLayout.visibility = View.GONE

                val titleItemText = findViewById<TextView>(R.id.titleItemText)
                titleItemText.text = "Details"
                val itemText = findViewById<TextView>(R.id.itemText)
                // The booking detail text is shown and cut to two lines.
                itemText.text = mBooking!!.detail
                itemText.maxLines = 2

                val orderStatusText = findViewById<TextView>(R.id.orderStatusText)
                orderStatusText.text = mBooking!!.status.capitalize()

                // Same status rules as reservations, except that a completed or other non-pending
                // status also shows a review button.
                when (mBooking!!.status) {
                    "pending" -> {
                        val btnSubmit = findViewById<LinearLayout>(R.id.btnSubmit)
                        btnSubmit.visibility = View.VISIBLE
                        val btnReview = findViewById<LinearLayout>(R.id.btnReview)
                        btnReview.visibility = View.GONE
                        val btnSubmitText = findViewById<TextView>(R.id.btnSubmitText)
                        btnSubmitText.text = "Cancel Booking"

                        // Cancels through TourAPI.CancelBooking with the same ref_id and cancelled
                        // pair as reservations, then leaves the screen in the same way without
                        // waiting for the reply.
                        btnSubmit.setOnClickListener {

                            val refList: MutableMap<String, String> = HashMap()
                            refList.put("ref_id", mBooking!!.referenceId)
                            refList.put("cancelled", "true")
                            val request = TourAPI.CancelBooking(refList, Response.Listener { response ->
                                Timber.d("Value : " + response)
                            }, Response.ErrorListener { error ->
                                Utils.showToastWithStatus("Unexpected error, please try again later")
                            })
                            request.start()

                            if (isTaskRoot) {
                                val intent = Intent(this, BookingActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                                finish()
                            } else {
                                finish()
                            }
                        }
                    }
                    "cancelled" -> {
                        val btnSubmit = findViewById<LinearLayout>(R.id.btnSubmit)
                        btnSubmit.visibility = View.GONE
                        val btnReview = findViewById<LinearLayout>(R.id.btnReview)
                        btnReview.visibility = View.GONE
                    }
                    else -> {
                        // Here btnSubmit becomes the contact action and btnReview is shown next to
                        // it, both wired below.
                        val btnSubmit = findViewById<LinearLayout>(R.id.btnSubmit)
                        btnSubmit.visibility = View.VISIBLE
                        val btnSubmitText = findViewById<TextView>(R.id.btnSubmitText)
                        btnSubmitText.text = "Contact Oasis Guide"
                        btnSubmit.setOnClickListener {

                            val refId = mBooking!!.referenceId.toString()
                            // The product name sent for the chat link is the tour name, so the
                            // server can tell which booking the conversation is about.
                            val productName = mBooking!!.tour.name
                            val reqCall = CommonAPI.GetWhatsappLink(refId, productName, Response.Listener { response ->

                                val whatsappURL = response.optString("whatsapp_link")

                                val whatsappIntent = Intent(Intent.ACTION_VIEW, Uri.parse(whatsappURL))
                                whatsappIntent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                                whatsappIntent.flags = Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                                startActivity(whatsappIntent)
                            }, Response.ErrorListener { error ->
                                Toast.makeText(this, "Unable to proceed", Toast.LENGTH_SHORT).show()
                            })
                            reqCall.start()
                        }

                        val btnReview = findViewById<LinearLayout>(R.id.btnReview)
                        btnReview.visibility = View.VISIBLE
                        val btnReviewText = findViewById<TextView>(R.id.btnReviewText)
                        btnReviewText.text = "Write Review"

                        // Signed-in users go to WriteTourReviewActivity for this booking's tour,
                        // with false as the third argument; anonymous users get the login snackbar
                        // instead.
                        btnReview.setOnClickListener {
                            if (!UserSettings.isAnonymousUser()) {
                                WriteTourReviewActivity.open(this@OrderDetailActivity, mBooking!!.tour!!, false)
                            } else {
                                Utils.showLoginSnackbar(this)
                            }
                        }
                    }
                }
            }
            else -> {
                // Orders have only a date, so the time part is dropped from both the input and the
                // displayed pattern.
                val outputFormat = SimpleDateFormat("dd MMM yyyy")
                val inFormat = SimpleDateFormat("yyyy-MM-dd")
                val theConciegeDate = inFormat.parse(mBooking!!.date)

                val dateText = findViewById<TextView>(R.id.dateText)
                dateText.text = outputFormat.format(theConciegeDate!!)

                val titleIdText = findViewById<TextView>(R.id.titleIdText)
                titleIdText.text = "Order ID"
                val titleDateText = findViewById<TextView>(R.id.titleDateText)
                titleDateText.text = "Order Date"
                val titleStatusText = findViewById<TextView>(R.id.titleStatusText)
                titleStatusText.text = "Order Status"

                val bookName = findViewById<TextView>(R.id.bookName)
                bookName.text = "Payment Amount"
                val amountText = findViewById<TextView>(R.id.amountText)
                // The price is shown exactly as stored on the concierge item, with no formatting.
                amountText.text = mBooking!!.concierge.price

                // Only orders show the payment rows, so both are made visible again after the
                // other branches may have hidden them.
                val statusLayout = findViewById<LinearLayout>(R.id.statusLayout)
                statusLayout.visibility = View.VISIBLE
                val refIdLayout = findViewById<LinearLayout>(R.id.refIdLayout)
                refIdLayout.visibility = View.VISIBLE

                // When paymentStatus is the literal text "null", both payment rows show "-";
                // otherwise the status and its payment reference are shown as given.
                if (mBooking!!.paymentStatus == "null") {
                    val statusText = findViewById<TextView>(R.id.statusText)
                    statusText.text = "-"
                    val refIfText = findViewById<TextView>(R.id.refIfText)
                    refIfText.text = "-"
                } else {
                    val statusText = findViewById<TextView>(R.id.statusText)
                    statusText.text = mBooking!!.paymentStatus
                    val refIfText = findViewById<TextView>(R.id.refIfText)
                    refIfText.text = mBooking!!.paymentRefId
                }

                val itemText = findViewById<TextView>(R.id.itemText)
                // Up to three lines of the concierge item name fill the item row.
                itemText.text = mBooking!!.concierge.name
                itemText.maxLines = 3

                val orderStatusText = findViewById<TextView>(R.id.orderStatusText)
                orderStatusText.text = mBooking!!.status.capitalize()

                // Unlike the other two types, a pending order is not cancelled straight away: the
                // user first picks a reason in a dialog.
                when (mBooking!!.status) {
                    "cancelled" -> {
                        val btnReview = findViewById<LinearLayout>(R.id.btnReview)
                        btnReview.visibility = View.GONE
                        val btnSubmit = findViewById<LinearLayout>(R.id.btnSubmit)
                        btnSubmit.visibility = View.GONE
                    }
                    "pending" -> {
                        val btnReview = findViewById<LinearLayout>(R.id.btnReview)
                        btnReview.visibility = View.GONE
                        val btnSubmit = findViewById<LinearLayout>(R.id.btnSubmit)
                        btnSubmit.visibility = View.VISIBLE
                        val btnSubmitText = findViewById<TextView>(R.id.btnSubmitText)
                        btnSubmitText.text = "Cancel Order"

                        // A new dialog is built on every tap, and its listeners share the local
                        // reasonValue. Leaving it with the dismiss icon sends nothing.
                        btnSubmit.setOnClickListener {

                            val mCancelDialog = Dialog(this@OrderDetailActivity)
                            mCancelDialog.setContentView(R.layout.dialog_reason)
                            val window = mCancelDialog.window
                            // The window can be null, so it is styled only when present: a
                            // transparent background so the layout's own shape shows, centred,
                            // full width and as tall as its content.
                            if (window != null) {
                                window.setBackgroundDrawableResource(android.R.color.transparent)
                                window.setGravity(Gravity.CENTER)
                                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            }

                            mCancelDialog.findViewById<ImageView>(R.id.btn_dismiss).setOnClickListener {
                                mCancelDialog.dismiss()
                            }

                            val reason_1 = mCancelDialog.findViewById<RelativeLayout>(R.id.reason_1)
                            val reason_2 = mCancelDialog.findViewById<RelativeLayout>(R.id.reason_2)
                            val reason_3 = mCancelDialog.findViewById<RelativeLayout>(R.id.reason_3)
                            val reason_4 = mCancelDialog.findViewById<RelativeLayout>(R.id.reason_4)

                            val reason_check_1 = mCancelDialog.findViewById<ImageView>(R.id.reason_check_1)
                            val reason_check_2 = mCancelDialog.findViewById<ImageView>(R.id.reason_check_2)
                            val reason_check_3 = mCancelDialog.findViewById<ImageView>(R.id.reason_check_3)
                            val reason_check_4 = mCancelDialog.findViewById<ImageView>(R.id.reason_check_4)

                            val other = mCancelDialog.findViewById<RelativeLayout>(R.id.other)
                            val reason_text = mCancelDialog.findViewById<EditText>(R.id.reason_text)


                            val btnApply = mCancelDialog.findViewById<LinearLayout>(R.id.btn_apply)
                            // Holds the chosen reason text. It starts empty, so pressing Apply
                            // before picking a reason sends an empty cancelled_reason.
                            var reasonValue = ""

                            // The four rows act like a single-choice group: each one shows only
                            // its own check mark and hides the other three. Only reason_4 reveals
                            // the free-text field.
                            reason_1.setOnClickListener {
                                reason_check_1.visibility = View.VISIBLE
                                reason_check_2.visibility = View.GONE
                                reason_check_3.visibility = View.GONE
                                reason_check_4.visibility = View.GONE
                                other.visibility = View.GONE

                                // The text itself, not the resource id, is sent, so the reason
                                // matches the strings resolved for the device's current
                                // configuration.
                                reasonValue = resources.getString(R.string.reason_1)
                            }

                            reason_2.setOnClickListener {
                                reason_check_1.visibility = View.GONE
                                reason_check_2.visibility = View.VISIBLE
                                reason_check_3.visibility = View.GONE
                                reason_check_4.visibility = View.GONE
                                other.visibility = View.GONE

                                reasonValue = resources.getString(R.string.reason_2)
                            }

                            reason_3.setOnClickListener {
                                reason_check_1.visibility = View.GONE
                                reason_check_2.visibility = View.GONE
                                reason_check_3.visibility = View.VISIBLE
                                reason_check_4.visibility = View.GONE
                                other.visibility = View.GONE

                                reasonValue = resources.getString(R.string.reason_3)
                            }

                            reason_4.setOnClickListener {
                                reason_check_1.visibility = View.GONE
                                reason_check_2.visibility = View.GONE
                                reason_check_3.visibility = View.GONE
                                reason_check_4.visibility = View.VISIBLE
                                other.visibility = View.VISIBLE

                                // This exact prefix is also the marker that Apply looks for before
                                // appending the typed text.
                                reasonValue = "Other : "
                            }

                            btnApply.setOnClickListener {
                                Utils.hideKeyboard(this)
                                // The keyboard is hidden first because the free-text field may
                                // have focus. With "Other" picked and "late" typed, the reason
                                // sent is "Other : late".
                                if (reasonValue == "Other : ") reasonValue += reason_text.text

                                val refList: MutableMap<String, String> = HashMap()
                                refList.put("ref_id", mBooking!!.referenceId)
                                refList.put("cancelled_reason", reasonValue)
                                // Orders send ref_id and cancelled_reason to
                                // ConciergeAPI.CancelOrder, with no cancelled flag. As with the
                                // other types, the screen closes without waiting for the reply.
                                val request = ConciergeAPI.CancelOrder(refList, Response.Listener { response ->
                                    Timber.d("Value : " + response)
                                }, Response.ErrorListener { error ->
                                    Utils.showToastWithStatus("Unexpected error, please try again later")
                                })
                                request.start()

                                if (isTaskRoot) {
                                    val intent = Intent(this, BookingActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    startActivity(intent)
                                    finish()
                                } else {
                                    finish()
                                }
                            }

                            // The dialog is shown only after every listener is attached, so no tap
                            // reaches an unwired view.
                            mCancelDialog.show()
                        }
                    }
                    else -> {
                        // Orders in any other status get only the contact action; the review
                        // button stays hidden.
                        val btnReview = findViewById<LinearLayout>(R.id.btnReview)
                        btnReview.visibility = View.GONE
                        val btnSubmit = findViewById<LinearLayout>(R.id.btnSubmit)
                        btnSubmit.visibility = View.VISIBLE
                        val btnSubmitText = findViewById<TextView>(R.id.btnSubmitText)
                        btnSubmitText.text = "Contact Oasis Guide"
                        btnSubmit.setOnClickListener {

                            val refId = mBooking!!.referenceId.toString()
                            // For orders, the product name sent with the reference id is the
                            // concierge item name.
                            val productName = mBooking!!.concierge.name
                            val reqCall = CommonAPI.GetWhatsappLink(refId, productName, Response.Listener { response ->

                                val whatsappURL = response.optString("whatsapp_link")

                                val whatsappIntent = Intent(Intent.ACTION_VIEW, Uri.parse(whatsappURL))
                                whatsappIntent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                                whatsappIntent.flags = Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                                startActivity(whatsappIntent)
                            }, Response.ErrorListener { error ->
                                Toast.makeText(this, "Unable to proceed", Toast.LENGTH_SHORT).show()
                            })
                            reqCall.start()
                        }
                    }
                }
            }
        }
    }

    /**
     * Initializes actionbar with basic actionbar properties
     */
    private fun setupUI() {
        // Status bar colouring needs API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for
        // setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setStatusBarColor(resources.getColor(R.color.primary))
        }

        val toolbar = findViewById<Toolbar>(io.branch.referral.R.id.toolbar)
        // SRC_ATOP keeps the arrow's shape and paints it white, so it shows on the coloured
        // toolbar.
        val upArrow = resources.getDrawable(R.drawable.ic_arrow_back)
        upArrow.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
        // The toolbar must be installed as the action bar before supportActionBar returns it for
        // setting the up indicator.
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(upArrow)
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Convert Date with Server Time Stamp
     *
     * @param dateString date as string
     * @return date with server timestamp, or null if it cannot be parsed
     */
    private fun getDateWithServerTimeStamp(dateString: String): Date? {

        // Uses the default locale with a fixed pattern and GMT as the zone. A string that does not
        // match is logged with a stack trace, and the method returns null instead of throwing.
        val dateFormatter = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
        dateFormatter.timeZone = TimeZone.getTimeZone("GMT")
        try {
            return dateFormatter.parse(dateString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return null

    }

    /**
     * The up arrow leaves the screen the same way a cancel does: BookingActivity is started first
     * when this is the task root, so that screen stays reachable after finish.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                if (isTaskRoot) {
                    val intent = Intent(this, BookingActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                } else {
                    finish()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
