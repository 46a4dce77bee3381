/*
 * Shows nearby restaurants (Shop) and mosques as markers on a Google Map and as a list, fetched
 * from the API around a chosen point. onCreate builds the adapters and ad row and asks for the
 * map. onMapReady then connects a GoogleApiClient, whose onConnected starts location updates,
 * zooms, and runs one automatic search guarded by isFirstLoad. fetchDataWithCoordinate clears the
 * shared result state (mObjects, adapters, coupons) and starts the requests allowed by the filter
 * flags. Their callbacks keep only places inside the visible map radius and call
 * updateMarkersOnMap, which rebuilds every marker and the coupon panel from mObjects. EventBus
 * events for a country change or a picked place also zoom and refetch; registration lasts from
 * onCreate to onDestroy.
 */
package com.renronix.screens.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete
import com.renronix.R
import com.renronix.adapters.NearbyCouponsAdapter
import com.renronix.adapters.SearchAdapter
import com.renronix.adapters.SingleAdsAdapter
import com.renronix.events.AppEvents
import com.renronix.events.PlaceAutoCompleteEvents
import com.renronix.models.Ads
import com.renronix.models.Coupon
import com.renronix.models.Mosque
import com.renronix.models.Shop
import com.renronix.networking.ApiRequest
import com.renronix.networking.MosqueAPI
import com.renronix.networking.ShopAPI
import com.renronix.screens.MainActivity
import com.renronix.screens.MosqueDetailsActivity
import com.renronix.screens.search.SearchLocationsActivity
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.AnimUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.PermissionUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.viewmodels.AdsViewModel
import com.renronix.widgets.HomeViewPager

import kotlinx.android.synthetic.main.activity_nearby.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

import kotlin.math.roundToInt

/**
 * Allow the user to find Shops or Mosques nearby via a map interface.
 */
class NearbyActivity : AppCompatActivity(), OnMapReadyCallback ,GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks, LocationListener, GoogleMap.OnCameraMoveListener {

    /**
     * Assigned to this in onCreate; being lateinit, any use before that assignment throws.
     */
    private lateinit var mActivity: Activity

    // -- References -------------------------------------------------------------------------- //
    private var mGoogleMap: GoogleMap? = null
    /**
     * List-mode adapter; it receives a loading spinner, shops from the full shop request, and
     * mosques.
     */
    private var mAdapter: SearchAdapter? = null
    private var mNearbyCouponsAdapter: NearbyCouponsAdapter? = null
    /**
     * Mixed Shop and Mosque results of the current search, cleared on each fetch; it is the only
     * source for the markers and for the empty view, and any entry that is not a Shop is cast to
     * Mosque when markers are drawn.
     */
    private val mObjects = arrayListOf<Any>()
    /**
     * Links each marker to its Shop or Mosque so the marker and info-window callbacks can find the
     * model; cleared and refilled together with the markers.
     */
    private val mMarkerMap = hashMapOf<Marker, Any>()
    /**
     * Markers kept by kind so the filter dialog can toggle visibility without rebuilding them.
     */
    private val mShopMarkers = arrayListOf<Marker>()
    private val mMosqueMarkers = arrayListOf<Marker>()
    /**
     * Coupons collected from shops that carry them; its size is shown on the collapsed coupon
     * badge.
     */
    private val mCoupons = arrayListOf<Coupon>()
    /**
     * updateHorizontalScrollability does nothing while this is null.
     */
    private var mParentViewPager: HomeViewPager? = null

    // -- Requests & Data ---------------------------------------------------------------------- //
    private var mShopRequest: ApiRequest? = null
    /**
     * Each request is kept so that a new search cancels the previous request of the same kind
     * before starting its own.
     */
    private var mShopFullRequest: ApiRequest? = null
    private var mMosqueRequest: ApiRequest? = null
    /**
     * Last known device location, or the default country location when startLocationUpdates finds
     * none.
     */
    private var mUserLocation: Location? = null
    private var mGoogleApiClient: GoogleApiClient? = null

    // -- Variables ---------------------------------------------------------------------------- //
    private var isFirstLoad: Boolean = false
    /**
     * Filter flags for the two kinds; both start true so the first search fetches both, and they
     * decide which requests run and which markers are visible.
     */
    private var shopSelected: Boolean = true
    private var mosqueSelected: Boolean = true

    /**
     * Set only by filter dialog indices 3 to 5 and read only by the Done handler's nothingSelected
     * check.
     */
    private var hotelSelected: Boolean = false
    private var marketSelected: Boolean = false
    private var airBnbSelected: Boolean = false

    /**
     * Mirrors the "All" checkbox; it starts false even though both kinds start selected.
     */
    private var allSelected: Boolean = false
    /**
     * Computed when the filter dialog is confirmed; while true, a fetch shows a "Nothing is
     * selected" toast instead of the spinner.
     */
    private var nothingSelected: Boolean = false

    /**
     * Ensures shop coupons are collected and handed to the coupon adapter once per search;
     * fetchDataWithCoordinate resets it.
     */
    private var couponsAdded= false

    // -- Lifecycle ---------------------------------------------------------------------------- //

    companion object {
        /**
         * Request codes that tell the permission result apart from the place autocomplete result.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
        /**
         * Upper bound on the request radius: a visible radius of 7321 m is sent as 5000.
         */
        private const val MAX_SEARCH_RADIUS = 5000 // In meters
        /**
         * Zoom used when centring on the user; other zooms use MIN_ZOOM_LEVEL.
         */
        private const val MY_LOCATION_ZOOM_LEVEL = 16
        /**
         * Each request asks for page 1 with this many items; no further pages are requested.
         */
        private const val SHOP_REQUEST_COUNT = 50
        private const val MOSQUE_REQUEST_COUNT = 50
        private const val PLACE_AUTOCOMPLETE_REQUEST_CODE = 90
        /**
         * Below this zoom the search button asks the user to zoom in, and pushSearchHere only
         * zooms to the centre instead of fetching.
         */
        private const val MIN_ZOOM_LEVEL = 12

        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, NearbyActivity::class.java))
        }
    }

    // Ads
    lateinit var ads: Ads

    /**
     * Adapters and layout managers are set before setupMap because the map and location callbacks
     * that follow start filling them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nearby)

        // Paired with unregister in onDestroy; both subscribers ignore events until the map is
        // ready.
        EventBus.getDefault().register(this)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(false)
            title = "Nearby"
        }
        mActivity = this@NearbyActivity

        // Ads
        ads = Ads("nearby_map", Ads.Package.PREMIUM)

        // Adapters
        mAdapter = SearchAdapter(mActivity)
        mNearbyCouponsAdapter = NearbyCouponsAdapter(mActivity)
        recycleView.adapter = mAdapter
        couponRecycleView.adapter = mNearbyCouponsAdapter

        // LayoutManager
        recycleView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        couponRecycleView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL,false)

        // Ads
        val adapterAds = SingleAdsAdapter(mActivity)
        adsRecycleView.adapter = adapterAds
        adsRecycleView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL,  false)
        // Fills the single-ad row; whether the row is shown depends on the persisted per-prefix
        // setting.
        adapterAds.addAds(ads, AdsViewModel.Size.DEFAULT, false, false)

        // pushAdsCloseButton stores false for this setting, so a dismissed ad stays hidden on
        // later visits.
        if (UserSettings.showNearbyAds(ads.prefix)) adsLayout.visibility = View.VISIBLE
        else adsLayout.visibility = View.GONE

        setupMap()

        // Set Listener
        initClickListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_location_picker, menu)
        return true
    }

    /**
     * super finishes the activity; when it is the task root, MainActivity is started with
     * CLEAR_TOP first so leaving the screen still lands inside the app.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (isTaskRoot) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        } else finish()
    }

    /**
     * The cancel menu item behaves exactly like back: MainActivity when task root, otherwise just
     * finish.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == R.id.item_cancel) {
            if (isTaskRoot) {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            } else finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Location updates can only be removed from a connected client, so that step is skipped when
     * disconnected; disconnect runs either way.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        mGoogleApiClient?.let {
            if (it.isConnected) LocationServices.FusedLocationApi.removeLocationUpdates(it, this)
            it.disconnect()
        }
    }

    /**
     * Loads the map asynchronously; onMapReady on this activity receives it.
     */
    private fun setupMap() {
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
    }

    // -- Setup -------------------------------------------------------------------------------- //
    override fun onMapReady(map: GoogleMap) {
        // The client is built and connected here, not in onCreate, so that onConnected's zoom
        // finds a non-null map; zoomMapToLocation returns early without one.
        mGoogleMap = map
        if (mGoogleMap == null) return

        val uiSettings = mGoogleMap!!.uiSettings
        uiSettings.isIndoorLevelPickerEnabled = false
        uiSettings.isMapToolbarEnabled = false
        uiSettings.isMyLocationButtonEnabled = false

        buildGoogleApiClient()
        mGoogleApiClient?.connect()
        // Without fine permission this starts the first search at the default country and requests
        // permission; with it, it turns on the my-location layer.
        this.enableMyLocation()

        // Set listeners
        mGoogleMap?.setOnInfoWindowClickListener(this)
        mGoogleMap?.setOnMarkerClickListener(this)
        mGoogleMap?.setOnCameraMoveListener(this)

        // Turn off indoor
        mGoogleMap?.isIndoorEnabled = false

        // Sets the initial search button label from the starting zoom, the same rule onCameraMove
        // applies later.
        if(mGoogleMap!!.cameraPosition.zoom < MIN_ZOOM_LEVEL){
            searchButton.text = "Please zoom closer"
        } else {
            searchButton.text = "Search in this area"
        }
    }

    /**
     * Synchronized locks on this activity instance while the client is replaced.
     */
    @Synchronized
    private fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build()
    }

    /**
     * Info-window taps open the details screen for the linked model and log the tap; markers
     * without a model do nothing.
     */
    override fun onInfoWindowClick(marker: Marker) {
        val obj = mMarkerMap[marker]

        if(obj is Shop){
            ShopDetailsActivity.open(mActivity, obj)
            AnalyticsUtils.logNearbyRestaurantNameTapped(obj)
        } else if(obj is Mosque){
            MosqueDetailsActivity.open(mActivity, obj)
            AnalyticsUtils.logNearbyMosqueNameTapped(obj)
        }
    }

    /**
     * Returning false keeps the map's default marker behaviour (info window and camera move) after
     * logging.
     */
    override fun onMarkerClick( marker: Marker): Boolean {
        val obj = mMarkerMap[marker]

        if(obj is Shop){
            AnalyticsUtils.logNearbyRestaurantIconTapped()
        } else if(obj is Mosque){
            AnalyticsUtils.logNearbyMosqueIconTapped()
        }

        return false
    }

    /**
     * Runs on every camera movement; at zoom 11.5 the label reads "Please zoom closer", at 12 or
     * more "Search in this area".
     */
    override fun onCameraMove() {
        if(mGoogleMap == null) return

        if(mGoogleMap!!.cameraPosition.zoom < MIN_ZOOM_LEVEL){
            searchButton.text = "Please zoom closer"
        } else {
            searchButton.text = "Search in this area"
        }
    }

    /**
     * An OK autocomplete result is turned into a Location, shown on goToButton, zoomed to at
     * MIN_ZOOM_LEVEL and searched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val place = PlaceAutocomplete.getPlace(mActivity, data)

                val location = Location("")
                location.latitude = place.latLng.latitude
                location.longitude = place.latLng.longitude

                goToButton.text = place.name

                // Request new data
                zoomMapToLocation(location)
                fetchDataWithCoordinate(location)
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                // The !! throws if the autocomplete status cannot be read from the result.
                val status = PlaceAutocomplete.getStatus(mActivity, data)!!.toString()
                Utils.showToastWithStatus(status)
            }
        }

        // Any result arriving with null data, whatever its request code, opens
        // SearchLocationsActivity for a result under the autocomplete code.
        if (data == null) {
            SearchLocationsActivity.openActivityForResult(mActivity, PLACE_AUTOCOMPLETE_REQUEST_CODE)
        }
    }

    /**
     * Location tracking can only start once the client is connected.
     */
    override fun onConnected(bundle: Bundle?) {
        startLocationUpdates()
    }

    /**
     * Start location tracking service
     */
    private fun startLocationUpdates() {
        // Asks for updates about every 10 seconds at balanced power accuracy.
        val mLocationRequest = LocationRequest.create()
                .setInterval(10000)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)

        // Only fine permission is checked here; with coarse permission alone no updates are
        // requested and the default country location is used if none is known.
        val hasFineLocationPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
            mUserLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        }

        // With no fix, searches fall back to the default country and the stored current-location
        // string is cleared.
        if(mUserLocation == null){
            mUserLocation = LocationUtils.getDefaultSelectedCountryLocation()
            UserSettings.setUserCurrentLocation("")
        } else UserSettings.setUserCurrentLocation(LocationUtils.getLocationString(mUserLocation!!))

        // Zooms at MIN_ZOOM_LEVEL; if enableMyLocation already ran the first search,
        // searchForFirstLoad does nothing.
        zoomMapToLocation(mUserLocation)
        mUserLocation?.let { searchForFirstLoad(it) }
    }

    override fun onConnectionSuspended(i: Int) { }

    /**
     * Every update replaces mUserLocation, but one triggers a fetch only when no automatic search
     * has run yet. Later updates do not refresh the results.
     */
    override fun onLocationChanged(location: Location) {
        // Each fix is also stored via UserSettings as a location string.
        mUserLocation = location
        searchForFirstLoad(location)

        if (mUserLocation != null) UserSettings.setUserCurrentLocation(LocationUtils.getLocationString(mUserLocation!!))
        else UserSettings.setUserCurrentLocation("")
    }

    /**
     * Connects each on-screen control to its handler; called once from onCreate after the views
     * exist.
     */
    private fun initClickListeners(){
        // Coupons
        couponsCloseButton.setOnClickListener { pushCouponsCloseButton() }

        // Ads Close button
        adsCloseButton.setOnClickListener { pushAdsCloseButton() }

        // View Coupons
        viewCouponsButton.setOnClickListener { pushViewCouponsButton() }

        // My Location button
        userLocationButton.setOnClickListener { pushUserLocationButton() }

        // Filter
        filterButton.setOnClickListener { pushFilterButton() }

        // Go to location
        locationSearchLayout.setOnClickListener { pushGoToButton() }

        // Search in this area
        searchButton.setOnClickListener { pushSearchHere() }

        // List and Map change
        changeModeFab.setOnClickListener { pushChangeModeButton() }

    }

    /**
     * Collapses the coupon list into the badge, which shows how many coupons the current search
     * found.
     */
    private fun pushCouponsCloseButton(){
        couponListLayout.visibility = View.GONE
        viewCouponLayout.visibility = View.VISIBLE
        couponCountTextView.text = mCoupons.size.toString()

    }

    /**
     * Hides the ad row and remembers that choice for later visits.
     */
    private fun pushAdsCloseButton(){
        adsLayout.visibility = View.GONE
        UserSettings.setShowNearbyAds(false)
    }

    /**
     * Expands the coupon list and hides the badge.
     */
    private fun pushViewCouponsButton(){
        couponListLayout.visibility = View.VISIBLE
        viewCouponLayout.visibility = View.GONE

    }

    /**
     * Turns on the my-location layer when either permission is held, then ensures permission,
     * checks GPS, and centres on the user at zoom 16; it never starts a search.
     */
    private fun pushUserLocationButton(){
        val hasFineLocationPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
        val hasCoarseLocationPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)

        if(hasCoarseLocationPermission == PackageManager.PERMISSION_GRANTED || hasFineLocationPermission == PackageManager.PERMISSION_GRANTED){
            mGoogleMap?.isMyLocationEnabled = true
            if (mGoogleApiClient?.isConnected == true) mUserLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)

        } else {
            Timber.d("User Location Checked")
        }

        // Ensure required permissions or show the denied message
        if(PermissionUtils.checkAndRequestLocationPermissions(mActivity, LOCATION_PERMISSION_REQUEST_CODE)){
            // Only the GPS provider is checked; while it is off the settings dialog is shown and
            // no zoom happens.
            val manager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                showDialogGPS()

            else if(mGoogleMap == null || mUserLocation == null){
                // Zoom to default location
                if(mUserLocation == null){
                    // Falls back to the default country view only when fine permission is missing;
                    // otherwise it retries the last known location.
                    if(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                        if (mGoogleApiClient?.isConnected == true) mUserLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
                    } else {
                        zoomMapToLocation(LocationUtils.getDefaultSelectedCountryLocation(), true)
                    }
                } else {
                    zoomMapToLocation(LocationUtils.getDefaultSelectedCountryLocation(), true)
                }
            }

            // A known user location is shown at MY_LOCATION_ZOOM_LEVEL.
            if(mUserLocation != null){
                zoomMapToLocation(mUserLocation, true)
            }
        } else {
            // Shown when the permission check or request in PermissionUtils reports that location
            // permission is not held.
            Utils.showLocationPermissionDeniedSnackbar(mActivity, containerLayout)
        }
    }

    /**
     * Builds a multi-choice dialog over the kind flags; choices apply to the flags immediately and
     * are rolled back on Cancel.
     */
    private fun pushFilterButton(){
        val alertBuilder = AlertDialog.Builder(mActivity)
        alertBuilder.setTitle("Filter")

        val items = arrayOf<CharSequence>("All",
                "Restaurant",
                "Mosque"
        )

        // Index 0 is All, 1 restaurants, 2 mosques; the dialog updates this array as boxes are
        // toggled.
        val selected = booleanArrayOf(allSelected, shopSelected, mosqueSelected)

        // Selections before editing, restored on cancel
        val beforeBooleans = arrayListOf<Boolean>()
        // Snapshot of the three flags, restored if the dialog is cancelled.
        for(select in selected){
            beforeBooleans.add(select)
        }

        // Each toggle writes straight into the matching flag, keyed by the row index.
        alertBuilder.setMultiChoiceItems(items, selected) { dialog, which, isChecked ->
            when (which) {
                0 -> {
                    allSelected = isChecked

                    // Toggling All clicks every other row whose state differs, which re-enters
                    // this listener for rows 1 and 2 and updates their flags; checking All with
                    // Mosque unchecked clicks row 2 and sets mosqueSelected to true.
                    val alertDialog = dialog as AlertDialog
                    val list = alertDialog.listView
                    if (allSelected){
                        for(i in 1 until items.size)
                            if(!list.isItemChecked(i))
                                list.performItemClick(list, i, 0)
                    } else {
                        for(i in 1 until items.size)
                            if(list.isItemChecked(i))
                                list.performItemClick(list, i, 0)
                    }
                }
                1 -> {
                    shopSelected = isChecked
                }
                2 -> {
                    mosqueSelected = isChecked
                }
                3 -> {
                    hotelSelected = isChecked
                }
                4 -> {
                    marketSelected = isChecked
                }
                5 -> {
                    airBnbSelected = isChecked
                }
            }
        }

        // Restores only allSelected, shopSelected and mosqueSelected from the snapshot.
        alertBuilder.setNegativeButton("Cancel") { dialog, which ->
            allSelected = beforeBooleans[0]
            shopSelected = beforeBooleans[1]
            mosqueSelected = beforeBooleans[2]
        }

        // Done only changes marker visibility; it does not refetch, but later fetches use the new
        // flags.
        alertBuilder.setPositiveButton("Done") { dialog, which ->
            // Hide/show markers based on selection
            for(shopMarker in mShopMarkers) shopMarker.setVisible(shopSelected)
            for(mosqueMarker in mMosqueMarkers) mosqueMarker.setVisible(mosqueSelected)

            // The loop leaves nothingSelected true only if all five flags are false; shop false
            // and mosque true gives false.
            nothingSelected = true

            for(item in booleanArrayOf(shopSelected, mosqueSelected, hotelSelected, marketSelected, airBnbSelected)){
                if(item){
                    nothingSelected = false
                    break
                }
                nothingSelected = !item
            }

        }

        // create alert dialog
        val alertDialog = alertBuilder.create()

        // show alert dialog
        alertDialog.show()
    }

    /**
     * Not cancellable; "ok" opens the system location settings and "not now" only closes it.
     */
    private fun showDialogGPS() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("Turn on your location")
        builder.setMessage("We are unable to get your location, turn on your location now?")
                .setPositiveButton("ok", DialogInterface.OnClickListener {
                    dialog, which -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                })

                .setNegativeButton("not now", DialogInterface.OnClickListener {
                    dialog, which -> dialog.dismiss()
                })
        builder.create().show()

    }

    /**
     * Zooms the google map camera to the given location.
     *
     * @param location The Location to zoom into
     */
    private fun zoomMapToLocation(location: Location?, isMyLocation: Boolean = false) {
        // Does nothing without a map or a location; it resets the label because both possible
        // zooms (12 and 16) meet MIN_ZOOM_LEVEL.
        if (mGoogleMap == null || location == null) return
        searchButton.text = "Search in this area"

        val zoom = if (isMyLocation) MY_LOCATION_ZOOM_LEVEL else MIN_ZOOM_LEVEL

        mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LocationUtils.convertToLatLng(location), zoom.toFloat()))
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted (also zooms to
     * default location).
     */
    private fun enableMyLocation() {
        // Without fine permission the first search uses the default country, whose !! throws if
        // LocationUtils returns null.
        val hasFineLocationPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
        if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            val defaultCountry = LocationUtils.getDefaultSelectedCountryLocation()
            searchForFirstLoad(defaultCountry!!)
            PermissionUtils.checkAndRequestLocationPermissions(mActivity, LOCATION_PERMISSION_REQUEST_CODE)
        } else {
            if (mGoogleMap != null && mGoogleMap != null) {
                mGoogleMap!!.isMyLocationEnabled = true
            }
        }
    }

    /**
     * Make the first data fetch request only once.
     *
     * @param location The location to check
     */
    private fun searchForFirstLoad(location: Location) {
        // isFirstLoad is set even if fetchDataWithCoordinate returned early because the map was
        // still null, so no later automatic search happens.
        if (isFirstLoad) return

        // Fetch data.
        fetchDataWithCoordinate(location)

        isFirstLoad = true
    }

    private fun pushGoToButton(){
        if (mActivity == null) return

        try {
            // Opens the overlay place picker; Play Services exceptions are only printed, so the
            // user sees nothing.
            val builder = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
            startActivityForResult(builder.build(mActivity), PLACE_AUTOCOMPLETE_REQUEST_CODE)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }
    }

    /**
     * Below the minimum zoom the first tap zooms to the current centre at level 12; a second tap
     * then fetches.
     */
    private fun pushSearchHere(){
        if(mGoogleMap == null) return

        if(mGoogleMap!!.cameraPosition.zoom < MIN_ZOOM_LEVEL){
            zoomMapToLocation(getMapCenterLocation())
        } else{
            fetchDataWithCoordinate(getMapCenterLocation())
            AnalyticsUtils.logNearbySearchHereButtonTapped()
        }
    }

    /**
     * Without a map the returned Location keeps its default latitude and longitude.
     */
    private fun getMapCenterLocation(): Location {
        val target = mGoogleMap?.cameraPosition?.target
        val location = Location("center")

        if (target != null) {
            location.latitude = target.latitude
            location.longitude = target.longitude
        }
        return location
    }

    /**
     * Fetch data from the API using the coordinate
     *
     * @param location The location to fetch data at.
     */
    @SuppressLint("NewApi")
    private fun fetchDataWithCoordinate(location: Location?) {
        // With nothingSelected both kind flags are false, so old results are still cleared but no
        // request is started.
        if (location == null || mGoogleMap == null) return

        if(nothingSelected) Utils.showToastWithStatus("Nothing is selected")
        else progressBarCenter.visibility = View.VISIBLE

        // Requests take the coordinate as a string built by LocationUtils.
        val locationString = LocationUtils.getLocationString(location)

        // Clear previous data
        mObjects.clear()
        mAdapter?.clearModels()
        viewCouponLayout.visibility = View.GONE
        couponListLayout.visibility = View.GONE
        mNearbyCouponsAdapter?.clearModels()
        couponsAdded = false
        mCoupons.clear()

        // The spinner row is added only when at least one request will run.
        if(shopSelected || mosqueSelected) mAdapter?.addSpinner()
        // Shops use two requests: the first fills mObjects and the markers, the second (with the
        // extra true argument) fills the list via addShop.
        if(shopSelected) {
            fetchNearbyShops(locationString)
            fetchNearbyShopsFull(locationString)
        }
        if(mosqueSelected) fetchNearbyMosques(locationString)
    }

    /**
     * Radius is the distance from the camera centre to the northeast corner of the visible region
     * (named topLeft); with that corner 3 km north and 4 km east of centre it returns about 5000
     * m.
     */
    private fun getRadius(): Float {
        if(mGoogleMap == null) return MAX_SEARCH_RADIUS.toFloat()

        val projection = mGoogleMap!!.projection
        val visibleRegion = projection.visibleRegion
        val topLeft = Location("topLeft")
        topLeft.latitude = visibleRegion.latLngBounds.northeast.latitude
        topLeft.longitude = visibleRegion.latLngBounds.northeast.longitude
        val center = mGoogleMap!!.cameraPosition.target
        val centerLocation = Location("places")
        centerLocation.latitude = center.latitude
        centerLocation.longitude = center.longitude
        return centerLocation.distanceTo(topLeft)
    }

    private fun fetchNearbyShops(coordinate: String) {
        // Cancels an in-flight shop request so its results cannot mix with the new search.
        if(mShopRequest != null) mShopRequest!!.cancel()

        // Rounds then caps: 3200.6 m becomes 3201, 8000 m becomes 5000.
        val radius = getRadius().roundToInt()
        val actualRadius = if (radius < MAX_SEARCH_RADIUS) radius else MAX_SEARCH_RADIUS

        mShopRequest = ShopAPI.ShopNearby(coordinate, 1, SHOP_REQUEST_COUNT, actualRadius,
                Response.Listener { response ->
                    val items = response.optJSONArray("shops")

                    if (items != null) {
                        for (i in 0 until items.length()) {
                            val item = items.optJSONObject(i) ?: continue

                            val shop = Shop(item)

                            val coordinate = Location("center")
                            coordinate.latitude = shop.latLngCoordinate.latitude
                            coordinate.longitude = shop.latLngCoordinate.longitude

                            // Each result is checked against the map centre and radius at response
                            // time, so panning after the request filters against the new view.
                            if (coordinate.distanceTo(getMapCenterLocation()) < getRadius()){
                                mObjects.add(shop)
                            }
                        }

                        // Rebuilds all markers from mObjects, including mosques already added by
                        // the other request.
                        updateMarkersOnMap()
                        mAdapter?.notifyDataSetChanged()

                        // Hides the spinner and shows the empty layout when no result of any kind
                        // has been added so far.
                        updateEmptyView()
                    }
                },
                Response.ErrorListener {
                    // On failure the spinner and empty view are hidden and the list is refreshed
                    // as is.
                    emptyLayout.visibility = View.GONE
                    progressBarCenter.visibility = View.GONE
                    mAdapter?.notifyDataSetChanged()
                })

        mShopRequest?.start()
    }

    /**
     * Results go only to the list adapter, not mObjects or the markers; failures are ignored.
     */
    private fun fetchNearbyShopsFull(coordinate: String) {
        if(mShopFullRequest != null) mShopFullRequest!!.cancel()

        val radius = getRadius().roundToInt()
        val actualRadius = if (radius < MAX_SEARCH_RADIUS) radius else MAX_SEARCH_RADIUS

        mShopFullRequest = ShopAPI.ShopNearby(coordinate, 1, SHOP_REQUEST_COUNT, actualRadius, true,
                Response.Listener { response ->
                    val items = response.optJSONArray("shops")

                    if (items != null) {
                        for (i in 0 until items.length()) {
                            val item = items.optJSONObject(i) ?: continue

                            val shop = Shop(item)

                            val coordinate = Location("center")
                            coordinate.latitude = shop.latLngCoordinate.latitude
                            coordinate.longitude = shop.latLngCoordinate.longitude

                            if (coordinate.distanceTo(getMapCenterLocation()) < getRadius()){

                                // Passes the result's index in the response plus one, so the third
                                // entry in the response gets 3.
                                mAdapter?.addShop(shop, i+1)
                            }
                        }
                    }
                },
                Response.ErrorListener { })

        mShopFullRequest?.start()
    }

    /**
     * Fetches mosques from the API.
     *
     * @param coordinate The location to search for mosques nearby.
     */
    private fun fetchNearbyMosques(coordinate: String) {
        // Mosques go to both mObjects (markers) and the list adapter.
        if(mMosqueRequest != null) mMosqueRequest!!.cancel()

        val radius = getRadius().roundToInt()
        val actualRadius = if (radius < MAX_SEARCH_RADIUS) radius else MAX_SEARCH_RADIUS

        mMosqueRequest = MosqueAPI.NearbyMosque(coordinate, 1, MOSQUE_REQUEST_COUNT, actualRadius,
                Response.Listener { response ->
                    val items = response.optJSONArray("mosques")

                    if (items != null) {
                        for (i in 0 until items.length()) {
                            val item = items.optJSONObject(i) ?: continue
                            val mosque = Mosque(item)
                            // Mosques without a coordinate are skipped since they cannot be placed
                            // or distance-filtered.
                            val coordinate = mosque.coordinate ?: continue

                            val mosqueLocation = Location("center")
                            mosqueLocation.latitude = coordinate.latitude
                            mosqueLocation.longitude = coordinate.longitude

                            if (mosqueLocation.distanceTo(getMapCenterLocation()) < getRadius()){
                                mObjects.add(mosque)
                                mAdapter?.addMosque(mosque, i+1)
                            }
                        }
                    }

                    // Unlike the shop callback, markers and the empty view are updated even when
                    // the response has no "mosques" array.
                    updateMarkersOnMap()
                    mAdapter?.notifyDataSetChanged()

                    updateEmptyView()

                },
                Response.ErrorListener {
                    emptyLayout.visibility = View.GONE
                    progressBarCenter.visibility = View.GONE
                    mAdapter?.notifyDataSetChanged()
                })

        mMosqueRequest?.start()
    }

    /**
     * Reflects mObjects alone, so the first response to arrive may show the empty layout before
     * the other kind's results come in.
     */
    private fun updateEmptyView(){
        progressBarCenter.visibility = View.GONE
        if (mObjects.size > 0) emptyLayout.visibility = View.GONE
        else emptyLayout.visibility = View.VISIBLE
    }

    /**
     * Posts to the UI thread, wipes every marker on the map, and rebuilds markers, the
     * marker-model links and the coupon panel from mObjects.
     */
    private fun updateMarkersOnMap() {
        mActivity.runOnUiThread(
                Runnable {
            if (mGoogleMap == null) return@Runnable
            mGoogleMap?.clear()

            mShopMarkers.clear()
            mMosqueMarkers.clear()
            mMarkerMap.clear()

            val center = mGoogleMap!!.cameraPosition.target
            val placeLocation = Location("shop")
            placeLocation.latitude = center.latitude
            placeLocation.longitude = center.longitude

            for (place in mObjects) {
                if (place is Shop) {
                    var iconResId = R.drawable.pin_shop
                    var title: String? = place.genres
                    var zIndex = 1f
                    // Shops with coupons get the coupon pin, zIndex 2 to draw above plain pins,
                    // and the first coupon's title as snippet; their coupons are collected only
                    // until couponsAdded is set.
                    if (place.coupons.size > 0) {
                        iconResId = R.drawable.pin_shop_coupon
                        zIndex = 2f
                        title = place.coupons[0].title
                        if(!couponsAdded) mCoupons.addAll(place.coupons)
                    }

                    val options = MarkerOptions()
                            .position(place.latLngCoordinate)
                            .title(place.name)
                            .snippet(title)
                            .icon(BitmapDescriptorFactory.fromResource(iconResId))
                            .zIndex(zIndex)

                    if(mGoogleMap != null){
                        val marker = mGoogleMap!!.addMarker(options)
                        mShopMarkers.add(marker)
                        mMarkerMap[marker] = place
                    }

                } else {
                    // Every non-Shop entry is treated as a Mosque.
                    val mosque = place as Mosque
                    val options = MarkerOptions()
                            .position(mosque.latLng)
                            .title(mosque.name)
                            .snippet(StringUtils.capitalizeFirstCharacter(mosque.type))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_mosque))

                    if(mGoogleMap != null){
                        val marker = mGoogleMap!!.addMarker(options)
                        mMosqueMarkers.add(marker)
                        mMarkerMap[marker] = place
                    }

                }
            }

            // Show the coupon list instead of the ads once coupons are found
            if(!mCoupons.isEmpty() and !couponsAdded){
                // When coupons exist, the coupon list replaces the ad row, once per search.
                mNearbyCouponsAdapter?.addCoupons(mCoupons)
                adsLayout.visibility = View.GONE
                couponListLayout.visibility = View.VISIBLE
                couponsAdded = true
            }

            // With no coupons the ad row follows the persisted setting again.
            if(mCoupons.isEmpty()) {
                if (UserSettings.showNearbyAds(ads.prefix)) adsLayout.visibility = View.VISIBLE
                else adsLayout.visibility = View.GONE
            }

            //Set marker visibility based on filters
            for(shopMarker in mShopMarkers) shopMarker.setVisible(shopSelected)
            // Newly built markers start visible, so the filter flags are re-applied here.
            for(mosqueMarker in mMosqueMarkers) mosqueMarker.setVisible(mosqueSelected)
        })
    }


    /**
     * This function allows the switch between the List and the Map View
     */
    private fun pushChangeModeButton(){

        // Hide / Show Location Search Bar
        if(locationSearchLayout.visibility == View.VISIBLE) locationSearchLayout.visibility = View.GONE
        else locationSearchLayout.visibility = View.VISIBLE

        //listLayout
        if(listLayout.visibility == View.VISIBLE){ //Close List Mode
            // Leaving list mode hides the list, shows the map, and locks the parent pager's
            // horizontal scroll; entering list mode does the opposite.
            AnimUtils.crossFade(listLayout, mapView)
            changeModeFab.setImageResource(R.drawable.ic_list_white)
            updateHorizontalScrollability(false)
        }else { //Open List Mode
            AnimUtils.crossFade(mapView, listLayout)
            changeModeFab.setImageResource(R.drawable.ic_map_white)
            updateHorizontalScrollability(true)
        }
        AnalyticsUtils.logListViewIconTapped()
    }

    /**
     * Lets the parent pager scroll horizontally only in list mode, when the map does not need
     * horizontal drags.
     */
    private fun updateHorizontalScrollability(shouldScroll: Boolean) {
        // Update the ability to scroll horizontally on the parent ViewPager.
        if (mParentViewPager != null) mParentViewPager!!.setNearbyShouldScroll(shouldScroll)
    }

    // -- Event Bus ------------------------------------------------------------------------- //
    /**
     * EventBus callback for when the selected country has changed.
     * Fetch new data.
     *
     * @param event
     */
    @Subscribe
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: AppEvents.SelectedCountryChanged) {
        // Logs the change before checking whether the map is ready.
        Timber.d("Nearby Country changed. Refreshing map...")

        // Events before the map is ready are dropped; the first search then comes from the
        // location flow.
        if (mGoogleMap == null) return

        // Recentres at MIN_ZOOM_LEVEL on the new default country and searches there.
        val countryLocation = LocationUtils.getDefaultSelectedCountryLocation()
        zoomMapToLocation(countryLocation)
        fetchDataWithCoordinate(countryLocation)
    }

    /**
     * EventBus callback for when a user in the Search view selects a location.
     * Zoom to new location on map.
     *
     * @param event
     */
    @Subscribe
    fun onEventMainThread(event: PlaceAutoCompleteEvents.LocationSelectedSelected) {
        // Logs the selection before checking that the event carries data.
        Timber.d("Location changed. Goto...")
        // Events without an Intent are ignored.
        if (event.data == null) return

        val data: Intent? = event.data

        val latitude = data!!.getStringExtra("data_place_latitude")
        val longitude = data.getStringExtra("data_place_longitude")
        val name = data.getStringExtra("data_place_name")

        val location = Location("")
        location.latitude = latitude.toDouble()
        location.longitude = longitude.toDouble()

        // Shows the picked place's name on the go-to button, then zooms there at MIN_ZOOM_LEVEL
        // and searches.
        goToButton.text = name

        zoomMapToLocation(location)
        fetchDataWithCoordinate(location)
    }


}
