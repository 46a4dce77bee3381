/*
 * Drives a screen for adding a new restaurant, starting from a place chosen in a location search
 * that opens as soon as the fragment is created. The picker result fills the name, coordinate and
 * address fields, starts an asynchronous reverse-geocoding request and a nearby-shops lookup that
 * can show a possible-duplicate dialog. The country from geocoding decides which genre list the
 * genre field offers. Submit checks name, coordinate and genre, shows a blocking progress dialog
 * and posts the shop; on success it sends a report, logs analytics, opens follow-up screens chosen
 * by a stored source code and finishes the activity. The steps share state through the fields, so
 * a place must come back before a genre can be picked or the form submitted.
 */
package com.renronix.screens.me

import android.app.Activity
import android.app.Fragment
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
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
import com.renronix.events.ShopEvents
import com.renronix.models.Shop
import com.renronix.models.UserPoint
import com.renronix.networking.CommonAPI
import com.renronix.networking.ShopAPI
import com.renronix.screens.CelebrationActivity
import com.renronix.screens.SearchLocationActivity
import com.renronix.screens.ShareReviewActivity
import com.renronix.screens.post.CheckInPostActivity
import com.renronix.screens.post.ReviewPostActivity
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DeviceUtils
import com.renronix.utils.DisplayUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlin.text.Charsets

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import timber.log.Timber

/**
 * Extends the framework android.app.Fragment, so activity, view and fragmentManager are platform
 * getters; view is non-null only between onCreateView and onDestroyView, and every view!! access
 * assumes that window.
 */
class AddShopFragment : Fragment() {

    /**
     * Genre picked in the genre dialog; submission is refused while StringUtils.isValid rejects
     * it, and onViewCreated writes it back into its field when the view is rebuilt.
     */
    private var mGenreString: String? = null

    /**
     * Reused buffer for both genre requests: cleared before each request, filled in reply order,
     * then handed to openGenreList, whose click listener reads it by index.
     */
    private var mGenreArray:ArrayList<String> = ArrayList<String>()

    /**
     * Holds the picked place's name, not a street address; its validity decides which branch of
     * onActivityResult fills the form.
     */
    private var mAddressString:String? = null
    /**
     * Latitude and longitude at six decimals joined by a comma, e.g. 3.1415926 and 101.6869 give
     * "3.141593,101.686900". Null means no place has come back yet, which makes leaving the picker
     * close the screen.
     */
    private var mCoordinateString:String? = null
    /**
     * These address parts are set only by the reverse-geocoding reply. optString gives an empty
     * string for a missing key, so after a reply they are non-null.
     */
    private var formattedAddress:String? = null
    private var mPostalCode:String? = null
    private var mstate:String? = null
    private var mCountry:String? = null
    /**
     * Drives the genre button: null leaves it inert, exactly "Japan" selects the Japanese list,
     * and any other value, including the empty string set when geocoding fails, selects the
     * general list.
     */
    private var mCity:String? = null
    private var mStreet:String? = null
    /**
     * Read when a place is picked to prefill the street field; when it is non-null the cursor is
     * moved to its end.
     */
    private var stAddress1: String? = null

    private var mBuilding:String? = null

    /**
     * Built once over mShops, so clearing and refilling mShops and then calling
     * notifyDataSetChanged refreshes the duplicate dialog's list.
     */
    private var mAdapter: GeneralListAdapter? = null
    /**
     * Place id from the picker result, sent as place_id on submit; pushSubmitButton asserts it
     * non-null.
     */
    private var mPlaceId:String? = null

    /**
     * Logged when the fragment is destroyed, unless null. The submit error listener sets it to
     * PROCESS_ERROR; a successful add sets it to null, as that path logs its own stop event.
     */
    private var mProcessState:String? = AnalyticsUtils.PROCESS_CANCELED

    /**
     * Shop objects from the latest nearby lookup, backing mAdapter; cleared before each lookup so
     * results from an earlier pick do not remain.
     */
    private var mShops:ArrayList<Any> = ArrayList<Any>()
    /**
     * Non-null only while a submission is in flight; hideProgressDialog dismisses it and clears
     * it.
     */
    private var mProgressDialog:ProgressDialog? = null

    companion object {
        /**
         * Request code that ties onActivityResult to the search started by
         * openSearchLocationActivity.
         */
        private val PLACE_PICKER_REQUEST = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The search opens before any view exists, so the form stays hidden until a place comes
        // back; each new creation of the fragment opens it again.
        openSearchLocationActivity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_shop, container, false)
    }

    /**
     * Prepares the empty form: hides the scroll view until a place is picked, locks the address
     * fields so only picker and geocoding data fill them, and wires the click handlers.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<Toolbar>(R.id.toolbar).setTitle("Add New Restaurant")
        this.view!!.findViewById<Toolbar>(R.id.toolbar).navigationIcon = ContextCompat.getDrawable(activity, R.drawable.ic_action_back)
        this.view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        this.view!!.findViewById<ScrollView>(R.id.layout).visibility = View.GONE
        // Only true when the view is rebuilt after a place was already picked; that case hides the
        // keyboard and restores a chosen genre.
        if(StringUtils.isValid(mAddressString)) {
            Utils.hideKeyboard(activity)
        }
        if(StringUtils.isValid(mGenreString)){
            this.view!!.findViewById<TextView>(R.id.genreTextView).text = mGenreString
        }
        this.view!!.findViewById<LinearLayout>(R.id.buildingLayout).visibility = View.VISIBLE
        this.view!!.findViewById<EditText>(R.id.streetTextView).isEnabled = false
        this.view!!.findViewById<EditText>(R.id.buildingTextView).isEnabled = false
        this.view!!.findViewById<EditText>(R.id.postcodeTextView).isEnabled = false
        this.view!!.findViewById<EditText>(R.id.cityTextView).isEnabled = false
        this.view!!.findViewById<EditText>(R.id.stateTextView).isEnabled = false
        this.view!!.findViewById<EditText>(R.id.countryTextView).isEnabled = false
        // Needs the activity, so it is created here rather than at field initialisation; mShops is
        // usually still empty.
        mAdapter = GeneralListAdapter(activity, mShops, null)
        pushOnClick()

    }

    /**
     * The location field reopens the search, so a second pick overwrites the coordinate, address
     * and duplicate list.
     */
    private fun pushOnClick() {
        this.view!!.findViewById<TextView>(R.id.locationTextView).setOnClickListener {
            pushTextButton()
        }
        this.view!!.findViewById<TextView>(R.id.genreTextView).setOnClickListener {
            pushGenreButton()
        }
        this.view!!.findViewById<Button>(R.id.mSubmitButton).setOnClickListener {
            pushSubmitButton()
        }
    }

    private fun showSubmittingDialog(context: Context?) {
        // Indeterminate and non-cancelable, so the user cannot close it; only hideProgressDialog,
        // called from an addNewShop callback, removes it.
        mProgressDialog = ProgressDialog.show(context, null, "Submitting new restaurant...", true, false)
    }

    private fun hideProgressDialog() {
        // Checks isShowing first and always clears the field, so a second call does nothing.
        if (mProgressDialog != null && mProgressDialog!!.isShowing()) {
            mProgressDialog!!.dismiss()
        }
        mProgressDialog = null
    }

    /**
     * Sets the enabled flag on the layout's direct children and their direct children only; deeper
     * descendants keep their state. Passing true enables the views.
     */
    private fun disable(layout: LinearLayout, enable: Boolean) {
        val length:Int = layout.childCount
        for(i in 0 until length){
            val view = layout.getChildAt(i)
            view.isEnabled = enable
            if(view is ViewGroup){
                val childViewCount = view.childCount
                for(j in 0 until childViewCount){
                    val childView = view.getChildAt(j)
                    childView.isEnabled = enable
                }
            }
        }
    }

    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        // A different request code or a null intent goes to the else branch, which closes the
        // screen when no place has been picked yet.
        // A non-OK result with non-null data does nothing.
        if (requestCode == PLACE_PICKER_REQUEST && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful pick reveals the form and retitles the toolbar before the fields
                // are filled.
                view!!.findViewById<Toolbar>(R.id.toolbar).setTitle("Restaurant Detail")
                this.view!!.findViewById<ScrollView>(R.id.layout).visibility = View.VISIBLE
                mPlaceId = data!!.getStringExtra("data_place_id")
                val placeName = data!!.getStringExtra("data_place_name")
                // Missing extras fall back to 0.0, which still produces a coordinate string, e.g.
                // "0.000000,0.000000".
                val latitude = data!!.getDoubleExtra("data_place_latitude", 0.0)
                val longitude = data!!.getDoubleExtra("data_place_longitude", 0.0)
                mAddressString = placeName

                view!!.findViewById<EditText>(R.id.restaurantNameTextView).setText(mAddressString)
                // Locale.US keeps a dot as the decimal separator so the comma only separates
                // latitude from longitude; a comma-decimal locale would give "3,141593".
                val latString = String.format(Locale.US, "%.6f", latitude)
                val lngString = String.format(Locale.US, "%.6f", longitude)
                mCoordinateString = "$latString,$lngString"

                if(StringUtils.isValid(mAddressString)){
                    // Geocoding gets the unrounded Double.toString values and replies later; its
                    // listener then overwrites the street and building text set just below.
                    fetchFormattedAddress(latitude.toString(), longitude.toString())
                    this.view!!.findViewById<TextView>(R.id.locationTextView).text = mCoordinateString

                    this.view!!.findViewById<EditText>(R.id.streetTextView).setText(stAddress1)
                    this.view!!.findViewById<EditText>(R.id.streetTextView).isEnabled = true
                    this.view!!.findViewById<EditText>(R.id.streetTextView).requestFocus()
                    this.view!!.findViewById<EditText>(R.id.buildingTextView).isEnabled = true
                    // Focus is requested twice and ends on the building field, since that request
                    // comes last.
                    this.view!!.findViewById<EditText>(R.id.buildingTextView).requestFocus()
                    if(stAddress1 != null) this.view!!.findViewById<EditText>(R.id.streetTextView).setSelection(stAddress1!!.length)


                    // The duplicate check uses the rounded coordinate just assigned, so it is
                    // never null at this point.
                    if(mCoordinateString != null) openPossibleDuplicateDialog(mCoordinateString!!)
                }
                else{
                    // With no valid place name the fields show placeholders and stay disabled.
                    // Geocoding is not started, so mCountry keeps whatever an earlier pick set;
                    // with none, the genre button stays inert and submission cannot pass the genre
                    // check.
                    this.view!!.findViewById<EditText>(R.id.streetTextView).setText(" Failed to detect address")
                    this.view!!.findViewById<EditText>(R.id.buildingTextView).setText(" Failed to detect building")
                    this.view!!.findViewById<TextView>(R.id.locationTextView).text = mCoordinateString

                    this.view!!.findViewById<EditText>(R.id.postcodeTextView).setText("")
                    this.view!!.findViewById<EditText>(R.id.cityTextView).setText("")
                    this.view!!.findViewById<EditText>(R.id.countryTextView).setText("")

                    this.view!!.findViewById<EditText>(R.id.streetTextView).isEnabled = false
                    this.view!!.findViewById<EditText>(R.id.buildingTextView).isEnabled = false
                    this.view!!.findViewById<EditText>(R.id.postcodeTextView).isEnabled = false
                    this.view!!.findViewById<EditText>(R.id.cityTextView).isEnabled = false
                    this.view!!.findViewById<EditText>(R.id.stateTextView).isEnabled = false
                    this.view!!.findViewById<EditText>(R.id.countryTextView).isEnabled = false


                }

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
            // Leaving the picker without a usable result also closes this screen when no place
            // has been picked yet.
            if (mCoordinateString == null) onBackPressed()
        }
    }

    /**
     * Asks for shops near the coordinate and, if any come back, lists them so the user can compare
     * before submitting. Both dialog buttons only dismiss it; neither changes the form or blocks
     * submission.
     */
    private fun openPossibleDuplicateDialog(coordinate:String) {
        mShops.clear()
        ShopAPI.ShopNearby(coordinate,
                1,
                5,
                100,
                Response.Listener<JSONObject> { response ->
                    if (activity == null) return@Listener
                    // A reply without a "shops" array shows nothing and leaves the adapter
                    // untouched.
                    val feed = response!!.optJSONArray("shops")
                    if (feed != null) {
                        val length = feed.length()
                        for (i in 0..length - 1) {
                            val shopObject = feed.optJSONObject(i)
                            // Entries that are not JSON objects are skipped, so mShops may hold
                            // fewer items than the array.
                            if (shopObject != null) {
                                val shop = Shop(shopObject)
                                mShops.add(shop)
                            }
                        }
                        mAdapter?.notifyDataSetChanged()

                        val builder = AlertDialog.Builder(activity)
                        val inflater = activity.layoutInflater
                        val dialogView = inflater.inflate(R.layout.dialog_possible_duplicate, null)
                        val closeButton = dialogView.findViewById(R.id.button_close) as LinearLayout
                        val addAnywayButton = dialogView.findViewById(R.id.button_add_anyway) as Button
                        dialogView.findViewById<TextView>(R.id.description).text = "To prevent duplicated entry, please ensure this restaurant is not listed below."

                        val listView = dialogView.findViewById<ListView>(R.id.list_view)
                        listView.adapter = mAdapter

                        // Fewer than three shops shrink the list to 64dp per row, e.g. two shops
                        // give 128dp; three or more keep the layout's own height.
                        if(mShops.size < 3) {
                            val newHeightInDp = mShops.size * 64
                            val lp = listView.layoutParams
                            lp.height = DisplayUtils.dpToPx(activity, newHeightInDp)
                            listView.layoutParams = lp
                        }

                        builder.setView(dialogView)
                        val alertDialog = builder.create()

                        val window = alertDialog.window
                        if (window != null)
                            // Clears the default dialog background so only the inflated layout is
                            // drawn.
                            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                        closeButton.setOnClickListener {
                            alertDialog.dismiss()
                        }
                        addAnywayButton.setOnClickListener {
                            alertDialog.dismiss()
                        }

                        // An empty result still builds the dialog but never shows it.
                        if(mShops.isNotEmpty()){
                            alertDialog.show()
                        }
                    }
                },

                Response.ErrorListener {  }
        ).start()
    }

    /*SearchLocationActivity*/
    private fun openSearchLocationActivity() {
        // Called from onCreate and from the location field; the keyboard is hidden first so it
        // does not stay over the search screen.
        Utils.hideKeyboard(activity)
        try {
            val intent = Intent(activity, SearchLocationActivity::class.java)
            startActivityForResult(intent, PLACE_PICKER_REQUEST)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }
    }

    private fun pushTextButton(){
        openSearchLocationActivity()
    }
    private fun pushGenreButton(){
        Utils.hideKeyboard(activity)
        // Does nothing until geocoding has set mCountry; the comparison with "Japan" is exact and
        // case-sensitive.
        if(mCountry != null) {
            if (mCountry != "Japan") {
                fetchGenreList(false)
            } else fetchJapanGenreList(false)
        }
    }

    /**
     * Checks name, coordinate and genre in that order and toasts only the first one missing.
     * Trimming with it <= ' ' also drops control characters, so a name of only spaces and tabs
     * becomes empty and fails the first check. Street and building may be empty.
     */
    fun pushSubmitButton() {
        val name = this.view!!.findViewById<EditText>(R.id.restaurantNameTextView).text.toString().trim { it <= ' ' }
        val street = this.view!!.findViewById<EditText>(R.id.streetTextView).text.toString().trim { it <= ' ' }
        val building = this.view!!.findViewById<EditText>(R.id.buildingTextView).text.toString().trim { it <= ' ' }

        if (!StringUtils.isValid(name)) {
            Utils.showToastWithStatus(activity, "Please fill restaurant's name")
        } else if (!StringUtils.isValid(mCoordinateString)) {
            Utils.showToastWithStatus(activity, "Please select restaurant's location")
        } else if (!StringUtils.isValid(mGenreString)) {
            Utils.showToastWithStatus(activity, "Please select genre")
        } else {
            Utils.hideKeyboard(activity)
            // The progress dialog stays until an addNewShop callback hides it, so the user cannot
            // submit twice while waiting.
            showSubmittingDialog(activity)
            Timber.d(String.format("Valid, submitting restaurant, name: %s, coordinate: %s, genre: %s", name, mCoordinateString, mGenreString))
            addNewShop(UserSettings.getUserId(), mPlaceId!!, name, mCoordinateString, mGenreString, street, building)
        }

    }
    /*Genre*/
    private fun fetchGenreList(isFirstLoad:Boolean) {
        mGenreArray.clear()
        ShopAPI.ShopGenre(Response.Listener<JSONObject> { response ->
            try {
                // getJSONArray throws when "array" is missing or not an array; the catch then
                // shows the same toast as an empty list or a failed request.
                val genreArray = response!!.getJSONArray("array")
                if (genreArray != null && genreArray?.length() != 0) {
                    val length = genreArray.length()
                    for (i in 0..length - 1) {
                        val genreString = genreArray.getString(i)
                        mGenreArray.add(genreString)
                    }
                }
                Timber.d("Success getting genres: %s", mGenreArray)
                if (mGenreArray.isEmpty() == false) {
                    if (isFirstLoad == false) {
                        openGenreList(mGenreArray)
                    }
                } else {
                    Utils.showToastWithStatus(activity, "Network error, please try again.")
                }
            } catch (e: Exception) {
                Utils.showToastWithStatus(activity, "Network error, please try again.")
            }
        },
                Response.ErrorListener { error -> Utils.showToastWithStatus(activity, "Network error, please try again.") }).start()

    }

    /**
     * Same parsing, toast and dialog flow as fetchGenreList, with ShopAPI.ShopJapanGenre as the
     * source.
     */
    private fun fetchJapanGenreList(isFirstLoad:Boolean) {
        mGenreArray.clear()
        ShopAPI.ShopJapanGenre(Response.Listener<JSONObject> { response ->
            try {
                val genreArray = response!!.getJSONArray("array")
                if (genreArray != null && genreArray?.length() != 0) {
                    val length = genreArray.length()
                    for (i in 0..length - 1) {
                        val genreString = genreArray.getString(i)
                        mGenreArray.add(genreString)
                    }
                }
                Timber.d("Success getting genres: %s", mGenreArray)
                if (mGenreArray.isEmpty() == false) {
                    if (isFirstLoad == false) {
                        openGenreList(mGenreArray)
                    }
                } else {
                    Utils.showToastWithStatus(activity, "Network error, please try again.")
                }
            } catch (e: Exception) {
                Utils.showToastWithStatus(activity, "Network error, please try again.")
            }
        },
                Response.ErrorListener { error -> Utils.showToastWithStatus(activity, "Network error, please try again.") }).start()

    }

    /**
     * Copies the names into a CharSequence array for setItems. Tapping an item stores it in
     * mGenreString and shows it at once, with no confirm step; the listener reads the passed list
     * by index, so that list must stay unchanged while the dialog is open.
     */
    private fun openGenreList(genreArray:ArrayList<String>) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Select Genre")
        val items = arrayOfNulls<CharSequence>(genreArray.size)
        for(i in genreArray.indices){
            items[i] = genreArray[i]
        }
        builder.setItems(items, DialogInterface.OnClickListener { dialog, which ->
            mGenreString = genreArray[which]
            view!!.findViewById<TextView>(R.id.genreTextView).text = mGenreString
        })
        builder.show()
    }
    /*Fetch Formatted Address*/
    private fun fetchFormattedAddress(lat:String, lng:String) {
        CommonAPI.GetFormattedAddress(lat,
                lng,
                Response.Listener<JSONObject> { response ->
                    formattedAddress = response!!.optString("formatted_address")
                    mPostalCode = response!!.optString("postal_code")
                    mstate = response!!.optString("state")
                    mCountry = response!!.optString("country")
                    mCity = response!!.optString("city")

                    // Street and building default to an empty string when absent, replacing any
                    // text the user typed before the reply came.
                    mStreet  = response!!.optString("street","")
                    mBuilding = response!!.optString("building","")

                    if (view == null) return@Listener
                    view!!.findViewById<EditText>(R.id.postcodeTextView).setText(mPostalCode)
                    view!!.findViewById<EditText>(R.id.stateTextView).setText(mstate)
                    view!!.findViewById<EditText>(R.id.countryTextView).setText(mCountry)
                    view!!.findViewById<EditText>(R.id.cityTextView).setText(mCity)

                    view!!.findViewById<EditText>(R.id.streetTextView).setText(mStreet)
                    view!!.findViewById<EditText>(R.id.buildingTextView).setText(mBuilding)

                },
                Response.ErrorListener {
                    // Without a detected country the general genre list is used.
                    mCountry = ""
                    Utils.showToastWithStatus(activity, "Failed to detect address, please check the details.")
                }
        ).start()
    }

    /**
     * Sends userID under both "id" and "user_id"; a null genre or coordinate is left out rather
     * than sent empty.
     */
    private fun addNewShop(userID:String,
                           placeId:String,
                           name:String,
                           coordinate:String?,
                           genre:String?,
                           streetStr:String,
                           buildingStr:String) {
        val params = HashMap<String, String>()
        params.put("id", userID)
        params.put("user_id", userID)
        params.put("place_id", placeId)
        params.put("name", name)
        if (genre != null) {
            params.put("genre", genre)
        }
        params.put("street", streetStr)
        params.put("building", buildingStr)
        if (coordinate != null) {
            params.put("coordinate", coordinate)
        }

        ShopAPI.AddNewShop(params,
                Response.Listener<JSONObject> { response ->
                    hideProgressDialog()
                    var code = response.optString("code", "")
                    val status = response.optString("status", "")
                    // Success needs code "200", a status containing "Shop added" and a "shop"
                    // object. Any other reply closes the progress dialog and shows an error toast.
                    val newShopJson = if (code.equals("200", ignoreCase = true) && status.contains("Shop added")) response.optJSONObject("shop") else null
                    if (newShopJson != null) {
                        // The user_points object supplies the level-up flag passed on to the
                        // follow-up screens.
                        val userPoint = UserPoint(response.optJSONObject("user_points"))
                        var shop = Shop(newShopJson)
                        // The report and analytics calls come before navigation; the next screens
                        // are started before finish, so they open over the closing activity.
                        sendReport(shop)
                        AnalyticsUtils.logShopAdded(shop, "User")
                        AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, AnalyticsUtils.PROCESS_SUCCEEDED)
                        mProcessState = null
                        processDestinationActivity(shop, userPoint.isLevelUp)
                        activity.finish()
                    } else {
                        // A reply that is not a success keeps the form and its input, so the user
                        // can submit again.
                        Utils.showToastWithStatus(activity, "Error adding restaurant, please try again.")
                    }
                },
                Response.ErrorListener { error ->
                    hideProgressDialog()

                    var errorMessage = ""
                    // Timeout and no connection share one message; other errors are checked in
                    // this order.
                    if (error is TimeoutError || error is NoConnectionError) {
                        errorMessage = "No internet connection, please try again."
                    } else if (error is ServerError) {
                        try {
                            // The server body is read as JSON and its "description" shown. Any
                            // failure here leaves errorMessage empty, so the toast reads "Error! ".
                            errorMessage = String(error.networkResponse.data!!, Charsets.UTF_8)
                            errorMessage = JSONObject(errorMessage).getString("description")
                        } catch (e:Exception) {
                            errorMessage = ""
                        }

                    } else if (error is NetworkError) {
                        errorMessage = "Network error, please try again."
                    } else {
                        errorMessage = "Error, please try again."
                    }
                    // Every error path ends in a single toast beginning with "Error! ".
                    Utils.showToastWithStatus(activity, "Error! " + StringUtils.capitalizeFirstCharacter(errorMessage))
                    Timber.d("Error " + error)
                    mProcessState = AnalyticsUtils.PROCESS_ERROR
                }).start()
    }

    /**
     * ShareReviewActivity opens first in every case. The stored source code then picks a second
     * screen: 10 opens a review post, 30 posts a ShopSelected event instead of opening a shop
     * screen and shows the celebration only on level-up, 40 opens a check-in post, and 50 or any
     * other value opens shop details. Started in this order, the second screen opens over the
     * share screen.
     */
    private fun processDestinationActivity(shop:Shop, levelUp:Boolean) {
        val shopId = shop.id.toString()
        ShareReviewActivity.openActivity(context as Activity, shopId, "new-shop")
        // Route according to the screen the add flow was started from
        when (UserSettings.getSourceFrom()) {
            10 -> ReviewPostActivity.openActivity(activity, shop)
            30 -> {
                EventBus.getDefault().post(ShopEvents.ShopSelected(shop))
                if (levelUp) {
                    CelebrationActivity.openActivity(activity)
                }
            }
            40 -> CheckInPostActivity.openActivity(activity, shop, levelUp)
            50 -> ShopDetailsActivity.open(activity, shop, levelUp)
            else -> ShopDetailsActivity.open(activity, shop, levelUp)
        }
    }

    /**
     * Pops this fragment when the back stack has entries, otherwise finishes the host activity. In
     * both cases the stored source code is cleared, so a later add flow does not pick up an old
     * route.
     */
    fun onBackPressed() {
        val fm = fragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
        } else {
            activity.finish()
        }
        UserSettings.setClearSourceFrom()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs once per destruction, so cancelling or an error logs exactly one stop event
        // carrying the last state.
        if (mProcessState != null) AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, mProcessState)
    }

    private fun sendReport(shop:Shop) {
        // Builds a plain-text summary of the user, the new shop, its URL when ShareUtils returns
        // one, and the device, for a subject that starts with "[RestaurantAdded]".
        var content = "\n" + String.format("User name: %s\n", UserSettings.getDisplayName())
        content += String.format("User id: %s\n", UserSettings.getUserId())
        content += String.format("Restaurant id: %s\n", shop.id)
        content += String.format("Restaurant name: %s\n", shop.name)
        content += String.format("Restaurant address: %s\n", shop.formattedAddress)
        val coordinate = shop.coordinate
        content += String.format("Restaurant coordinate: %s\n", coordinate.displayString)
        val shopURL = ShareUtils.buildShopURL(shop.slug, shop.publicId)
        if (shopURL != null) {
            content += String.format("Restaurant URL:\n%s\n", shopURL)
        }

        val date = Date()
        // The app version and build figures are literals in this call rather than values read at
        // runtime.
        content += String.format("\nHalal Navi version: %s, build: %s\n", "3.3.0", 110)
        content += String.format("Android version: %s\n", DeviceUtils.OS_VERSION)
        content += String.format("Device model: %s, type: %s\n", DeviceUtils.MODEL, DeviceUtils.TYPE)
        // Date.toString formats the current time in the device's default time zone.
        content += String.format("Date: %s", date.toString())

        val subject = "[RestaurantAdded] " + shop.name
        val params = HashMap<String, String>()
        params.put("subject", subject)
        params.put("content", content)
        params.put("recipient", "contact@maker.example")

        // Sent without waiting for the reply; both callbacks ignore it, so a failed report never
        // reaches the user.
        CommonAPI.SendReport(
                params,
                Response.Listener<JSONObject> { },
                Response.ErrorListener { }).start()
    }

}
