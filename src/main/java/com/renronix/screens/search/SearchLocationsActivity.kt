/*
 * Lets the user pick a search location and stores the chosen name and "lat,lng" coordinate through
 * SearchUtils before finishing. The user can type a place into autocomplete, pick a whole country,
 * pick a station from a bundled list, or use the device's current position. onCreate wires the
 * views and starts a GoogleApiClient connection, and the current-location row fetches a position
 * only after onConnected has set isConnected. Autocomplete results come back through the
 * PlaceAutocompleteListener callbacks, which swap the progress indicator for the result list. A
 * tapped suggestion is first matched against a fixed table of country place ids and otherwise
 * resolved to coordinates by a place lookup, while station and place picks also set an activity
 * result through updateNearbyGotoLocation.
 */
package com.renronix.screens.search

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.PlaceBuffer
import com.google.android.gms.location.places.Places
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.compat.AutocompleteFilter
import com.google.android.libraries.places.compat.PlaceBufferResponse
import com.renronix.R
import com.renronix.adapters.PlaceAutocompleteAdapter
import com.renronix.events.PlaceAutoCompleteEvents
import com.renronix.listeners.PlaceAutocompleteListener
import com.renronix.models.Station
import com.renronix.networking.CommonAPI
import com.renronix.utils.LocationUtils
import com.renronix.utils.SearchUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.dialog.StationDialog

import java.io.IOException
import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * The activity is its own connection callback, connection-failure listener, fused location
 * listener and autocomplete result listener, so `this` is handed to the client builder, the
 * location request and the adapter.
 */
class SearchLocationsActivity : Activity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    LocationListener, PlaceAutocompleteListener {

    /**
     * Built in onCreate and rebuilt by the current-location row if it is null, then connected in
     * both places and disconnected in onDestroy. The adapter, the location calls and the country
     * check all share this one client.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Written by getUserCurrentLocation from getLastLocation and by onLocationChanged as updates
     * arrive, so it may hold either source.
     */
    private var mLastLocation: Location? = null
    private var mAdapter: PlaceAutocompleteAdapter? = null

    /**
     * Only ever assigned false or true, so the null guard in the current-location handler never
     * skips the body.
     */
    private var isConnected: Boolean? = false

    /**
     * Selection start captured before each edit. Together with cursorCurrentPosition it tells
     * whether the cursor moved backwards, which marks a deletion.
     */
    private var cursorPositionBefore: Int = 0
    private var cursorCurrentPosition: Int = 0

    /**
     * Read from the "is_nearby_map" extra. It hides the current-location row and makes
     * updateNearbyGotoLocation also post an EventBus event.
     */
    private var mNearByMap: Boolean = false

    /**
     * Read from the "is_foursquare" extra. It hides the country row, and when a country suggestion
     * matches it saves that country's coordinate instead of an empty one.
     */
    private var mFoursquare: Boolean = false

    /**
     * Read once in onCreate. The flag image, the "All in …" label and whether the station row
     * shows ("JP" only) all follow from it.
     */
    private var countryCode: String? = null
    private var countryName: String? = null

    /**
     * Filled by populateStations during onCreate and handed unchanged to StationDialog.
     */
    val mStations = ArrayList<Station>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_locations)

        // Defaults to 0 when absent. Only the value 888 changes behaviour, in back navigation and
        // in station-row visibility.
        val requestCode = this.intent.getIntExtra("request_code", 0)

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)

        mToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_back)
        mToolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                Utils.hideKeyboard(this@SearchLocationsActivity)

                // With request code 888, backing out first clears the saved location name and
                // coordinate, so the caller sees nothing stored from this screen.
                if (requestCode == 888) {
                    SearchUtils.saveSearchLocationName("")
                    SearchUtils.saveSearchLocationCoordinate("")
                }

                this@SearchLocationsActivity.onBackPressed()
            }
        })

        // Both extras default to false, which is what openActivity's callers get unless they pass
        // foursquare as true.
        mFoursquare = this.intent.getBooleanExtra("is_foursquare", false)
        mNearByMap = this.intent.getBooleanExtra("is_nearby_map", false)

        // connect() returns at once; isConnected only turns true later in onConnected, so a
        // current-location tap right after opening may still show the not-connected toast.
        buildGoogleApiClient()

        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.connect()
        }

        countryCode = UserSettings.getSelectedCountryCode()
        // The resolved name is shown in the country label and is the value saved when the country
        // row is tapped.
        countryName = LocationUtils.getCountryNameByCode(this, countryCode).toString()

        // Only the foursquare branch hides the country row. Both branches create the same adapter
        // with the client and this activity as result listener, and set the same hint.
        if (mFoursquare) {
            this.findViewById<LinearLayout>(R.id.mCountryLayout).visibility = View.GONE

            mAdapter = PlaceAutocompleteAdapter(this, mGoogleApiClient, null, this)

            val textLocationSearch = findViewById<AutoCompleteTextView>(R.id.locationAutocompleteTextView)
            textLocationSearch.hint = "Search locations"

        } else {
            AutocompleteFilter.Builder()
                .setCountry(UserSettings.getSelectedCountryCode())
                .build()

            mAdapter = PlaceAutocompleteAdapter(this, mGoogleApiClient, null, this)

            val textLocationSearch = findViewById<AutoCompleteTextView>(R.id.locationAutocompleteTextView)
            textLocationSearch.hint = "Search locations"
        }

        // In nearby-map mode the current-location row starts hidden. The text watcher and clear
        // button may later make it visible again.
        if (mNearByMap) {
            this.findViewById<LinearLayout>(R.id.mCurrentLocationLayout).visibility = View.GONE
        }

        val textLocationSearch = this.findViewById<AutoCompleteTextView>(R.id.locationAutocompleteTextView)
        // The adapter is attached to the text field so typing drives its queries, but its results
        // are shown in the separate list view (see successGettingPlaceAutoCompleteResults).
        textLocationSearch.setAdapter(mAdapter)

        val mCountryImage = this.findViewById<ImageView>(R.id.mCountryImage)
        // The flag drawable is looked up by the country code used as a resource name in this
        // package.
        val countryResId = Utils.getResourceId(this, UserSettings.getSelectedCountryCode(), "drawable", this.packageName)
        mCountryImage.setImageResource(countryResId)

        val mCountryText = this.findViewById<TextView>(R.id.mCountryText)
        mCountryText.text = "All in $countryName"

        // The initial layout hides the clear button, the list title and the list until the user
        // types.
        val clearButton = this.findViewById<Button>(R.id.clearButton)
        clearButton.visibility = View.GONE

        val locationTitle = this.findViewById<TextView>(R.id.locationAutocompleteListViewTitle)
        locationTitle.visibility = View.GONE

        val locationListView = this.findViewById<ListView>(R.id.locationAutocompleteListView)
        locationListView.visibility = View.GONE

        // Switches between the initial rows and the result area as the field's text changes.
        textLocationSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable) {}

            // Runs before the text changes, so this is the cursor position of the old text.
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                cursorPositionBefore = this@SearchLocationsActivity.findViewById<AutoCompleteTextView>(R.id.locationAutocompleteTextView).selectionStart
            }

            // Any change first hides the country and current-location rows and shows the title and
            // clear button. The checks below may undo this.
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                this@SearchLocationsActivity.findViewById<LinearLayout>(R.id.mCountryLayout).visibility = View.GONE
                this@SearchLocationsActivity.findViewById<LinearLayout>(R.id.mCurrentLocationLayout).visibility = View.GONE
                this@SearchLocationsActivity.findViewById<TextView>(R.id.locationAutocompleteListViewTitle).visibility = View.VISIBLE
                this@SearchLocationsActivity.findViewById<Button>(R.id.clearButton).visibility = View.VISIBLE

                cursorCurrentPosition = this@SearchLocationsActivity.findViewById<AutoCompleteTextView>(R.id.locationAutocompleteTextView).selectionStart

                // This restores the initial rows when the cursor moved back and the field is now
                // empty. For example, with "a" and the cursor at 1, a backspace gives 0 - 1 = -1
                // and a length of 0, so the rows return. The country row comes back only outside
                // foursquare mode.
                if (cursorCurrentPosition - cursorPositionBefore < 0 && p0.length == 0) {
                    this@SearchLocationsActivity.findViewById<ListView>(R.id.locationAutocompleteListView).visibility = View.GONE
                    this@SearchLocationsActivity.findViewById<TextView>(R.id.locationAutocompleteListViewTitle).visibility = View.GONE
                    this@SearchLocationsActivity.findViewById<Button>(R.id.clearButton).visibility = View.GONE

                    if (!mFoursquare) {
                        this@SearchLocationsActivity.findViewById<LinearLayout>(R.id.mCountryLayout).visibility = View.VISIBLE
                    }

                    this@SearchLocationsActivity.findViewById<LinearLayout>(R.id.mCurrentLocationLayout).visibility = View.VISIBLE
                }

                // Only two or more characters show the spinner and the searching message. For
                // example, typing "ab" shows "Searching for keyword: 'ab'" until the adapter calls
                // back with success or empty.
                if (p0.length > 1) {
                    this@SearchLocationsActivity.findViewById<ListView>(R.id.locationAutocompleteListView).visibility = View.GONE
                    this@SearchLocationsActivity.findViewById<ProgressBar>(R.id.mFooterProgressBar).visibility = View.VISIBLE
                    this@SearchLocationsActivity.findViewById<TextView>(R.id.mTitleTextView).visibility = View.VISIBLE
                    this@SearchLocationsActivity.findViewById<TextView>(R.id.mTitleTextView).text = "Searching for keyword: '${p0.toString()}'"
                }
            }
        })

        val button = this.findViewById<Button>(R.id.clearButton)
        // Empties the field and puts back the same initial layout as the watcher's emptied case,
        // again leaving the country row hidden in foursquare mode.
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                this@SearchLocationsActivity.findViewById<AutoCompleteTextView>(R.id.locationAutocompleteTextView).setText("")
                this@SearchLocationsActivity.findViewById<ListView>(R.id.locationAutocompleteListView).visibility = View.GONE
                this@SearchLocationsActivity.findViewById<TextView>(R.id.locationAutocompleteListViewTitle).visibility = View.GONE
                this@SearchLocationsActivity.findViewById<Button>(R.id.clearButton).visibility = View.GONE

                if (!mFoursquare) {
                    this@SearchLocationsActivity.findViewById<LinearLayout>(R.id.mCountryLayout).visibility = View.VISIBLE
                }

                this@SearchLocationsActivity.findViewById<LinearLayout>(R.id.mCurrentLocationLayout).visibility = View.VISIBLE
            }
        })

        val mStationLayout = this.findViewById<LinearLayout>(R.id.mStationLayout)
        // Opens a station picker over mStations. A non-null choice saves the station's name and
        // coordinate string, sets the result intent and finishes; a null choice leaves the screen
        // open.
        mStationLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                Utils.hideKeyboard(this@SearchLocationsActivity)

                StationDialog.openDialog(this@SearchLocationsActivity,
                    mStations,
                    object : StationDialog.Listener {
                        override fun onSelectStation(station: Station?) {
                            if (station != null) {
                                SearchUtils.saveSearchLocationName(station.name)
                                SearchUtils.saveSearchLocationCoordinate(station.getCoordinateString())
                                updateNearbyGotoLocation(station.latitude.toString(), station.longitude.toString(), station.name)
                                finish()
                            }
                        }
                    }
                )
            }
        })

        val mCountryLayout = this.findViewById<LinearLayout>(R.id.mCountryLayout)
        // Choosing the whole country saves its name as both the location name and the selected
        // country, with an empty coordinate, then closes the screen.
        mCountryLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                SearchUtils.saveSearchLocationCoordinate("")
                SearchUtils.saveSearchLocationName(countryName)
                SearchUtils.saveSelectedCountry(countryName)
                Utils.hideKeyboard(this@SearchLocationsActivity)
                this@SearchLocationsActivity.finish()
            }
        })

        val mCurrentLocationLayout = this.findViewById<LinearLayout>(R.id.mCurrentLocationLayout)
        mCurrentLocationLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                // isConnected becomes true only in onConnected and is never reset. While it is
                // false, the client is connected again and the user is told to wait
                // instead of a location being fetched.
                if (isConnected != null) {
                    if (!isConnected!!) {
                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient()
                        }

                        if (mGoogleApiClient != null) {
                            mGoogleApiClient!!.connect()
                        }

                        Utils.showToastWithStatus("GoogleApiClient is not connected yet")
                    } else {
                        // The row is disabled so repeated taps cannot start overlapping lookups.
                        // The failure paths in getUserCurrentLocation and the responses handled in
                        // getLocationAddress enable it again.
                        this@SearchLocationsActivity.findViewById<LinearLayout>(R.id.mCurrentLocationLayout).isEnabled = false
                        this@SearchLocationsActivity.getUserCurrentLocation()
                    }
                }

                // The activity is finished later by the location lookup, not by the tap itself.
                Utils.hideKeyboard(this@SearchLocationsActivity)
            }
        })

        // Handles a tap on an autocomplete result in the list.
        locationListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {

                if (mAdapter != null) {
                    // The position indexes mAdapter, which is the adapter the list is given in
                    // successGettingPlaceAutoCompleteResults.
                    val item = mAdapter!!.getItem(position)

                    if (item != null) {
                        val placeId = item.placeId

                        val primaryText = item.getPrimaryText(null)
                        val secondaryText = item.getSecondaryText(null)

                        // Primary and secondary text are joined with ", ". For example, "Shibuya"
                        // and "Tokyo, Japan" are saved as "Shibuya, Tokyo, Japan".
                        SearchUtils.saveSearchLocationName(primaryText.toString() + ", " + secondaryText.toString())

                        // Remember the country when one of the supported countries itself is picked
                        if (primaryText.toString() == "Japan") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "Singapore") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "South Korea") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "Thailand") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "Taiwan") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "Hong Kong") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "Malaysia") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "United Kingdom") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "United States" || primaryText.toString() == "United States (USA)") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "Australia") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "New Zealand") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "Germany") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        } else if (primaryText.toString() == "Russia" || primaryText.toString() == "Russian" || primaryText.toString() == "Russian Federation") {
                            SearchUtils.saveSelectedCountry(primaryText.toString())
                        }

                        // The country check may overwrite the name saved above, and it saves the
                        // coordinate for this place.
                        checkIfLocationIsInAvailableCountry(placeId)

                        Timber.d("Autocomplete item selected: ${primaryText.toString()}")
                        Utils.hideKeyboard(this@SearchLocationsActivity)
                    }
                }
            }
        }

        // Stations are loaded on every onCreate, whether or not the station row will be visible.
        populateStations()

        // The station row shows only when the selected country code is exactly "JP".
        if (countryCode != "JP") {
            this.findViewById<LinearLayout>(R.id.mStationLayout).visibility = View.GONE
        } else {
            this.findViewById<LinearLayout>(R.id.mStationLayout).visibility = View.VISIBLE
        }

        // Runs after the country check. With request code 888 the station row is hidden, even
        // for Japan.
        if (requestCode == 888) {
            this.findViewById<LinearLayout>(R.id.mStationLayout).visibility = View.GONE
        }

        // The search field gets focus and the keyboard opens, so typing can start at once.
        this.findViewById<AutoCompleteTextView>(R.id.locationAutocompleteTextView).requestFocus()
        Utils.showKeyboard(this)
    }

    /**
     * Parses the asset text as a JSON array and builds one Station per object, in order. A
     * JSONException stops the loop, leaving the stations added before it in mStations.
     */
    private fun populateStations() {

        val stationsArray: JSONArray
        try {
            stationsArray = JSONArray(loadJSONFromAsset())

            for (i in 0 until stationsArray.length()) {

                val stationJson = stationsArray.getJSONObject(i)
                val station = Station(stationJson)

                mStations.add(station)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the "japanStations.json" asset into a buffer sized by available() and decodes it as
     * UTF-8. It returns null if opening or reading throws an IOException.
     */
    private fun loadJSONFromAsset(): String? {
        var json: String? = null
        try {
            val stream = this.assets.open("japanStations.json")
            val size = stream!!.available()
            val buffer = ByteArray(size)
            stream!!.read(buffer)
            stream!!.close()
            json = String(buffer, Charsets.UTF_8)

        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }

    /**
     * Requests location updates every 10 s at balanced power accuracy, which feed
     * onLocationChanged, then reads the last known location at once. It needs ACCESS_FINE_LOCATION
     * and does not request the permission itself.
     */
    private fun getUserCurrentLocation() {
        val locationRequest = LocationRequest.create()
            .setInterval(10000)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)

        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this)
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            if (mLastLocation != null) {
                val latitude = mLastLocation!!.latitude
                val longitude = mLastLocation!!.longitude

                // The coordinate string has the form "lat,lng". For example, 35.68 and 139.76 give
                // "35.68,139.76".
                val locationStr = "${latitude.toString()},${longitude.toString()}"

                // Name and coordinate are saved before the address lookup, so they stay stored
                // even though the lookup may fail. The lookup only shows the address and finishes.
                SearchUtils.saveSearchLocationName("Current location")
                SearchUtils.saveSearchLocationCoordinate(locationStr)

                getLocationAddress(locationStr)

            } else {
                // Without a last known location the row is enabled again. If GPS is off the user
                // is offered the location settings; otherwise a generic error toast is shown.
                this.findViewById<LinearLayout>(R.id.mCurrentLocationLayout).isEnabled = true

                val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showDialogGPS()
                } else {
                    Utils.showToastWithStatus("Unexpected error, please try again later")
                }
            }
        } else {
            // Without permission a snackbar is shown in the container layout and the row is
            // enabled again, so the user can tap after granting.
            Utils.showLocationPermissionDeniedSnackbar(this, this.findViewById<LinearLayout>(R.id.mContainerLayout))
            this.findViewById<LinearLayout>(R.id.mCurrentLocationLayout).isEnabled = true
        }

    }

    /**
     * Shows a dialog that cannot be cancelled. "ok" opens the system location settings and "not
     * now" only dismisses it; either way this screen stays open.
     */
    private fun showDialogGPS() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("Turn on your location")
        builder.setMessage("We are unable to get your location, turn on your location now?")
        builder.setPositiveButton("ok",
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            })

        builder.setNegativeButton("not now",
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                }
            })

        val alert = builder.create()
        alert.show()
    }

    /**
     * Reverse-looks up coordinateString as "lat,lng". ZERO_RESULTS, a first result, and a network
     * error all re-enable the row, hide the keyboard and finish. An empty results array only
     * re-enables the row, and a null response returns without either.
     */
    private fun getLocationAddress(coordinateString: String) {
        // CommonAPI.GetAddress takes the coordinate string plus a success and an error listener.
        // Nothing is sent until start() below.
        val request = CommonAPI.GetAddress(
            coordinateString,

            Response.Listener { response ->

                if (response == null) {
                    return@Listener
                }

                // A missing "status" field reads as "", which falls through to the results check.
                val status = response.optString("status", "")

                if (status == "ZERO_RESULTS") {
                    Utils.showToastWithStatus("Current location updated!")
                    this.findViewById<LinearLayout>(R.id.mCurrentLocationLayout).isEnabled = true
                    Utils.hideKeyboard(this)
                    this.finish()
                    return@Listener
                }

                val results = response.optJSONArray("results")

                if (results == null || results.length() == 0) {
                    this.findViewById<LinearLayout>(R.id.mCurrentLocationLayout).isEnabled = true
                    return@Listener
                }

                // Only the first result is used. If it is not a JSON object, nothing runs, so the
                // row stays disabled and the screen stays open.
                val result = results.optJSONObject(0)

                if (result != null) {
                    val address = result.optString("formatted_address")

                    Utils.showToastWithStatus("Current location updated!\n${address}")
                    this.findViewById<LinearLayout>(R.id.mCurrentLocationLayout).isEnabled = true
                    Utils.hideKeyboard(this)
                    this.finish()
                }
            },

            Response.ErrorListener { error ->
                Utils.showToastWithStatus("Current location updated!")
                this.findViewById<LinearLayout>(R.id.mCurrentLocationLayout).isEnabled = true
                Utils.hideKeyboard(this)
                this.finish()
            })

        request.start()
    }

    @Synchronized
    private fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Places.GEO_DATA_API)
            .addApi(LocationServices.API)
            .build()
    }

    companion object {

        /**
         * Opens the screen in the mode the caller chooses, with nearby-map mode off and no request
         * code, so the code reads as 0. The shared finish-state setting is reset to false first.
         */
        fun openActivity(context: Activity, foursquare: Boolean) {
            UserSettings.setFinishState(false)
            val intent = Intent(context, SearchLocationsActivity::class.java)
            intent.putExtra("is_foursquare", foursquare)
            intent.putExtra("is_nearby_map", false)
            context.startActivity(intent)
        }

        /**
         * Always turns on both nearby-map and foursquare modes. The request code goes in as an
         * extra too, so onCreate can compare it with 888, and the picked place comes back through
         * the result intent set in updateNearbyGotoLocation.
         */
        fun openActivityForResult(activity: Activity, requestCode: Int) {
            UserSettings.setFinishState(false)
            val intent = Intent(activity, SearchLocationsActivity::class.java)
            intent.putExtra("is_nearby_map", true)
            intent.putExtra("is_foursquare", true)
            intent.putExtra("request_code", requestCode)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Decides whether a picked place id stands for a whole supported country, and either saves
     * that country or starts a lookup of the place's details.
     */
    private fun checkIfLocationIsInAvailableCountry(placeId: String) {

        var found = false

        // Each entry pairs a two-letter country code with one place id. A suggestion whose id
        // equals one of these ids is treated as choosing that country.
        val PLACE_IDS = arrayOf(
            "JP,ChIJLxl_1w9OZzQRRFJmfNR1QvU",
            "KR,ChIJm7oRy-tVZDURS9uIugCbJJE",
            "RU,ChIJ-yRniZpWPEURE_YRZvj9CRQ",
            "NZ,ChIJh5Z3Fw4gLG0RM0dqdeIY1rE",
            "GB,ChIJqZHHQhE7WgIReiWIMkOg-MQ",
            "AU,ChIJ38WHZwf9KysRUhNblaFnglM",
            "TW,ChIJL1cHXAbzbjQRaVScvwTwEec",
            "TH,ChIJsU1CR_eNTTARAuhXB4gs154",
            "HK,ChIJByjqov3-AzQR2pT0dDW0bUg",
            "SG,ChIJyY4rtGcX2jERIKTarqz3AAQ",
            "DE,ChIJa76xwh5ymkcRW-WRjmtd6HU",
            "US,ChIJCzYy5IS16lQRQrfeQ5K5Oxw",
            "MY,ChIJrzBnX5fTNDAR2BwhKJOWRQc")

        for (entry in PLACE_IDS) {
            // Each entry holds a country code and a place id joined by a comma. Splitting
            // "JP,ChIJ…" gives ["JP", "ChIJ…"], so parts[0] is the code and parts[1] is the id.
            // dropLastWhile removes trailing empty pieces, so an entry with a trailing comma still
            // keeps exactly two fields.
            val parts = entry.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val countryCode = parts[0]
            val foursquarePlaceId = parts[1]

            // On a match, the saved name becomes the country name for that code. The coordinate
            // becomes the country's location in foursquare mode and empty otherwise, and then
            // finish is requested.
            if (placeId == foursquarePlaceId) {

                found = true

                if (mFoursquare) {
                    val location = LocationUtils.getCountryLocationByCountryCode(countryCode)

                    val coordinate = "${location.latitude.toString()},${location.longitude.toString()}"
                    SearchUtils.saveSearchLocationCoordinate(coordinate)
                } else {
                    SearchUtils.saveSearchLocationCoordinate("")
                }

                val locationName = LocationUtils.getCountryNameByCode(this, countryCode)
                SearchUtils.saveSearchLocationName(locationName)

                this@SearchLocationsActivity.finish()
            }
        }

        // Without a match, the place details are fetched asynchronously. finish() is requested
        // right after starting the fetch, and the listener saves the result whenever it completes.
        if (!found && mGoogleApiClient != null) {

            val placeResult = com.google.android.libraries.places.compat.Places
                .getGeoDataClient(this, null)
                .getPlaceById(placeId)

            placeResult.addOnCompleteListener(object : OnCompleteListener<PlaceBufferResponse> {
                override fun onComplete(task: Task<PlaceBufferResponse>) {
                    // A failed task saves nothing, so the name stored by the list click handler
                    // stays and no coordinate is written.
                    if (!task.isSuccessful) {
                        return
                    }
                    val result = task.result
                    // Only the first place in the buffer is used. The buffer is released once its
                    // name and coordinate have been copied.
                    val place = result!!.get(0)

                    val coordinate = "${place.getLatLng().latitude.toString()},${place.getLatLng().longitude.toString()}"
                    SearchUtils.saveSearchLocationName(place.getName().toString())
                    SearchUtils.saveSearchLocationCoordinate(coordinate)
                    Timber.d("Coordinate : $coordinate")

                    // Sets the result intent and, in nearby-map mode, posts the event with the
                    // same latitude, longitude and name that were just saved.
                    updateNearbyGotoLocation(
                        place.getLatLng().latitude.toString(),
                        place.getLatLng().longitude.toString(),
                        place.getName().toString())
                    result.release()
                }
            })

            Timber.d("Called getPlaceById to get Place details for $placeId")

            this@SearchLocationsActivity.finish()
        }
    }

    override fun onConnected(connectionHint: Bundle?) {
        // This is the only place isConnected becomes true, which lets the current-location row
        // fetch a location.
        isConnected = true
    }

    /**
     * A suspension leaves isConnected true.
     */
    override fun onConnectionSuspended(cause: Int) {}

    /**
     * A failure only logs and toasts the error code. isConnected stays false, so each
     * current-location tap tries connect() again.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        Timber.d("onConnectionFailed: ConnectionResult.getErrorCode() = " + result.getErrorCode())

        Toast.makeText(this, "Could not connect to Google API Client: Error " + result.getErrorCode(), Toast.LENGTH_SHORT)
            .show()
    }

    override fun onLocationChanged(location: Location) {
        // Keeps the newest fix from the updates started in getUserCurrentLocation.
        mLastLocation = location
    }

    override fun onDestroy() {
        // Updates are removed and the client disconnected only while it is connected, and both
        // happen before super.onDestroy().
        if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
            mGoogleApiClient!!.disconnect()
        }
        super.onDestroy()
    }

    /**
     * On a failed status it logs the status and releases the buffer; on success it finishes the
     * activity without reading any place from the buffer.
     */
    private val mUpdatePlaceDetailsCallback = object : ResultCallback<PlaceBuffer> {
        override fun onResult(places: PlaceBuffer) {

            if (!places.status.isSuccess()) {
                Timber.d("Place query did not complete. Error: " + places.status.toString())
                places.release()
                return
            }

            this@SearchLocationsActivity.finish()
        }
    }

    /**
     * When results arrive, the list is shown, the spinner and message are hidden, and the text
     * field's own dropdown is dismissed so results appear only in the list.
     */
    override fun successGettingPlaceAutoCompleteResults() {
        this@SearchLocationsActivity.findViewById<ListView>(R.id.locationAutocompleteListView).visibility = View.VISIBLE
        this@SearchLocationsActivity.findViewById<ProgressBar>(R.id.mFooterProgressBar).visibility = View.GONE
        this@SearchLocationsActivity.findViewById<TextView>(R.id.mTitleTextView).visibility = View.GONE
        this@SearchLocationsActivity.findViewById<AutoCompleteTextView>(R.id.locationAutocompleteTextView).dismissDropDown()

        // The list gets mAdapter when mAdapter is null or has items. With zero items the list
        // keeps whatever adapter it had before.
        if (mAdapter != null && mAdapter!!.count == 0) {
        } else {
            this@SearchLocationsActivity.findViewById<ListView>(R.id.locationAutocompleteListView).adapter = mAdapter
        }
    }

    /**
     * When no result matches, the list and spinner are hidden, but mTitleTextView stays visible
     * and shows the no-match message.
     */
    override fun placeAutoCompleteResultIsEmpty() {
        this@SearchLocationsActivity.findViewById<ListView>(R.id.locationAutocompleteListView).visibility = View.GONE
        this@SearchLocationsActivity.findViewById<ProgressBar>(R.id.mFooterProgressBar).visibility = View.GONE
        this@SearchLocationsActivity.findViewById<TextView>(R.id.mTitleTextView).text = "No matching location found"
    }

    /**
     * Puts the three values as string extras on a new intent and sets it as the RESULT_OK result.
     * In nearby-map mode the same intent is also posted on the default EventBus. It does not
     * finish the activity; its callers do.
     */
    fun updateNearbyGotoLocation(latitude: String, longitude: String, name: String) {

        val intent = Intent()
        intent.putExtra("data_place_latitude", latitude)
        intent.putExtra("data_place_longitude", longitude)
        intent.putExtra("data_place_name", name)
        this.setResult(Activity.RESULT_OK, intent)

        if (mNearByMap) {
            EventBus.getDefault().post(PlaceAutoCompleteEvents.LocationSelectedSelected(intent))
        }
    }
}
