/*
 * Collects a tour booking. open posts the tour as a sticky EventBus event, onCreate reads it and
 * fills the form, and the package and children bottom dialogs are built once there and reopened on
 * each tap. Both dialogs write shared fields (mAdultPax, mChildPax, mPackagePrice,
 * mChildrenPrice), and each apply rebuilds the total in priceText from the two stored prices. In
 * the package dialog, addFunc and minusFunc re-register the stepper buttons with a step chosen
 * from the selected package's text, and packagePriceFor turns a head count into a price. Tours
 * whose operator is "Taiko Center" skip the package grid and only count people.
 */
package com.renronix.screens.home.experience

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.TourPriceAdapter
import com.renronix.models.Tour
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.utils.UserSettings
import com.renronix.widgets.InputFilterMinMax

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.activity_book_tour.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class BookTourActivity : AppCompatActivity() {

    companion object {
        /**
         * Posts the tour before starting the activity, so it is already stored when onCreate asks
         * for the sticky event; sticky events are kept one per class, so a later Tour replaces an
         * earlier one.
         */
        fun open(activity: Activity, tour: Tour) {
            val intent = Intent(activity, BookTourActivity::class.java)
            EventBus.getDefault().postSticky(tour)
            activity.startActivity(intent)
        }
    }

    /**
     * Null until onCreate reads the sticky event; most methods below dereference it with !! and so
     * assume it was set.
     */
    var mTour: Tour? = null

    /**
     * Adult count taken from the package dialog on apply; the success popup shows it alongside
     * mChildPax and mTotalPax.
     */
    var mAdultPax: Int = 0
    var mChildPax: Int = 0
    var mTotalPax: Int = 0
    /**
     * Price for all children, kept apart from mPackagePrice so that either dialog can rebuild the
     * total as the sum of the two.
     */
    var mChildrenPrice: Double = 0.0
    /**
     * Price of the chosen package for the current adult count; the grid listener, the steppers and
     * apply all rewrite it.
     */
    private var mPackagePrice: Double = 0.0
    private var mProgressDialog: ProgressDialog? = null
    var selectedDate: Date? = null
    /**
     * Set in onCreate: true when the tour has no children option and the children row is hidden.
     */
    var columnCheck: Boolean = false
    private var cDialog: Dialog? = null
    private var dialog: Dialog? = null
    private var mAdapter: TourPriceAdapter? = null
    private var mListener: Listener? = null
    /**
     * Prints at most two decimals with no trailing zeros, so 1500.0 prints as "1500". onCreate
     * then turns on grouping by threes, so later output looks like "1,500" in a locale that groups
     * with commas.
     */
    var decimalFormat: DecimalFormat = DecimalFormat("#.##")

    /**
     * Builds the children dialog once; onCreate calls it only for tours with children and shows
     * the same instance on each tap. The price per child comes from the first entry of
     * childVariations, so that list must be non-empty.
     */
    private fun childrenDialog() {
        cDialog = Dialog(this)
        cDialog!!.setContentView(R.layout.dialog_children)
        val window = cDialog!!.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val btnDismiss = cDialog!!.findViewById<View>(R.id.btn_dismiss) as ImageView
        val btnApply = cDialog!!.findViewById<View>(R.id.btn_apply) as LinearLayout
        val edtTextNum = cDialog!!.findViewById<View>(R.id.number_text) as EditText
        val btnAdd = cDialog!!.findViewById<View>(R.id.add_number) as ImageButton
        val btnMin = cDialog!!.findViewById<View>(R.id.minus_number) as ImageButton
        val txtPrice = cDialog!!.findViewById<View>(R.id.price_text) as TextView
        val txtChild = cDialog!!.findViewById<View>(R.id.text_notify) as TextView
        // Allows zero here, unlike the package dialog's lower bound of one.
        edtTextNum.filters = arrayOf<InputFilter>(InputFilterMinMax(0, 10))

        val mMinPaxChild = mTour!!.childVariations!![0].priceNumber
        val newTxtVal = "This package suitable for ${mTour!!.childVariations!![0].priceDetails}"

        txtChild.text = newTxtVal
        // Opens at one child showing the single-child price, but nothing is stored until apply.
        edtTextNum.setText("1")
        txtPrice.text = "¥" + decimalFormat.format(mMinPaxChild)

        // Both stepper listeners share this one holder, so they update the same running value. On
        // apply, 0.0 means no button was pressed, so the typed count is charged at mMinPaxChild
        // each.
        val childrenTotal = Ref.DoubleRef()
        childrenTotal.element = 0.0

        btnAdd.setOnClickListener(ChildrenIncrementListener(this, edtTextNum, childrenTotal, mMinPaxChild, txtPrice))
        btnMin.setOnClickListener(ChildrenDecrementListener(this, edtTextNum, childrenTotal, mMinPaxChild, txtPrice))

        btnDismiss.setOnClickListener { cDialog!!.dismiss() }
        btnApply.setOnClickListener {
            // An empty box counts as zero children. Zero children clears the children price.
            mChildPax = edtTextNum.text.toString().toIntOrNull() ?: 0
            // Example: 3 children at 1500 with no stepper press gives 4500. When the holder is
            // non-zero, mChildrenPrice is left as it is here.
            if (mChildPax >= 1) {
                if (childrenTotal.element == 0.0) {
                    mChildrenPrice = mMinPaxChild * mChildPax
                }
            } else {
                mChildrenPrice = 0.0
            }

            val txt = edtTextNum.text.toString() + " - ¥" + decimalFormat.format(mChildrenPrice)
            this@BookTourActivity.childrenText.text = txt

            // While the package row still reads "Choose package", no package has been applied, so
            // the total is the children price alone. Otherwise the two are added: package 8000
            // plus children 4500 shows ¥12,500 with grouping on.
            if (this@BookTourActivity.packageText.text == "Choose package") {
                val total = 0 + mChildrenPrice
                this@BookTourActivity.priceText.text = "¥" + decimalFormat.format(total)
            } else {
                val total = mPackagePrice + mChildrenPrice
                this@BookTourActivity.priceText.text = "¥" + decimalFormat.format(total)
            }
            cDialog!!.dismiss()
        }
    }

    /**
     * Builds the package dialog once, from onCreate. For ordinary operators it fills a two-column
     * grid of price variations and preselects the first; for "Taiko Center" it only shows a head
     * counter and the tour's price text.
     */
    private fun packageDialog() {
        dialog = Dialog(this@BookTourActivity)
        dialog!!.setContentView(R.layout.dialog_package)
        val window = dialog!!.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val btnDismiss = dialog!!.findViewById<View>(R.id.btn_dismiss) as ImageView
        val btnApply = dialog!!.findViewById<View>(R.id.btn_apply) as LinearLayout
        val recyclerView = dialog!!.findViewById<View>(R.id.recycler_view) as RecyclerView
        val titlePackage = dialog!!.findViewById<View>(R.id.package_title) as TextView
        val edtTextNum = dialog!!.findViewById<View>(R.id.number_text) as EditText
        val btnAdd = dialog!!.findViewById<View>(R.id.add_number) as ImageButton
        val btnMin = dialog!!.findViewById<View>(R.id.minus_number) as ImageButton
        val txtPrice = dialog!!.findViewById<View>(R.id.price_text) as TextView
        // Adults default to 1..10; picking a package can narrow this.
        edtTextNum.filters = arrayOf<InputFilter>(InputFilterMinMax(1, 10))

        // Default step of one; the grid listener replaces these button listeners whenever a
        // package is picked.
        addFunc(1, edtTextNum, btnAdd, txtPrice)
        minusFunc(1, edtTextNum, btnMin, txtPrice)

        btnDismiss.setOnClickListener { dialog!!.dismiss() }
        btnApply.setOnClickListener {
            // An empty or non-numeric box leaves the dialog open and changes nothing.
            mAdultPax = edtTextNum.text.toString().toIntOrNull() ?: return@setOnClickListener
            if (mTour!!.operator != "Taiko Center") {
                this@BookTourActivity.packageText.text = mAdapter!!.selectionText.toString()
                // Example: a "couples" package at 6000 with 4 adults costs 12000, that is two
                // couples.
                mPackagePrice = packagePriceFor(mAdultPax)
                txtPrice.text = "¥" + decimalFormat.format(mPackagePrice)
                // The children row's text decides here: while it still reads "Choose package", the
                // total is the package price alone; otherwise the stored children price is added.
                if (this@BookTourActivity.childrenText.text == "Choose package") {
                    val total = 0 + mPackagePrice
                    this@BookTourActivity.priceText.text = "¥" + decimalFormat.format(total)
                } else {
                    val total = mPackagePrice + mChildrenPrice
                    this@BookTourActivity.priceText.text = "¥" + decimalFormat.format(total)
                }
            } else {
                // For this operator only the row text changes; mPackagePrice and the total stay as
                // they were.
                this@BookTourActivity.packageText.text = mTour!!.name
            }
            dialog!!.dismiss()

        }

        if (mTour!!.operator != "Taiko Center") {
            (recyclerView.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
            // Registered before the adapter is filled, because each addPackages call below is
            // handed mListener.
            setListener(object : Listener {
                override fun onClickPackage(position: Int) {
                    super.onClickPackage(position)

                    mAdapter?.setSelection(position)

                    // Every row is refreshed so that the previous selection loses its highlight;
                    // change animations are turned off above, so these refreshes redraw without
                    // the change cross-fade.
                    for ((index) in mTour!!.variations!!.withIndex()) {
                        mAdapter!!.notifyChange(index)
                    }

                    val selection = mAdapter!!.selectionText.toString()
                    val lowerSelection = selection.toLowerCase()

                    // Starts from one unit price; the branches below may scale it.
                    mPackagePrice = mAdapter!!.price
                    txtPrice.text = "¥" + decimalFormat.format(mAdapter!!.price)
                    // Order matters: the text is tested for "couples", then "2 persons or more",
                    // then "1 person", and the first match sets the count, its bounds and the
                    // stepper step. Couples start at 2 people and step by 2, so the count stays in
                    // pairs.
                    if (lowerSelection.contains("couples")) {
                        edtTextNum.setText("2")
                        edtTextNum.filters = arrayOf(InputFilterMinMax(2, 10))
                        addFunc(2, edtTextNum, btnAdd, txtPrice)
                        minusFunc(2, edtTextNum, btnMin, txtPrice)
                    } else if (lowerSelection.contains("2 persons or more")) {
                        mPackagePrice = mAdapter!!.price * 2
                        txtPrice.text = "¥" + decimalFormat.format(mPackagePrice)
                        edtTextNum.setText("2")
                        edtTextNum.filters = arrayOf(InputFilterMinMax(2, 10))
                        addFunc(2, edtTextNum, btnAdd, txtPrice)
                        minusFunc(2, edtTextNum, btnMin, txtPrice)
                    } else if (lowerSelection.contains("1 person")) {
                        edtTextNum.setText("1")
                        edtTextNum.filters = arrayOf(InputFilterMinMax(1, 1))
                        addFunc(0, edtTextNum, btnAdd, txtPrice)
                        minusFunc(0, edtTextNum, btnMin, txtPrice)
                    } else {
                        edtTextNum.setText("1")
                        edtTextNum.filters = arrayOf(InputFilterMinMax(1, 10))
                        addFunc(1, edtTextNum, btnAdd, txtPrice)
                        minusFunc(1, edtTextNum, btnMin, txtPrice)
                    }

                    // Falls back to the default one-person, step-one setup if the box is empty
                    // after the branches above.
                    if (edtTextNum.text.toString() == "") {
                        edtTextNum.setText("1")
                        edtTextNum.filters = arrayOf(InputFilterMinMax(1, 10))
                        addFunc(1, edtTextNum, btnAdd, txtPrice)
                        minusFunc(1, edtTextNum, btnMin, txtPrice)
                    }
                }
            })
            mAdapter = TourPriceAdapter(this@BookTourActivity)
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = GridLayoutManager(this@BookTourActivity, 2)
            // Builds a window from 10 November to 10 December of the current year, read as
            // dd-MM-yyyy, and today's date with no time part; the two decide which Premium Plan
            // entry is listed.
            val tz = TimeZone.getDefault()
            val today = Calendar.getInstance(tz)
            val todayDay = today[Calendar.DAY_OF_MONTH]
            // Calendar.MONTH is zero-based, the parsed format expects 1-12
            val todayMonth = today[Calendar.MONTH] + 1
            val todayYear = today[Calendar.YEAR]
            val dateBeforeString = "10-11-$todayYear"
            val dateAfterString = "10-12-$todayYear"
            val todayString = "$todayDay-$todayMonth-$todayYear"
            val sdf = SimpleDateFormat("dd-MM-yyyy")

            recyclerView.adapter = mAdapter

            // Position 1 is selected up front, and the loop takes the first variation's text and
            // price as the default, so the dialog opens showing a price.
            mAdapter!!.setSelection(1)
            for ((index, value) in mTour!!.variations!!.withIndex()) {
                // packages are numbered from 1
                val position = index + 1
                if (position == 1) {
                    mAdapter!!.selectionText = value.priceDetails
                    mAdapter!!.price = value.priceNumber
                    mPackagePrice = value.priceNumber
                    txtPrice.text = "¥" + decimalFormat.format(value.priceNumber)
                }

                // Inside the window only a Premium Plan at position 2 is listed, outside it only
                // one at position 3; Premium Plan entries at other positions are skipped. On 20
                // November a Premium Plan at position 2 shows; on 5 January it does not. Because
                // the range test is strict, 10 November itself counts as outside.
                if (value.priceDetails == "Premium Plan") {
                    val todayDate = sdf.parse(todayString)
                    val dateBefore = sdf.parse(dateBeforeString)
                    val dateAfter = sdf.parse(dateAfterString)
                    if (isWithinRange(todayDate!!, dateBefore!!, dateAfter!!)) {
                        if (position == 2) {
                            mAdapter!!.addPackages(value, mListener, position)
                        }
                    } else {
                        if (position == 3) {
                            mAdapter!!.addPackages(value, mListener, position)
                        }
                    }
                } else {
                    // Every other variation is listed at its own position.
                    mAdapter!!.addPackages(value, mListener, position)
                }
            }
        } else {
            // Without variations the dialog only counts people, and the price shows the tour's own
            // price text.
            titlePackage.text = "Total Pax"
            txtPrice.text = mTour!!.price
        }
    }

    /**
     * Returns the price for count adults under the current selection. At a unit price of 6000:
     * couples with 4 gives 12000, couples with 3 gives one unit through integer division, and
     * couples with 1 gives max(1, 0) = 1 unit. "1 person" ignores the count, and any other package
     * with 3 gives 18000.
     */
    private fun packagePriceFor(count: Int): Double {
        val lowerSelection = mAdapter!!.selectionText.toLowerCase()
        return when {
            lowerSelection.contains("couples") -> mAdapter!!.price * maxOf(1, count / 2)
            lowerSelection.contains("1 person") -> mAdapter!!.price
            else -> mAdapter!!.price * count
        }
    }

    /**
     * Replaces the add button's click listener and captures countNumber as the step; calling it
     * again is how the step changes. Counts stop at 10, and a step that would leave the bounds is
     * ignored.
     */
    private fun addFunc(countNumber: Int, edtTextNum: EditText, btnAdd: ImageButton, txtPrice: TextView) {
        btnAdd.setOnClickListener {
            if (edtTextNum.text.toString() != "") {
                if (mTour!!.operator != "Taiko Center") {
                    val text = mAdapter!!.selectionText
                    // Adds countNumber - 1. With the step of 2 set for this package, 3 becomes 4,
                    // and at 5000 each the price becomes 20000.
                    if (text.contains("2 persons or more")) {
                        val count = Integer.parseInt(edtTextNum.text.toString()) + (countNumber - 1)
                        if (countNumber - 1 <= count && 10 >= count) {
                            edtTextNum.setText(count.toString())
                            mPackagePrice = mAdapter!!.price * count
                            txtPrice.text = "¥" + decimalFormat.format(mPackagePrice)
                        }
                    } else if (mAdapter!!.selectionText.contains("1 person")) {
                        edtTextNum.setText(1.toString())
                        mPackagePrice = mAdapter!!.price * 1
                        txtPrice.text = "¥" + decimalFormat.format(mPackagePrice)
                    } else {
                        // Couples use step 2: 2 becomes 4, and the price is unit × 4 / 2, which is
                        // two units.
                        var count: Int = Integer.parseInt(edtTextNum.text.toString()) + (countNumber)
                        if (countNumber <= count && 10 >= count) {
                            edtTextNum.setText(count.toString())
                            val lowerSelection = mAdapter!!.selectionText.toLowerCase()
                            if (lowerSelection.contains("couples")) {
                                count /= 2
                                mPackagePrice = mAdapter!!.price * count
                            } else {
                                mPackagePrice = mAdapter!!.price * count
                            }
                            txtPrice.text = "¥" + decimalFormat.format(mPackagePrice)
                        }
                    }
                } else {
                    // For this operator only the count changes; no price is recalculated.
                    val count: Int = Integer.parseInt(edtTextNum.text.toString()) + (countNumber)
                    if (countNumber <= count && 10 >= count) {
                        edtTextNum.setText(count.toString())
                    }
                }
            } else {
                // An empty box is reset to 1 and the listener is re-registered with the same step;
                // that click adds nothing.
                edtTextNum.setText("1")
                addFunc(countNumber, edtTextNum, btnAdd, txtPrice)
            }
        }
    }

    /**
     * Works like addFunc for the minus button, subtracting instead; each branch's lower bound
     * keeps the count from dropping below its starting value.
     */
    private fun minusFunc(countNumber: Int, edtTextNum: EditText, btnMin: ImageButton, txtPrice: TextView) {
        btnMin.setOnClickListener {
            if (edtTextNum.text.toString() != "") {
                if (mTour!!.operator != "Taiko Center") {
                    val text = mAdapter!!.selectionText
                    if (text.contains("2 persons or more")) {
                        val count = Integer.parseInt(edtTextNum.text.toString()) - (countNumber - 1)
                        // Holds a floor of 2 people for this package: with step 1, 2 → 1 is
                        // refused and 3 → 2 is allowed.
                        if (count >= 2 && countNumber - 1 <= count && 10 >= count) {
                            edtTextNum.setText(count.toString())
                            mPackagePrice = mAdapter!!.price * count
                            txtPrice.text = "¥" + decimalFormat.format(mPackagePrice)
                        }
                    } else if (mAdapter!!.selectionText.contains("1 person")) {
                        edtTextNum.setText(1.toString())
                        mPackagePrice = mAdapter!!.price * 1
                        txtPrice.text = "¥" + decimalFormat.format(mPackagePrice)
                    } else {
                        var count: Int = Integer.parseInt(edtTextNum.text.toString()) - (countNumber)
                        // Requires count ≥ countNumber, so with step 1, 1 → 0 is refused; for
                        // couples with step 2, 4 → 2 is accepted and 2 → 0 is refused.
                        if (countNumber <= count && 10 >= count) {
                            edtTextNum.setText(count.toString())
                            val lowerSelection = mAdapter!!.selectionText.toLowerCase()
                            if (lowerSelection.contains("couples")) {
                                count /= 2
                                mPackagePrice = mAdapter!!.price * count
                            } else {
                                mPackagePrice = mAdapter!!.price * count
                            }
                            txtPrice.text = "¥" + decimalFormat.format(mPackagePrice)
                        }
                    }
                } else {
                    val count: Int = Integer.parseInt(edtTextNum.text.toString()) - (countNumber)
                    if (countNumber <= count && 10 >= count) {
                        edtTextNum.setText(count.toString())
                    }
                }
            } else {
                // An empty box is reset to 1 and the listener is re-registered; that click
                // subtracts nothing.
                edtTextNum.setText("1")
                minusFunc(countNumber, edtTextNum, btnMin, txtPrice)
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_tour)

        // The sticky event is kept until this screen finishes, so a recreated activity gets the
        // same tour. With no tour, none of the form below is set up.
        mTour = EventBus.getDefault().getStickyEvent(Tour::class.java)

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.title = "Application Tour Form"
        }

        // Indeterminate, and the user cannot cancel it; showProgressDialog and hideProgressDialog
        // show and hide it.
        mProgressDialog = ProgressDialog(this)
        mProgressDialog?.isIndeterminate = true
        mProgressDialog?.setCancelable(false)

        if (mTour != null) {
            mTourNameTextView.text = mTour!!.name
            mTourImageView.setImageURI(Uri.parse(mTour?.coverPhotoUrl))

            dateTextView.setOnClickListener(DateButtonClickListener(this))
            // Visibility changes only for custom-hour tours; otherwise the time row keeps the
            // layout's own visibility. The click listener is set either way.
            if (mTour!!.isCustomHours) {
                if (mTour!!.customHours != null) {
                    timeLayout.visibility = View.VISIBLE
                } else {
                    timeLayout.visibility = View.GONE
                }
            }
            timeLayout.setOnClickListener(TimeButtonClickListener(this))

            // When min and max prices differ, the tour's own price text is shown; otherwise a yen
            // sign followed by minPriceText.
            if (mTour?.minPrice != mTour?.maxPrice) priceText.text = mTour?.price else priceText.text = "¥" + mTour?.minPriceText

            // Prefills name and email from the user fetched by the stored id; failures go to
            // RequestErrorIgnoreListener, and the fields are left as they are.
            UserAPI.Show(UserSettings.getUserId(), Response.Listener<JSONObject> { response ->
                val user = User(response)
                mNameEditText.setText(user.displayName)
                mEmailEditText.setText(user.email)
            }, RequestErrorIgnoreListener).start()

            // Set before the dialogs are built, so every price they format uses grouping.
            decimalFormat.isGroupingUsed = true
            decimalFormat.groupingSize = 3

            if (mTour!!.operator == "Taiko Center") {
                packageTitleLayout.text = "Total Pax"
                packageText.text = "Pick Pax"
            }

            // Built now, so the default selection and price exist before the first tap; the tap
            // only shows the dialog.
            packageDialog()
            packageLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialog?.show()
                }
            })

            val children = mTour!!.isChildren
            if (children) {
                childrenLayout.visibility = View.VISIBLE
                columnCheck = false
                childrenDialog()
                childrenLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        cDialog?.show()
                    }
                })
            } else {
                childrenLayout.visibility = View.GONE
                columnCheck = true
            }

            btnSubmit.setOnClickListener(SubmitBookingClickListener(this))
        }
    }

    /**
     * Copies each element of the JSON array in order into a string array, using optString so that
     * non-string values become their string form.
     */
    fun getCustomTimeArray(jsonArray: JSONArray): Array<String> {
        val values = ArrayList<String>()
        for (i in 0 until jsonArray.length()) {
            val value = jsonArray.optString(i)
            values.add(value)
        }
        return values.toTypedArray()
    }

    /**
     * Lists time slots from startTime, stepping by interval minutes until it reaches or passes
     * endTime, in 12-hour form. For "09:00" to "10:00" by 25 the result is 09:00AM, 09:25AM,
     * 09:50AM, 10:15AM, so the last slot can pass the end. A start not before the end gives an
     * empty array; a parse failure is logged and returns null.
     */
    fun getTimeArray(startTime: String, endTime: String, interval: Int): Array<String>? {
        try {
            val df = SimpleDateFormat("HH:mm", Locale.US)
            val dateStart = df.parse(startTime)
            val dateEnd = df.parse(endTime)

            val outputFormat = SimpleDateFormat("hh:mma", Locale.US)
            val values = ArrayList<String>()

            val start = GregorianCalendar.getInstance()
            start.time = dateStart

            if (start.time.before(dateEnd)) {
                values.add(outputFormat.format(start.time))
                while (start.time.before(dateEnd)) {
                    start.add(GregorianCalendar.MINUTE, interval)
                    values.add(outputFormat.format(start.time))
                }
            }
            return values.toTypedArray()
        } catch (ex: Exception) {
            Timber.d(ex.localizedMessage)
        }
        return null
    }

    /**
     * Fills the confirmation dialog from the form's current texts and the stored counts and plays
     * a tick animation. Only its button closes it, and that also finishes the activity.
     */
    fun showReservationSuccessPopUp() {
        val builder = AlertDialog.Builder(this@BookTourActivity)
        val inflater = this@BookTourActivity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_booking_success, null)
        val btnClose = dialogView.findViewById<View>(R.id.button_close) as LinearLayout
        val txtTimeDate = dialogView.findViewById<View>(R.id.text_time_date) as TextView
        val txtTourName = dialogView.findViewById<View>(R.id.tour_name) as TextView
        val txtPackageName = dialogView.findViewById<View>(R.id.package_name) as TextView
        val txtPaxTotal = dialogView.findViewById<View>(R.id.pax_total) as TextView
        val txtOperatorName = dialogView.findViewById<View>(R.id.operator_name) as TextView
        val txtName = dialogView.findViewById<View>(R.id.text_name) as TextView
        val txtEmail = dialogView.findViewById<View>(R.id.text_email) as TextView
        val txtBottom = dialogView.findViewById<View>(R.id.text_bottom) as TextView
        val txtPhone = dialogView.findViewById<View>(R.id.text_phone) as TextView

        // Custom-hour tours with no hour list show only the date, matching the time row that
        // onCreate hides for them.
        if (mTour!!.isCustomHours && mTour!!.customHours == null) {
            txtTimeDate.text = "At " + dateText.text
        } else {
            txtTimeDate.text = "At " + timeText.text + ", " + dateText.text
        }

        txtName.text = mNameEditText.text
        txtEmail.text = mEmailEditText.text
        txtPhone.text = mPhoneEditText.text
        txtTourName.text = mTour!!.name
        txtPackageName.text = packageText.text.toString()
        // For example "3(2 adult, 1 child)".
        txtPaxTotal.text = "$mTotalPax($mAdultPax adult, $mChildPax child)"
        txtOperatorName.text = mTour!!.operator
        txtBottom.text = "We have sent you the details of your tour booking to " + mEmailEditText.text
        val animationView = dialogView.findViewById<View>(R.id.animation_view) as LottieAnimationView

        animationView.setImageAssetsFolder(AssetFolderMap()["simple_tick.json"] as String)
        LottieComposition.Factory.fromAssetFileName(this@BookTourActivity, "simple_tick.json", CompositionLoadedListener(animationView))


        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        btnClose.setOnClickListener {
            alertDialog.dismiss()
            finish()
        }
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Must be called before the package adapter is filled; see packageDialog.
     */
    fun setListener(listener: Listener) {
        mListener = listener
    }

    /**
     * Strict at both ends: a date equal to startDate or endDate counts as outside.
     */
    private fun isWithinRange(testDate: Date, startDate: Date, endDate: Date): Boolean {
        return testDate.after(startDate) && testDate.before(endDate)
    }

    fun showProgressDialog(msg: String) {
        mProgressDialog?.setMessage(msg)
        mProgressDialog?.show()
    }

    /**
     * Hides rather than dismisses, so the same dialog can be shown again; onDestroy dismisses it.
     */
    fun hideProgressDialog() {
        mProgressDialog?.hide()
    }

    /**
     * The progress dialog is dismissed so that it does not outlive the activity's window. The
     * sticky tour is dropped only on a real finish, not when the activity is recreated.
     */
    override fun onDestroy() {
        mProgressDialog?.dismiss()
        if (isFinishing) {
            mTour?.let { EventBus.getDefault().removeStickyEvent(it) }
        }
        super.onDestroy()
    }

    /**
     * The method has an empty default body, so implementers override only what they need, and the
     * super call in packageDialog does nothing.
     */
    interface Listener {
        fun onClickPackage(position: Int) {}
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // When this screen is the only one in its task, Up opens TourDetailsActivity instead
            // of leaving the app, and CLEAR_TOP removes any activities above an existing instance
            // of it. Otherwise Up just finishes.
            android.R.id.home -> {
                if (isTaskRoot) {
                    val intent = Intent(this@BookTourActivity, TourDetailsActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                } else {
                    finish()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
