/*
 * Hosts a three-tab search screen for restaurants, mosques and users, with a keyword box that
 * shows live suggestions and a location box with a current-location button. The arguments fill
 * typeString and mQuery. onViewCreated builds the pager from mQuery and opens the tab that matches
 * typeString. Switching tabs rewrites typeString, and that value decides which suggestion request
 * each text change sends and which type a submitted search carries. Each suggestion reply rebuilds
 * mSuggestions and a cursor in the same order, so a clicked row index can be read back from the
 * list. Submitting saves the query, opens SearchResultsActivity and finishes the host activity.
 */
package com.renronix.screens.search

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.cursoradapter.widget.CursorAdapter
import androidx.cursoradapter.widget.SimpleCursorAdapter

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.tabs.TabLayout
import com.renronix.R
import com.renronix.adapters.CommonPagerAdapter
import com.renronix.models.Recent
import com.renronix.models.User
import com.renronix.networking.CommonAPI
import com.renronix.networking.MosqueAPI
import com.renronix.networking.ShopAPI
import com.renronix.networking.UserAPI
import com.renronix.utils.PermissionUtils
import com.renronix.utils.RealmUtils
import com.renronix.utils.SearchType
import com.renronix.utils.SearchUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.CustomViewPager

import java.sql.Timestamp
import java.util.ArrayList

import org.json.JSONObject

import timber.log.Timber

/**
 * Uses the platform Fragment, so the children live in childFragmentManager and the host is reached
 * through activity, which the code unwraps with !! wherever it has to be present.
 */
class SearchResultContainerFragment : Fragment() {

    /**
     * Built once per view in onViewCreated, each with the same mQuery; only the search type
     * differs between them.
     */
    private var restaurantFragment: NewSearchResultsFragment? = null
    private var mosqueFragment: NewSearchResultsFragment? = null
    private var userFragment: NewSearchResultsFragment? = null

    /**
     * SearchType string of the active tab. It is seeded from the arguments and overwritten by the
     * tab listener, and both fetchDataController and submitQuery read its current value.
     */
    private var typeString: String? = null
    private var mQuery: String? = null

    private var adapter: CommonPagerAdapter? = null

    /**
     * Created with a null cursor; it has no rows until the first suggestion reply swaps one in.
     */
    private var mCursorAdapter: SimpleCursorAdapter? = null
    /**
     * Kept index-aligned with the cursor rows, because onSuggestionClick maps a row position
     * straight back into this list.
     */
    internal var mSuggestions = ArrayList<String>()

    // location
    private var firstLoad = true

    /**
     * Runs when newInstance assigns the bundle, so both fields are set before onViewCreated reads
     * them; a missing key leaves the field null.
     */
    override fun setArguments(args: Bundle) {
        super.setArguments(args)

        typeString = args.getString(TAG_SEARCH_TYPE)
        mQuery = args.getString(TAG_QUERY)
    }

    /**
     * Rereads the saved location name each time the fragment returns to the front, so a name
     * stored while another screen was open shows here; an empty name falls back to the "Current
     * Location" hint.
     */
    override fun onResume() {
        super.onResume()

        val currentLocationName = SearchUtils.getSearchLocationName()
        if (currentLocationName.isEmpty()) {
            view!!.findViewById<SearchView>(R.id.mLocationSearchView).queryHint = "Current Location"
        }
        else {
            view!!.findViewById<SearchView>(R.id.mLocationSearchView).queryHint = currentLocationName
        }

        // Restores focus only when the keyword box holds text, undoing the clearFocus and
        // isFocusable = false done by the location layer's click handler.
        if (view!!.findViewById<SearchView>(R.id.mSearchView).query.toString().isNotEmpty()) {
            view!!.findViewById<SearchView>(R.id.mSearchView).isFocusable = true
            view!!.findViewById<SearchView>(R.id.mSearchView).requestFocus()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_result_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<CustomViewPager>(R.id.mViewPager).setPagingEnabled(true)

        adapter = CommonPagerAdapter(childFragmentManager)

        restaurantFragment = NewSearchResultsFragment.newInstance(SearchType.SHOP.type, mQuery)
        mosqueFragment = NewSearchResultsFragment.newInstance(SearchType.MOSQUE.type, mQuery)
        userFragment = NewSearchResultsFragment.newInstance(SearchType.USER.type, mQuery)

        // The order of these calls sets the page positions: Restaurants is 0, Mosques is 1 and
        // Users is 2. Both the initial tab selection below and the when in onTabSelected depend on
        // these numbers.
        adapter?.addFragment(restaurantFragment, "Restaurants")
        adapter?.addFragment(mosqueFragment, "Mosques")
        adapter?.addFragment(userFragment, "Users")

        // Keeps one page on each side of the current one alive, so swiping to a neighbouring tab
        // does not rebuild that tab's fragment.
        view.findViewById<CustomViewPager>(R.id.mViewPager).offscreenPageLimit = 1
        view.findViewById<CustomViewPager>(R.id.mViewPager).adapter = adapter
        view.findViewById<TabLayout>(R.id.mTabType).setupWithViewPager(view.findViewById(R.id.mViewPager))

        // Opens the tab for the requested type. A SHOP type gives position 0 and a MOSQUE type
        // gives position 1, while null or any other string falls through to Users at position 2.
        // The !! on getTabAt relies on the three pages added above.
        if (typeString == SearchType.SHOP.type) {
            view.findViewById<TabLayout>(R.id.mTabType).getTabAt(0)!!.select()
            view.findViewById<CustomViewPager>(R.id.mViewPager).currentItem = 0
        }
        else if (typeString == SearchType.MOSQUE.type) {
            view.findViewById<TabLayout>(R.id.mTabType).getTabAt(1)!!.select()
            view.findViewById<CustomViewPager>(R.id.mViewPager).currentItem = 1
        }
        else {
            view.findViewById<TabLayout>(R.id.mTabType).getTabAt(2)!!.select()
            view.findViewById<CustomViewPager>(R.id.mViewPager).currentItem = 2
        }

        // Attached after the initial selection, so that selection does not run this code; until
        // the user changes tabs, typeString keeps its value from the arguments.
        view.findViewById<TabLayout>(R.id.mTabType)
            .setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {}

                override fun onTabUnselected(tab: TabLayout.Tab?) {}

                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Tab positions are turned back into type strings. The location card is shown
                    // for the two place tabs and hidden for Users.
                    when (tab.position) {
                        0 -> {
                            typeString = SearchType.SHOP.type
                            view.findViewById<RelativeLayout>(R.id.searchLocationViewCard).visibility = View.VISIBLE
                        }
                        1 -> {
                            typeString = SearchType.MOSQUE.type
                            view.findViewById<RelativeLayout>(R.id.searchLocationViewCard).visibility = View.VISIBLE
                        }
                        else -> {
                            typeString = SearchType.USER.type
                            view.findViewById<RelativeLayout>(R.id.searchLocationViewCard).visibility = View.GONE
                        }
                    }
                }
            })

        // Binds the cursor's "id" column, which the fetch methods fill with the suggestion text,
        // to the single text view of the platform list row.
        val from = arrayOf("id")
        val to = intArrayOf(android.R.id.text1)

        mCursorAdapter = SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER)

        view.findViewById<SearchView>(R.id.mSearchView).suggestionsAdapter = mCursorAdapter

        // Prefills the box with the last saved keyword; passing false only sets the text and does
        // not fire onQueryTextSubmit.
        view.findViewById<SearchView>(R.id.mSearchView).setQuery(SearchUtils.getSearchKeyword(), false)

        // onResume runs after this, so an empty saved name is replaced there by the "Current
        // Location" hint.
        view.findViewById<SearchView>(R.id.mLocationSearchView).queryHint = SearchUtils.getSearchLocationName()

        // The overlay opens the location picker and stops the keyword box from taking focus or the
        // keyboard; onResume gives focus back if there is text.
        view.findViewById<View>(R.id.searchViewTopLayer).setOnClickListener {
            SearchLocationsActivity.openActivity(this@SearchResultContainerFragment.context as Activity, false)

            view.findViewById<SearchView>(R.id.mSearchView).clearFocus()
            view.findViewById<SearchView>(R.id.mSearchView).isFocusable = false
        }

        // Disabled so repeated taps cannot start overlapping lookups. Each branch of
        // getUserCurrentLocation that stops early turns it back on, and after a fix the geocode
        // reply or error turns it back on.
        view.findViewById<ImageButton>(R.id.locationSearchButton).setOnClickListener {
            view.findViewById<ImageButton>(R.id.locationSearchButton).isEnabled = false
            getUserCurrentLocation()
        }

        view.findViewById<SearchView>(R.id.mSearchView).suggestionsAdapter = mCursorAdapter

        view.findViewById<SearchView>(R.id.mSearchView).setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {

                // trim { it <= ' ' } strips spaces and control characters from both ends.
                // Returning false leaves the SearchView's own submit handling in place.
                override fun onQueryTextSubmit(s: String): Boolean {

                    Utils.hideKeyboard(activity)

                    submitQuery(s.trim { it <= ' ' })

                    return false
                }

                // Every change with visible text sends a new request for the current tab, so
                // typing "abc" sends three. Blank text sends nothing and leaves the earlier
                // suggestions in place.
                override fun onQueryTextChange(s: String): Boolean {

                    if (s.trim { it <= ' ' }.isNotEmpty()) {
                        fetchDataController(s)
                    }

                    return false
                }
            })

        view.findViewById<SearchView>(R.id.mSearchView).setOnSuggestionListener(object : SearchView.OnSuggestionListener {

            override fun onSuggestionSelect(i: Int): Boolean {
                return false
            }

            // i is the cursor row position. Rows are added in mSuggestions order, so
            // mSuggestions[i] is the text the user saw.
            override fun onSuggestionClick(i: Int): Boolean {

                Utils.hideKeyboard(activity)

                val selectedQuery = mSuggestions[i]

                submitQuery(selectedQuery.trim { it <= ' ' })
                return false
            }
        })
    }

    companion object {
        private const val TAG_SEARCH_TYPE = "search_type"
        private const val TAG_QUERY = "query"

        /**
         * Puts the type and the query, which may be null, into the arguments, and the setArguments
         * override copies them into fields.
         */
        fun newInstance(type: String, query: String?): SearchResultContainerFragment {
            val fragment = SearchResultContainerFragment()

            val bundle = Bundle()
            bundle.putString(TAG_SEARCH_TYPE, type)
            bundle.putString(TAG_QUERY, query)

            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Stores the query with a java.sql.Timestamp string in yyyy-mm-dd hh:mm:ss.fffffffff form as a
     * recent entry, and also saves it as the last keyword. It then hands off to
     * SearchResultsActivity with the current typeString and finishes this activity, so this screen
     * does not stay in the back stack.
     */
    private fun submitQuery(query: String) {
        Timber.d("Submit query %s", query)

        val timestamp = Timestamp(System.currentTimeMillis())

        // save to db
        val searchRecent = Recent(query, timestamp.toString())

        RealmUtils.saveRecent(searchRecent, query, timestamp.toString())

        SearchUtils.saveSearchKeyword(query)

        SearchResultsActivity.openActivity(activity!!, query, typeString)
        activity!!.finish()
    }

    /**
     * Clears the saved user coordinate first, so any path below that stops without a fix leaves it
     * empty.
     */
    private fun getUserCurrentLocation() {
        SearchUtils.saveUserCoordinate("")

        // check permission
        if (!PermissionUtils.checkAndRequestLocationPermissions(activity, 1)) {
            Utils.showLocationPermissionDeniedSnackbar(activity,
                    view!!.findViewById<CoordinatorLayout>(R.id.coordinatorLayout))
            view!!.findViewById<ImageButton>(R.id.locationSearchButton).isEnabled = true

            return
        }

        val locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Reads only the GPS provider's cached fix and does not request a new one, so it is null
        // when the device has no recent GPS position.
        val lastLocation: Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

        if (lastLocation != null) {
            // Formats the fix as "lat,lng", for example 1.5 and 103.8 become "1.5,103.8". The same
            // string goes to the geocoder and to all three coordinate settings.
            val coordinate = lastLocation.latitude.toString() + "," + lastLocation.longitude.toString()

            // The address request is sent here, while the name, the coordinates and the hint are
            // set right after it as "Current location". The reply only decides whether a toast is
            // shown and updates firstLoad.
            getLocationAddress(coordinate)

            SearchUtils.saveSearchLocationName("Current location")
            SearchUtils.saveSearchLocationCoordinate(coordinate)
            SearchUtils.saveUserCoordinate(coordinate)

            view!!.findViewById<SearchView>(R.id.mLocationSearchView).queryHint = "Current location"
        }
        else {
            view!!.findViewById<ImageButton>(R.id.locationSearchButton).isEnabled = true

            // With no fix, a disabled GPS leads to the settings dialog and an enabled one leads to
            // a generic error toast.
            val enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (!enabled) {
                showDialogGPS()
            }
            else {
                Utils.showToastWithStatus("Unexpected error, please try again later")
            }
        }
    }

    /**
     * Handles the reverse-geocode reply for the coordinate. The first reply that gets through only
     * clears firstLoad; later replies show a toast, with the formatted address when one is
     * present.
     */
    private fun getLocationAddress(coordinate: String) {
        val request = CommonAPI.GetAddress(coordinate,
                Response.Listener<JSONObject> { response: JSONObject? ->
                    if (response == null)
                        return@Listener

                    // Every non-null reply re-enables the button.
                    view?.findViewById<ImageButton>(R.id.locationSearchButton)?.isEnabled = true

                    // A ZERO_RESULTS status does not clear firstLoad.
                    val isZeroResult = response.optString("status") == "ZERO_RESULTS"
                    // A ZERO_RESULTS reply can still show the plain toast on later taps, but it
                    // returns before firstLoad is set to false.
                    if (isZeroResult) {
                        val currentName = SearchUtils.getSearchLocationName()
                        if (currentName.isNotEmpty() && !firstLoad)
                            Utils.showToastWithStatus("Current location updated!")

                        return@Listener
                    }

                    // A missing or empty results array ends quietly: no toast, and firstLoad is
                    // unchanged.
                    val array = response.optJSONArray("results")
                    if (array == null || array.length() == 0)
                        return@Listener

                    val firstObject = array.optJSONObject(0)

                    if (firstObject == null)
                        return@Listener
                    else {
                        val currentName = SearchUtils.getSearchLocationName()

                        // Reads only the first result. On the first load the toast is skipped, and
                        // from then on it shows formatted_address.
                        if (currentName.isNotEmpty() && !firstLoad) {
                            val newName = firstObject.optString("formatted_address")
                            Utils.showToastWithStatus("Current location updated!\n$newName")
                        }

                        firstLoad = false
                    }
                }, Response.ErrorListener { e: VolleyError? ->
            val currentName = SearchUtils.getSearchLocationName()
            if (currentName.isNotEmpty() && !firstLoad)
                Utils.showToastWithStatus("Current location updated!")

            view?.findViewById<ImageButton>(R.id.locationSearchButton)?.isEnabled = true
            firstLoad = false
        })
        request.start()
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose: "ok" opens the system location
     * settings and "not now" closes it.
     */
    private fun showDialogGPS() {
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)
        builder.setTitle("Turn on your location")
        builder.setMessage("We are unable to get your location, turn on your location now?")
        builder.setPositiveButton("ok", DialogInterface.OnClickListener { _, _ ->
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        })
        builder.setNegativeButton("not now", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Sends the keyword to the suggestion source for the current tab; a typeString that matches
     * none of the three types sends no request.
     */
    private fun fetchDataController(keyword: String) {
        if (typeString == SearchType.SHOP.type)
            fetchShopSuggestedKeyword(keyword)
        else if (typeString == SearchType.MOSQUE.type)
            fetchMosqueSuggestedKeyword(keyword)
        else if (typeString == SearchType.USER.type)
            fetchPeople(keyword)
    }

    /**
     * The reply is read as an "array" of strings. The list is cleared before it is refilled, so
     * suggestions from an earlier keyword or tab are dropped, and a reply without the array gives
     * an empty list.
     */
    private fun fetchShopSuggestedKeyword(keyword: String) {
        val request = ShopAPI.ShopSuggestion(keyword,
                Response.Listener<JSONObject> { response: JSONObject ->
                    Timber.d("Response %s", response)
                    val data = response.optJSONArray("array")

                    mSuggestions.clear()

                    if (data != null) {
                        val size = data.length()
                        for (i in 0 until size) {
                            mSuggestions.add(data.optString(i))
                        }
                    }

                    // CursorAdapter needs an "_id" column, which holds the row index. For example,
                    // ["kebab", "cafe"] becomes the rows (0, "kebab") and (1, "cafe").
                    val cursor = MatrixCursor(arrayOf( "_id", "id"))
                    val size = mSuggestions.size

                    for (i in 0 until size) {
                        val rowData = arrayOf(i, mSuggestions.get(i))

                        cursor.addRow(rowData)
                    }

                    if (mCursorAdapter != null) {
                        // changeCursor swaps in the new cursor and closes the old one.
                        mCursorAdapter?.changeCursor(cursor)
                        mCursorAdapter?.notifyDataSetChanged()
                    }
                }, Response.ErrorListener { _ -> })
        request.start()
    }

    /**
     * Does the same as the shop version against the mosque endpoint, with the same "array" reply
     * shape and the same cursor layout.
     */
    private fun fetchMosqueSuggestedKeyword(keyword: String) {
        val request = MosqueAPI.MosqueSuggestion(keyword,
                Response.Listener<JSONObject> { response: JSONObject ->
                    Timber.d("Response %s", response)
                    val data = response.optJSONArray("array")

                    mSuggestions.clear()

                    if (data != null) {
                        val size = data.length()
                        for (i in 0 until size) {
                            mSuggestions.add(data.optString(i))
                        }
                    }

                    val cursor = MatrixCursor(arrayOf<String>("_id", "id"))
                    val size = mSuggestions.size

                    for (i in 0 until size) {
                        val rowData = arrayOf(i, mSuggestions[i])

                        cursor.addRow(rowData)
                    }

                    if (mCursorAdapter != null) {
                        mCursorAdapter?.changeCursor(cursor)
                        mCursorAdapter?.notifyDataSetChanged()
                    }
                }, Response.ErrorListener { _ -> })
        request.start()
    }

    /**
     * Sends the signed-in user's id and the keyword; 1 is passed as is. Each entry in the "users"
     * array is wrapped in User, and its displayName becomes the suggestion text.
     */
    private fun fetchPeople(keyword: String) {
        val request = UserAPI.SearchList(
                UserSettings.getUserId(), keyword, 1,
                Response.Listener<JSONObject> { response: JSONObject ->
                    Timber.d("People response %s", response)
                    val data = response.optJSONArray("users")

                    mSuggestions.clear()

                    if (data != null) {
                        val size = data.length()
                        for (i in 0 until size) {
                            val userJson = data.optJSONObject(i)
                            mSuggestions.add(User(userJson).displayName)
                        }
                    }

                    val cursor = MatrixCursor(arrayOf<String>("_id", "id"))
                    val size = mSuggestions.size

                    for (i in 0 until size) {
                        val rowData = arrayOf(i, mSuggestions[i])

                        cursor.addRow(rowData)
                    }

                    if (mCursorAdapter != null) {
                        mCursorAdapter?.changeCursor(cursor)
                        mCursorAdapter?.notifyDataSetChanged()
                    }
                }, Response.ErrorListener { _ -> })
        request.start()
    }
}
