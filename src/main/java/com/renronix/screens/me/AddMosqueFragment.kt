/*
 * Screen for adding a new mosque: it opens a place search as soon as it is created and keeps its
 * form hidden until a place comes back through onActivityResult. A picked place fills the name and
 * coordinate, starts an address lookup that fills the address fields when it replies, and starts a
 * nearby-mosque query that shows a duplicate warning dialog. The user then picks a type and
 * submits, and pushSubmitButton checks the name, coordinate and type before addMosque posts them.
 * On success it sends a report and logs analytics, opens the review-sharing and mosque details
 * screens, and finishes the host activity. State passes between these steps only through the
 * fragment's fields, so a submit works only after a place has been picked.
 */
package com.renronix.screens.me

import android.app.Activity
import android.app.Fragment
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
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
import com.renronix.adapters.GeneralListAdapter
import com.renronix.models.Mosque
import com.renronix.models.UserPoint
import com.renronix.networking.CommonAPI
import com.renronix.networking.MosqueAPI
import com.renronix.screens.MosqueDetailsActivity
import com.renronix.screens.SearchLocationActivity
import com.renronix.screens.ShareReviewActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DeviceUtils
import com.renronix.utils.DisplayUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

class AddMosqueFragment : Fragment() {

    /**
     * A val holding the canceled constant, so onDestroy always logs that same state, even after a
     * successful add.
     */
    private val mProcessState = AnalyticsUtils.PROCESS_CANCELED


    /**
     * Set from the picked place's extras and required (non-null) when submitting.
     */
    private var mPlaceId: String? = null
    private var mAddressString: String? = null
    /**
     * Holds "lat,lng" with six decimals. It is checked in submit validation, and its null state
     * tells onActivityResult whether a place was ever picked.
     */
    private var mCoordinateString: String? = null
    /**
     * These address parts are filled only by the fetchFormattedAddress reply and copied into the
     * read-only address fields.
     */
    private var mStreet: String? = null
    private var mBuilding: String? = null
    private var mPostalCode:String? = null
    private var mstate:String? = null
    private var mCountry:String? = null
    private var mCity:String? = null

    private var mGenreString: String? = null
    /**
     * Holds the chosen label exactly as shown in the type dialog; pushSubmitButton converts it to
     * the request form.
     */
    private var mTypeString: String? = null
    private var mMosqueTypeArray: ArrayList<String>? = null
    /**
     * The adapter is built on this same list, so clearing it and adding to it, then calling
     * notifyDataSetChanged, is how the duplicate dialog's list is refreshed.
     */
    private val mMosques = ArrayList<Any>()
    private var mAdapter: GeneralListAdapter? = null


    private var stAddress1: String? = null
    private var formattedAddress: String? = null

    /**
     * Shown while addMosque runs; hideProgressDialog is the only place it is closed.
     */
    private var mProgressDialog: ProgressDialog? = null

    /**
     * The search is launched before any view exists, so its result always arrives after
     * onViewCreated has hidden the form.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        openSearchLocationActivity()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_mosque, container, false)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).title = "Add New Mosque"
        // Uses activity!!, so this needs the fragment attached, which holds during onViewCreated.
        view.findViewById<Toolbar>(R.id.toolbar).navigationIcon = ContextCompat.getDrawable(this.activity!!, R.drawable.ic_action_back)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }


        // The form stays hidden until onActivityResult receives a picked place and makes it
        // visible.
        val mainLayout = view.findViewById<ScrollView>(R.id.layout)
        mainLayout.visibility = View.GONE

        if (StringUtils.isValid(mAddressString)) {
            Utils.hideKeyboard(activity)
        }


        if (StringUtils.isValid(mGenreString)) {
            val mGenreTextView = view.findViewById<TextView>(R.id.mGenreTextView)
            mGenreTextView.text = mGenreString
        }

        val buildingLayout = view.findViewById<LinearLayout>(R.id.buildingLayout)
        buildingLayout.visibility = View.VISIBLE

        // All address fields start read-only; only a picked place with a usable name re-enables
        // street and building.
        val streetTextView = view.findViewById<EditText>(R.id.streetTextView)
        streetTextView.isEnabled = false

        val buildingTextView = view.findViewById<EditText>(R.id.buildingTextView)
        buildingTextView.isEnabled = false

        val postcodeTextView = view.findViewById<EditText>(R.id.postcodeTextView)
        postcodeTextView.isEnabled = false

        val cityTextView = view.findViewById<EditText>(R.id.cityTextView)
        cityTextView.isEnabled = false

        val stateTextView = view.findViewById<EditText>(R.id.stateTextView)
        stateTextView.isEnabled = false

        val countryTextView = view.findViewById<EditText>(R.id.countryTextView)
        countryTextView.isEnabled = false

        // Built here so the duplicate dialog can reuse one adapter over mMosques on each query.
        mAdapter = GeneralListAdapter(activity, mMosques, null)

        // pushOnClick reads view!!, so it must run after the view is created, which is why it is
        // called here.
        pushOnClick()

    }

    private fun pushOnClick() {

        // Tapping the location text reopens the place search, so the user can pick a different
        // place later.
        view!!.findViewById<TextView>(R.id.locationTextView).setOnClickListener { pushTextButton() }
        view!!.findViewById<TextView>(R.id.mGenreTextView).setOnClickListener { pushTypeButton() }
        view!!.findViewById<Button>(R.id.mSubmitButton).setOnClickListener { pushSubmitButton() }
    }

    private fun showSubmittingDialog(context: Context) {
        // Indeterminate and not cancelable, so the user cannot dismiss it while the request is
        // pending.
        mProgressDialog = ProgressDialog.show(context, null, "Submitting new mosque...", true, false)
    }

    /**
     * Handles being called with no dialog or a dialog already closed, and always drops the
     * reference.
     */
    private fun hideProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog!!.isShowing)
                mProgressDialog!!.dismiss()
        }
        mProgressDialog = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {

        }

        return super.onOptionsItemSelected(item)
    }

    private fun disable(ll: LinearLayout, enable: Boolean) {
        for (i in 0 until ll.childCount) {
            val child = ll.getChildAt(i)

            child.isEnabled = enable
            if (child is ViewGroup) {
                // Only the direct children of a nested group are toggled
                for (j in 0 until child.childCount) {
                    child.getChildAt(j).isEnabled = enable
                }
            }
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null result, which includes the user leaving the search without picking, or any other
        // request code, closes this screen through onBackPressed when no place has been picked
        // yet. Non-null data with a result other than RESULT_OK leaves the form hidden and the
        // screen open.
        if (requestCode == PLACE_PICKER_REQUEST && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                view!!.findViewById<Toolbar>(R.id.toolbar).title = "Mosque Detail"

                val mainLayout = view!!.findViewById<ScrollView>(R.id.layout)
                mainLayout.visibility = View.VISIBLE

                // Missing latitude or longitude extras fall back to 0.0.
                mPlaceId = data.getStringExtra("data_place_id")
                val name = data.getStringExtra("data_place_name")
                val lat = data.getDoubleExtra("data_place_latitude", 0.0)
                val lng = data.getDoubleExtra("data_place_longitude", 0.0)
                mAddressString = name
                view!!.findViewById<EditText>(R.id.mosqueNameTextView).setText(mAddressString)

                // Locale.US keeps a dot as the decimal separator, so the comma join stays
                // unambiguous. For example, 3.139 and 101.6869 give "3.139000,101.686900"; a
                // comma-decimal locale would give "3,139000,101,686900".
                val latitude = String.format(Locale.US, "%.6f", lat)
                val longitude = String.format(Locale.US, "%.6f", lng)
                mCoordinateString = "$latitude,$longitude"
                if (StringUtils.isValid(mAddressString)) {

                    // Passes the raw Double strings, not the six-decimal ones. The lookup is
                    // asynchronous, so its reply overwrites the street and building text set just
                    // below.
                    fetchFormattedAddress(lat.toString(), lng.toString())

                    val locationTextView = view!!.findViewById<TextView>(R.id.locationTextView)
                    locationTextView.text = mCoordinateString


                    view!!.findViewById<EditText>(R.id.streetTextView).setText(stAddress1)
                    view!!.findViewById<EditText>(R.id.streetTextView).isEnabled = true
                    view!!.findViewById<EditText>(R.id.streetTextView).requestFocus()

                    view!!.findViewById<EditText>(R.id.buildingTextView).isEnabled = true
                    // Focus is requested for street and then building, so the building field ends
                    // up focused.
                    view!!.findViewById<EditText>(R.id.buildingTextView).requestFocus()


                    val content = stAddress1
                    if (content != null) { view!!.findViewById<EditText>(R.id.streetTextView).setSelection(content.length)
                    }
                    val coordinate = mCoordinateString
                    // The duplicate check runs only on this path, where the picked place has a
                    // usable name.
                    if (coordinate != null) { openPossibleDuplicateDialog(coordinate)

                    }
                } else {


                    // With no usable name, placeholder texts go into street and building, the
                    // other address fields are cleared, and all of them are locked.
                    view!!.findViewById<EditText>(R.id.streetTextView).setText(" Failed to detect address")
                    view!!.findViewById<EditText>(R.id.buildingTextView).setText(" Failed to detect building")


                    val locationTextView = view!!.findViewById<TextView>(R.id.locationTextView)
                    locationTextView.text = mCoordinateString


                    view!!.findViewById<EditText>(R.id.postcodeTextView).setText("")

                    view!!.findViewById<EditText>(R.id.cityTextView).setText("")

                    view!!.findViewById<EditText>(R.id.stateTextView).setText("")

                    view!!.findViewById<EditText>(R.id.countryTextView).setText("")


                    view!!.findViewById<EditText>(R.id.streetTextView).isEnabled = false
                    view!!.findViewById<EditText>(R.id.buildingTextView).isEnabled = false
                    view!!.findViewById<EditText>(R.id.postcodeTextView).isEnabled = false
                    view!!.findViewById<EditText>(R.id.cityTextView).isEnabled = false
                    view!!.findViewById<EditText>(R.id.stateTextView).isEnabled = false
                    view!!.findViewById<EditText>(R.id.countryTextView).isEnabled = false


                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
            // Closing here happens only before any place was ever picked; cancelling a later
            // re-pick keeps the current form.
            if (mCoordinateString == null) onBackPressed()
        }
    }

    private fun openPossibleDuplicateDialog(coordinate: String) {
        mMosques.clear()

        // The numeric arguments are passed through unchanged; the reply's "mosques" array fills
        // the shared list.
        MosqueAPI.NearbyMosque(coordinate, 1, 5, 100,
                Response.Listener { response ->
                    if (activity == null) return@Listener
                    val jsonArray = response.optJSONArray("mosques")
                    if (jsonArray != null) {
                        val length = jsonArray.length()
                        // Entries that are not JSON objects are skipped, so the list can hold
                        // fewer items than the array.
                        for (i in 0 until length) {
                            val json = jsonArray.optJSONObject(i)
                            if (json != null) {
                                val mosque = Mosque(json)
                                mMosques.add(mosque)
                            }
                        }

                        if (mAdapter != null) {
                            mAdapter!!.notifyDataSetChanged()
                        }

                        val builder = AlertDialog.Builder(activity)
                        val inflater = activity!!.layoutInflater
                        val dialogView = inflater.inflate(R.layout.dialog_possible_duplicate, null)
                        val closeButton = dialogView.findViewById<LinearLayout>(R.id.button_close)
                        val addButton = dialogView.findViewById<Button>(R.id.button_add_anyway)

                        val description = dialogView.findViewById<TextView>(R.id.description)
                        description.text = "To prevent duplicated entry, please ensure this mosque is not listed below."

                        val duplicateListView = dialogView.findViewById(R.id.list_view) as ListView
                        duplicateListView.adapter = mAdapter
                        // Rows are sized at 64dp each when fewer than three come back, for example
                        // 2 mosques give 128dp. With three or more, the layout's own height is
                        // kept.
                        if (mMosques.size < 3) {
                            val dp = 64 * mMosques.size
                            val layoutParams = duplicateListView.layoutParams
                            layoutParams.height = DisplayUtils.dpToPx(activity, dp)
                            duplicateListView.layoutParams = layoutParams
                        }

                        builder.setView(dialogView)
                        val alertDialog = builder.create()
                        // A transparent window background lets the inflated layout's own
                        // background show.
                        if (alertDialog.window != null) {
                            alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        }
                        // Both buttons only dismiss the dialog. Either way the user stays on the
                        // form, and nothing is submitted from here.
                        closeButton.setOnClickListener { alertDialog.dismiss() }
                        addButton.setOnClickListener { alertDialog.dismiss() }
                        // The dialog is built each time but shown only when at least one nearby
                        // mosque came back.
                        if (!mMosques.isEmpty()) {
                            alertDialog.show()
                        }
                    }
                },
                Response.ErrorListener { })
                .start()
    }

    private fun openSearchLocationActivity() {
        Utils.hideKeyboard(activity)

        // Both catch blocks only print the stack trace, so a failure here leaves the form hidden
        // with no message.
        try {
            startActivityForResult(Intent(activity, SearchLocationActivity::class.java),
                    PLACE_PICKER_REQUEST)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }

    }

    private fun pushTextButton() {
        openSearchLocationActivity()
    }

    private fun pushTypeButton() {
        // The list is rebuilt on every open, and the dialog's which index reads back from this
        // same list.
        mMosqueTypeArray = ArrayList(listOf("Mosque","Musalla","Public Space","Private Space"))

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Select Type")

        val typeItems = mMosqueTypeArray!!.toTypedArray()
        // Choosing a row stores the label and shows it in the type field; dismissing the dialog
        // keeps the previous choice.
        builder.setItems(typeItems) { dialog, which ->
            mTypeString = mMosqueTypeArray!![which]
            val mGenreTextView = view!!.findViewById<TextView>(R.id.mGenreTextView)
            mGenreTextView.text = mTypeString


        }

        val selectsetting = builder.create()
        selectsetting.show()

    }

    fun pushSubmitButton() {

        val nameTextView = view!!.findViewById<EditText>(R.id.mosqueNameTextView)
        // The predicate trims spaces and all control characters from both ends.
        val name = nameTextView.text.toString().trim { it <= ' ' }

        val streetTextView = view!!.findViewById<EditText>(R.id.streetTextView)
        val street = streetTextView.text.toString().trim { it <= ' ' }

        val buildingTextView = view!!.findViewById<EditText>(R.id.buildingTextView)
        val building = buildingTextView.text.toString().trim { it <= ' ' }

        // Checks run in order name, coordinate, type, and only the first failure shows a toast;
        // nothing is sent unless all three pass.
        if (!StringUtils.isValid(name)) {
            Utils.showToastWithStatus(activity, "Please fill mosque's name")
        } else if (!StringUtils.isValid(mCoordinateString)) {
            Utils.showToastWithStatus(activity, "Please select mosque's location")
        } else if (!StringUtils.isValid(mTypeString)) {
            Utils.showToastWithStatus(activity, "Please select type")
        } else {
            Utils.hideKeyboard(activity)
            showSubmittingDialog(activity!!)
            // Maps the label to the request value. For example, "Public Space" becomes "public
            // space" and then "public_space", while "Mosque" becomes "mosque".
            var type = mTypeString!!.toLowerCase()
            if (type == "public space") {
                type = "public_space"
            }
            if (type == "private space") {
                type = "private_space"
            }
            // The place id comes from the last picked place; street and building are sent as
            // trimmed, even when empty.
            addMosque(UserSettings.getUserId(), mPlaceId!!, name, mCoordinateString, type, street, building)


        }
    }


    private fun fetchFormattedAddress(lat: String, lng: String){

        CommonAPI.GetFormattedAddress(lat, lng,


                Response.Listener { response ->
                    this.formattedAddress = response.optString("formatted_address")
                    this.mPostalCode = response.optString("postal_code")
                    this.mstate = response.optString("state")
                    this.mCountry = response.optString("country")
                    this.mCity = response.optString("city")
                    this.mStreet =  response.optString("street", "")
                    this.mBuilding = response.optString("building", "")

                    if (view == null) return@Listener

                    view!!.findViewById<EditText>(R.id.postcodeTextView).setText(mPostalCode)
                    view!!.findViewById<EditText>(R.id.stateTextView).setText(mstate)
                    view!!.findViewById<EditText>(R.id.countryTextView).setText(mCountry)
                    view!!.findViewById<EditText>(R.id.cityTextView).setText(mCity)
                    view!!.findViewById<EditText>(R.id.streetTextView).setText(mStreet)
                    view!!.findViewById<EditText>(R.id.buildingTextView).setText(mBuilding)



                },
                Response.ErrorListener { })
                .start()
    }

    private fun addMosque(userID: String, placeId: String, name: String,
                          coordinate: String?, type: String?,street: String, building: String) {
        // Both "id" and "user_id" carry the user id. Type and coordinate are left out when null,
        // while street and building are always sent.
        val params = HashMap<String, String>()
        params["id"] = userID
        params["user_id"] = userID
        params["place_id"] = placeId
        params["name"] = name
        if (type != null) {
            params["type"] = type
        }
        params["street"] = street
        params["building"] = building
        if (coordinate != null) {
            params["coordinate"] = coordinate
        }

        MosqueAPI.AddNewMosque(params,
                Response.Listener { response ->
                    hideProgressDialog()

                    // Missing keys default to empty strings, which fail the success test below.
                    val code = response.optString("code", "")
                    val status = response.optString("status", "")
                    // Only a code of "200" whose status contains "Mosque added" counts as success,
                    // and only then is the "mosque" object read. An id of -1 means no usable
                    // mosque came back, even when the server reported success. Any other reply
                    // closes the progress dialog and shows an error toast.
                    val newMosque = if (code.equals("200", ignoreCase = true) && status.contains("Mosque added")) Mosque(response.optJSONObject("mosque")) else null
                    if (newMosque != null && newMosque.id != -1) {
                        Timber.d("Success, new mosque added! $newMosque")
                        val userPointJson = response.optJSONObject("user_points")
                        // The level-up flag from the user points object is passed on to the
                        // details screen.
                        val userPoint = UserPoint(userPointJson)

                        // The report and analytics run before navigation, because finish() below
                        // closes the host activity.
                        sendReport(newMosque)

                        AnalyticsUtils.logMosqueAdded(newMosque, "User")
                        AnalyticsUtils.logMosqueAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, AnalyticsUtils.PROCESS_SUCCEEDED)
                        // Opens the review-sharing screen and then the details screen, casting the
                        // context to Activity.
                        ShareReviewActivity.openActivity(getContext() as Activity, newMosque.id.toString(), "new-mosque")
                        MosqueDetailsActivity.open(activity, newMosque, userPoint.isLevelUp)
                        activity!!.finish()
                    } else {
                        Utils.showToastWithStatus(activity, "Error adding mosque, please try again.")
                    }
                },
                Response.ErrorListener { error ->
                    hideProgressDialog()

                    var description: String? = ""
                    // The order of checks matters because in Volley NoConnectionError is a
                    // subclass of NetworkError. Checking it first gives the "No internet
                    // connection" text rather than the generic network message.
                    if (error is TimeoutError || error is NoConnectionError) {
                        description = "No internet connection, please try again."
                    } else {
                        if (error is ServerError) {
                            try {
                                val res = error.networkResponse
                                // Decodes the error body as UTF-8 JSON and reads "description". A
                                // missing response, a non-JSON body or a missing key all leave the
                                // description empty.
                                val response = JSONObject(String(res.data, Charsets.UTF_8))
                                description = response.getString("description")
                            } catch (e: Exception) {
                                description = ""
                            }

                        } else if (error is NetworkError) {
                            description = "Network error, please try again."
                        } else {
                            description = "Error, please try again."
                        }
                    }
                    // Logs the add process as stopped with an error. The toast then prefixes
                    // "Error! " to the capitalized description.
                    AnalyticsUtils.logMosqueAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, AnalyticsUtils.PROCESS_ERROR)
                    Utils.showToastWithStatus(activity, "Error! " + StringUtils.capitalizeFirstCharacter(description))

                    Timber.d("Error $error")
                })
                .start()
    }

    fun onBackPressed() {
        // Pops this fragment's back stack when it has entries, otherwise finishes the whole host
        // activity.
        if (fragmentManager!!.backStackEntryCount > 0) {
            fragmentManager!!.popBackStack()
        } else {
            activity!!.finish()
        }
        // Runs after either branch, so the source setting is cleared every time this screen is
        // left.
        UserSettings.setClearSourceFrom()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Logs the process stop with mProcessState on every destroy, whether or not a mosque was
        // added.
        AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, mProcessState)
    }

    private fun sendReport(mosque: Mosque) {
        // Builds a plain-text body: user details, then mosque details, then app and device
        // details.
        var description = ""
        val displayName = UserSettings.getDisplayName()
        description += "\n"
        description += String.format("User name: %s\n", displayName)
        description += String.format("User id: %s\n\n", UserSettings.getUserId())
        description += String.format("Mosque id: %s\n", mosque.id)
        description += String.format("Mosque name: %s\n", mosque.name)
        description += String.format("Mosque address: %s\n", mosque.formattedAddress)
        // The coordinate line is added only when the mosque has a coordinate, and the URL only
        // when the builder returns one.
        if (mosque.coordinate != null) {
            description += String.format("Mosque coordinate: %s\n\n", mosque.coordinate!!.displayString)
        }
        val mosqueURLString = ShareUtils.buildMosqueURL(mosque.slug, mosque.publicId)
        if (mosqueURLString != null) {
            description += String.format("Mosque URL:\n%s\n", mosqueURLString)
        }
        // The version and build are fixed values in this string, not read from the package.
        description += String.format("\nHalal Navi version: %s, build: %s\n", "3.3.0", 110)
        description += String.format("Android version: %s\n", DeviceUtils.OS_VERSION)
        description += String.format("Device model: %s, type: %s", DeviceUtils.MODEL, DeviceUtils.TYPE)


        // The subject is tagged so reports for new mosques can be told apart; the name is appended
        // as is.
        val subject = "[MosqueAdded] " + mosque.name
        val params = HashMap<String, String>()
        params["subject"] = subject
        params["content"] = description
        params["recipient"] = "reports@company.example"
        // The report is sent without waiting: both listeners ignore the result, so a failed report
        // does not affect the success flow.
        CommonAPI.SendReport(params,
                Response.Listener { response -> },
                Response.ErrorListener { error -> })
                .start()

    }


    companion object {


        /**
         * Request code shared by startActivityForResult and onActivityResult to recognise the
         * place search result.
         */
        private val PLACE_PICKER_REQUEST = 1
    }
}
