/*
 * Validates the booking form and submits it through TourAPI.AddBooking. A click hides the
 * keyboard, reads the form's label and input texts, and stops with a toast at the first unfilled
 * value. It then sets pax totals on the activity, builds a string map of the booking, and shows a
 * progress dialog that both the success and error callbacks hide again. The activity's mTour must
 * be set beforehand, since it is dereferenced with !!.
 */
package com.renronix.screens.home.experience

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.Response
import com.renronix.R
import com.renronix.networking.TourAPI
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import org.json.JSONObject
import timber.log.Timber
import java.util.HashMap

internal class SubmitBookingClickListener(private val activity: BookTourActivity) : View.OnClickListener {
    override fun onClick(v: View?) {

        Utils.hideKeyboard(activity)

        val date = activity.findViewById<TextView>(R.id.dateText).text.toString()
        var time = activity.findViewById<TextView>(R.id.timeText).text.toString()
        val packages = activity.findViewById<TextView>(R.id.packageText).text.toString()
        val childrenPax = activity.findViewById<TextView>(R.id.childrenText).text.toString()
        val notes = activity.findViewById<EditText>(R.id.mNoteEditText).text.toString()
        val name = activity.findViewById<EditText>(R.id.mNameEditText).text.toString()
        val email = activity.findViewById<EditText>(R.id.mEmailEditText).text.toString()
        val phone = activity.findViewById<EditText>(R.id.mPhoneEditText).text.toString()

        // Labels still holding their placeholder text mean nothing was picked. The package,
        // name, email and phone checks run whatever the time and children rows hold.
        if (date == "Choose tour date") {
            Utils.showToastWithStatus(activity, "Please choose tour date")
            return
        }
        else if (time == "Choose tour time") {
            // A hidden time row means the tour takes no time choice, so the placeholder is
            // replaced by "none" and sent.
            if (activity.findViewById<LinearLayout>(R.id.timeLayout).visibility == View.VISIBLE) {
                Utils.showToastWithStatus(activity, "Please choose tour time")
                return
            } else {
                time = "none"
            }
        }
        if (packages == "Choose package") {
            Utils.showToastWithStatus(activity, "Please choose package")
            return
        } else {
            // Children pax resets to 0 only when the children row still shows the placeholder and
            // columnCheck is false.
            if (childrenPax == "Choose package" && !activity.columnCheck) {
                activity.mChildPax = 0
            }
            if (activity.mTour!!.operator == "Taiko Center") {
                // For this operator the package label may also hold "Pick Pax", which counts as
                // unfilled.
                if (packages == "Pick Pax") {
                    Utils.showToastWithStatus(activity, "Please pick your pax")
                    return
                }
            }

            if (name.isEmpty()) {
                Utils.showToastWithStatus(activity, "Please enter your name")
                return
            }

            if (email.isEmpty()) {
                Utils.showToastWithStatus(activity, "Please enter your email")
                return
            }

            if (phone.isEmpty()) {
                Utils.showToastWithStatus(activity, "Please enter your phone number")
                return
            }
        }

        // For example, 2 adults and 1 child give mTotalPax 3, while the map sends the adult and
        // child counts separately.
        activity.mTotalPax = activity.mAdultPax + activity.mChildPax

        val map = HashMap<String, String>()
        map["tour_id"] = activity.mTour!!.id.toString()
        map["date"] = date
        map["time"] = time
        map["pax"] = activity.mAdultPax.toString()
        map["children_pax"] = activity.mChildPax.toString()
        // Drop the leading currency sign
        map["total_price"] = StringBuilder(activity.findViewById<TextView>(R.id.priceText).text.toString()).deleteCharAt(0).toString()
        map["notes"] = notes
        map["name"] = name
        map["email"] = email
        map["phone"] = phone
        map["package"] = packages
        map["user_id"] = UserSettings.getUserId()

        activity.showProgressDialog("Submitting your booking...")
        val req = TourAPI.AddBooking(map,
            Response.Listener<JSONObject> {
                Timber.d("Value : $it")
                val status = it.optString("status", "")
                // The match ignores case, so "Error" and "error" both take the failure branch and
                // toast status_data, while any other status, including a missing one, counts as
                // success.
                if (status.toLowerCase().contains("error")) {
                    val statusData = it.optString("status_data", "")
                    Utils.showToastWithStatus(statusData)
                } else {
                    activity.showReservationSuccessPopUp()

                }
                activity.hideProgressDialog()
            }, Response.ErrorListener {
                Utils.showToastWithStatus("Unexpected error, please try again later")
                activity.hideProgressDialog()
            })

        req.start()
    }
}
