/*
 * Hosts a search screen that swaps one fragment container between recent searches, keyword
 * suggestions and people results, depending on the search type from the launching intent and on
 * the text in the main search view. Text changes go through switchFragment and submitQueryString.
 * These pass the text straight to the shop or mosque suggestions fragment, or to the people
 * results fragment after a 400 ms timer. A GoogleApiClient connected in onCreate drives
 * onConnected and onLocationChanged, which keep mLastLocation current. onConnected and the
 * location button store that fix in SearchUtils as "latitude,longitude" and then request an
 * address, whose callbacks share the firstLoad flag.
 */
package com.renronix.screens.search

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.renronix.R
import com.renronix.listeners.SearchKeywordSuggestionsListener
import com.renronix.listeners.SearchRecentListener
import com.renronix.models.Recent
import com.renronix.networking.CommonAPI
import com.renronix.screens.MainActivity
import com.renronix.utils.LocationUtils
import com.renronix.utils.PermissionUtils
import com.renronix.utils.RealmUtils
import com.renronix.utils.SearchType
import com.renronix.utils.SearchUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils

import java.sql.Timestamp

import org.json.JSONObject

import timber.log.Timber

class SearchActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks,
  GoogleApiClient.OnConnectionFailedListener,
  LocationListener, SearchKeywordSuggestionsListener, SearchRecentListener, Toolbar.OnMenuItemClickListener {
  /**
   * Set to this activity in onCreate and dereferenced with !! by the permission and snackbar
   * helpers, so getUserCurrentLocation must not run before onCreate.
   */
  private var mActivity: Activity? = null
  /**
   * The default is overwritten in onCreate by the "search_type" extra, which is null when the
   * extra is absent; a null type matches none of the type comparisons, so no suggestions or people
   * fragment is ever shown.
   */
  private var typeSelector: String? = SearchType.SHOP.type
  internal var mPeopleResultsFragment: SearchResultsFragment? = null
  /**
   * The platform android.app FragmentManager, captured at construction, matching the
   * android.app.Fragment type that switchFragment takes.
   */
  private val manager = fragmentManager
  internal var mMosqueKeywordSuggestionsFragment: SearchKeywordSuggestionsFragment? = null
  internal var mRestaurantKeywordSuggestionsFragment: SearchKeywordSuggestionsFragment? = null
  internal var mRecentSearchFragment: RecentSearchFragment? = null
  private var mGoogleApiClient: GoogleApiClient? = null
  private var mLastLocation: Location? = null
  /**
   * Holds the pending people-search timer so the next keystroke can cancel it before starting a
   * new one.
   */
  private var countDownTimer: CountDownTimer? = null
  /**
   * Stays true until an address lookup returns a usable first result or fails; while true, the
   * address callbacks show no "Current location updated" toast.
   */
  private var firstLoad = true

  companion object {

    // Location permission request code
    const val LOCATION_PERMISSION_REQUEST_CODE = 1

    /**
     * The "search_type" key written here is the one onCreate reads into typeSelector.
     */
    fun openActivity(context: Context, searchType: String) {
      val intent = Intent(context, SearchActivity::class.java)
      intent.putExtra("search_type", searchType)
      context.startActivity(intent)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_search)
    mActivity = this
    typeSelector = intent.getStringExtra("search_type")

    // initialise Google API client with location services
    buildGoogleApiClient()

    // Call GoogleApiClient connection when starting the Activity
    if (mGoogleApiClient != null) mGoogleApiClient!!.connect()

    // Toolbar + menu
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    toolbar.title = "Search"
    toolbar.setTitleTextColor(resources.getColor(R.color.white))
    toolbar.inflateMenu(R.menu.menu_location_picker)
    toolbar.setOnMenuItemClickListener(this)

    // Each fragment is created once per onCreate and kept in a field; registering this activity as
    // listener routes keyword and recent selections back to didSelectKeyword and the
    // SearchRecentListener callbacks.
    mRestaurantKeywordSuggestionsFragment = SearchKeywordSuggestionsFragment.newInstance(SearchType.SHOP.type)
    if (mRestaurantKeywordSuggestionsFragment != null) mRestaurantKeywordSuggestionsFragment!!.setListener(this)

    mMosqueKeywordSuggestionsFragment = SearchKeywordSuggestionsFragment.newInstance(SearchType.MOSQUE.type)
    if (mMosqueKeywordSuggestionsFragment != null) mMosqueKeywordSuggestionsFragment!!.setListener(this)

    // The people results fragment gets no listener, so it never calls back into this activity.
    mPeopleResultsFragment = SearchResultsFragment.newInstance(SearchType.USER.type, null)

    mRecentSearchFragment = RecentSearchFragment.newInstance()
    if (mRecentSearchFragment != null) mRecentSearchFragment!!.setListener(this)

    switchFragment(mRecentSearchFragment)

    Timber.d("Recent Size : " + RealmUtils.getRecentText()?.size)

    // Both search views start non-focusable, so neither takes focus when the screen opens; focus
    // is re-enabled in onResume only when the query already has text.
    val currentLocationSearchView = findViewById<SearchView>(R.id.locationSearchView)
    currentLocationSearchView.isFocusable = false

    val mainNaviSearchView = findViewById<SearchView>(R.id.searchView)
    mainNaviSearchView.isFocusable = false

    // Acts only while the query is empty. The switch to recents runs first, and on gaining focus a
    // second replace shows the type-specific fragment; on losing focus the recents data is cleared
    // and recents is shown again.
    findViewById<SearchView>(R.id.searchView).setOnQueryTextFocusChangeListener { _, hasFocus ->
      val searchViewText = findViewById<SearchView>(R.id.searchView).query.toString()
      if (searchViewText.isEmpty()) {
        findViewById<TextView>(R.id.recentText).text = "RECENTS"
        switchFragment(mRecentSearchFragment)

        if (hasFocus) {
          if (typeSelector == SearchType.SHOP.type)
            switchFragment(mRestaurantKeywordSuggestionsFragment)
          else if (typeSelector == SearchType.MOSQUE.type)
            switchFragment(mMosqueKeywordSuggestionsFragment)
          else if (typeSelector == SearchType.USER.type)
            switchFragment(mPeopleResultsFragment)
          findViewById<TextView>(R.id.recentText).text = "SUGGESTIONS"
        } else {
          mRecentSearchFragment?.removeAllData()
          findViewById<TextView>(R.id.recentText).text = "RECENTS"
          switchFragment(mRecentSearchFragment)
        }

      }
    }

    findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      // A submit saves the keyword and a Recent stamped with Timestamp.toString (JDBC form, e.g.
      // "2020-01-02 03:04:05.678"). Shop and mosque searches open SearchResultsActivity; people
      // searches stay here and refresh the results fragment. Returning true tells SearchView the
      // submit was handled.
      override fun onQueryTextSubmit(s: String): Boolean {
        Timber.d("onQueryTextSubmit %s", s)

        SearchUtils.saveSearchKeyword(s)

        val timestamp = Timestamp(System.currentTimeMillis())
        val recent = Recent(s, timestamp.toString())
        RealmUtils.saveRecent(recent, s, timestamp.toString())

        if (typeSelector != SearchType.USER.type) {
          SearchResultsActivity.openActivity(this@SearchActivity, s, typeSelector)
        } else {
          RealmUtils.saveRecent(recent, s, timestamp.toString())
          submitQueryString(s)
        }

        return true
      }

      // An empty query shows recents; otherwise the type's fragment is shown, and for people
      // search each change is also saved as a keyword and a recent. submitQueryString then runs
      // for every value, so clearing the text empties all three result fragments. Returning false
      // leaves SearchView's default handling in place.
      override fun onQueryTextChange(s: String): Boolean {
        if (s.isEmpty()) {
          findViewById<TextView>(R.id.recentText).text = "RECENTS"
          switchFragment(mRecentSearchFragment)
        } else {
          findViewById<TextView>(R.id.recentText).text = "SUGGESTIONS"
          if (typeSelector == SearchType.SHOP.type)
            switchFragment(mRestaurantKeywordSuggestionsFragment)
          else if (typeSelector == SearchType.MOSQUE.type)
            switchFragment(mMosqueKeywordSuggestionsFragment)
          else if (typeSelector == SearchType.USER.type) {
            SearchUtils.saveSearchKeyword(s)
            val timestamp = Timestamp(System.currentTimeMillis())
            RealmUtils.saveRecent(Recent(s, timestamp.toString()),
                s, timestamp.toString())
            switchFragment(mPeopleResultsFragment)
          }
        }
        Timber.d("onQueryTextChange %s", s)

        submitQueryString(s)

        return false
      }
    })

    // A tap on the top layer opens the location picker, and the keyword view is left unfocused and
    // non-focusable.
    findViewById<View>(R.id.searchViewTopLayer).setOnClickListener {
      SearchLocationsActivity.openActivity(this@SearchActivity, false)
      findViewById<SearchView>(R.id.searchView).clearFocus()
      findViewById<SearchView>(R.id.searchView).isFocusable = false
    }

    // get current location
    val locationSearchButton = findViewById<ImageButton>(R.id.locationSearchButton)
    // The button stays disabled until getUserCurrentLocation re-enables it on the no-fix or
    // permission-denied paths, or an address callback re-enables it after a lookup.
    locationSearchButton.setOnClickListener {
      locationSearchButton.isEnabled = false
      getUserCurrentLocation()
    }

    // reset search view
    changeSearchType(typeSelector)

    // fall back to the default country coordinate
    val coordinates = SearchUtils.searchLocationCoordinate
    // An empty stored coordinate is replaced by LocationUtils' default country coordinate; the !!
    // assumes SearchUtils returns non-null.
    if (coordinates!!.isEmpty()) {
      SearchUtils.saveSearchLocationCoordinate(LocationUtils.getDefaultSelectedCountryCoordinate())
    }
  }

  /**
   * Re-reads the stored location name on every resume, so a name saved while this screen was
   * paused shows in the label; an empty name shows the placeholder hint instead.
   */
  override fun onResume() {
    super.onResume()

    // reset search location label
    val searchLocation = SearchUtils.searchLocationName
    if (searchLocation!!.isEmpty()) {
      findViewById<SearchView>(R.id.locationSearchView).queryHint = "Search locations..."
    } else {
      findViewById<SearchView>(R.id.locationSearchView).queryHint = searchLocation
    }

    val searchViewText = findViewById<SearchView>(R.id.searchView).query.toString()
    // Restores focus only when text is already present, which keeps the suggestions or results
    // view in play.
    if (searchViewText.isNotEmpty()) {
      findViewById<SearchView>(R.id.searchView).isFocusable = true
      findViewById<SearchView>(R.id.searchView).requestFocus()
    }

  }

  override fun onPause() {
    super.onPause()
    // Passing 0 for both animations removes the transition animation when leaving this screen.
    overridePendingTransition(0, 0)
  }

  override fun onDestroy() {
    // Location updates are removed only while the client is still connected, and only then is it
    // disconnected.
    if (mGoogleApiClient?.isConnected == true) {
      LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
    }
    mGoogleApiClient?.disconnect()
    super.onDestroy()
  }

  /**
   * Resets the screen to its start state: location card visible, empty unfocused query, recents
   * fragment and the generic hint.
   */
  private fun changeSearchType(type: String?) {
    findViewById<RelativeLayout>(R.id.searchLocationViewCard).visibility = View.VISIBLE
    findViewById<SearchView>(R.id.searchView).clearFocus()
    findViewById<SearchView>(R.id.searchView).isFocusable = false
    findViewById<SearchView>(R.id.searchView).setQuery("", false)
    switchFragment(mRecentSearchFragment)
    findViewById<SearchView>(R.id.searchView).queryHint = "Search..."
  }

  /**
   * Does nothing for a null fragment, for one already added, or while the activity is finishing.
   * Otherwise replace leaves exactly one fragment in fragment_container.
   */
  private fun switchFragment(fragment: Fragment?) {

    if (fragment == null) return
    if (fragment.isAdded()) return

    if (!isFinishing) {
      val fragmentTransaction = manager.beginTransaction()
      fragmentTransaction.replace(R.id.fragment_container, fragment)
      fragmentTransaction.commit()
    }

  }

  /**
   * Shop and mosque text goes to the matching suggestions fragment at once. People text is
   * debounced: each call cancels the previous 400 ms timer (100 ms ticks, unused) and starts a new
   * one. Typing "a", "ab", "abc" 150 ms apart sends only "abc", 400 ms after the last key. Empty
   * text clears all three fragments whatever the type.
   */
  private fun submitQueryString(s: String) {
    if (s.isNotEmpty()) {

      if (mRestaurantKeywordSuggestionsFragment != null && typeSelector == SearchType.SHOP.type)
        mRestaurantKeywordSuggestionsFragment!!.updateSearchQuery(s)

      if (mMosqueKeywordSuggestionsFragment != null && typeSelector == SearchType.MOSQUE.type)
        mMosqueKeywordSuggestionsFragment!!.updateSearchQuery(s)

      if (mPeopleResultsFragment != null && typeSelector == SearchType.USER.type) {

        if (countDownTimer != null && null != countDownTimer) {
          countDownTimer!!.cancel()
        }

        // debounce people search updates
        countDownTimer = object : CountDownTimer(400, 100) {
          override fun onTick(millisUntilFinished: Long) {
          }

          override fun onFinish() {
            if (s.isNotEmpty()) {
              mPeopleResultsFragment?.updateSearchQuery(s)
            }
          }
        }
        countDownTimer!!.start()
      }

    } else {
      mRestaurantKeywordSuggestionsFragment?.removeAllData()
      mMosqueKeywordSuggestionsFragment?.removeAllData()
      mPeopleResultsFragment?.removeAllData()
    }
  }

  /**
   * Get users current location
   */
  private fun getUserCurrentLocation() {

    // The user coordinate is cleared first, so it stays empty whenever no fix is available below.
    SearchUtils.saveUserCoordinate("")

    // check for location permission
    if (PermissionUtils.checkAndRequestLocationPermissions(mActivity!!, LOCATION_PERMISSION_REQUEST_CODE)) {

      // Uses the cached fix from onConnected or onLocationChanged; latitude 24.7 and longitude
      // 46.6 give "24.7,46.6".
      if (mLastLocation != null) {

        val coordinates = "${mLastLocation?.latitude},${mLastLocation?.longitude}"

        getLocationAddress(coordinates)

        SearchUtils.saveSearchLocationName("Current location")
        SearchUtils.saveSearchLocationCoordinate(coordinates)
        SearchUtils.saveUserCoordinate(coordinates)
        findViewById<SearchView>(R.id.locationSearchView).queryHint = SearchUtils.getSearchLocationName()

      } else {

        // enable search button
        findViewById<ImageButton>(R.id.locationSearchButton).isEnabled = true

        // show gps or error message
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With no fix, a disabled GPS provider leads to the settings dialog; with GPS on, a
        // generic error toast is shown instead.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          showDialogGPS()
        } else {
          Utils.showToastWithStatus("Unexpected error, please try again later")
        }
      }

    } else {
      // show snackbar asking for location permission
      Utils.showLocationPermissionDeniedSnackbar(mActivity!!,
          findViewById<LinearLayout>(R.id.searchContainer))

      // enable search button
      findViewById<ImageButton>(R.id.locationSearchButton).isEnabled = true
    }
  }

  /**
   * Show GPS dialog
   */
  private fun showDialogGPS() {
    // Not cancelable, so the user must pick a button; "ok" opens the system location settings
    // screen.
    val builder = AlertDialog.Builder(this)
    builder.setCancelable(false)
    builder.setTitle("Turn on your location")
    builder.setMessage("We are unable to get your location, turn on your location now?")

    // Setup the positive button with the callback
    builder.setPositiveButton("ok", { _, _ ->
      startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    })

    // Setup the negative button with the callback
    builder.setNegativeButton("not now", DialogInterface.OnClickListener { di, _ ->
      // We don't need to do anything, so dismiss the dialog
      di.dismiss()
    })

    // Create and show the dialog
    val dialog = builder.create()
    dialog.show()
  }

  /**
   * Get address from coordinates string
   */
  private fun getLocationAddress(coordinate: String) {
    // The success callback re-enables the location button before any early return. It then reads a
    // geocoding-style reply with a "status" field and a "results" array whose first entry has
    // "formatted_address". The toast needs both a non-empty stored name and firstLoad already
    // false, so the automatic lookup from onConnected is silent and later button lookups announce
    // the address.
    CommonAPI.GetAddress(coordinate, Response.Listener<JSONObject> {
      // enable search button
      findViewById<ImageButton>(R.id.locationSearchButton).isEnabled = true
      if (it == null) return@Listener

      // A ZERO_RESULTS status ends the lookup without reading any address or clearing firstLoad.
      val isZeroResults = it.optString("status") == "ZERO_RESULTS"
      if (isZeroResults) {
        if (SearchUtils.getSearchLocationName()!!.isNotEmpty() && !firstLoad) {
          Utils.showToastWithStatus("Current location updated!")
        }
        return@Listener
      }

      // A missing or empty results array returns without clearing firstLoad, so the next
      // successful lookup is still treated as the first.
      val results = it.optJSONArray("results")
      if (results == null || results.length() == 0) return@Listener

      val result = results.optJSONObject(0)

      if (result != null) {
        if (SearchUtils.getSearchLocationName()!!.isNotEmpty() && !firstLoad) {
          val name = result.optString("formatted_address")
          Utils.showToastWithStatus("Current location updated!\n$name")
        }

        firstLoad = false
      }

    }, Response.ErrorListener {

      // On a failed request the toast has no address; the button is re-enabled, and firstLoad is
      // cleared just as on success.
      if (SearchUtils.getSearchLocationName()!!.isNotEmpty() && !firstLoad) {
        Utils.showToastWithStatus("Current location updated!")
      }

      // enable search button
      findViewById<ImageButton>(R.id.locationSearchButton).isEnabled = true

      firstLoad = false

    }).start()
  }

  /**
   * Updates start only once the client has connected, because the fused location calls need a
   * connected client.
   */
  override fun onConnected(bundle: Bundle?) {
    startLocationUpdates()

  }

  /**
   * Start location update
   */
  private fun startLocationUpdates() {

    // The user coordinate is cleared first, so it stays empty unless a fix is found below.
    SearchUtils.saveUserCoordinate("")

    // Asks for balanced-power fixes every 10 seconds, delivered to onLocationChanged.
    val locationRequest = LocationRequest.create()
        .setInterval(10000)
        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
    // Only the fine location permission is checked. Without it, no updates are requested and
    // mLastLocation is left as it was; the label below is then set from whatever name is already
    // stored.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this)
      mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)

      // With a fix, the name "Current location" and its coordinates are stored before the address
      // lookup. Without one, the stored name and coordinate are cleared, so the label falls back
      // to the placeholder.
      if (mLastLocation != null) {

        val coordinates = "${mLastLocation?.latitude},${mLastLocation?.longitude}"

        SearchUtils.saveSearchLocationName("Current location")
        SearchUtils.saveSearchLocationCoordinate(coordinates)
        SearchUtils.saveUserCoordinate(coordinates)

        getLocationAddress(coordinates)

      } else {
        SearchUtils.saveSearchLocationName("")
        SearchUtils.saveSearchLocationCoordinate("")
      }
    }

    val searchLocation = SearchUtils.getSearchLocationName()
    // An empty stored name also clears the stored search coordinate, so name and coordinate stay
    // empty together.
    if (searchLocation!!.isEmpty()) {
      findViewById<SearchView>(R.id.locationSearchView).queryHint = "Search locations..."
      SearchUtils.saveSearchLocationCoordinate("")
    } else {
      findViewById<SearchView>(R.id.locationSearchView).queryHint = SearchUtils.getSearchLocationName()
    }

  }

  /**
   * Connection failures and suspensions are ignored; mLastLocation keeps its last value.
   */
  override fun onConnectionFailed(connectionResult: ConnectionResult) {

  }

  override fun onConnectionSuspended(i: Int) {

  }

  /**
   * Initialise Google API client object with location services
   */
  @Synchronized
  private fun buildGoogleApiClient() {
    // The client is only built here; onCreate connects it, and the connection result arrives in
    // onConnected or onConnectionFailed.
    mGoogleApiClient = GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API).build()
  }

  override fun onLocationChanged(location: Location) {
    // Only caches the fix; it is not used until the location button is pressed.
    mLastLocation = location
  }

  /**
   * Puts a valid selected keyword into the search view without submitting it, and leaves the view
   * unfocused and non-focusable.
   */
  override fun didSelectKeyword(keyword: String) {

    if (StringUtils.isValid(keyword)) {

      findViewById<SearchView>(R.id.searchView).clearFocus()
      findViewById<SearchView>(R.id.searchView).isFocusable = false
      findViewById<SearchView>(R.id.searchView).setQuery(keyword, false)

    }
  }

  override fun onMenuItemClick(item: MenuItem?): Boolean {

    val id = item?.itemId
    // When this activity is the task root, finishing alone would close the task, so MainActivity
    // is started with FLAG_ACTIVITY_CLEAR_TOP before finishing; other items go to
    // onOptionsItemSelected.
    return if (id == R.id.item_cancel) {

      if (isTaskRoot) {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
      } else {
        finish()
      }

      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }

}
