/*
 * Lets the user pick a restaurant from three sections (previous check-ins, recently viewed and
 * nearby), shown in a CollectionView, with a SearchView above them that offers keyword suggestions
 * from the server. When the view is created, the fragment loads the stored recent and check-in
 * shops and wires up the search view. It then checks the location permission, looks up the current
 * location and fetches nearby shops through ShopAPI. Each data change rebuilds the CollectionView
 * inventory through reloadCollectionView. Submitting a query or tapping a suggestion pushes
 * SelectShopResultsFragment onto the back stack, while tapping a row hands its Shop to
 * SelectShopActivity.didSelectShop.
 */
package com.renronix.screens.post

import android.content.Context
import android.database.MatrixCursor
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.BaseColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.cursoradapter.widget.CursorAdapter
import androidx.cursoradapter.widget.SimpleCursorAdapter

import com.android.volley.Response
import com.android.volley.VolleyError
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Shop
import com.renronix.networking.ShopAPI
import com.renronix.utils.LocationUtils
import com.renronix.utils.PermissionUtils
import com.renronix.utils.ShopUtils
import com.renronix.utils.Utils
import com.renronix.widgets.BaseFragment
import com.renronix.widgets.CollectionView
import com.renronix.widgets.CollectionViewCallbacks

import org.json.JSONObject

import timber.log.Timber

/**
 * Acts as its own CollectionViewCallbacks, so the three shop lists below are the row data, and the
 * section ids in the companion decide which list a row reads from.
 */
class SelectShopFragment : BaseFragment(), CollectionViewCallbacks {

    /**
     * Set by casting the host activity in onViewCreated, so hosting this fragment in any other
     * activity throws there; every row click forwards to it.
     */
    private lateinit var parentActivity: SelectShopActivity
    /**
     * Set when a location lookup starts and cleared again by hideActiveUI.
     */
    private var isLoading: Boolean = false
    /**
     * Holds the latest suggestion strings in the same order as the cursor rows, so a suggestion
     * position from the SearchView indexes this list directly.
     */
    internal var mSuggestions: ArrayList<String> = ArrayList()

    /**
     * Created with a null cursor; each suggestion response swaps in a new cursor via changeCursor,
     * which also closes the previous one.
     */
    private var mCursorAdapter: SimpleCursorAdapter? = null

    /**
     * Filled only by fetchNearbyShops responses.
     */
    private var mNearbyShops: ArrayList<Shop> = ArrayList()
    private var mRecentlyViewedShops: ArrayList<Shop> = ArrayList()
    private var mPreviousCheckInShops: ArrayList<Shop> = ArrayList()

    private var mLocationUtils: LocationUtils? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_shop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateActionBarTitle("Select Restaurant")
        parentActivity = activity as SelectShopActivity

        // Keeps the empty list when ShopUtils returns null, so the group sizes in
        // collectionViewInventory are always defined.
        mRecentlyViewedShops = ShopUtils.getRecentShops() ?: mRecentlyViewedShops

        mPreviousCheckInShops = ShopUtils.getCheckInShops() ?: mPreviousCheckInShops

        // Column of the suggestion cursor shown in the list
        val cols = arrayOf("id")

        // Map the suggestion column to the first TextView of the row layout
        val to = intArrayOf(android.R.id.text1)

        // Set up the adapter
        mCursorAdapter = SimpleCursorAdapter(
                activity,
                android.R.layout.simple_list_item_1,
                null,
                cols,
                to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        )

        this.view.findViewById<SearchView>(R.id.mSearchView).suggestionsAdapter = mCursorAdapter
        // Both callbacks return false, so the SearchView still runs its default handling after
        // ours; trimming drops every character at or below a space, control characters included.
        this.view.findViewById<SearchView>(R.id.mSearchView).setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                hideKeyboard()
                submitQuery(query.trim { it <= ' ' })
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                // Blank or whitespace-only text sends no request, so the previous suggestions stay
                // in the adapter.
                if (query.trim { it <= ' ' }.isNotEmpty()) {
                    fetchSuggestedKeyword(query)
                }
                return false
            }
        })
        this.view.findViewById<SearchView>(R.id.mSearchView).setOnSuggestionListener(object : SearchView.OnSuggestionListener {
            override fun onSuggestionSelect(i: Int): Boolean {
                return false
            }

            // The position matches an mSuggestions index because both the cursor rows and the list
            // are built from the same response array in the same order.
            override fun onSuggestionClick(i: Int): Boolean {
                hideKeyboard()
                val suggestion = mSuggestions[i]
                submitQuery(suggestion.trim { it <= ' ' })
                return false
            }
        })

        this.view.findViewById<CollectionView>(R.id.mCollectionView).setCollectionAdapter(this)

        // The location lookup runs asynchronously, so reloadCollectionView right after it shows
        // the check-in and recent sections first and nearby shops arrive later.
        fetchCurrentLocation()

        reloadCollectionView()
    }

    /**
     * Returns without showing the spinner when the permission check fails; otherwise it shows the
     * spinner, reuses one LocationUtils and posts the result back to the UI thread.
     */
    private fun fetchCurrentLocation() {
        if (!checkForLocationPermission()) return

        isLoading = true
        if (isLoading) {
            this.view.findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.VISIBLE
        }

        if (mLocationUtils == null) {
            mLocationUtils = LocationUtils()
        }

        val isSuccess = mLocationUtils?.getLocation(activity, object: LocationUtils.LocationResult() {
            override fun gotLocation(location: Location?) {
                // A null activity means the fragment is no longer attached, so no views are
                // touched.
                if (activity == null) return
                activity.runOnUiThread {
                    if (location != null) {
                        fetchNearbyShops(location)
                    }
                    hideActiveUI()
                }
            }
        })

        // A false result hides the spinner at once instead of waiting for the location callback.
        if (isSuccess != null && !isSuccess) {
            hideActiveUI()
        }
    }

    private fun checkForLocationPermission(): Boolean {
        // isAdded is checked first, so the permission helper only runs while an activity is
        // present; it may also request the permission using code 1.
        return isAdded && PermissionUtils.checkAndRequestLocationPermissions(activity, LOCATION_PERMISSION_REQUEST_CODE)
    }

    private fun hideActiveUI() {
        this.view.findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
        isLoading = false
    }

    private fun hideKeyboard() {
        Utils.hideKeyboard(activity)
    }

    /**
     * Hides the fragment tagged select_shop_fragment, if found, and adds the results fragment with
     * the query and an empty second argument; the back-stack entry lets Back return to this list.
     */
    private fun submitQuery(query: String) {
        Timber.d("Submit query %s", query)

        val transaction = fm.beginTransaction()
        getSelectShopFragment()?.let {
            transaction.hide(it)
        }
        transaction.add(R.id.fragment_container, SelectShopResultsFragment.newInstance(query, ""), "select_shop_results_fragment")
                .addToBackStack("select_shop_results_fragment")
                .commit()
    }

    private fun getSelectShopFragment(): SelectShopFragment? {
        // The cast below throws if some other fragment type holds this tag.
        val fragment = this@SelectShopFragment.fragmentManager.findFragmentByTag("select_shop_fragment")

        return if (fragment != null) {
            fragment as SelectShopFragment
        } else {
            null
        }
    }
    
    /**
     * Fires one request per non-blank text change; errors are ignored, which leaves the old
     * suggestions showing.
     */
    private fun fetchSuggestedKeyword(query: String) {
        val listener: Response.Listener<JSONObject> = object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Timber.d("Response %s", response)
                val array = response.optJSONArray("array")
                mSuggestions.clear()
                if (array != null) {
                    val length = array.length()
                    for (i in 0 until length) {
                        mSuggestions.add(array.optString(i))
                    }
                }

                // CursorAdapter needs the _id column; the id column carries the text that the
                // adapter maps onto text1. For example, ["pizza","pho"] gives rows (0,"pizza") and
                // (1,"pho").
                val cursor = MatrixCursor(arrayOf(BaseColumns._ID, "id"))

                // A missing array gives 0 rows, so the cursor is empty and matches the cleared
                // mSuggestions.
                val length = array?.length() ?: 0

                for (i in 0 until length) {
                    cursor.addRow(arrayOf<Any>(i, mSuggestions[i]))
                }

                mCursorAdapter?.changeCursor(cursor)
            }
        }

        val errorListener = object: Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError) {}
        }
        ShopAPI.ShopSuggestion(query, listener, errorListener).start()
    }

    /**
     * Coordinates are sent as strings, so 37.5 becomes "37.5"; a null location would turn into the
     * text "null", but the only caller passes a non-null one.
     */
    private fun fetchNearbyShops(location: Location?) {
        val latitude = location?.latitude.toString()
        val longitude = location?.longitude.toString()
        val listener: Response.Listener<JSONObject> = object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Timber.d("Shop response %s", response)
                // The response can arrive after the view is destroyed; in that case the result is
                // dropped.
                if (view == null) return
                val shopsArray = response.optJSONArray("shops")

                val length = shopsArray?.length() ?: 0

                // Shops are appended without clearing, so a second lookup adds its shops after the
                // first ones.
                for (i in 0 until length) {
                    val json = shopsArray.optJSONObject(i)
                    val shop = Shop(json)
                    mNearbyShops.add(shop)
                }

                reloadCollectionView()
            }
        }

        val errorListener = object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError) {}
        }
        ShopAPI.ShopNearby(latitude, longitude, listener, errorListener).start()
    }

    /**
     * Rebuilds the whole inventory from the current lists, and hides the spinner once recent or
     * nearby shops exist; check-ins alone do not hide it.
     */
    private fun reloadCollectionView() {

        if (this.view.findViewById<CollectionView>(R.id.mCollectionView) != null) {
            this.view.findViewById<CollectionView>(R.id.mCollectionView).updateInventory(collectionViewInventory(), false)
            if (!mRecentlyViewedShops.isNullOrEmpty() || !mNearbyShops.isNullOrEmpty()) {
                this.view.findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
            }
        }
    }

    /**
     * Groups are added in display order, check-ins first, then recent, then nearby, each with a
     * header; an empty list still adds its group with a count of 0.
     */
    private fun collectionViewInventory(): CollectionView.Inventory {

        val inventory = CollectionView.Inventory()

        // Previous check-ins
        var group: CollectionView.InventoryGroup = CollectionView.InventoryGroup(SECTION_CHECKIN)
                .setShowHeader(true)
                .setItemCount(mPreviousCheckInShops.size)
        inventory.addGroup(group)

        // Recently viewed
        group = CollectionView.InventoryGroup(SECTION_RECENT)
                .setShowHeader(true)
                .setItemCount(mRecentlyViewedShops.size)
        inventory.addGroup(group)

        // Nearby
        group = CollectionView.InventoryGroup(SECTION_NEARBY)
                .setShowHeader(true)
                .setItemCount(mNearbyShops.size)
        inventory.addGroup(group)

        return inventory
    }


    //== CollectionViewCallbacks

    override fun newCollectionHeaderView(context: Context, groupId: Int, parent: ViewGroup): View {
        return LayoutInflater.from(context)
                .inflate(R.layout.header_shop_details_section, parent, false)
    }

    /**
     * Picks the header title from the group id, and for the check-in section, which is listed
     * first, hides the top separator.
     */
    override fun bindCollectionHeaderView(context: Context, view: View, groupId: Int,
                                          headerLabel: String, headerTag: Any?) {


        var title = ""

        when (groupId) {
            SECTION_NEARBY -> {
                title = "Nearby Restaurants"
            }
            SECTION_RECENT -> {
                title = "Recently Viewed"
            }
            SECTION_CHECKIN -> {
                view.findViewById<View>(R.id.view_top_separator).visibility = View.GONE
                title = "Previous Check In"
            }
        }

        (view.findViewById(R.id.text_title) as TextView).text = title
    }

    override fun newCollectionItemView(context: Context, groupId: Int, parent: ViewGroup): View {
        return LayoutInflater.from(context)
                .inflate(R.layout.section_shop, parent, false) as ViewGroup
    }

    /**
     * indexInGroup counts from 0 within the group, so it indexes the list that belongs to that
     * group.
     */
    override fun bindCollectionItemView(context: Context, view: View, groupId: Int,
                                        indexInGroup: Int, dataIndex: Int, tag: Any?) {

        when (groupId) {
            SECTION_NEARBY -> {
                configureNearbyData(view, indexInGroup)
            }
            SECTION_RECENT -> {
                configureRecentlyViewedData(view, indexInGroup)
            }
            SECTION_CHECKIN -> {
                configurePreviousCheckInData(view, indexInGroup)
            }
        }
    }

    //===================================================================================================
    // Utility code
    //===================================================================================================

    private fun configurePreviousCheckInData(v: View, index: Int) {

        // The index stays within mPreviousCheckInShops because the group's item count was taken
        // from its size.
        val shop = mPreviousCheckInShops[index]

        val coverPhoto = v.findViewById(R.id.view_shop_cover_photo) as SimpleDraweeView
        val titleView = v.findViewById(R.id.view_title) as TextView
        val addressView = v.findViewById(R.id.view_location) as TextView

        val coverPhotoURI = shop.coverPhotoUrl
        // A null cover URL leaves the image view as it is.
        if (coverPhotoURI != null) {
            coverPhoto.setImageURI(Uri.parse(coverPhotoURI))
        }
        titleView.text = shop.name
        addressView.text = shop.formattedAddress

        // The listener captures this row's shop, so a click selects exactly the shop bound to the
        // row.
        v.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                parentActivity.didSelectShop(shop)
            }
        })
    }

    private fun configureRecentlyViewedData(v: View, index: Int) {

        // Same binding as the check-in rows, but reading from mRecentlyViewedShops.
        val shop = mRecentlyViewedShops[index]

        val coverPhoto = v.findViewById(R.id.view_shop_cover_photo) as SimpleDraweeView
        val titleView = v.findViewById(R.id.view_title) as TextView
        val addressView = v.findViewById(R.id.view_location) as TextView

        val coverPhotoURI = shop.coverPhotoUrl
        if (coverPhotoURI != null) {
            coverPhoto.setImageURI(Uri.parse(coverPhotoURI))
        }
        titleView.text = shop.name
        addressView.text = shop.formattedAddress

        v.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                parentActivity.didSelectShop(shop)
            }
        })
    }

    private fun configureNearbyData(v: View, index: Int) {

        // Same binding again, reading from mNearbyShops, whose size set this group's item count.
        val shop = mNearbyShops[index]

        val coverPhoto = v.findViewById(R.id.view_shop_cover_photo) as SimpleDraweeView
        val titleView = v.findViewById(R.id.view_title) as TextView
        val addressView = v.findViewById(R.id.view_location) as TextView

        val coverPhotoURI = shop.coverPhotoUrl
        if (coverPhotoURI != null) {
            coverPhoto.setImageURI(Uri.parse(coverPhotoURI))
        }
        titleView.text = shop.name
        addressView.text = shop.formattedAddress

        v.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                parentActivity.didSelectShop(shop)
            }
        })
    }

    companion object {

        /**
         * Passed to PermissionUtils as the code for the location permission request.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 1

        /**
         * These ids resolve to 30, 10 and 20; they only need to be distinct, because display order
         * comes from collectionViewInventory, not from these values.
         */
        private const val SECTION_CHECKIN = 30
        private const val SECTION_NEARBY = SECTION_CHECKIN - 20
        private const val SECTION_RECENT = SECTION_CHECKIN - 10

        fun newInstance(): SelectShopFragment {
            return SelectShopFragment()
        }
    }
}
