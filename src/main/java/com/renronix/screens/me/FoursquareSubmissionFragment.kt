/*
 * Lets the user pick a Foursquare venue near a chosen location and add it to the app as a shop,
 * mosque, hotel or market, depending on the type string given to newInstance. Play services
 * location supplies a position, which is saved through SearchUtils and read back as the ll
 * coordinate of the Foursquare venue search. Tapping a result opens a dialog with a static map,
 * nearby existing shops and a submit button. Submitting first asks the backend whether the
 * Foursquare id is already known, opening that item if so, and posts the venue only if it isn't. A
 * confirmed add shows the points earned, sends a report and opens the new item's screen.
 */
package com.renronix.screens.me

import android.Manifest
import android.app.Fragment
import android.app.FragmentManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.renronix.Constants
import com.renronix.R
import com.renronix.adapters.FoursquareAdapter
import com.renronix.adapters.GeneralListAdapter
import com.renronix.events.ShopEvents
import com.renronix.models.FsVenue
import com.renronix.models.Hotel
import com.renronix.models.Market
import com.renronix.models.Mosque
import com.renronix.models.Shop
import com.renronix.models.UserPoint
import com.renronix.networking.ApiRequest
import com.renronix.networking.CommonAPI
import com.renronix.networking.FoursquareAPI
import com.renronix.networking.HotelAPI
import com.renronix.networking.MarketAPI
import com.renronix.networking.MosqueAPI
import com.renronix.networking.ShopAPI
import com.renronix.screens.CelebrationActivity
import com.renronix.screens.HotelDetailsActivity
import com.renronix.screens.MarketDetailsActivity
import com.renronix.screens.MosqueDetailsActivity
import com.renronix.screens.post.CheckInPostActivity
import com.renronix.screens.post.ReviewPostActivity
import com.renronix.screens.search.SearchLocationsActivity
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DeviceUtils
import com.renronix.utils.DisplayUtils
import com.renronix.utils.FoursquareUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.PermissionUtils
import com.renronix.utils.SearchType
import com.renronix.utils.SearchUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import java.util.HashMap
import java.util.Locale

import kotlin.text.Charsets

import kotlinx.android.synthetic.main.fragment_foursquare_submission.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import timber.log.Timber

/**
 * Acts as its own venue-list listener, Play services connection callback and fused location
 * listener, so all of these callbacks land on the methods below.
 */
class FoursquareSubmissionFragment : Fragment(),
    FoursquareAdapter.FoursquareListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

    /**
     * Built in onViewCreated around mFsVenues; every search clears and refills that same list,
     * then notifies this adapter.
     */
    internal var mAdapter: FoursquareAdapter? = null
    private var mFsListAdapter: GeneralListAdapter? = null
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Created once in onViewCreated and shared by validation and submission; each callback that
     * ends the flow dismisses it.
     */
    private var mProgressDialog: ProgressDialog? = null
    /**
     * The list object handed to mAdapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    internal val mFsVenues = arrayListOf<FsVenue>()

    /**
     * Replaced by setArguments with the value from newInstance. The screen setup, the request
     * choice in validate and submit, success parsing and all messages branch on it.
     */
    private var typeString: String = SearchType.SHOP.type
    /**
     * Foursquare category filter chosen per type in onViewCreated and appended to the search URL;
     * stays null if the type matches no branch.
     */
    private var categoryId: String? = null
    /**
     * Pin icon for the marker on each venue dialog's map, chosen per type in onViewCreated.
     */
    private var drawableResource: Int = 0
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Last known device position. It is set from getLastLocation and replaced by each
     * onLocationChanged update, so getUserCurrentLocation only asks Play services again while it
     * is still null.
     */
    private var mUserLocation: Location? = null
    /**
     * True until an address lookup returns a usable result or fails. While true, onConnected
     * starts location updates and address lookups show no toast.
     */
    private var isFirstLoad: Boolean = true
    /**
     * True until the first search that returns a venue array reaches updateDataView. It selects
     * the 5000 radius and the nearby-style title; afterwards the radius is 100000 and the title
     * reports results.
     */
    private var isFirstSearch: Boolean = true
    /**
     * Set in onConnected; the current-location button queries location only when this is true,
     * otherwise it rebuilds and reconnects the client.
     */
    private var isConnected: Boolean = false
    /**
     * Map of the most recently opened venue dialog; each dialog's onMapReady overwrites it.
     */
    private var mMap: GoogleMap? = null
    /**
     * Passed to MapView.onCreate in each venue dialog, which is created long after this fragment's
     * onCreate.
     */
    private var mSavedInstanceState: Bundle? = null
    /**
     * Nearby existing shops for the open venue dialog, shown through mFsListAdapter; cleared at
     * the start of every duplicate lookup.
     */
    private val mShops = arrayListOf<Any>()

    /**
     * Reads the type as soon as arguments are set, so typeString is ready before onViewCreated. A
     * missing key gives an empty string, which matches none of the type branches.
     */
    override fun setArguments(args: Bundle) {
        super.setArguments(args)
        typeString = args.getString(TAG_SEARCH_TYPE, "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kept so each venue dialog's MapView can receive the saved state in its own onCreate.
        mSavedInstanceState = savedInstanceState

        // Built once per fragment instance here. Connecting happens in onStart; the
        // current-location button may later replace this client.
        if (mGoogleApiClient == null) {
            buildGoogleApiClient()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_foursquare_submission, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each type sets the toolbar title, keyword hint, Foursquare category id and map pin. Any
        // other type string leaves all four unchanged (categoryId null, pin 0).
        if (typeString == SearchType.SHOP.type) {
            getView().findViewById<Toolbar>(R.id.toolbar).title = "Add New Restaurant"
            categoryId = "4d4b7105d754a06374d81259"
            getView().findViewById<SearchView>(R.id.keywordSearchView).queryHint = "Search restaurant..."
            drawableResource = R.drawable.pin_shop
        } else if (typeString == SearchType.MOSQUE.type) {
            getView().findViewById<Toolbar>(R.id.toolbar).title = "Add New Mosque"
            categoryId = "4bf58dd8d48988d138941735"
            getView().findViewById<SearchView>(R.id.keywordSearchView).queryHint = "Search mosque..."
            drawableResource = R.drawable.pin_mosque
        } else if (typeString == SearchType.HOTEL.type) {
            getView().findViewById<Toolbar>(R.id.toolbar).title = "Add New Accommodation"
            categoryId = "4bf58dd8d48988d1fa931735"
            getView().findViewById<SearchView>(R.id.keywordSearchView).queryHint = "Search accommodation..."
            drawableResource = R.drawable.pin_hotel
        } else if (typeString == SearchType.MARKET.type) {
            getView().findViewById<Toolbar>(R.id.toolbar).title = "Add New Store"
            categoryId = "4bf58dd8d48988d1f9941735"
            getView().findViewById<SearchView>(R.id.keywordSearchView).queryHint = "Search store..."
            drawableResource = R.drawable.pin_market
        }

        // Back arrow calls onBackPressed, which pops the whole back stack rather than one entry.
        getView().findViewById<Toolbar>(R.id.toolbar).navigationIcon = ContextCompat.getDrawable(activity, R.drawable.ic_action_back)
        getView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        getView().findViewById<RecyclerView>(R.id.mRecyclerView).setHasFixedSize(true)
        // Vertical list backed by mFsVenues through mAdapter; setHasFixedSize tells the
        // RecyclerView its own size does not depend on the adapter contents.
        getView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(mRecyclerView.context)
        mAdapter = FoursquareAdapter(mFsVenues)
        mAdapter?.setFoursquareListener(this)
        getView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter

        getView().findViewById<SearchView>(R.id.keywordSearchView).setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                // Only a submitted query triggers a search; returning true marks the submit as
                // handled here.
                override fun onQueryTextSubmit(query: String): Boolean {
                    submitKeyword(query)
                    return true
                }

                // Typing alone never searches; returning false leaves text changes to the
                // SearchView's default handling.
                override fun onQueryTextChange(newText: String): Boolean {
                    return false
                }
            }
        )

        // The location field cannot take focus; the overlay view takes its taps and opens
        // SearchLocationsActivity. The keyword field is unfocused at the same time, and onResume
        // gives it focus back only if it still holds a query.
        getView().findViewById<SearchView>(R.id.locationSearchView).isFocusable = false
        locationSearchViewOverlay.setOnClickListener {
            SearchLocationsActivity.openActivity(activity, true)
            keywordSearchView.clearFocus()
            keywordSearchView.isFocusable = false
        }

        // When not connected, the old client is disconnected and replaced with a new one whose
        // onConnected will set isConnected; the user must tap again. When connected, the button is
        // disabled until getUserCurrentLocation or the address lookup it starts enables it again.
        currentLocationButton.setOnClickListener {
            if (!isConnected) {
                Utils.showToastWithStatus("GoogleApiClient is not connected yet")
                mGoogleApiClient?.disconnect()
                buildGoogleApiClient()
                mGoogleApiClient?.connect()
            } else {
                currentLocationButton.isEnabled = false
                getUserCurrentLocation()
            }
        }

        // One non-cancelable, indeterminate dialog whose message names the type, e.g. 'Submitting
        // new hotel...' for a type string of hotel.
        mProgressDialog = ProgressDialog(activity)
        mProgressDialog?.setMessage("Submitting new $typeString...")
        mProgressDialog?.setCancelable(false)
        mProgressDialog?.isIndeterminate = true

        // Displays mShops inside each venue dialog; the same adapter instance is reused by every
        // dialog.
        mFsListAdapter = GeneralListAdapter(activity, mShops, null)
    }

    override fun onStart() {
        // Connects whenever the fragment starts and disconnects in onStop, so onConnected can run
        // again after each restart; startLocationUpdates only runs again while isFirstLoad is
        // still true.
        mGoogleApiClient?.connect()
        super.onStart()
    }

    override fun onStop() {
        mGoogleApiClient?.disconnect()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        // Re-read on every resume, so a location name saved while this fragment was in the
        // background appears in the location field; an empty name shows the hint instead.
        val placeName = SearchUtils.getSearchLocationName()
        Timber.d("Place Name : $placeName")
        if (placeName.isEmpty()) {
            locationSearchView.queryHint = "Search locations..."
        } else {
            locationSearchView.setQuery(placeName, false)
        }

        // give focus back to the keyword search view if it has a query
        if (keywordSearchView.query.toString().isNotEmpty()) {
            keywordSearchView.isFocusable = true
            keywordSearchView.requestFocus()
        }
    }

    /**
     * Connection failures and suspensions are ignored; isConnected keeps its current value.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    override fun onConnectionSuspended(i: Int) {}

    /**
     * Location updates and the initial Foursquare search start only on the first load; later
     * reconnects only mark the client connected.
     */
    override fun onConnected(bundle: Bundle?) {
        if (isFirstLoad) {
            startLocationUpdates()
        }
        isConnected = true
    }

    /**
     * Builds the client without connecting it; onStart and the button handler call connect.
     */
    @Synchronized
    private fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(activity)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
    }

    /**
     * Asks for a fix every 10000 ms at balanced power accuracy; both the startup path and the
     * button path use it.
     */
    private fun createLocationRequest(): LocationRequest = LocationRequest.create()
        .setInterval(10000)
        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)

    /**
     * With fine-location permission it subscribes to updates, then saves either the last known
     * position, named 'Current location', or the default country coordinate with an empty name,
     * and starts an address lookup for it. The Foursquare search runs at the end in every case,
     * even without permission, using whatever getUserLocation then returns.
     */
    private fun startLocationUpdates() {
        // Create the location request
        val locationRequest = createLocationRequest()

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, locationRequest, this
            )

            mUserLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            if (mUserLocation != null) {
                // Coordinates join as 'lat,lng'; latitude 35.68 and longitude 139.76 give
                // '35.68,139.76'.
                val locationString = mUserLocation?.latitude.toString() + "," +
                        mUserLocation?.longitude.toString()
                SearchUtils.saveSearchLocationName("Current location")
                SearchUtils.saveSearchLocationCoordinate(locationString)
                getLocationAddress(locationString)
            } else {
                // read default location
                val countryCoordinate = LocationUtils.getDefaultSelectedCountryCoordinate()
                SearchUtils.saveSearchLocationName("")
                SearchUtils.saveSearchLocationCoordinate(countryCoordinate)
                getLocationAddress(countryCoordinate)
            }

            // update the location search view with the saved location name
            val placeName = SearchUtils.getSearchLocationName()
            if (placeName.isEmpty()) {
                locationSearchView.queryHint = "Search locations..."
                SearchUtils.saveSearchLocationCoordinate("")
            } else {
                locationSearchView.queryHint = SearchUtils.getSearchLocationName()
            }
        }

        fetchFoursquareShops("")
    }

    fun onBackPressed() {
        // Hides the keyboard first, then removes every entry on the back stack, this fragment's
        // included.
        hideKeyboard()
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    internal fun submitKeyword(keyword: String) {
        // Clears focus and hides the keyboard before the search so the results list is fully
        // visible.
        keywordSearchView.clearFocus()
        hideKeyboard()
        fetchFoursquareShops(keyword)
    }

    /**
     * Prefers the saved search coordinate and falls back to the default country coordinate when
     * that is empty; the 'lat,lng' string becomes the ll parameter of the Foursquare search.
     */
    private fun getUserLocation(): String {
        val coordinateString: String
        if (SearchUtils.getSearchLocationCoordinate().isEmpty()) {
            coordinateString = LocationUtils.getDefaultSelectedCountryCoordinate()
        } else {
            coordinateString = SearchUtils.getSearchLocationCoordinate()
        }
        return coordinateString
    }

    private fun getUserCurrentLocation() {
        // Proceeds only if PermissionUtils reports the location permission as granted; otherwise a
        // snackbar explains the denial and the button is enabled again.
        if (PermissionUtils.checkAndRequestLocationPermissions(activity, LOCATION_PERMISSION_REQUEST_CODE)) {
            // Only when no position is known yet does it subscribe to updates and read the last
            // location once more; a position from an earlier update is reused as it is.
            if (mUserLocation == null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    createLocationRequest(), this)
                mUserLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            }
            if (mUserLocation != null) {
                val locationString = mUserLocation?.latitude.toString() + "," +
                        mUserLocation?.longitude.toString()
                getLocationAddress(locationString)
                SearchUtils.saveSearchLocationName("Current location")
                SearchUtils.saveSearchLocationCoordinate(locationString)
                locationSearchView.queryHint = SearchUtils.getSearchLocationName()
            } else {
                // No address lookup starts on this path, so the button is enabled again here.
                currentLocationButton.isEnabled = true
                val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // GPS switched off leads to the settings dialog; GPS on but still no position only
                // shows a generic toast.
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showDialogGPS()
                } else {
                    Utils.showToastWithStatus("Unexpected error, please try again later")
                }
            }
        } else {
            Utils.showLocationPermissionDeniedSnackbar(activity, mContainerLayout)
            currentLocationButton.isEnabled = true
        }
    }

    /**
     * Non-cancelable prompt: ok opens the system location settings screen, not now just closes the
     * dialog.
     */
    private fun showDialogGPS() {
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)
        builder.setTitle("Turn on your location")
        builder.setMessage("We are unable to get your location, turn on your location now?")

        builder.setPositiveButton("ok") { _, _ ->
            startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }

        builder.setNegativeButton("not now") { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Looks up an address for a 'lat,lng' string. Both listeners enable the current-location
     * button again; a toast confirming the update appears only once a location name is saved and
     * the first load is over.
     */
    private fun getLocationAddress(coordinateString: String) {
        CommonAPI.GetAddress(coordinateString, Response.Listener { response ->
            if (response == null || view == null) return@Listener
            currentLocationButton.isEnabled = true

            // ZERO_RESULTS means no address was found for the coordinate. isFirstLoad is left as
            // it was.
            if (response.optString("status") == "ZERO_RESULTS") {
                if (SearchUtils.getSearchLocationName().isNotEmpty() && !isFirstLoad) {
                    Utils.showToastWithStatus("Current location updated!")
                }
            } else {
                val results = response.optJSONArray("results")
                // With an empty result array the listener returns early, and isFirstLoad is
                // unchanged.
                if (results == null || results.length() == 0) return@Listener
                val element = results.optJSONObject(0) ?: return@Listener

                // A manual refresh shows the first result's formatted_address in the toast; the
                // silent startup lookup shows nothing because isFirstLoad is still true.
                if (SearchUtils.getSearchLocationName().isNotEmpty() && !isFirstLoad) {
                    val location = element.optString("formatted_address")
                    Utils.showToastWithStatus("Current location updated!\n$location")
                }
                // The first usable reply ends the first-load phase, so later lookups show toasts
                // and onConnected stops restarting updates.
                isFirstLoad = false
            }
        }, Response.ErrorListener {
            // A failed lookup also ends the first-load phase and enables the button, so a failed
            // startup lookup does not leave the button disabled.
            if (view == null) return@ErrorListener
            if (SearchUtils.getSearchLocationName().isNotEmpty() && !isFirstLoad) {
                Utils.showToastWithStatus("Current location updated!")
            }
            currentLocationButton.isEnabled = true
            isFirstLoad = false
        }).start()
    }

    /**
     * Location Listener
     *
     * @param location The new location that you can do whatever you want
     */
    override fun onLocationChanged(location: Location) {
        // Only stores the position; the saved search coordinate changes only when the user taps
        // the current-location button.
        mUserLocation = location
    }

    /**
     * Runs a Foursquare venue search around getUserLocation for the screen's category and the
     * given keyword; an empty keyword is used for the initial search.
     */
    internal fun fetchFoursquareShops(keyword: String) {
        progressBarCenter.visibility = View.VISIBLE

        // Old results disappear and the spinner shows while the request runs.
        if (mFsVenues.size > 0) {
            mFsVenues.clear()
        }
        mAdapter?.notifyDataSetChanged()

        val limit = "20"
        val intent = "checkin"
        var radius = "5000"
        // First search uses 5000, later ones 100000, so keyword searches cover a much wider area
        // than the initial nearby list.
        if (!isFirstSearch) {
            radius = "100000"
        }

        // Parameters are joined as they are; the keyword is not part of this URL but is passed
        // separately to FoursquareAPI.ShopsList.
        var foursquareUrl = Constants.FOURSQUARE_API_URL + "/venues/search" +
                "?client_id=YOUR_FOURSQUARE_CLIENT_ID" +
                "&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET" +
                "&v=20150701" +
                "&categoryId=" + categoryId +
                "&limit=" + limit +
                "&radius=" + radius +
                "&intent=" + intent +
                "&locale=en"
        // E.g. a saved coordinate '35.68,139.76' appends '&ll=35.68,139.76'.
        foursquareUrl += "&ll=" + getUserLocation()

        FoursquareAPI.ShopsList(foursquareUrl, keyword,
            Response.Listener { response ->
                if (view == null) return@Listener
                // A missing response or venues key gives null, which shows the no-results toast
                // without touching isFirstSearch. An empty venues array gives an empty list that
                // still goes through updateDataView.
                val venuesArray = response.optJSONObject("response")?.optJSONArray("venues")
                val venues = venuesArray?.let { array -> (0 until array.length()).map { FsVenue(array.getJSONObject(it)) } }
                if (venues == null) {
                    showNoResultsToast()
                } else {
                    mFsVenues.addAll(venues)
                    updateDataView()
                }
            },
            Response.ErrorListener {
                // On failure the spinner hides and a toast asks to retry; the list stays empty
                // because it was cleared before the request.
                if (view == null) return@ErrorListener
                progressBarCenter.visibility = View.GONE
                Utils.showToastWithStatus("Error getting Foursquare results. Please try again.")
            }).start()
    }

    /**
     * On the first search the title names the type, e.g. 'NEARBY FOURSQUARE HOTELS' for a type
     * string of hotel, and isFirstSearch flips. Later searches show either a results title or the
     * no-results hint, depending on whether mFsVenues has entries.
     */
    internal fun updateDataView() {
        // The title is skipped when the synthetic view is null, but the spinner is still hidden
        // and the adapter notified.
        if (mTitleTextView != null) {
            if (isFirstSearch) {
                val title = "Nearby Foursquare ${typeString}s"
                mTitleTextView.text = title.uppercase(Locale.getDefault())
                isFirstSearch = false
            } else {
                mTitleTextView.text = if (mFsVenues.size > 0) "FOURSQUARE RESULTS" else "NO RESULTS FOUND. PLEASE TRY ANOTHER KEYWORD"
            }
        }
        progressBarCenter.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Requests a venue photo; the response goes to FoursquareImageResponseListener with the venue
     * and callback. The error listener is empty, so nothing here reacts to a failed request.
     */
    internal fun fetchFoursquareImage(fsVenue: FsVenue, callback: FsImageCallback) {
        FoursquareAPI.ShopImage(
            FoursquareUtils.imgBaseURL,
            fsVenue.id,
            FoursquareUtils.extraParameter,
            FoursquareImageResponseListener<Any>(fsVenue, callback),
            Response.ErrorListener { }).start()
    }

    /**
     * Hides the spinner before the toast; the list was already cleared by fetchFoursquareShops.
     */
    internal fun showNoResultsToast() {
        progressBarCenter.visibility = View.GONE
        Utils.showToastWithStatus("No results found")
    }

    /**
     * Adapter Listener
     *
     * @param venue The venue fs object
     */
    override fun onFoursquareItemClicked(venue: FsVenue) {
        // Builds a custom dialog for the tapped venue: name, address, optional photo, a static map
        // centred on the venue, nearby existing shops and a submit button. A new dialog and
        // MapView are created on every tap.
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_add_new_foursquare_venue, null)

        val placeNameTextView = dialogView.findViewById<TextView>(R.id.place_name)
        val placeAddressTextView = dialogView.findViewById<TextView>(R.id.place_address)
        val placeImageView = dialogView.findViewById<SimpleDraweeView>(R.id.place_image_view)
        val placeMapView = dialogView.findViewById<MapView>(R.id.place_map_view)
        val closeButton = dialogView.findViewById<LinearLayout>(R.id.button_close)
        val submitButton = dialogView.findViewById<Button>(R.id.button_submit)
        val loadingFrameLayout = dialogView.findViewById<FrameLayout>(R.id.layout_loading)

        val duplicateShopsView = dialogView.findViewById<LinearLayout>(R.id.duplicate_places)
        val listView = dialogView.findViewById<ListView>(R.id.list_view)
        // All dialogs share mFsListAdapter and mShops, which updatePossibleDuplicateShops resets
        // for this venue.
        listView.adapter = mFsListAdapter

        // update possible duplicated shops
        val venueCoordinateString = venue.coordinate.latitude.toString() + "," + venue.coordinate.longitude.toString()
        // The nearby-shop lookup starts before the dialog is shown. The submit button stays hidden
        // until the lookup finishes, so the user sees possible duplicates
        // before submitting.
        updatePossibleDuplicateShops(venueCoordinateString, duplicateShopsView, listView, loadingFrameLayout, submitButton)

        placeNameTextView.text = venue.name
        placeAddressTextView.text = venue.address
        placeImageView.setImageURI(venue.bestImageUrl)

        // Google Map is init here
        placeMapView.onCreate(mSavedInstanceState)
        // MapView lifecycle is forwarded by hand: onCreate above, onResume once the map is ready,
        // onPause and onDestroy in the dialog's dismiss listener.
        placeMapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap?) {
                mMap = googleMap
                mMap?.isIndoorEnabled = false
                // All gestures are off, so the map is a fixed preview of the venue position.
                mMap?.uiSettings?.setAllGesturesEnabled(false)
                placeMapView.onResume()

                // Disable google maps button
                mMap?.uiSettings?.isMapToolbarEnabled = false

                // Updates the location and zoom of the MapView
                val latLng = LatLng(venue.coordinate.latitude, venue.coordinate.longitude)
                // Centres on the venue at zoom 14 before placing the type's pin there.
                mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))

                val marker = MarkerOptions().position(latLng).icon(BitmapDescriptorFactory
                    .fromResource(drawableResource))
                mMap?.addMarker(marker)
            }
        })

        // if have image
        if (venue.bestImageUrl.isEmpty()) {
            // The image view takes no space when the venue has no image URL.
            placeImageView.visibility = View.GONE
        } else {
            placeImageView.visibility = View.VISIBLE
        }

        // validate and submit the venue
        submitButton.setOnClickListener {
            // Submitting runs validation first; the dialog stays open while the progress dialog
            // shows on top.
            keywordSearchView.clearFocus()
            hideKeyboard()
            validateFoursquareVenue(venue)
        }

        builder.setView(dialogView)

        val dialog = builder.create()
        // Transparent window background so only the inflated layout's own background is drawn.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        closeButton.setOnClickListener { dialog.dismiss() }
        // Dismissing through the close button or any other way ends the MapView lifecycle.
        dialog.setOnDismissListener {
            placeMapView.onPause()
            placeMapView.onDestroy()
        }
        dialog.show()
    }

    /**
     * Shows existing shops near the venue coordinate so the user can spot duplicates, then reveals
     * the submit button whether the lookup succeeds or fails.
     */
    private fun updatePossibleDuplicateShops(coordinate: String,
                                             duplicateShopsView: LinearLayout,
                                             listView: ListView,
                                             loadingLayout: FrameLayout,
                                             submitButton: Button) {
        // Reset before the request so shops from a previously opened venue never show in this
        // dialog.
        mShops.clear()
        duplicateShopsView.visibility = View.GONE
        mFsListAdapter?.notifyDataSetChanged()

        val page = 1
        val resultCount = 5
        // Asks for page 1, 5 results and a radius of 100 around the venue coordinate.
        val radius = 100
        ShopAPI.ShopNearby(coordinate,
            page,
            resultCount,
            radius,
            Response.Listener { response ->
                val shopsArray = response.optJSONArray("shops")
                // Without a shops array the list stays empty and the panel stays hidden.
                if (shopsArray != null) {
                    val shopCount = shopsArray.length()
                    for (i in 0 until shopCount) {
                        // Entries that are not JSON objects are skipped rather than failing the
                        // loop.
                        val shopsJsonObject = shopsArray.optJSONObject(i) ?: continue
                        val shop = Shop(shopsJsonObject)
                        mShops.add(shop)
                    }

                    if (mShops.isEmpty()) {
                        duplicateShopsView.visibility = View.GONE
                    } else {
                        // Fewer than 3 shops shrinks the list to 64 dp per row, e.g. 2 shops give
                        // 128 dp converted to pixels; 3 or more keep the layout's height.
                        if (mShops.size < 3) {
                            val totalHeight = mShops.size * 64
                            val layoutParams = listView.layoutParams
                            layoutParams.height = DisplayUtils.dpToPx(activity, totalHeight)
                            listView.layoutParams = layoutParams
                        }
                        duplicateShopsView.visibility = View.VISIBLE
                    }
                    mFsListAdapter?.notifyDataSetChanged()
                }
                // The spinner hides and submit appears on both success and failure, so a failed
                // lookup never blocks submission.
                loadingLayout.visibility = View.GONE
                submitButton.visibility = View.VISIBLE
            },
            Response.ErrorListener {
                loadingLayout.visibility = View.GONE
                submitButton.visibility = View.VISIBLE
            })
            .start()
    }

    /**
     * Checks whether the venue's Foursquare id is already in the backend. A match opens that item,
     * shows an already-added toast and finishes the activity; no match or any request error moves
     * on to submitFoursquareVenue.
     */
    private fun validateFoursquareVenue(venue: FsVenue) {
        var request: ApiRequest? = null

        mProgressDialog?.show()

        // Shops use ValidateFoursquareId; mosques, hotels and markets use
        // ValidatePlaceFoursquareId and parse the reply as their own model.
        if (typeString == SearchType.SHOP.type) {
            request = FoursquareAPI.ValidateFoursquareId(venue.id, Response.Listener { response ->
                val shop = Shop(response)
                // A reply with no name or id 0 counts as not found, so the venue is submitted.
                if (shop.name == null || shop.id == 0) {
                    submitFoursquareVenue(venue)
                } else {
                    mProgressDialog?.dismiss()
                    // Existing shops go through processDestinationActivity, so they follow the
                    // same source-based routing as newly added ones.
                    processDestinationActivity(shop)
                    Utils.showToastWithStatus(shop.name + " is already added!")
                    AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, AnalyticsUtils.PROCESS_SUCCEEDED_FS_ADDED)
                    activity.finish()
                }
            }, Response.ErrorListener {
                // proper error message handled in submitFoursquareVenue
                submitFoursquareVenue(venue)
            })
        } else if (typeString == SearchType.MOSQUE.type) {
            request = FoursquareAPI.ValidatePlaceFoursquareId(venue.id, Response.Listener { response ->
                val mosque = Mosque(response)
                if (mosque.name == null || mosque.id == 0) {
                    submitFoursquareVenue(venue)
                } else {
                    mProgressDialog?.dismiss()
                    MosqueDetailsActivity.open(activity, mosque)
                    Utils.showToastWithStatus(mosque.name + " is already added!")
                    AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, AnalyticsUtils.PROCESS_SUCCEEDED_FS_ADDED)
                    activity.finish()
                }
            }, Response.ErrorListener {
                // proper error message handled in submitFoursquareVenue
                submitFoursquareVenue(venue)
            })
        } else if (typeString == SearchType.HOTEL.type) {
            request = FoursquareAPI.ValidatePlaceFoursquareId(venue.id, Response.Listener { response ->
                val hotel = Hotel(response)
                if (hotel.name == null || hotel.id == 0) {
                    submitFoursquareVenue(venue)
                } else {
                    mProgressDialog?.dismiss()
                    HotelDetailsActivity.open(activity, hotel)
                    Utils.showToastWithStatus(hotel.name + " is already added!")
                    AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, AnalyticsUtils.PROCESS_SUCCEEDED_FS_ADDED)
                    activity.finish()
                }
            }, Response.ErrorListener {
                // proper error message handled in submitFoursquareVenue
                submitFoursquareVenue(venue)
            })
        } else if (typeString == SearchType.MARKET.type) {
            request = FoursquareAPI.ValidatePlaceFoursquareId(venue.id, Response.Listener { response ->
                val market = Market(response)
                if (market.name == null || market.id == 0) {
                    submitFoursquareVenue(venue)
                } else {
                    mProgressDialog?.dismiss()
                    MarketDetailsActivity.open(activity, market)
                    Utils.showToastWithStatus(market.name + " is already added!")
                    AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, AnalyticsUtils.PROCESS_SUCCEEDED_FS_ADDED)
                    activity.finish()
                }
            }, Response.ErrorListener {
                // proper error message handled in submitFoursquareVenue
                submitFoursquareVenue(venue)
            })
        }

        // Started only after one type branch has built it.
        request?.start()
    }

    /**
     * Submit the given validated foursquare venue
     *
     * @param venue The venue object which needs to be submitted.
     */
    private fun submitFoursquareVenue(venue: FsVenue) {
        // Rejects a venue whose name or id StringUtils finds not valid before any request is sent,
        // closing the progress dialog.
        if (StringUtils.isNotValid(venue.name) || StringUtils.isNotValid(venue.id)) {
            mProgressDialog?.dismiss()
            Utils.showToastWithStatus("Invalid $typeString data, please try other.")
            return
        }

        // Shown again because this can also be reached directly from validation callbacks.
        mProgressDialog?.show()

        // Params
        val params = HashMap<String, String>()
        // The Foursquare id is sent under both 'id' and 'foursquare_id', with the current user's
        // id.
        params["name"] = venue.name
        params["id"] = venue.id
        params["foursquare_id"] = venue.id
        params["user_id"] = UserSettings.getUserId()
        Timber.d(params.toString())

        var request: ApiRequest? = null
        // Each type posts to its own API; every branch dismisses the progress dialog before
        // handling the reply.
        if (typeString == SearchType.SHOP.type) {
            request = ShopAPI.AddFoursquareShop(params, Response.Listener { response ->
                mProgressDialog?.dismiss()
                handleSuccessResponse(response)
            }, Response.ErrorListener { error ->
                mProgressDialog?.dismiss()
                handleErrorResponse(error, venue)
            })
        } else if (typeString == SearchType.MOSQUE.type) {
            request = MosqueAPI.AddFoursquareMosque(params, Response.Listener { response ->
                mProgressDialog?.dismiss()
                handleSuccessResponse(response)
            }, Response.ErrorListener { error ->
                mProgressDialog?.dismiss()
                handleErrorResponse(error, venue)
            })
        } else if (typeString == SearchType.HOTEL.type) {
            request = HotelAPI.AddFoursquareHotel(params, Response.Listener { response ->
                mProgressDialog?.dismiss()
                handleSuccessResponse(response)
            }, Response.ErrorListener { error ->
                mProgressDialog?.dismiss()
                handleErrorResponse(error, venue)
            })
        } else if (typeString == SearchType.MARKET.type) {
            request = MarketAPI.AddFoursquareMarket(params, Response.Listener { response ->
                mProgressDialog?.dismiss()
                handleSuccessResponse(response)
            }, Response.ErrorListener { error ->
                mProgressDialog?.dismiss()
                handleErrorResponse(error, venue)
            })
        }

        request?.start()
    }

    private fun handleSuccessResponse(response: JSONObject) {
        // The shop endpoint signals success with code "200", a status containing "Shop added" and
        // a "shop" object. The other types use a status containing "success", a message containing
        // "place added" and an "item" object. Any other reply shows an error toast.
        val code = response.optString("code", "")
        val status = response.optString("status", "")
        val message = response.optString("message", "")
        val userPointElement = response.optJSONObject("user_points")
        // Points are read before branching because every success dialog shows the points gained
        // and checks for a level-up.
        val userPoint = UserPoint(userPointElement)

        if (typeString == SearchType.SHOP.type) {
            // The code check ignores case; the status check is case-sensitive.
            if (code.equals("200", true)) {
                if (status.contains("Shop added")) {
                    val shopsElement = response.optJSONObject("shop")
                    if (shopsElement != null) {
                        val shop = Shop(shopsElement)
                        AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, AnalyticsUtils.PROCESS_SUCCEEDED_FS)

                        val builder = android.app.AlertDialog.Builder(activity)
                        builder.setTitle("Success!")
                        var successMessage = "%s was added to Halal Navi.\nPoints earned: ${userPoint.getPointsGained()} pts"
                        // The name fills the %s, e.g. a shop named Cafe with 10 points gained
                        // gives a message starting 'Cafe was added to' and ending 'Points earned:
                        // 10 pts'.
                        successMessage = String.format(successMessage, shop.name)
                        builder.setMessage(successMessage)
                        // Pressing Ok sends the report, logs the shop and routes it by source
                        // before finishing the activity.
                        builder.setPositiveButton("Ok") { dialogInterface, i ->
                            sendReport(shop)
                            AnalyticsUtils.logShopAdded(shop, "Foursquare")

                            processDestinationActivity(shop)
                            activity.finish()
                        }
                        builder.show()

                        // The celebration screen opens right away, while the success dialog is
                        // still showing, not after Ok is pressed.
                        if (userPoint.isLevelUp) {
                            CelebrationActivity.openActivity(activity)
                        }
                        // Returning here skips the error toast at the end of the method.
                        return
                    }
                }
            }
        } else if (typeString == SearchType.MOSQUE.type) {
            // Places use status 'success' plus message 'place added' and read the new item from
            // 'item'.
            if (status.contains("success")) {
                if (message.contains("place added")) {
                    val placesElement = response.optJSONObject("item")
                    if (placesElement != null) {
                        val mosque = Mosque(placesElement)
                        AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, AnalyticsUtils.PROCESS_SUCCEEDED_FS)

                        val builder = android.app.AlertDialog.Builder(activity)
                        builder.setTitle("Success!")
                        var successMessage = "%s was added to Halal Navi.\nPoints earned: ${userPoint.getPointsGained()} pts"
                        successMessage = String.format(successMessage, mosque.name)
                        builder.setMessage(successMessage)
                        // Ok sends the report, opens the mosque details and finishes; there is no
                        // source-based routing for places.
                        builder.setPositiveButton("Ok") { dialogInterface, i ->
                            sendReport(mosque)
                            MosqueDetailsActivity.open(activity, mosque)
                            activity.finish()
                        }
                        builder.show()

                        if (userPoint.isLevelUp) {
                            CelebrationActivity.openActivity(activity)
                        }
                        return
                    }
                }
            }
        } else if (typeString == SearchType.HOTEL.type) {
            // Same place-style checks as for mosques, building a Hotel from 'item'.
            if (status.contains("success")) {
                if (message.contains("place added")) {
                    val placesElement = response.optJSONObject("item")
                    if (placesElement != null) {
                        val hotel = Hotel(placesElement)
                        AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, AnalyticsUtils.PROCESS_SUCCEEDED_FS)

                        val builder = android.app.AlertDialog.Builder(activity)
                        builder.setTitle("Success!")
                        var successMessage = "%s was added to Halal Navi.\nPoints earned: ${userPoint.getPointsGained()} pts"
                        successMessage = String.format(successMessage, hotel.name)
                        builder.setMessage(successMessage)
                        builder.setPositiveButton("Ok") { dialogInterface, i ->
                            sendReport(hotel)
                            HotelDetailsActivity.open(activity, hotel)
                            activity.finish()
                        }
                        builder.show()

                        if (userPoint.isLevelUp) {
                            CelebrationActivity.openActivity(activity)
                        }
                        return
                    }
                }
            }
        } else if (typeString == SearchType.MARKET.type) {
            // Same place-style checks as for mosques, building a Market from 'item'.
            if (status.contains("success")) {
                if (message.contains("place added")) {
                    val placesElement = response.optJSONObject("item")
                    if (placesElement != null) {
                        val market = Market(placesElement)
                        AnalyticsUtils.logShopAddProcess(AnalyticsUtils.LOG_PROCESS_STOP, null, AnalyticsUtils.PROCESS_SUCCEEDED_FS)

                        val builder = android.app.AlertDialog.Builder(activity)
                        builder.setTitle("Success!")
                        var successMessage = "%s was added to Halal Navi.\nPoints earned: ${userPoint.getPointsGained()} pts"
                        successMessage = String.format(successMessage, market.name)
                        builder.setMessage(successMessage)
                        builder.setPositiveButton("Ok") { dialogInterface, i ->
                            sendReport(market)
                            MarketDetailsActivity.open(activity, market)
                            activity.finish()
                        }
                        builder.show()

                        if (userPoint.isLevelUp) {
                            CelebrationActivity.openActivity(activity)
                        }
                        return
                    }
                }
            }
        }
        // Reached when the type matched no branch or any check in its branch failed.
        Utils.showToastWithStatus(activity, "Error adding $typeString, please try again.")
    }

    /**
     * Routes a shop by the saved source value: 10 opens a review post, 30 posts a ShopSelected
     * event and opens no screen here, 40 opens a check-in post, and 50 or any other value opens
     * the shop details.
     */
    private fun processDestinationActivity(shop: Shop) {
        val sourceFrom = UserSettings.getSourceFrom()
        when (sourceFrom) {
            10 -> ReviewPostActivity.openActivity(activity, shop)
            30 -> EventBus.getDefault().post(ShopEvents.ShopSelected(shop))
            40 -> CheckInPostActivity.openActivity(activity, shop)
            50 -> ShopDetailsActivity.open(activity, shop)
            else -> ShopDetailsActivity.open(activity, shop)
        }
    }

    /**
     * Turns a failed add into a toast starting 'Error!'; a server reply of 'category error' is
     * replaced with a message naming the venue's categories.
     */
    private fun handleErrorResponse(error: VolleyError, venue: FsVenue) {
        var errorMessage = ""

        // NoConnectionError is a NetworkError subclass in Volley, so it has to be tested before
        // the NetworkError branch to get the no-internet message.
        if (error is TimeoutError || error is NoConnectionError) {
            errorMessage = "No internet connection, please try again."
        } else if (error is ServerError) {
            // Shops read 'description' with an empty default; other types use
            // getString('message'), which throws if it is absent. Any exception, such as a missing
            // body or invalid JSON, leaves the message empty, giving a plain 'Error! ' toast.
            try {
                val res = error.networkResponse
                val body = String(res.data, Charsets.UTF_8)
                val jsonObject = JSONObject(body)
                if (typeString == SearchType.SHOP.type) {
                    errorMessage = jsonObject.optString("description", "")
                } else {
                    errorMessage = jsonObject.getString("message")
                }
            } catch (e: Exception) {
                // ignore
            }
        } else if (error is NetworkError) {
            errorMessage = "Network error, please try again."
        } else {
            errorMessage = "Error, please try again."
        }

        // Matches only the exact string returned by the server body.
        if (errorMessage == "category error") {
            errorMessage = venue.categories + " is unsupported in Halal Navi"
        }
        Utils.showToastWithStatus(activity, "Error! $errorMessage")
    }

    private fun hideKeyboard() {
        Utils.hideKeyboard(activity)
    }

    /**
     * Sends a plain-text report describing the added item, the user and the device. Unknown object
     * types leave the item fields empty and the URL line out.
     */
    private fun sendReport(obj: Any) {
        // Capitalised type used as the label prefix, e.g. 'Hotel' for hotel, giving lines such as
        // 'Hotel name: ...'.
        val title = StringUtils.capitalizeFirstCharacter(typeString)

        // Build the detail message
        var message = ""
        var id = ""
        var name = ""
        var address = ""
        var coordinate = ""
        var url = ""

        if (obj is Shop) {
            id = obj.id.toString()
            name = obj.name
            address = obj.formattedAddress
            coordinate = obj.coordinate.displayString
            url = ShareUtils.buildShopURL(obj.slug, obj.publicId)
        } else if (obj is Mosque) {
            id = obj.id.toString()
            name = obj.name
            address = obj.formattedAddress
            coordinate = obj.coordinate.displayString
            url = ShareUtils.buildMosqueURL(obj.slug, obj.publicId)
        } else if (obj is Hotel) {
            id = obj.id.toString()
            name = obj.name
            address = obj.formattedAddress
            coordinate = obj.coordinate.displayString
            url = ShareUtils.buildHotelURL(obj.slug, obj.publicId)
        } else if (obj is Market) {
            id = obj.id.toString()
            name = obj.name
            address = obj.formattedAddress
            coordinate = obj.coordinate.displayString
            url = ShareUtils.buildMarketURL(obj.slug, obj.publicId)
        }

        // Each String.format call adds one labelled line to the message, starting with the user's
        // display name and id.
        var userInfo = String.format("User name: %s\n", UserSettings.getDisplayName())
        message += "\n$userInfo"
        userInfo = String.format("User id: %s\n", UserSettings.getUserId())
        message += userInfo
        userInfo = String.format("$title id: %s\n", id)
        message += userInfo
        userInfo = String.format("$title name: %s\n", name)
        message += userInfo
        userInfo = String.format("$title address: %s\n", address)
        message += userInfo
        userInfo = String.format("$title coordinate: %s\n", coordinate)
        message += userInfo
        // The URL line is added only when ShareUtils produced a non-empty URL.
        if (url.isNotEmpty()) {
            userInfo = String.format("$title URL:\n%s\n", url)
            message += userInfo
        }

        // Fixed app version and build values come next, followed by the OS version and device
        // model and type.
        userInfo = String.format("\nHalal Navi version: %s, build: %s\n", "3.3.0", 110)
        message += userInfo
        userInfo = String.format("Android version: %s\n", DeviceUtils.OS_VERSION)
        message += userInfo
        userInfo = String.format("Device model: %s, type: %s", DeviceUtils.MODEL, DeviceUtils.TYPE)
        message += userInfo

        // Build the params
        val params = HashMap<String, String>()
        // E.g. title Hotel and name Grand gives '[FoursquareHotelAdded] Grand'.
        params["subject"] = "[Foursquare${title}Added] $name"
        params["content"] = message
        params["recipient"] = "contact@reports.example"

        // Fire-and-forget: both listeners are empty, so neither the result nor an error reaches
        // the user.
        CommonAPI.SendReport(params, Response.Listener<JSONObject> { }, Response.ErrorListener { }).start()
    }

    /**
     * Receives an image URL for a venue; passed into fetchFoursquareImage's response listener.
     */
    interface FsImageCallback {
        fun getFsImageURL(url: String)
    }

    companion object {

        private const val TAG_SEARCH_TYPE = "search_type"
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1

        /**
         * Puts the type into the arguments; setArguments copies it into typeString before the view
         * is built.
         */
        fun newInstance(type: String): FoursquareSubmissionFragment {
            val args = Bundle()
            args.putString(TAG_SEARCH_TYPE, type)

            val fragment = FoursquareSubmissionFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

}
