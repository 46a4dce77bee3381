/*
 * Lets a user add a new store. On creation it prefetches store categories and at once opens a
 * location search screen, and the form stays hidden until a place comes back. onActivityResult
 * fills in the store name and a six-decimal coordinate, then starts a reverse-geocoding request
 * whose reply later fills the postcode, city, state and country fields. Submitting checks name,
 * coordinate and type, posts the fields and, on success, sends a report, logs analytics, opens the
 * share and details screens and finishes the activity. All of these steps share state through the
 * fragment's fields.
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
import com.android.volley.VolleyError
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.renronix.R
import com.renronix.models.Market
import com.renronix.models.Place
import com.renronix.models.UserPoint
import com.renronix.networking.CommonAPI
import com.renronix.networking.MarketAPI
import com.renronix.screens.MarketDetailsActivity
import com.renronix.screens.SearchLocationActivity
import com.renronix.screens.ShareReviewActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DeviceUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

class AddMarketFragment : Fragment() {

    /**
     * Holds only the names, rebuilt from the category list each time the type dialog opens. Every
     * caller passes mMarketCategoryArray, so dialog index i matches mMarketCategoryArray[i].
     */
    private val mMarketTypeArray = ArrayList<String>()
    /**
     * Category cache filled by fetchTypeList. While it is empty, pushTypeButton fetches again
     * instead of opening the dialog.
     */
    private val mMarketCategoryArray = ArrayList<Category>()
    /**
     * Kept in a field so the addMarket callbacks can dismiss the dialog that pushSubmitButton
     * showed. It is null whenever no dialog is up.
     */
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Set together with mTypeString by the type dialog. The id is what addMarket sends as
     * category_ids, while the name is shown and checked before submitting.
     */
    private var mCategoryId: String? = null
    private var mTypeString: String? = null
    private var mAddressString: String? = null
    /**
     * Holds "lat,lng" with six decimals each, e.g. 35.6812 and 139.7671 become
     * "35.681200,139.767100". It stays null until a place is picked, and both submit validation
     * and the fallback branch of onActivityResult test it.
     */
    private var mCoordinateString: String? = null
    /**
     * Never reassigned, so onDestroy always logs this value.
     */
    private val mProcessState: String = AnalyticsUtils.PROCESS_CANCELED
    /**
     * Taken from the picker result and asserted non-null when the store is submitted.
     */
    private var mPlaceId: String? = null
    /**
     * This and the following fields hold the reverse-geocoding reply. Of them, only postcode,
     * state, country and city are written into the form.
     */
    private var formattedAddress: String? = null
    private var mPostalCode: String? = null
    private var stAddress1: String? = null
    private var mstate: String? = null
    private var mCountry: String? = null
    private var mCity: String? = null

    /**
     * Pairs a category's display name with the id that is sent to the server.
     */
    private inner class Category(val name: String, val id: String)

    /**
     * The category prefetch runs silently (isFirstLoad true), and the search screen opens before
     * the form is even shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fetchTypeList(true)
        openSearchLocationActivity()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_add_market, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // this.view is set once onCreateView has returned, so it is the same view as the
        // parameter.
        val toolbar = this.view!!.findViewById(R.id.toolbar) as Toolbar
        toolbar.title = "Add New Store"
        toolbar.navigationIcon = ContextCompat.getDrawable(activity!!, R.drawable.ic_action_back)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The form stays hidden until onActivityResult receives an OK result carrying a place.
        val scrollView = this.view!!.findViewById(R.id.layout) as ScrollView
        scrollView.visibility = View.GONE

        // mAddressString and mTypeString are null on first creation, so these branches only apply
        // when the view is rebuilt on the same fragment instance.
        if (StringUtils.isValid(mAddressString)) {
            Utils.hideKeyboard(activity)
        }


        if (StringUtils.isValid(mTypeString)) {
            val typeTextView = this.view!!.findViewById(R.id.typeTextView) as TextView
            typeTextView.text = mTypeString
        }

        // The building row is hidden and all address fields start disabled. Only the street field
        // is enabled later, and only when a named place arrives.
        val buildingLayout = this.view!!.findViewById(R.id.buildingLayout) as LinearLayout
        buildingLayout.visibility = View.GONE

        val streetTextView = this.view!!.findViewById(R.id.streetTextView) as EditText
        streetTextView.isEnabled = false
        val postcodeTextView = this.view!!.findViewById(R.id.postcodeTextView) as EditText
        postcodeTextView.isEnabled = false
        val cityTextView = this.view!!.findViewById(R.id.cityTextView) as EditText
        cityTextView.isEnabled = false
        val stateTextView = this.view!!.findViewById(R.id.stateTextView) as EditText
        stateTextView.isEnabled = false
        val countryTextView = this.view!!.findViewById(R.id.countryTextView) as EditText
        countryTextView.isEnabled = false

        pushOnClick()
    }

    /**
     * Wires up the three tap targets. Tapping the location text reopens the search screen so the
     * place can be changed.
     */
    private fun pushOnClick() {
        val locationTextView = view!!.findViewById(R.id.locationTextView) as TextView
        locationTextView.setOnClickListener { pushTextButton() }

        val typeTextView = view!!.findViewById(R.id.typeTextView) as TextView
        typeTextView.setOnClickListener { pushTypeButton() }

        val submitButton = view!!.findViewById(R.id.mSubmitButton) as Button
        submitButton.setOnClickListener { pushSubmitButton() }
    }


    /**
     * The dialog is indeterminate and not cancelable, so only hideProgressDialog, called from both
     * addMarket callbacks, removes it.
     */
    private fun showSubmittingDialog(context: Context) {
        mProgressDialog = ProgressDialog.show(context, null, "Submitting new store...", true, false)
    }

    /**
     * Does nothing when no dialog exists and clears the reference either way.
     */
    private fun hideProgressDialog() {
        mProgressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }

        mProgressDialog = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.itemId
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A different request code or a null intent (as when the picker is left without choosing)
        // closes the screen through onBackPressed when no place has been picked yet, popping the
        // back stack or finishing the activity. A non-OK result that still carries data falls
        // through and changes nothing.
        if (requestCode != PLACE_PICKER_REQUEST || data == null) {
            super.onActivityResult(requestCode, resultCode, data)
            if (mCoordinateString == null) onBackPressed()
            return
        }

        if (resultCode == Activity.RESULT_OK) {
            val toolbar = view!!.findViewById(R.id.toolbar) as Toolbar
            toolbar.title = "Store Detail"
            val scrollView = view!!.findViewById(R.id.layout) as ScrollView
            scrollView.visibility = View.VISIBLE
            // A missing latitude or longitude extra defaults to 0.0, which then formats as
            // "0.000000".
            mPlaceId = data.getStringExtra("data_place_id")
            var placeName = data.getStringExtra("data_place_name")
            val placeLatitude = data.getDoubleExtra("data_place_latitude", 0.0)
            val placeLongitude = data.getDoubleExtra("data_place_longitude", 0.0)
            mAddressString = placeName

            val marketNameTextView = view!!.findViewById(R.id.marketNameTextView) as TextView
            marketNameTextView.text = placeName

            // Locale.US keeps a period as the decimal separator, so the comma in "lat,lng" stays
            // the only comma. A German locale, for example, would turn 1.5 into "1,500000".
            val latitude = String.format(Locale.US, "%.6f", placeLatitude)
            val longitude = String.format(Locale.US, "%.6f", placeLongitude)
            mCoordinateString = "$latitude,$longitude"



            // Reverse geocoding starts only when the place has a name, and it gets the full
            // Double.toString precision, not the six-decimal form. The reply is asynchronous, so
            // postcode, city, state and country fill in after this method returns.
            if (StringUtils.isValid(placeName)) {
                fetchFormattedAddress(placeLatitude.toString(), placeLongitude.toString())

                //Set address textviews
                val locationTextView = view!!.findViewById(R.id.locationTextView) as TextView
                locationTextView.text = mCoordinateString
                val streetTextView = view!!.findViewById(R.id.streetTextView) as EditText
                streetTextView.setText(stAddress1)
                streetTextView.isEnabled = true
                streetTextView.requestFocus()
                stAddress1?.let { streetTextView.setSelection(it.length) }
            } else {
                val streetTextView = view!!.findViewById(R.id.streetTextView) as EditText
                streetTextView.setText(" Failed to detect address")
                val locationTextView = view!!.findViewById(R.id.locationTextView) as TextView
                locationTextView.text = mCoordinateString
                val postcodeTextView = view!!.findViewById(R.id.postcodeTextView) as EditText
                postcodeTextView.setText("")
                val cityTextView = view!!.findViewById(R.id.cityTextView) as EditText
                cityTextView.setText("")
                val stateTextView = view!!.findViewById(R.id.stateTextView) as EditText
                stateTextView.setText("")
                val countryTextView = view!!.findViewById(R.id.countryTextView) as EditText
                countryTextView.setText("")

                val streetEditText = view!!.findViewById(R.id.streetTextView) as EditText
                streetEditText.isEnabled = false
                val postcodeEditText = view!!.findViewById(R.id.postcodeTextView) as EditText
                postcodeEditText.isEnabled = false
                val cityEditText = view!!.findViewById(R.id.cityTextView) as EditText
                cityEditText.isEnabled = false
                val stateEditText = view!!.findViewById(R.id.stateTextView) as EditText
                stateEditText.isEnabled = false
                val countryEditText = view!!.findViewById(R.id.countryTextView) as EditText
                countryEditText.isEnabled = false
            }
        }


    }


    /**
     * Play services exceptions are printed and swallowed, so the current screen stays as it is.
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
     * Uses the cache when it is filled. Otherwise it fetches with isFirstLoad false, so the dialog
     * opens once the reply arrives.
     */
    private fun pushTypeButton() {
        Utils.hideKeyboard(activity)
        when {
            mMarketCategoryArray.size != 0 -> openTypeList(mMarketCategoryArray)
            else -> fetchTypeList(false)
        }
    }

    /**
     * Checks run in the order name, coordinate, type, and only the first missing value is
     * reported. Trimming with it <= ' ' strips control characters as well as spaces.
     */
    fun pushSubmitButton() {
        val name = (view!!.findViewById(R.id.marketNameTextView) as TextView).text.toString().trim { it <= ' ' }
        val street = (view!!.findViewById(R.id.streetTextView) as EditText).text.toString().trim { it <= ' ' }

        when {
            !StringUtils.isValid(name) -> Utils.showToastWithStatus(
                activity,
                "Please fill store's name"
            )
            !StringUtils.isValid(mCoordinateString) -> Utils.showToastWithStatus(
                activity,
                "Please select store's location"
            )
            !StringUtils.isValid(mTypeString) -> Utils.showToastWithStatus(
                activity,
                "Please select type"
            )
            else -> {
                Utils.hideKeyboard(activity)
                showSubmittingDialog(activity!!)

                // Only the name, the street as typed, the coordinate, the category id, the place
                // id and the user id are sent. Postcode, city, state and country are never posted.
                val userId = UserSettings.getUserId()
                val placeId = mPlaceId
                addMarket(userId, placeId!!, name, mCoordinateString, mCategoryId, street)
            }
        }


    }

    /**
     * Each entry of the reply's "array" needs string keys "name" and "id". Because the cache is
     * cleared first, a parse failure keeps the entries added so far: if the third entry lacks
     * "id", two remain, and the network toast is shown.
     */
    private fun fetchTypeList(isFirstLoad: Boolean) {
        MarketAPI.MarketCategory(object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                try {
                    // The cache is replaced by the server's list on each call.
                    val categoryArray = response.getJSONArray("array")
                    categoryArray?.let {
                        mMarketCategoryArray.clear()
                        for (i in 0 until it.length()) {
                            val category = it.getJSONObject(i)
                            val name = category.getString("name")
                            val id = category.getString("id")

                            val c = Category(name, id)
                            mMarketCategoryArray.add(c)
                        }

                        if (mMarketCategoryArray.size != 0) {
                            Timber.d("Success getting categories: %s", mMarketCategoryArray)
                            // On first load the list is only cached. A later tap comes back
                            // through pushTypeButton with false and opens the dialog here.
                            if (!isFirstLoad) {
                                openTypeList(mMarketCategoryArray)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    Utils.showToastWithStatus(activity, "Network error, please try again.")
                }

            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Utils.showToastWithStatus(activity, "Network error, please try again.")
            }
        }).start()
    }

    /**
     * Nothing is shown when the list is empty.
     */
    private fun openTypeList(marketCategoryArray: ArrayList<Category>) {
        mMarketTypeArray.clear()
        for (category in marketCategoryArray) {
            mMarketTypeArray.add(category.name)
        }

        if (mMarketTypeArray.size != 0) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Select Type")
            // Names were added in category order, so the tapped index i selects both the name and
            // the id from the same Category.
            builder.setItems(mMarketTypeArray.toTypedArray()) { di, i ->
                mTypeString = mMarketCategoryArray[i].name
                mCategoryId = mMarketCategoryArray[i].id

                val typeTextView = view!!.findViewById(R.id.typeTextView) as TextView
                typeTextView.text = mTypeString
            }
            builder.show()
        }
    }

    /**
     * Missing keys become empty strings through optString. If the fragment's view is gone when the
     * reply arrives, only the fields are updated, not the form. Errors are ignored, which leaves
     * the form as it was.
     */
    private fun fetchFormattedAddress(lat: String, lng: String) {
        val addressRequest =
            CommonAPI.GetFormattedAddress(lat, lng, object : Response.Listener<JSONObject> {
                override fun onResponse(formattedAddressRes: JSONObject) {
                    formattedAddress = formattedAddressRes.optString("formatted_address")
                    mPostalCode = formattedAddressRes.optString("postal_code")
                    mstate = formattedAddressRes.optString("state")
                    mCountry = formattedAddressRes.optString("country")
                    mCity = formattedAddressRes.optString("city")


                    val v = view ?: return
                    val postcodeTextView =
                        v.findViewById(R.id.postcodeTextView) as EditText
                    postcodeTextView.setText(mPostalCode)
                    val stateTextView = v.findViewById(R.id.stateTextView) as EditText
                    stateTextView.setText(mstate)
                    val countryTextView =
                        v.findViewById(R.id.countryTextView) as EditText
                    countryTextView.setText(mCountry)
                    val cityTextView = v.findViewById(R.id.cityTextView) as EditText
                    cityTextView.setText(mCity)
                }

            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                }
            })
        addressRequest.start()
    }

    /**
     * category_ids and coordinate are added only when they are non-null. name and street arrive
     * already trimmed by pushSubmitButton.
     */
    private fun addMarket(
        userID: String, placeId: String, name: String,
        coordinate: String?, category: String?, street: String
    ) {
        val map = HashMap<String, String>()
        map["user_id"] = userID
        map["place_id"] = placeId
        map["name"] = name

        category?.let {
            map["category_ids"] = it
        }

        coordinate?.let {
            map["coordinate"] = it
        }


        map["street"] = street


        val request = MarketAPI.AddNewMarket(map, object : Response.Listener<JSONObject> {
            override fun onResponse(json: JSONObject) {

                hideProgressDialog()

                val status = json.optString("status", "")
                val message = json.optString("message", "")
                // Only a case-insensitive "success" status whose message contains "place added"
                // and that carries an "item" object goes on; any other reply dismisses the
                // progress dialog and shows an error toast.
                val item = if (status.equals("success", true) && message.contains("place added")) json.optJSONObject("item") else null
                if (item != null) {
                    // optJSONObject gives null when "user_points" is missing, and that value is
                    // passed to UserPoint as it is.
                    val userPoints = json.optJSONObject("user_points")
                    val upd = UserPoint(userPoints)

                    val market = Market(item)

                    // Send report
                    sendReport(market)

                    AnalyticsUtils.logPlaceAdded(
                        Place(market, ""),
                        "User"
                    )
                    AnalyticsUtils.logPlaceAddProcess(
                        AnalyticsUtils.LOG_PROCESS_STOP,
                        "Supermarket"
                    )

                    // The share screen is started first and the details screen second. The host
                    // activity then finishes, so the form's activity is gone once they open.
                    ShareReviewActivity.openActivity(context as Activity, market.id.toString(), "new-store")
                    MarketDetailsActivity.open(activity, market, upd.isLevelUp)
                    activity!!.finish()
                } else {
                    Utils.showToastWithStatus(activity, "Error adding store, please try again.")
                }

            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {

                hideProgressDialog()

                // Timeouts and lost connections, server errors, other network errors and
                // everything else each map to a message. For a server error, the message comes
                // from the JSON body's "description". A body that isn't JSON, or has no
                // "description", leaves the message empty, so the toast reads just "Error! ".
                var errorMessage: String = ""
                if (error is TimeoutError || error is NoConnectionError) {
                    errorMessage = "No internet connection, please try again."
                } else if (error is ServerError) {

                    try {
                        val errorData = error.networkResponse.data
                        val errorJSONObject = JSONObject(String(errorData))
                        errorMessage = errorJSONObject.getString("description")
                    } catch (e: Exception) {
                        // Do nothing
                    }

                } else if (error is NetworkError) {
                    errorMessage = "Network error, please try again."
                } else {
                    errorMessage = "Error, please try again."
                }

                Utils.showToastWithStatus(
                    activity,
                    "Error! " + StringUtils.capitalizeFirstCharacter(errorMessage)
                )
                Timber.d("Error $error")
            }
        })

        request.start()
    }

    /**
     * Reached from the toolbar and from onActivityResult. It pops the fragment back stack when
     * there is one, otherwise finishes the activity, and calls UserSettings.setClearSourceFrom in
     * both cases.
     */
    fun onBackPressed() {
        if (fragmentManager!!.backStackEntryCount > 0) {
            fragmentManager!!.popBackStack()
        } else {
            activity!!.finish()
        }
        UserSettings.setClearSourceFrom()
    }

    /**
     * Logs the stop on every destroy, including after a successful add, always with the fixed
     * mProcessState.
     */
    override fun onDestroy() {
        super.onDestroy()
        AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, mProcessState)
    }

    /**
     * Builds a plain-text report with one "label: value" line per item and sends it with the
     * recipient and a subject made from the store name. The store URL line is added only when
     * buildMarketURL returns non-null. Both callbacks ignore the outcome, so the add flow goes on
     * whatever the report request does.
     */
    private fun sendReport(market: Market) {
        var content = "\n"
        content += String.format("User name: %s\n", UserSettings.getDisplayName())
        content += String.format("User id: %s\n\n", UserSettings.getUserId())
        content += String.format("Store id: %s\n", market.id)
        content += String.format("Store name: %s\n", market.name)
        content += String.format("Store address: %s\n", market.formattedAddress)
        content += String.format(
            "Store coordinate: %s\n\n",
            market.coordinate!!.getDisplayString()
        )
        val url = ShareUtils.buildMarketURL(market.slug, market.publicId)
        url?.let { content += String.format("Store URL:\n%s\n", it) }
        content += String.format(
            "\nHalal Navi version: %s, build: %s\n",
            "3.3.0",
            110
        )
        content += String.format("Android version: %s\n", DeviceUtils.OS_VERSION)
        content += String.format("Device model: %s, type: %s", DeviceUtils.MODEL, DeviceUtils.TYPE)

        val params = HashMap<String, String>()
        params["subject"] = "[StoreAdded] " + market.name
        params["content"] = content
        params["recipient"] = "contact@mail.example"

        val getRequest = CommonAPI.SendReport(
            params,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    // DO nothing
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                }
            })
        getRequest.start()
    }


    companion object {

        /**
         * Matched in onActivityResult to tell the search screen's result apart from other results.
         */
        private val PLACE_PICKER_REQUEST = 1
    }


}
