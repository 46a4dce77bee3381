/*
 * Runs the flow for adding a new accommodation. Creation prefetches the category list and opens
 * the location search screen. The picked place's id, name and coordinates come back through
 * onActivityResult, which shows the form and starts a reverse-geocode lookup for the address
 * fields. The type dialog sets mTypeString and mCategoryId from the cached categories, and the
 * submit button checks name, coordinate and type before addHotel posts the form. On success it
 * sends a report, logs analytics, opens the share and details screens and finishes the host
 * activity, so submit depends on a place being picked and a type being chosen first.
 */
package com.renronix.screens.me

import android.app.Activity
import android.app.Fragment
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.renronix.R
import com.renronix.models.Hotel
import com.renronix.models.Place
import com.renronix.models.UserPoint
import com.renronix.networking.CommonAPI
import com.renronix.networking.HotelAPI
import com.renronix.screens.HotelDetailsActivity
import com.renronix.screens.SearchLocationActivity
import com.renronix.screens.ShareReviewActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DeviceUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import java.util.Date
import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

/**
 * The fields below carry state between the picker result, the category request, the type dialog
 * and submit, and each is filled by a separate asynchronous callback.
 */
class AddHotelFragment : Fragment() {

    /**
     * Kept so hideProgressDialog can dismiss the dialog opened by showSubmittingDialog; null while
     * no dialog is up.
     */
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Holds the picked place name, and whether it is valid decides which branch onActivityResult
     * takes.
     */
    private var mAddressString: String? = null
    /**
     * mCountry, mCity, mPostalCode and mstate are filled by fetchFormattedAddress and only shown
     * in the read-only fields; addHotel does not send them.
     */
    private var mCountry: String? = null
    private var mCity: String? = null
    private var mCategoryId: String? = null
    /**
     * Holds "lat,lng" with six decimals, stays null until a place is picked, and is checked by
     * submit and by the fallback branch of onActivityResult.
     */
    private var mCoordinateString: String? = null
    private var formattedAddress: String? = null
    private var mPostalCode: String? = null
    private var mstate: String? = null
    private var stAddress1: String? = null
    /**
     * Display names rebuilt from mHotelCategoryArray each time the dialog opens, in the same
     * order, so a dialog index maps straight back to a category.
     */
    private val mHotelTypeArray = ArrayList<String>()
    /**
     * Cached categories from fetchTypeList; an empty list means they are not loaded yet.
     */
    private val mHotelCategoryArray = ArrayList<Category>()
    private var mTypeString: String? = null
    private var mPlaceId: String? = null
    /**
     * Never changes, so onDestroy always reports this value.
     */
    private val mProcessState = AnalyticsUtils.PROCESS_CANCELED

    /**
     * The prefetch passes isFirstLoad = true so a successful response only fills the cache and
     * opens no dialog. The picker is launched right away, so the form stays hidden until its
     * result arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fetchTypeList(true)
        openSearchLocationActivity()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_hotel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<Toolbar>(R.id.toolbar).setTitle("Add New Accommodation")
        this.view!!.findViewById<Toolbar>(R.id.toolbar).navigationIcon = ContextCompat.getDrawable(activity!!, R.drawable.ic_action_back)

        this.view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@AddHotelFragment.onBackPressed()
            }
        })
        // The form stays hidden until a picker result with a place name reveals it in
        // onActivityResult.
        this.view!!.findViewById<ScrollView>(R.id.layout).visibility = View.GONE
        if (StringUtils.isValid(mAddressString)) {
            Utils.hideKeyboard(activity)
        }
        if (StringUtils.isValid(mTypeString))
            this.view!!.findViewById<TextView>(R.id.typeTextView).text = mTypeString

        this.view!!.findViewById<LinearLayout>(R.id.buildingLayout).visibility = View.GONE

        // Address fields start read-only, and only the street field is enabled after a successful
        // pick.
        this.view!!.findViewById<EditText>(R.id.streetTextView).isEnabled = false
        this.view!!.findViewById<EditText>(R.id.postcodeTextView).isEnabled = false
        this.view!!.findViewById<EditText>(R.id.cityTextView).isEnabled = false
        this.view!!.findViewById<EditText>(R.id.stateTextView).isEnabled = false
        this.view!!.findViewById<EditText>(R.id.countryTextView).isEnabled = false

        pushOnClick()
    }

    private fun pushOnClick() {
        view!!.findViewById<TextView>(R.id.locationTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@AddHotelFragment.pushTextButton()
            }
        })

        view!!.findViewById<TextView>(R.id.typeTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@AddHotelFragment.pushTypeButton()
            }
        })

        view!!.findViewById<Button>(R.id.mSubmitButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@AddHotelFragment.pushSubmitButton()
            }
        })
    }

    /**
     * Indeterminate and not cancelable, so the user cannot dismiss it while the request runs; both
     * addHotel listeners close it.
     */
    private fun showSubmittingDialog(context: Context) {
        mProgressDialog = ProgressDialog.show(context, null,
                "Submitting new accomodation...", true, false)
    }

    /**
     * Can be called when no dialog exists, and it always clears the reference.
     */
    private fun hideProgressDialog() {
        if (mProgressDialog != null)
            if (mProgressDialog!!.isShowing)
                mProgressDialog!!.dismiss()
        mProgressDialog = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.itemId
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only picker results that carry data are handled here. A null intent or any other request
        // code falls to the else branch, which also leaves this screen when no place has been
        // picked yet. A non-OK result with data does nothing.
        if (requestCode == PLACE_PICKER_REQUEST && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                view!!.findViewById<Toolbar>(R.id.toolbar).title = "Accomodation Detail"
                view!!.findViewById<ScrollView>(R.id.layout).visibility = View.VISIBLE
                mPlaceId = data.getStringExtra("data_place_id")
                val hotelName = data.getStringExtra("data_place_name")
                val lat = data.getDoubleExtra("data_place_latitude", 0.0)
                val lng = data.getDoubleExtra("data_place_longitude", 0.0)
                // The name is stored both for the form and as the check that picks the branch
                // below.
                mAddressString = hotelName
                view!!.findViewById<EditText>(R.id.hotelNameTextView).setText(mAddressString)
                // Locale.US keeps a dot as decimal separator; lat 1.5 and lng -2.25 give
                // "1.500000,-2.250000".
                val latString = String.format(Locale.US, "%.6f", lat)
                val lngString = String.format(Locale.US, "%.6f", lng)
                mCoordinateString = latString + "," + lngString

                if (StringUtils.isValid(mAddressString)) {

                    // Sends the plain toString values rather than the six-decimal strings. The
                    // request is asynchronous, so its listener fills the postcode, city, state and
                    // country fields later.
                    fetchFormattedAddress(lat.toString(), lng.toString())

                    view!!.findViewById<TextView>(R.id.locationTextView).text = mCoordinateString
                    view!!.findViewById<EditText>(R.id.streetTextView).setText(stAddress1)

                    view!!.findViewById<EditText>(R.id.streetTextView).isEnabled = true
                    // Focus and a cursor at the end of the text let the user go straight on
                    // editing the street.
                    view!!.findViewById<EditText>(R.id.streetTextView).requestFocus()

                    if (stAddress1 != null) {
                        view!!.findViewById<EditText>(R.id.streetTextView).setSelection(stAddress1!!.length)
                    }

                } else {
                    // With no place name the address fields are cleared and locked, but the
                    // coordinate is still shown and kept.
                    view!!.findViewById<EditText>(R.id.streetTextView).setText(" Failed to detect address")
                    view!!.findViewById<TextView>(R.id.locationTextView).text = mCoordinateString
                    view!!.findViewById<EditText>(R.id.postcodeTextView).setText("")
                    view!!.findViewById<EditText>(R.id.cityTextView).setText("")
                    view!!.findViewById<EditText>(R.id.stateTextView).setText("")
                    view!!.findViewById<EditText>(R.id.countryTextView).setText("")

                    view!!.findViewById<EditText>(R.id.streetTextView).isEnabled = false
                    view!!.findViewById<EditText>(R.id.postcodeTextView).isEnabled = false
                    view!!.findViewById<EditText>(R.id.cityTextView).isEnabled = false
                    view!!.findViewById<EditText>(R.id.stateTextView).isEnabled = false
                    view!!.findViewById<EditText>(R.id.countryTextView).isEnabled = false
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
            if (mCoordinateString == null) onBackPressed()
        }
    }

    /**
     * Hides the keyboard, then starts the search screen for PLACE_PICKER_REQUEST. Play Services
     * exceptions are only printed, which leaves the screen as it was.
     */
    private fun openSearchLocationActivity() {
        Utils.hideKeyboard(activity)

        try {
            startActivityForResult(Intent(activity, SearchLocationActivity::class.java), PLACE_PICKER_REQUEST)

        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }

    }

    private fun pushTextButton() {
        openSearchLocationActivity()
    }


    /**
     * Reuses the cached list when there is one. Otherwise it refetches with isFirstLoad = false,
     * so the dialog opens once the response arrives.
     */
    private fun pushTypeButton() {
        Utils.hideKeyboard(activity)

        if (mHotelCategoryArray.size != 0) {
            openTypeList(mHotelCategoryArray)
        } else {
            fetchTypeList(false)
        }
    }


    /**
     * Checks run in order: name, coordinate, type. The first one that fails shows a toast and
     * stops. The trims strip spaces and control characters at both ends, and street may end up
     * empty.
     */
    fun pushSubmitButton() {

        val hotelName = view!!.findViewById<EditText>(R.id.hotelNameTextView).text.toString().trim { it <= ' ' }
        val street = view!!.findViewById<EditText>(R.id.streetTextView).text.toString().trim { it <= ' ' }

        if (!StringUtils.isValid(hotelName)) {
            Utils.showToastWithStatus(activity, "Please fill accomodation's name")
        } else if (!StringUtils.isValid(mCoordinateString)) {
            Utils.showToastWithStatus(activity, "Please select accomodation's location")
        } else if (!StringUtils.isValid(mTypeString)) {
            Utils.showToastWithStatus(activity, "Please select type")

        } else {
            Utils.hideKeyboard(activity)
            // The dialog goes up before the request, and both response listeners take it down.
            showSubmittingDialog(activity!!)
            val userID = UserSettings.getUserId()

            // The cast needs mPlaceId to be a non-null String, which the picker result sets. A
            // null mCategoryId is left out of the params by addHotel.
            addHotel(userID, mPlaceId as String, hotelName, mCoordinateString, mCategoryId, street)

        }
    }

    /**
     * A missing "array" key, a bad item or a network failure all end in the same network-error
     * toast.
     */
    private fun fetchTypeList(isFirstLoad: Boolean) {
        val request = HotelAPI.HotelCategory(Response.Listener { response ->
            try {
                val jsCategories = response.getJSONArray("array")
                if (jsCategories != null) {
                    val categoryCount = jsCategories.length()
                    // The cached list is replaced by each response. pushTypeButton refetches only
                    // while the list is empty.
                    mHotelCategoryArray.clear()
                    for (i in 0 until categoryCount) {
                        val category = jsCategories.getJSONObject(i)
                        val name = category.getString("name")
                        val id = category.getString("id")
                        val item = Category(name, id)
                        mHotelCategoryArray.add(item)
                    }
                    // An empty response leaves the cache empty and opens no dialog, so the next
                    // tap refetches.
                    if (mHotelCategoryArray.size != 0) {
                        Timber.d("Success getting categories: %s", mHotelCategoryArray)
                        if (isFirstLoad) {
                            return@Listener
                        }
                        openTypeList(mHotelCategoryArray)
                    }
                }
            } catch (e: Exception) {
                Utils.showToastWithStatus(activity, "Network error, please try again.")
            }
        }, Response.ErrorListener { throwable ->
            Utils.showToastWithStatus(activity, "Network error, please try again.")
        })

        request.start()
    }

    //Category
    private inner class Category(val name: String, val id: String)

    /**
     * Callers pass mHotelCategoryArray, and the click handler also indexes that list, so the two
     * must stay the same list for the index to match.
     */
    private fun openTypeList(hotelCategoryArray: ArrayList<Category>) {

        mHotelTypeArray.clear()

        for (category in hotelCategoryArray) {
            mHotelTypeArray.add(category.name)
        }

        if (mHotelTypeArray.size != 0) {

            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle("Select Type")

            val types = mHotelTypeArray.toTypedArray<CharSequence>()

            // which is the tapped row index; the name and id stored here are what submit checks
            // and sends.
            builder.setItems(types) { dialog, which ->

                mTypeString = mHotelCategoryArray[which].name
                mCategoryId = mHotelCategoryArray[which].id
                view!!.findViewById<TextView>(R.id.typeTextView).text = mTypeString
            }
            builder.show()
        }
    }

    /**
     * category_ids and coordinate are added only when non-null, while user_id, place_id, name and
     * street are always sent.
     */
    private fun addHotel(userID: String, placeId: String, name: String, coordinate: String?, category: String?, street: String) {
        val params = HashMap<String, String>()
        params["user_id"] = userID
        params["place_id"] = placeId
        params["name"] = name
        if (category != null) {
            params["category_ids"] = category
        }
        if (coordinate != null) {
            params["coordinate"] = coordinate
        }

        params["street"] = street

        val request = HotelAPI.AddNewHotel(params, Response.Listener { response ->
            hideProgressDialog()
            // Missing keys become "", which fails the success check below.
            val status = response.optString("status", "")
            val message = response.optString("message", "")
            // Only a "success" status whose message contains "place added" and that carries an
            // "item" object moves on. Any other response closes the dialog and shows an error
            // toast.
            val newHotelJSON = if (status.equals("success", ignoreCase = true) && message.contains("place added")) response.optJSONObject("item") else null
            if (newHotelJSON != null) {
                // The user-points object is read from the same response and supplies the level-up
                // flag passed to the details screen.
                val userPointJSON = response.optJSONObject("user_points")
                val up = UserPoint(userPointJSON)
                val hotel = Hotel(newHotelJSON)
                sendReport(hotel)
                AnalyticsUtils.logPlaceAdded(Place(hotel, ""), "User")
                AnalyticsUtils.logPlaceAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, "hotel")
                // Needs the fragment's context to be an Activity, since it is cast directly.
                ShareReviewActivity.openActivity(context as Activity, hotel.id.toString(), "new-hotel")

                // Finishing the host activity after opening the details screen keeps back
                // navigation from returning to the filled form.
                HotelDetailsActivity.open(activity, hotel, up.isLevelUp)
                activity!!.finish()
            } else {
                Utils.showToastWithStatus(activity, "Error adding accomodation, please try again.")
            }
        }, Response.ErrorListener { throwable ->
            hideProgressDialog()

            // Builds the toast text from the error type. Timeout and no-connection errors are
            // checked before NetworkError, because Volley's NoConnectionError is a NetworkError
            // subclass and would otherwise get the generic network text.
            var message = ""
            if (throwable is TimeoutError || throwable is NoConnectionError) {
                message = "No internet connection, please try again."
            } else if (throwable is ServerError) {
                try {
                    // A server error takes its text from the "description" field of a JSON body.
                    // Any failure to read or parse it leaves message empty, so the toast shows
                    // only the prefix plus whatever capitalizeFirstCharacter returns for "".
                    val data = throwable.networkResponse.data
                    // Decodes the body with the platform default charset.
                    val json = String(data)
                    val errorJson = JSONObject(json)
                    message = errorJson.getString("description")

                } catch (e: Exception) {
                    message = ""
                }

            } else if (throwable is NetworkError) {
                message = "Network error, please try again."
            } else {
                message = "Error, please try again."
            }

            Utils.showToastWithStatus(activity, "Error! " + StringUtils.capitalizeFirstCharacter(message))
            Timber.d("Error %s", throwable)
        })

        request.start()
    }

    /**
     * Errors are ignored, so on failure the address fields keep their current contents.
     */
    private fun fetchFormattedAddress(lat: String, lng: String) {
        val request = CommonAPI.GetFormattedAddress(lat, lng, Response.Listener { response ->

            formattedAddress = response.optString("formatted_address")
            mPostalCode = response.optString("postal_code")
            mstate = response.optString("state")
            mCountry = response.optString("country")
            mCity = response.optString("city")

            // The fields are stored first, so the values survive even when the response arrives
            // after the view has been destroyed; only the UI update is skipped.
            if (view == null) return@Listener
            view!!.findViewById<EditText>(R.id.postcodeTextView).setText(mPostalCode)
            view!!.findViewById<EditText>(R.id.stateTextView).setText(mstate)
            view!!.findViewById<EditText>(R.id.countryTextView).setText(mCountry)
            view!!.findViewById<EditText>(R.id.cityTextView).setText(mCity)


        }, Response.ErrorListener { })

        request.start()

    }

    /**
     * Pops the fragment back stack when it has entries, otherwise finishes the host activity.
     * Either way the stored source setting is cleared afterward.
     */
    fun onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack()
        } else {
            activity!!.finish()
        }
        UserSettings.setClearSourceFrom()
    }

    /**
     * Runs on every destroy, including after a successful add, and always reports mProcessState.
     */
    override fun onDestroy() {
        super.onDestroy()
        AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, mProcessState)
    }

    /**
     * Builds a plain-text summary of the new place, the user and the device, then sends it without
     * waiting. Both listeners are empty, so success and failure look the same.
     */
    private fun sendReport(hotel: Hotel) {
        var messageContent = "\n"

        val userDisplayName = UserSettings.getDisplayName()
        messageContent += String.format("User name: %s\n", userDisplayName)

        val userID = UserSettings.getUserId()
        messageContent += String.format("User id: %s\n", userID)

        messageContent += String.format("Hotel id: %s\n", hotel.id)
        messageContent += String.format("Hotel name: %s\n", hotel.name)
        messageContent += String.format("Hotel adress: %s\n", hotel.formattedAddress)
        messageContent += String.format("Hotel coordinate: %s\n", hotel.coordinate.displayString)

        // The URL line is added only when buildShopURL returns a value.
        val url = ShareUtils.buildShopURL(hotel.slug, hotel.publicId)
        if (url != null) {
            messageContent += String.format("Hotel URL:\n%s\n", url)
        }

        val today = Date()

        // The app version and build number here are fixed literals, not read from the installed
        // package.
        messageContent += String.format("\nHalal Navi version: %s, build: %s\n", "3.2.0", 1)
        messageContent += String.format("Android version: %s\n", DeviceUtils.OS_VERSION)
        messageContent += String.format("Device model: %s, type: %s\n", DeviceUtils.MODEL, DeviceUtils.TYPE)
        messageContent += String.format("Date: %s", today.toString())


        val params = HashMap<String, String>()
        params["subject"] = "[RestaurantAdded] " + hotel.name
        params["content"] = messageContent
        params["recipient"] = "contact@vendor.example"

        val request = CommonAPI.SendReport(params, Response.Listener { }, Response.ErrorListener { })

        request.start()
    }

    companion object {


        /**
         * Matched in onActivityResult to tell the place picker's result apart from others.
         */
        private const val PLACE_PICKER_REQUEST = 1
    }

}
