/*
 * Shows shops and mosques around a map position, both as map markers and as rows in a list, with a
 * coupon list and an ads banner beside them. The chain starts in lazyLoad: onMapReady configures
 * the map, connects the location client and enables the my-location layer, and onConnected then
 * starts location updates and the first search. Every search goes through fetchDataWithCoordinate.
 * It clears the previous results and starts up to three requests, chosen by the filter flags.
 * Their responses fill mObjects and the list adapter, and updateMarkersOnMap rebuilds every marker
 * from mObjects. EventBus events for a changed country or a picked place, and the place-picker
 * result, move the camera and run a new search.
 */
package com.renronix.screens.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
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
import com.renronix.widgets.LazyFragment

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.fragment_nearby.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class NearbyFragment : LazyFragment(), OnMapReadyCallback, OnInfoWindowClickListener, OnMarkerClickListener, ConnectionCallbacks, LocationListener, OnCameraMoveListener {
  private lateinit var mActivity: Activity
  private var mGoogleApiClient: GoogleApiClient? = null
  private var mUserLocation: Location? = null
  private var mGoogleMap: GoogleMap? = null

  /**
   * Guards the automatic first search: searchForFirstLoad sets it after its first call, so later
   * location fixes and fallbacks don't search again. Searches the user starts, and event-driven
   * searches, bypass it.
   */
  private var isFirstLoad = false
  /**
   * Holds the Shop and Mosque objects that passed the radius check for the current search.
   * updateMarkersOnMap draws markers from it and updateEmptyView checks its size.
   */
  private val mObjects = ArrayList<Any>()
  /**
   * Links each marker on the map to the Shop or Mosque it shows, so the click handlers can find
   * the place. It is cleared and refilled every time markers are redrawn.
   */
  private val mMarkerMap = HashMap<Marker, Any>()
  /**
   * Shop and mosque markers are kept in separate lists so the filter can show or hide each group
   * without fetching again.
   */
  private val mShopMarkers = ArrayList<Marker?>()
  private val mMosqueMarkers = ArrayList<Marker?>()

  private var mAdapter: SearchAdapter? = null
  private var mNearbyCouponsAdapter: NearbyCouponsAdapter? = null
  /**
   * The latest request of each kind is kept so that a new search cancels the older one and
   * onDestroyView cancels any still pending.
   */
  private var mMosqueRequest: ApiRequest? = null
  private var mShopRequest: ApiRequest? = null
  private var mShopFullRequest: ApiRequest? = null

  /**
   * Collects the coupons of the drawn shops. couponsAdded makes sure they reach the coupon adapter
   * only once per search, and fetchDataWithCoordinate resets both.
   */
  private val mCoupons = ArrayList<Coupon>()
  private var couponsAdded: Boolean = false
  /**
   * Set by the filter dialog's Done button when all five flags are false. fetchDataWithCoordinate
   * then shows a toast instead of the progress spinner.
   */
  private var nothingSelected: Boolean = false
  lateinit var ads: Ads

  /**
   * updateHorizontalScrollability does nothing while this is null.
   */
  private var mParentViewPager: HomeViewPager? = null

  // For filter
  private var allSelected: Boolean = false
  /**
   * These two flags decide which requests fetchDataWithCoordinate starts and which marker group
   * stays visible. Both start true, so the first search fetches shops and mosques.
   */
  private var shopSelected: Boolean = true
  private var mosqueSelected: Boolean = true
  private var hotelSelected: Boolean = false
  private var marketSelected: Boolean = false
  private var airBnbSelected: Boolean = false


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_nearby, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // onAttach may already have set mActivity. Here it is taken from the attached host, and the
    // call fails if there is none.
    mActivity = activity!!
    ads = Ads("nearby_map", Ads.Package.PREMIUM)
    // The MapView needs the fragment lifecycle forwarded to it. This passes on onCreate with the
    // saved state, and the overrides below pass on start, resume, pause, stop, destroy, low memory
    // and save state.
    mMapView.onCreate(savedInstanceState)
    retainInstance = true

    mAdapter = SearchAdapter(mActivity)
    mNearbyCouponsAdapter = NearbyCouponsAdapter(mActivity)

    mRecycleView.adapter = mAdapter
    mCouponRecycleView.adapter = mNearbyCouponsAdapter

    mRecycleView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
    mCouponRecycleView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

    val singleAdsAdapter = SingleAdsAdapter(mActivity)
    adsRecycleView.adapter = singleAdsAdapter
    adsRecycleView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
    // The ads list always holds the single premium ad for the "nearby_map" prefix. Whether the
    // whole layout shows is decided separately below.
    singleAdsAdapter.addAds(ads, AdsViewModel.Size.DEFAULT, false, false)


    // The banner follows a stored per-prefix setting. pushAdsCloseButton turns the setting off,
    // and updateMarkersOnMap reads it again after each redraw that finds no coupons.
    if (UserSettings.showNearbyAds(ads.prefix)) {
      adsLayout.visibility = View.VISIBLE
    } else {
      adsLayout.visibility = View.GONE
    }


    //region Events
    if (!EventBus.getDefault().isRegistered(this)) {
      // EventBus throws if the same subscriber is registered twice. Registration is undone only in
      // onDestroy, so a view recreated for the same instance would otherwise register again.
      EventBus.getDefault().register(this)
    }
    //endregion

    pushOnClick()

  }

  private fun pushOnClick() {

    mCouponCloseButton.setOnClickListener { pushCouponsCloseButton() }
    mAdsCloseButton.setOnClickListener { pushAdsCloseButton() }
    mViewCouponButton.setOnClickListener { pushViewCouponsButton() }
    mUserLocationButton.setOnClickListener { pushUserLocationButton() }
    mFilterButton.setOnClickListener { pushFilterButton() }
    mChangeModeFab.setOnClickListener { pushChangeModeButton() }
    mSearchButton.setOnClickListener { pushSearchHere() }
    mLocationSearchView.setOnClickListener { pushGoToButton() }

  }


  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is Activity) {
      mActivity = context
    }
  }

  override fun lazyLoad() {
    // The map, and everything chained from onMapReady (location client, first search), is set up
    // only when this is called, not in onViewCreated.
    mMapView.getMapAsync(this)
  }

  override fun onResume() {
    super.onResume()
    mMapView.onResume()
  }

  override fun onPause() {
    mMapView.onPause()
    super.onPause()
  }

  override fun onStart() {
    super.onStart()
    mMapView.onStart()
  }

  override fun onStop() {
    super.onStop()
    mMapView.onStop()
  }

  override fun onDestroyView() {
    mMapView.onDestroy()
    // Pending requests are cancelled together with the view because their listeners write to view
    // widgets and the list adapter.
    mShopRequest?.cancel()
    mShopFullRequest?.cancel()
    mMosqueRequest?.cancel()
    super.onDestroyView()
  }

  override fun onDestroy() {
    // Location updates are removed only while the client is connected, because the fused location
    // API needs a connected client. The client is disconnected in every case.
    if (mGoogleApiClient?.isConnected == true) {
      LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
    }
    mGoogleApiClient?.disconnect()
    super.onDestroy()
    EventBus.getDefault().unregister(this)

  }

  override fun onLowMemory() {
    super.onLowMemory()
    mMapView.onLowMemory()
  }


  override fun onSaveInstanceState(outState: Bundle) {
    if (outState != null) {
      mMapView.onSaveInstanceState(outState)
    }
  }


  //region Google Services
  override fun onMapReady(map: GoogleMap) {
    // The map is stored before the client connects. startLocationUpdates, zoomMapToLocation and
    // fetchDataWithCoordinate all return early or do nothing while mGoogleMap is null.
    mGoogleMap = map
    val uiSettings = mGoogleMap?.uiSettings ?: return
    uiSettings.isIndoorLevelPickerEnabled = false
    uiSettings.isMapToolbarEnabled = false
    uiSettings.isMyLocationButtonEnabled = false
    buildGoogleApiClient()
    mGoogleApiClient?.connect()
    enableMyLocation()
    mGoogleMap?.setOnInfoWindowClickListener(this)
    mGoogleMap?.setOnMarkerClickListener(this)
    mGoogleMap?.setOnCameraMoveListener(this)
    mGoogleMap?.isIndoorEnabled = false

    // Uses the same zoom threshold as onCameraMove and pushSearchHere. Below zoom 12 the search
    // button only asks the user to zoom in.
    if (mGoogleMap!!.cameraPosition.zoom < MIN_ZOOM_LEVEL) {
      mSearchButton.text = "Please zoom closer"
    } else {
      mSearchButton.text = "Search in this area"
    }

  }


  @Synchronized
  private fun buildGoogleApiClient() {
    // Only the location API is added, and this fragment receives the connection callbacks.
    // connect() is asynchronous, so onConnected follows later.
    mGoogleApiClient = GoogleApiClient.Builder(mActivity).addConnectionCallbacks(this).addApi(LocationServices.API).build()
  }

  @SuppressLint("MissingPermission")
  private fun startLocationUpdates() {
    // Asks for a fix every 10 * 1000 = 10000 ms at balanced accuracy. Each fix arrives in
    // onLocationChanged.
    val mLocationRequest = LocationRequest.create()
        .setInterval(10 * 1000)
        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)

    // Without fine location permission, no updates are requested and mUserLocation keeps its
    // earlier value, which may be null.
    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
      mUserLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
    }

    // If the user's location is unavailable, fall back to the selected country's default location.
    if (mUserLocation == null) {
      // Falls back to the selected country's default location and stores an empty string as the
      // user's current location. A real fix is stored as its location string instead.
      mUserLocation = LocationUtils.getDefaultSelectedCountryLocation()
      UserSettings.setUserCurrentLocation("")
    } else {
      UserSettings.setUserCurrentLocation(LocationUtils.getLocationString(mUserLocation!!))
    }

    // This search goes through searchForFirstLoad, so it runs only when no automatic search has
    // run yet.
    zoomMapToLocation(mUserLocation) // Move map to user's location
    // If enableMyLocation already searched the default location because permission was missing,
    // isFirstLoad is set and this call does nothing beyond moving the camera.
    mUserLocation?.let { searchForFirstLoad(it) }
  }



  override fun onConnected(bundle: Bundle?) {
    startLocationUpdates()
  }

  /**
   * A suspended connection is ignored. Any updates already requested keep reaching
   * onLocationChanged.
   */
  override fun onConnectionSuspended(i: Int) {}

  override fun onLocationChanged(location: Location) {
    // Each fix replaces the stored location, but only the first search in the fragment's life can
    // come from here, through the first-load gate.
    mUserLocation = location
    searchForFirstLoad(location)

    // Update the user's current location
    if (mUserLocation != null) {
      UserSettings.setUserCurrentLocation(LocationUtils.getLocationString(mUserLocation!!))
    } else {
      UserSettings.setUserCurrentLocation("")
    }
  }

  //endregion

  //region Main Action
  private fun pushCouponsCloseButton() {
    mCouponListLayout.visibility = View.GONE
    mViewCouponLayout.visibility = View.VISIBLE
    // The collapsed button shows how many coupons were collected. With 3 coupons it shows "3".
    mCouponCountTextView.text = Integer.toString(mCoupons.size)
  }

  private fun pushAdsCloseButton() {
    adsLayout.visibility = View.GONE
    // The choice is persisted, so later redraws in updateMarkersOnMap keep the banner hidden.
    UserSettings.setShowNearbyAds(false)
  }

  private fun pushViewCouponsButton() {
    mCouponListLayout.visibility = View.VISIBLE
    mViewCouponLayout.visibility = View.GONE
  }

  @SuppressLint("MissingPermission")
  private fun pushUserLocationButton() {
    // If either fine or coarse location permission is held, the my-location layer is turned on and
    // the last known fix is read again while the client is connected. Without either permission it
    // only logs.
    if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      Timber.d("User Location Checked")
    } else {
      mGoogleMap?.isMyLocationEnabled = true
      if (mGoogleApiClient?.isConnected == true) {
        mUserLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
      }
    }


    // The rest runs only when PermissionUtils reports the permission as granted. Otherwise a
    // snackbar explains the denial.
    if (PermissionUtils.checkAndRequestLocationPermissions(mActivity, LOCATION_PERMISSION_REQUEST_CODE)) { // If location permission OK
      val locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        showDialogGPS() // GPS is Disabled
      } else {  // GPS is Enabled
        // Reached when the map or the location is missing. With fine permission it retries the
        // last known fix; without it, it targets the selected country's default location at zoom
        // 16. zoomMapToLocation ignores either move while the map is null.
        if (mGoogleMap == null || mUserLocation == null) {
          if (mUserLocation == null) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
              if (mGoogleApiClient?.isConnected == true) {
                mUserLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
              }
            } else {  // Permission for location is denied
              val mDefaultLocation = LocationUtils.getDefaultSelectedCountryLocation()
              zoomMapToLocation(mDefaultLocation, true)
            }
          } else {
            val mDefaultLocation = LocationUtils.getDefaultSelectedCountryLocation()
            zoomMapToLocation(mDefaultLocation, true)
          }
        }
        if (mUserLocation != null) {  // Users Current location
          // A known user location always ends at zoom 16, the my-location zoom, even after a
          // default-location move above.
          zoomMapToLocation(mUserLocation!!, true)
        }
      }


    } else {
      Utils.showLocationPermissionDeniedSnackbar(mActivity, mContainerLayout)
    }
  }


  private fun pushFilterButton() {
    val builder = AlertDialog.Builder(mActivity)
    builder.setTitle("Filter")

    // The dialog offers three items, so its listener only ever reports indexes 0 to 2.
    val filterOptions = arrayOf("All", "Restaurant", "Mosque")

    val choiceArray = BooleanArray(3)
    choiceArray[0] = allSelected
    choiceArray[1] = shopSelected
    choiceArray[2] = mosqueSelected
    // A snapshot of the three offered flags taken before the dialog opens. The listener changes
    // the fields as each box is toggled, so Cancel needs it to undo those changes.
    val oldSelections = ArrayList<Boolean>()
    for (bool in choiceArray) {
      oldSelections.add(bool)
    }

    builder.setMultiChoiceItems(filterOptions, choiceArray) { dialog, which, isChecked ->
      when (which) {
        0 -> {
          // "All"
          allSelected = isChecked
          // Checking "All" clicks every unchecked item, and unchecking it clicks every checked
          // item. Each click calls this listener again with index 1 or 2. Example: shop true and
          // mosque false, then "All" checked, clicks index 2 and sets mosqueSelected to true.
          val alertDialog = dialog as AlertDialog?
          val lv = alertDialog!!.listView
          if (allSelected) {
            for (i in 1 until filterOptions.size) {
              if (!lv.isItemChecked(i)) {
                lv.performItemClick(lv, i, 0)
              }
            }
          } else {
            for (i in 1 until filterOptions.size) {
              if (lv.isItemChecked(i)) {
                lv.performItemClick(lv, i, 0)
              }
            }
          }
        }
        1 -> // "Shop"
          shopSelected = isChecked
        2 -> // "Mosque"
          mosqueSelected = isChecked
        3 -> // "Hotel"
          hotelSelected = isChecked
        4 -> // "Market"
          marketSelected = isChecked
        5 -> // "AirBnb"
          airBnbSelected = isChecked
      }
    }

    // Restore the previous selections on cancel
    builder.setNegativeButton("Cancel") { dialog, which ->
      allSelected = oldSelections[0]
      shopSelected = oldSelections[1]
      mosqueSelected = oldSelections[2]

    }

    // Done only changes the visibility of the markers already on the map. Which requests run
    // changes only with the next search.
    builder.setPositiveButton("Done") { dialog, which ->
      for (marker in mShopMarkers) {
        marker?.isVisible = shopSelected
      }
      for (marker in mMosqueMarkers) {
        marker?.isVisible = mosqueSelected
      }

      nothingSelected = true
      // nothingSelected becomes true only when all five flags are false, including the three the
      // dialog never shows.
      for (selection in booleanArrayOf(shopSelected, mosqueSelected, hotelSelected, marketSelected, airBnbSelected)) {
        if (selection) {
          nothingSelected = false
          break
        }
      }
    }

    builder.show()

  }

  private fun showDialogGPS() {
    val builder = AlertDialog.Builder(activity)
    // The dialog cannot be dismissed by tapping outside, so the user must pick one of the two
    // buttons. "ok" opens the system location settings.
    builder.setCancelable(false)
    builder.setTitle("Turn on your location")
    builder.setMessage("We are unable to get your location, turn on your location now?")
    builder.setPositiveButton("ok") { dialog, which ->
      val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
      startActivity(intent)
    }
    builder.setNegativeButton("not now") { dialog, which -> dialog.dismiss() }
    val alert = builder.create()
    alert.show()
  }

  /**
   * Does nothing without a map or a location. Because the camera then ends at zoom 12 or above,
   * the search button label is reset here.
   */
  private fun zoomMapToLocation(location: Location?, isMyLocation: Boolean = false) {
    if (mGoogleMap == null || location == null) {
      return
    }
    mSearchButton.text = "Search in this area"
    // A move to the user's own location uses zoom 16. Every other move uses MIN_ZOOM_LEVEL, 12,
    // the lowest zoom at which pushSearchHere searches.
    val zoom = if (isMyLocation) MY_LOCATION_ZOOM_LEVEL.toFloat() else MIN_ZOOM_LEVEL.toFloat()
    mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LocationUtils.convertToLatLng(location), zoom))
  }

  /**
   * Enables the My Location layer if the fine location permission has been granted.
   */
  @SuppressLint("MissingPermission")
  private fun enableMyLocation() {
    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // Permission to access the location is missing.
      // If permission is not granted, start from default location
      val mDefaultLocation = LocationUtils.getDefaultSelectedCountryLocation()
      // The default-country search runs before permission is requested and goes through the
      // first-load gate. A later grant then leads only to a camera move in startLocationUpdates,
      // not a second automatic search.
      searchForFirstLoad(mDefaultLocation)
      PermissionUtils.checkAndRequestLocationPermissions(mActivity, LOCATION_PERMISSION_REQUEST_CODE)
    } else {
      if (mGoogleMap != null) {
        // With permission already held, the blue-dot layer is shown. The map's own my-location
        // button stays disabled from onMapReady.
        mGoogleMap!!.isMyLocationEnabled = true
      }
    }
  }

  /**
   * First load will search with current location or the selected country's default location
   */
  private fun searchForFirstLoad(location: Location) {
    // After the first call, every later automatic call returns here without searching.
    if (isFirstLoad) {
      return
    }

    fetchDataWithCoordinate(location)
    isFirstLoad = true
  }

  private fun pushGoToButton() {
    if (mActivity == null) {
      return
    }
    try {
      UserSettings.setFinishState(false)
      val intent = PlaceAutocomplete.IntentBuilder(2).build(mActivity)
      // The chosen place comes back to onActivityResult under request code 90. Play services
      // failures are only printed.
      startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
    } catch (e: GooglePlayServicesRepairableException) {
      e.printStackTrace()
    } catch (e: GooglePlayServicesNotAvailableException) {
      e.printStackTrace()
    }

  }

  private fun pushSearchHere() {
    if (mGoogleMap == null) return
    // When zoomed out below 12, a tap only moves the camera to zoom 12 at the current centre.
    // Example: at zoom 10 the first tap zooms in and a second tap searches.
    if (mGoogleMap!!.cameraPosition.zoom < MIN_ZOOM_LEVEL) {
      val centerLocation = mapCenterLocation
      zoomMapToLocation(centerLocation)
    } else {
      fetchDataWithCoordinate(mapCenterLocation)

      // Only a real search is logged, not the zoom-in step.
      AnalyticsUtils.logNearbySearchHereButtonTapped()
    }
  }

  /**
   * A new Location is built on every read. Without a map camera target, it keeps the default
   * coordinates of a fresh Location.
   */
  private val mapCenterLocation: Location
    get() {
      val mapCenter = mGoogleMap?.cameraPosition?.target // get the center location of the map
      val location = Location("center")
      if (mapCenter != null) {
        location.latitude = mapCenter.latitude
        location.longitude = mapCenter.longitude
      }
      return location
    }

  /**
   * For new data. Start new request
   */
  private fun fetchDataWithCoordinate(location: Location?) {
    // A missing location or map means no search at all. The results and coupon state from the last
    // search stay as they are.
    if (location == null || mGoogleMap == null) {
      return
    }

    // When nothingSelected is true, both shop and mosque flags are false, so no request starts and
    // only the toast is shown.
    if (nothingSelected) {
      Utils.showToastWithStatus("Nothing is selected")
    } else {
      progressBarCenter.visibility = View.VISIBLE
    }
    val coordinate = LocationUtils.getLocationString(location)

    // The previous results, list rows, coupons and coupon layouts are all cleared before the new
    // requests start, so responses from this search never mix with the old ones.
    mObjects.clear()
    mAdapter?.clearModels()

    mViewCouponLayout.visibility = View.GONE
    mCouponListLayout.visibility = View.GONE
    mNearbyCouponsAdapter?.clearModels()
    couponsAdded = false
    mCoupons.clear()

    // One spinner row is added to the list when at least one request will run.
    if (shopSelected or mosqueSelected) {
      mAdapter?.addSpinner()
    }
    if (shopSelected) {
      // Two shop requests run at once: this one fills mObjects and the markers, while the full
      // request fills the list rows through addShop.
      fetchNearbyShops(coordinate)
      fetchNearbyShopsFull(coordinate)
    }
    if (mosqueSelected) {
      fetchNearbyMosques(coordinate)
    }


  }


  //region Server Fetch
  private fun fetchNearbyShops(coordinate: String) {
    mShopRequest?.cancel()

    // The radius is the visible half-diagonal in metres, rounded and capped at 5000. Example:
    // 7321.6 becomes 5000; 2400.4 becomes 2400.
    val radius = Math.min(getRadius().roundToInt(), MAX_SEARCH_RADIUS)
    mShopRequest =  ShopAPI.ShopNearby(coordinate, 1, SHOP_REQUEST_COUNT, radius, object : Response.Listener<JSONObject?> {
      override fun onResponse(response: JSONObject?) {
        val array: JSONArray? = response?.optJSONArray("shops")
        if (array != null) {
          val length = array.length()
          for (i in 0 until length) {
            val shopObject = array.optJSONObject(i)
            if (shopObject != null) {
              val shop = Shop(shopObject)

              val shopLocation = Location("center")
              shopLocation.latitude = shop.latLngCoordinate.latitude
              shopLocation.longitude = shop.latLngCoordinate.longitude
              // Each shop is checked again against the map centre and radius as they are when the
              // response arrives. If the camera moved meanwhile, the current view decides which
              // shops are kept.
              val distanceInMeter = shopLocation.distanceTo(mapCenterLocation)
              if (distanceInMeter < getRadius()) {
                mObjects.add(shop)
              }
            }
          }
          // Markers, list and empty view are refreshed only when the response holds a "shops"
          // array.
          updateMarkersOnMap()
          mAdapter?.notifyDataSetChanged()
          updateEmptyView()
        }
      }
    }, object : Response.ErrorListener {
      override fun onErrorResponse(error: VolleyError?) {
        // On failure the spinner and the empty view are both hidden, and the list is redrawn with
        // whatever rows it already has.
        mEmptyLayout.visibility = View.GONE
        progressBarCenter.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
      }
    })
    mShopRequest?.start()
  }

  private fun fetchNearbyShopsFull(coordinate: String) {
    mShopFullRequest?.cancel()

    val radius = Math.min(getRadius().roundToInt(), MAX_SEARCH_RADIUS)
    // Same query as fetchNearbyShops plus the extra true argument. Its results go only into the
    // list, never into mObjects or markers, and its errors are ignored.
    mShopFullRequest = ShopAPI.ShopNearby(coordinate, 1, SHOP_REQUEST_COUNT, radius, true, object : Response.Listener<JSONObject> {
      override fun onResponse(response: JSONObject?) {
        val array: JSONArray? = response?.optJSONArray("shops")
        if (array != null) {
          val length = array.length()
          for (i in 0 until length) {
            val shopObject = array.optJSONObject(i)
            if (shopObject != null) {
              val shop = Shop(shopObject)

              val shopLocation = Location("center")
              shopLocation.latitude = shop.latLngCoordinate.latitude
              shopLocation.longitude = shop.latLngCoordinate.longitude
              val distanceInMeter = shopLocation.distanceTo(mapCenterLocation)
              if (distanceInMeter < getRadius()) {
                // The row position follows the shop's index in the response plus one, so index 0
                // goes to position 1.
                mAdapter?.addShop(shop, i + 1)
              }
            }
          }
        }
      }
    }, object : Response.ErrorListener {
      override fun onErrorResponse(error: VolleyError?) {}
    })
    mShopFullRequest?.start()
  }

  private fun fetchNearbyMosques(coordinate: String) {
    mMosqueRequest?.cancel()
    val radius = Math.min(getRadius().roundToInt(), MAX_SEARCH_RADIUS)
    mMosqueRequest =  MosqueAPI.NearbyMosque(coordinate, 1, MOSQUE_REQUEST_COUNT, radius, object : Response.Listener<JSONObject?> {
      override fun onResponse(response: JSONObject?) {
        val array: JSONArray? = response?.optJSONArray("mosques")
        if (array != null) {
          val length = array.length()
          for (i in 0 until length) {
            val mosqueObject = array.optJSONObject(i)
            if (mosqueObject != null) {
              val mosque = Mosque(mosqueObject)
              // Mosques without a coordinate are skipped. The ones kept go into both mObjects, for
              // markers, and the list at position i + 1.
              val coordinate = mosque.coordinate

              if (coordinate != null) {
                val location = Location("center")
                location.latitude = coordinate.latitude
                location.longitude = coordinate.longitude
                val distanceInMeter = location.distanceTo(mapCenterLocation)
                if (distanceInMeter < getRadius()) {
                  mObjects.add(mosque)
                  mAdapter?.addMosque(mosque, i + 1)
                }
              }
            }
          }
        }
        // Unlike the shop path, the refresh runs even when the response has no "mosques" array.
        updateMarkersOnMap()
        mAdapter?.notifyDataSetChanged()
        updateEmptyView()
      }
    }, object : Response.ErrorListener {
      override fun onErrorResponse(error: VolleyError?) {
        mEmptyLayout.visibility = View.GONE
        progressBarCenter.visibility = View.GONE
        mAdapter?.notifyDataSetChanged()
      }
    })
    mMosqueRequest?.start()
  }

  //endregion
  private fun updateEmptyView() {
    // Runs after each shop or mosque response, so it reflects the objects collected up to that
    // point.
    progressBarCenter.visibility = View.GONE
    if (mObjects.size > 0) {
      mEmptyLayout.visibility = View.GONE
    } else {
      mEmptyLayout.visibility = View.VISIBLE
    }
  }

  private fun updateMarkersOnMap() {
    // Every marker is rebuilt from mObjects on the UI thread. The map, both marker lists and
    // mMarkerMap are cleared first so they always match what the map shows.
    mActivity.runOnUiThread(Runnable {

      if (mGoogleMap == null) {
        return@Runnable
      }

      mGoogleMap!!.clear()
      mShopMarkers.clear()
      mMosqueMarkers.clear()
      mMarkerMap.clear()
      val mapCenter = mGoogleMap!!.cameraPosition.target // get the center location of the map
      val location = Location("shop")
      location.latitude = mapCenter.latitude
      location.longitude = mapCenter.longitude

      for (place in mObjects) {
        if (place is Shop) {
          val shop = place

          var iconId = R.drawable.pin_shop
          var snippet = shop.genres
          // A shop with at least one coupon gets the coupon pin, its first coupon's title as the
          // snippet and z-index 2. That draws it above plain shops (1) and mosques, which keep the
          // default 0.
          var zIndex = 1f
          if (shop.coupons.size > 0) {
            zIndex = 2f
            iconId = R.drawable.pin_shop_coupon
            snippet = shop.coupons[0].title
            // Coupons are collected only until they have been handed to the coupon list for this
            // search.
            if (!couponsAdded) {
              mCoupons.addAll(shop.coupons)
            }
          }

          val options = MarkerOptions()
              .position(shop.latLngCoordinate)
              .title(shop.name)
              .snippet(snippet)
              .icon(BitmapDescriptorFactory.fromResource(iconId))
              .zIndex(zIndex)
          if (mGoogleMap != null) {
            val shopMarker = mGoogleMap!!.addMarker(options)
            mShopMarkers.add(shopMarker)
            mMarkerMap[shopMarker] = place
          }

        } else {
          val mosque = place as Mosque
          val options = MarkerOptions()
              .position(mosque.latLng)
              .title(mosque.name)
              .snippet(StringUtils.capitalizeFirstCharacter(mosque.type))
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_mosque))
          if (mGoogleMap != null) {
            val mosqueMarker = mGoogleMap!!.addMarker(options)
            mMosqueMarkers.add(mosqueMarker)
            mMarkerMap[mosqueMarker] = mosque
          }
        }
      }

      // The first redraw that finds coupons fills the coupon list, hides the ads and shows the
      // list. couponsAdded then stops later redraws in the same search from adding them again.
      if (mCoupons.isNotEmpty() and !couponsAdded) {
        mNearbyCouponsAdapter?.addCoupons(mCoupons)
        adsLayout.visibility = View.GONE
        mCouponListLayout.visibility = View.VISIBLE
        couponsAdded = true
      }


      // With no coupons, the ads banner follows the stored setting again.
      if (mCoupons.isEmpty()) {
        if (UserSettings.showNearbyAds(ads.prefix)) {
          adsLayout.visibility = View.VISIBLE
        } else {
          adsLayout.visibility = View.GONE
        }
      }

      // New markers start visible, so the current filter is applied again after every rebuild.
      for (marker in mShopMarkers) {
        marker?.isVisible = shopSelected
      }
      for (marker in mMosqueMarkers) {
        marker?.isVisible = mosqueSelected
      }
    })


  }

  //endregion

  private fun pushChangeModeButton() {

    // The location search view toggles on each tap, independently of which layout is showing.
    if (mLocationSearchView.visibility == View.VISIBLE) {
      mLocationSearchView.visibility = View.GONE
    } else {
      mLocationSearchView.visibility = View.VISIBLE
    }

    // If the list layout was visible, the button gets the list icon and parent-pager scrolling is
    // turned off. Otherwise it gets the map icon and scrolling is turned on.
    if (mListLayout.visibility == View.VISIBLE) {
      AnimUtils.crossFade(mListLayout, mMapView)
      mChangeModeFab.setImageResource(R.drawable.ic_list_white)
      updateHorizontalScrollability(false)
    } else {
      AnimUtils.crossFade(mMapView, mListLayout)
      mChangeModeFab.setImageResource(R.drawable.ic_map_white)
      updateHorizontalScrollability(true)
    }

    AnalyticsUtils.logListViewIconTapped()
  }

  private fun updateHorizontalScrollability(shouldScroll: Boolean) {
    mParentViewPager?.setNearbyShouldScroll(shouldScroll)
  }

  override fun onInfoWindowClick(marker: Marker) {
    // Markers without an entry in mMarkerMap are ignored. A shop opens its details screen and a
    // mosque opens the mosque screen, each logged separately.
    val place = mMarkerMap[marker]
    if (place is Shop) {
      UserSettings.setFinishState(false)
      ShopDetailsActivity.open(mActivity, place)
      AnalyticsUtils.logNearbyRestaurantNameTapped(place)
    } else if (place is Mosque) {
      UserSettings.setFinishState(false)
      MosqueDetailsActivity.open(mActivity, place)
      AnalyticsUtils.logNearbyMosqueNameTapped(place)
    }
  }

  override fun onMarkerClick(marker: Marker): Boolean {
    val place = mMarkerMap[marker]
    if (place is Shop) {
      AnalyticsUtils.logNearbyRestaurantIconTapped()
    } else if (place is Mosque) {
      AnalyticsUtils.logNearbyMosqueIconTapped()
    }
    // Returning false keeps the map's default marker behaviour, which centres on the marker and
    // shows its info window. This method only logs the tap.
    return false
  }

  private fun getRadius(): Float {
    // Without a map the radius is a fixed 5000 m, the same as the search cap.
    if (mGoogleMap == null) return 5000f
    val projection = mGoogleMap!!.projection
    val visibleRegion = projection.visibleRegion

    val topLeft = Location("topLeft")
    // The point stored here is the northeast corner of the visible bounds. The result is the
    // straight-line distance in metres from the camera centre to that corner, for example 3000
    // when the corner is 3 km away.
    topLeft.latitude = visibleRegion.latLngBounds.northeast.latitude
    topLeft.longitude = visibleRegion.latLngBounds.northeast.longitude

    // Get the center of the map location.
    val mapCenter = mGoogleMap!!.cameraPosition.target
    val center = Location("places")
    center.latitude = mapCenter.latitude
    center.longitude = mapCenter.longitude

    return center.distanceTo(topLeft)
  }

  // Event Callbacks
  @Subscribe
  fun onEventMainThread(event: AppEvents.SelectedCountryChanged) {
    Timber.d("Nearby Country changed. Refreshing map...")
    if (mGoogleMap == null) {
      return
    }

    // The camera is moved to the country's default location and the search runs there.
    val countryLocation = LocationUtils.getDefaultSelectedCountryLocation()
    // A country change moves the camera to that country's default location at zoom 12 and searches
    // there, without the first-load gate.
    zoomMapToLocation(countryLocation)
    fetchDataWithCoordinate(countryLocation)
  }

  @Subscribe
  fun onEventMainThread(event: PlaceAutoCompleteEvents.LocationSelectedSelected) {
    Timber.d("Location changed. Goto...")

    if (event.data != null) {
      val placeData = event.data
      // The place arrives as string extras. Latitude and longitude are parsed to doubles, and the
      // name is shown on the go-to button before the camera moves and a search runs.
      val lat = placeData!!.getStringExtra("data_place_latitude")
      val lng = placeData!!.getStringExtra("data_place_longitude")
      val name = placeData!!.getStringExtra("data_place_name")
      val location = Location("")
      location.latitude = lat.toDouble()
      location.longitude = lng.toDouble()

      mGoToButton.text = name

      zoomMapToLocation(location)
      fetchDataWithCoordinate(location)
    }


  }

  override fun onCameraMove() {
    if (mGoogleMap == null) return
    // Runs on every camera movement, so the label always matches the zoom-12 rule that
    // pushSearchHere applies.
    if (mGoogleMap!!.cameraPosition.zoom < MIN_ZOOM_LEVEL) mSearchButton.text = "Please zoom closer"
    else mSearchButton.text = "Search in this area"
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The finish state is reset for every result, whatever the request code.
    UserSettings.setFinishState(false)
    if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        // A successful pick moves the camera to the place at zoom 12, shows its name and searches
        // there.
        val place = PlaceAutocomplete.getPlace(mActivity, data)
        val location = Location("")
        location.latitude = place.latLng.latitude
        location.longitude = place.latLng.longitude

        mGoToButton.text = place.name

        zoomMapToLocation(location)
        fetchDataWithCoordinate(location)

      } else if (resultCode == 2) {
        val status = PlaceAutocomplete.getStatus(mActivity, data)
        // For result code 2, the status returned with the data is shown as a toast.
        Utils.showToastWithStatus(status.toString())
      }
    }

    // Any result without a data intent, whatever the request code, opens SearchLocationsActivity
    // under the same request code, so its result also comes back here.
    if (data == null) {
      SearchLocationsActivity.openActivityForResult(mActivity, PLACE_AUTOCOMPLETE_REQUEST_CODE)
    }
  }

  companion object {
    /**
     * Each request asks for at most 50 results. The radius cap is in metres, matching getRadius,
     * and the zoom levels are the search threshold (12) and the my-location zoom (16).
     */
    private val SHOP_REQUEST_COUNT = 50
    private val MOSQUE_REQUEST_COUNT = 50
    private val LOCATION_PERMISSION_REQUEST_CODE = 1
    private val PLACE_AUTOCOMPLETE_REQUEST_CODE = 90
    private val MIN_ZOOM_LEVEL = 12
    private val MAX_SEARCH_RADIUS = 5000

    private val MY_LOCATION_ZOOM_LEVEL = 16
  }

}
