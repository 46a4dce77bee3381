/*
 * Shows paged search results for shops, mosques or users in one list, choosing among several
 * server searches from the query and the stored search location. A keyword query, an empty query
 * (everything nearby) and a user search each pass through controller methods to fetch methods, and
 * each fetch method builds an ApiRequest, keeps it in mRequest and starts it. Every response
 * listener writes into the shared mObjects list, which it clears on page 0 or 1. The listener then
 * updates the header title and hides the spinners, which also clears isLoading. Scrolling to the
 * end of the list asks for mCurrentPage + 1 while hasNextPage holds, and the radius radio group
 * restarts the search from page 1.
 */
package com.renronix.screens.search

import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.GeneralListAdapter
import com.renronix.adapters.ShopSearchAdapter
import com.renronix.models.Mosque
import com.renronix.models.Shop
import com.renronix.models.User
import com.renronix.networking.ApiRequest
import com.renronix.networking.MosqueAPI
import com.renronix.networking.ShopAPI
import com.renronix.networking.UserAPI
import com.renronix.screens.AddNewPlaceActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.SearchType
import com.renronix.utils.SearchUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import java.util.Locale

import timber.log.Timber

/**
 * Hosts the result list for one search type and serves as its scroll listener and as the
 * follow-button listener for GeneralListAdapter rows; the deprecation suppression covers its use
 * of the platform android.app.Fragment.
 */
@Suppress("DEPRECATION")
class SearchResultsFragment : Fragment(), GeneralListAdapter.GeneralListAdapterListener, AbsListView.OnScrollListener {

    /**
     * Search text from the arguments. Null means onViewCreated fetches nothing, an empty string
     * means a nearby search, and any other text means a keyword search.
     */
    private var mQuery: String? = null
    /**
     * The request last started by a fetch method; it is cancelled before a new one starts and when
     * the view is destroyed.
     */
    private var mRequest: ApiRequest? = null
    private var mAdapter: GeneralListAdapter? = null
    private var shopAdapter: ShopSearchAdapter? = null
    /**
     * Page of the last started request. It stays 0 until a fetch method runs, and onScroll loads
     * no further pages while it is 0; the radius listener sets it back to 0 before restarting.
     */
    private var mCurrentPage = 0
    /**
     * Set from each response's has_next_page flag, which defaults to false when absent, and read
     * by onScroll to decide whether another page exists.
     */
    private var hasNextPage = false
    private var footerView: View? = null
    private var mFooterProgressBar: ProgressBar? = null
    /**
     * The single list that both adapters are built on; response listeners append to it and clear
     * it on page 0 or 1, so the adapter must be notified after every change.
     */
    private val mObjects = ArrayList<Any>()
    /**
     * True from the moment a request is issued until the loading state is ended after a response,
     * which keeps onScroll from stacking page requests.
     */
    private var isLoading = false
    /**
     * Compared with SearchType values throughout; setArguments overwrites it, so it becomes null
     * if the bundle lacks the type key.
     */
    private var typeString: String? = SearchType.SHOP.type

    /**
     * Replaced in onViewCreated by the stored user id and sent with the user search request.
     */
    private var mAppUserId: String = "1"

    /**
     * Radius passed to the radius-based shop and mosque requests; the default equals the value the
     * dTwoRadioButton case sets, and onViewCreated highlights that button at start.
     */
    private var searchRadius = 10000

    companion object {

        private const val TAG_SEARCH_TYPE = "search_type"
        private const val TAG_QUERY = "query"

        /**
         * Puts the type and query into the arguments; the setArguments override copies them into
         * typeString and mQuery at once, so both are set before the view exists.
         */
        fun newInstance(type: String, query: String?): SearchResultsFragment {
            val fragment = SearchResultsFragment()

            val args = Bundle()
            args.putString(TAG_SEARCH_TYPE, type)
            args.putString(TAG_QUERY, query)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Reads the type and query whenever arguments are assigned, not in a lifecycle callback.
     */
    override fun setArguments(args: Bundle) {
        super.setArguments(args)
        typeString = args.getString(TAG_SEARCH_TYPE)
        mQuery = args.getString(TAG_QUERY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_search_results, container, false)

        // The footer spinner is inflated with no parent and added to the list only in
        // onViewCreated; onScroll shows it while a next page loads, and hideActiveUI hides it.
        footerView = inflater.inflate(R.layout.footer_progress_bar, null)
        mFooterProgressBar = footerView?.findViewById<ProgressBar>(R.id.progress_bar) as ProgressBar

        return rootView
    }

    /**
     * Wires the list and the tap and radius listeners, hides the optional rows and starts the
     * first search; it reads views through this.view, which the platform sets once onCreateView
     * has returned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The stored id replaces the default before any user search can run.
        mAppUserId = UserSettings.getUserId()

        // The shop type gets ShopSearchAdapter, and every other type gets GeneralListAdapter with
        // this fragment as its listener; only the adapter created here is non-null, so the
        // response listeners notify through safe calls.
        if (typeString == SearchType.SHOP.type) {
            shopAdapter = ShopSearchAdapter(activity, mObjects)
            this.view.findViewById<ListView>(R.id.mListView).adapter = shopAdapter
        } else {
            mAdapter = GeneralListAdapter(activity, mObjects, this)
            this.view.findViewById<ListView>(R.id.mListView).adapter = mAdapter
        }

        this.view.findViewById<ListView>(R.id.mListView).setOnScrollListener(this)
        // The footer counts in the list's totalItemCount, so the end-of-list test in onScroll
        // includes it.
        this.view.findViewById<ListView>(R.id.mListView).addFooterView(footerView)

        // The distance and add-new rows stay hidden until hideActiveUI decides on them after a
        // response.
        this.view.findViewById<LinearLayout>(R.id.mDistanceLayout).visibility = View.GONE
        this.view.findViewById<LinearLayout>(R.id.mAddNewItemLayout).visibility = View.GONE
        // Highlights the button that matches the default searchRadius.
        this.view.findViewById<RadioButton>(R.id.dTwoRadioButton).setTextColor(Color.WHITE)

        // Opens the add-place screen for shops or mosques and closes this activity; for a user
        // search the tap does nothing.
        this.view.findViewById<LinearLayout>(R.id.mAddNewItemLayout).setOnClickListener {
            if (typeString == SearchType.SHOP.type) {
                AddNewPlaceActivity.openActivity(activity, SearchType.SHOP.type)
                activity.finish()
            } else if (typeString == SearchType.MOSQUE.type) {
                AddNewPlaceActivity.openActivity((activity), SearchType.MOSQUE.type)
                activity.finish()
            }
        }

        // The first search depends on mQuery: non-empty text starts a keyword search, an empty
        // string starts a nearby search, and null fetches nothing.
        if (mQuery != null) {

            if (mQuery!!.isNotEmpty()) {
                updateSearchQuery(mQuery!!)
            } else {
                searchNearby()
            }

        }

        // Each radius button sets searchRadius to 5_000, 10_000, 15_000 or 20_000, turns its own
        // text white and turns the other three to the primary color.
        this.view.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.dFourRadioButton -> {
                    searchRadius = 20_000
                    this.view.findViewById<RadioButton>(R.id.dOneRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                    this.view.findViewById<RadioButton>(R.id.dTwoRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                    this.view.findViewById<RadioButton>(R.id.dThreeRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                    this.view.findViewById<RadioButton>(R.id.dFourRadioButton).setTextColor(Color.WHITE)
                }
                R.id.dOneRadioButton -> {
                    searchRadius = 5_000
                    this.view.findViewById<RadioButton>(R.id.dOneRadioButton).setTextColor(Color.WHITE)
                    this.view.findViewById<RadioButton>(R.id.dTwoRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                    this.view.findViewById<RadioButton>(R.id.dThreeRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                    this.view.findViewById<RadioButton>(R.id.dFourRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                }
                R.id.dThreeRadioButton -> {
                    searchRadius = 15_000
                    this.view.findViewById<RadioButton>(R.id.dOneRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                    this.view.findViewById<RadioButton>(R.id.dTwoRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                    this.view.findViewById<RadioButton>(R.id.dThreeRadioButton).setTextColor(Color.WHITE)
                    this.view.findViewById<RadioButton>(R.id.dFourRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                }
                R.id.dTwoRadioButton -> {
                    searchRadius = 10_000
                    this.view.findViewById<RadioButton>(R.id.dOneRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                    this.view.findViewById<RadioButton>(R.id.dTwoRadioButton).setTextColor(Color.WHITE)
                    this.view.findViewById<RadioButton>(R.id.dThreeRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                    this.view.findViewById<RadioButton>(R.id.dFourRadioButton).setTextColor(ContextCompat.getColor(activity, R.color.primary))
                }
            }
            // Resetting the page and clearing mObjects before fetchData keeps old rows from
            // showing under the new radius, and it stops onScroll paging until the new response
            // sets the page again.
            mCurrentPage = 0
            this.view.findViewById<LinearLayout>(R.id.mDistanceLayout).visibility = View.GONE
            this.view.findViewById<LinearLayout>(R.id.mAddNewItemLayout).visibility = View.GONE
            this.view.findViewById<RelativeLayout>(R.id.mHeaderLayout).visibility = View.GONE
            removeAllData()
            this.view.findViewById<ProgressBar>(R.id.mCenterProgressBar)?.visibility = View.VISIBLE
            fetchData()
        }
    }

    override fun onDestroyView() {
        mRequest?.cancel()
        super.onDestroyView()
    }

    private fun fetchData() {

        // A null query means nothing is fetched. This path always requests page 1, and it cancels
        // mRequest but does not check for an empty search coordinate the way the controller methods
        // do. The USER type is not handled here.
        if (mQuery == null) {
            return
        }

        mRequest?.cancel()
        isLoading = true

        // Keyword text takes the radius search and empty text takes the nearby search, both with
        // the current searchRadius.
        if (typeString == SearchType.SHOP.type) {
            if (mQuery!!.isNotEmpty()) {
                fetchShop(mQuery, 1, searchRadius)
            } else {
                fetchNearbyShops(1, searchRadius)
            }
        } else if (typeString == SearchType.MOSQUE.type) {
            if (mQuery!!.isNotEmpty()) {
                fetchMosque(mQuery!!, 1, searchRadius)
            } else {
                fetchNearbyMosques(1, searchRadius)
            }
        }
    }

    fun updateSearchQuery(query: String) {
        // Drops leading and trailing characters at or below a space, but only for the title; the
        // emptiness test and the request use query as given. For example, "  pizza " is shown as
        // 'pizza' but requested as "  pizza ".
        val searchQuery = query.trim { it <= ' ' }

        if (query.isNotEmpty()) {

            // If the title view exists, the title first shows a plain keyword message. When mQuery
            // is set, it is replaced by one of three forms: nearby when the location name is
            // "Current location", the selected country's name when no coordinate is stored, and
            // the location name otherwise.
            view.findViewById<TextView>(R.id.mTitleTextView)?.let {
                view.findViewById<TextView>(R.id.mTitleTextView).text = "Searching for keyword: '$searchQuery'"

                if (mQuery != null) {
                    if (SearchUtils.getSearchLocationName() == "Current location") {
                        view.findViewById<TextView>(R.id.mTitleTextView).text = "Searching for keyword '$searchQuery' nearby"
                    } else {
                        val locationCoordinate = SearchUtils.getSearchLocationCoordinate()
                        if (locationCoordinate.isEmpty()) {
                            view.findViewById<TextView>(R.id.mTitleTextView).text = "Searching for keyword '$searchQuery' in ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}"
                        } else {
                            view.findViewById<TextView>(R.id.mTitleTextView).text = "Searching for keyword '$searchQuery' near ${SearchUtils.getSearchLocationName()}"
                        }
                    }
                }
            }

            view.findViewById<ProgressBar>(R.id.mProgressBar).visibility = View.VISIBLE
            view.findViewById<RelativeLayout>(R.id.mHeaderLayout).visibility = View.VISIBLE
            // Old rows are cleared before page 1 is fetched, so the list is empty while the
            // request runs.
            removeAllData()
            fetchDataController(query,1)
        } else {
            // An empty query only hides the progress bar and fetches nothing.
            view.findViewById<ProgressBar>(R.id.mProgressBar).visibility = View.GONE
        }
    }

    private fun searchNearby() {
        // Builds the title from typeString with the same nearby, country or location choice as
        // updateSearchQuery, then requests page 1 at the current radius. Without a title view, no
        // request is made.
        if (view.findViewById<TextView>(R.id.mTitleTextView) != null) {

            if (SearchUtils.getSearchLocationName() == "Current location") {
                view.findViewById<TextView>(R.id.mTitleTextView).text = "Searching all nearby $typeString"
            } else {
                val locationCoordinate = SearchUtils.getSearchLocationCoordinate()
                if (locationCoordinate.isEmpty()) {
                    view.findViewById<TextView>(R.id.mTitleTextView).text = "Searching all ${typeString}s in ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}"
                } else {
                    view.findViewById<TextView>(R.id.mTitleTextView).text = "Searching all ${typeString}s near ${SearchUtils.getSearchLocationName()}"
                }
            }

            view.findViewById<ProgressBar>(R.id.mProgressBar).visibility = View.VISIBLE
            view.findViewById<RelativeLayout>(R.id.mHeaderLayout).visibility = View.VISIBLE
            fetchNearbyDataController(1, searchRadius)
        } else {
            view.findViewById<ProgressBar>(R.id.mProgressBar).visibility = View.GONE
        }
    }

    /**
     * Empties the shared list and notifies whichever adapter exists, so the ListView never draws
     * rows that mObjects no longer holds.
     */
    fun removeAllData() {
        mObjects.clear()
        if (mAdapter != null) {
            mAdapter?.notifyDataSetChanged()
        }
        if (shopAdapter != null) {
            shopAdapter?.notifyDataSetChanged()
        }
    }

    private fun fetchDataController(query: String, page: Int) {
        // Only the newest request is kept in mRequest; the one before it is cancelled first.
        if (mRequest != null) {
            mRequest?.cancel()
        }

        isLoading = true

        // For shops and mosques, a missing search coordinate selects the country-wide search with
        // no radius; otherwise the radius search runs. The user type always runs the user search.
        if (typeString == SearchType.SHOP.type) {

            val locationCoordinate = SearchUtils.getSearchLocationCoordinate()
            if (locationCoordinate.isEmpty()) {
                view.findViewById<LinearLayout>(R.id.mDistanceLayout).visibility = View.GONE
                fetchShopInCountry(query, page)
            } else {
                fetchShop(query, page, searchRadius)
            }
        } else if (typeString == SearchType.MOSQUE.type) {

            val locationCoordinate = SearchUtils.getSearchLocationCoordinate()
            if (locationCoordinate.isEmpty()) {
                fetchMosqueInCountry(query, page)
            } else {
                fetchMosque(query, page, searchRadius)
            }
        } else if (typeString == SearchType.USER.type) {
            // Query user.
            fetchPeople(query, page)
        }
    }

    /**
     * Runs a search without a keyword. With no stored coordinate, shops and mosques fall back to
     * the country-wide search with an empty query; otherwise the nearby request with the given
     * radius runs. The user type starts no request here.
     */
    private fun fetchNearbyDataController(page: Int, searchNearbyRadius: Int) {
        if (mRequest != null) {
            mRequest?.cancel()
        }
        isLoading = true
        if (typeString == SearchType.SHOP.type) {

            val locationCoordinate = SearchUtils.getSearchLocationCoordinate()
            if (locationCoordinate.isEmpty()) {
                view.findViewById<LinearLayout>(R.id.mDistanceLayout).visibility = View.GONE
                fetchShopInCountry("", page)
            } else {
                fetchNearbyShops(page, searchNearbyRadius)
            }
        } else if (typeString == SearchType.MOSQUE.type) {

            val locationCoordinate = SearchUtils.getSearchLocationCoordinate()
            if (locationCoordinate.isEmpty()) {
                fetchMosqueInCountry("", page)
            } else {
                fetchNearbyMosques(page, searchNearbyRadius)
            }
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        // Any state above idle, meaning touch scrolling or a fling, hides the soft keyboard.
        if (scrollState > AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Utils.hideKeyboard(activity)
        }
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Loads the next page once the last rows are in view. For example, 20 results plus the
        // footer give a totalItemCount of 21; with 8 rows visible, the test passes once
        // firstVisibleItem reaches 13.
        if (hasNextPage &&
            firstVisibleItem >= totalItemCount - visibleItemCount &&
            !isLoading &&
            mCurrentPage != 0) {

            // Both keyword branches take the keyword from SearchUtils, not from mQuery; an empty
            // mQuery pages the nearby search at the current radius.
            if (mQuery == null) {
                val searchKeywordForPage = SearchUtils.getSearchKeyword()
                fetchDataController(searchKeywordForPage, mCurrentPage + 1)
            } else {
                if (mQuery!!.isNotEmpty()) {
                    // Search Keyword.
                    val searchKeywordForPage = SearchUtils.getSearchKeyword()
                    fetchDataController(searchKeywordForPage, mCurrentPage + 1)
                } else {
                    // Search nearby.
                    fetchNearbyDataController(mCurrentPage + 1, searchRadius)
                }
            }

            // The footer spinner shows only after the request has been issued, and hideActiveUI
            // hides it again.
            mFooterProgressBar?.visibility = View.VISIBLE
        }
    }

    private fun hideActiveUI() {
        // Ends the loading state after a response or an error by hiding all three spinners. Shops
        // and mosques then get the add-new row, plus the distance row only when a search
        // coordinate is stored; users get neither row.
        view.findViewById<ProgressBar>(R.id.mProgressBar).visibility = View.GONE
        mFooterProgressBar?.visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.mCenterProgressBar)?.visibility = View.GONE
        // isLoading is cleared only here. This runs from updateTitleTextView after a success
        // response and from the error listeners, so it stays true until a request finishes.
        isLoading = false

        if (typeString == SearchType.USER.type) {
            view.findViewById<LinearLayout>(R.id.mDistanceLayout).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.mAddNewItemLayout).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.mAddNewItemLayout).visibility = View.VISIBLE

            val locationCoordinate = SearchUtils.getSearchLocationCoordinate()
            if (locationCoordinate.isEmpty()) {
                view.findViewById<LinearLayout>(R.id.mDistanceLayout).visibility = View.GONE
            } else {
                view.findViewById<LinearLayout>(R.id.mDistanceLayout).visibility = View.VISIBLE
            }
        }
    }

    /* Update Title TextView based on query */
    private fun updateTitleTextView(query: String) {
        // With results, the header is hidden. With none, it shows a no-results message chosen by
        // mQuery (keyword or nearby) and by location, as in updateSearchQuery; when mQuery is
        // null, the query argument fills the message instead. It then sets the add-item texts and
        // calls hideActiveUI, so every success path ends loading here.
        if (mObjects.size > 0) {
            view.findViewById<RelativeLayout>(R.id.mHeaderLayout).visibility = View.GONE
        } else {
            view.findViewById<RelativeLayout>(R.id.mHeaderLayout).visibility = View.VISIBLE

            view.findViewById<TextView>(R.id.mTitleTextView)?.let {
                if (mQuery != null) {

                    if (mQuery!!.isNotEmpty()) {
                        if (SearchUtils.getSearchLocationName() == "Current location") {
                            view.findViewById<TextView>(R.id.mTitleTextView).text = "No $typeString found for keyword '$mQuery' nearby."
                        } else {
                            val locationCoordinate = SearchUtils.getSearchLocationCoordinate()
                            if (locationCoordinate.isEmpty()) {
                                view.findViewById<TextView>(R.id.mTitleTextView).text = "No $typeString found for keyword '$mQuery' in ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}."
                            } else {
                                view.findViewById<TextView>(R.id.mTitleTextView).text = "No $typeString found for keyword '$mQuery' near ${SearchUtils.getSearchLocationName()}."
                            }
                        }

                    } else {
                        if (SearchUtils.getSearchLocationName() == "Current location") {
                            view.findViewById<TextView>(R.id.mTitleTextView).text = "No $typeString found nearby"
                        } else {
                            val locationCoordinate = SearchUtils.getSearchLocationCoordinate()
                            if (locationCoordinate.isEmpty()) {
                                view.findViewById<TextView>(R.id.mTitleTextView).text = "No $typeString found in ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}."
                            } else {
                                view.findViewById<TextView>(R.id.mTitleTextView).text = "No $typeString found near ${SearchUtils.getSearchLocationName()}."
                            }
                        }
                    }
                } else {
                    view.findViewById<TextView>(R.id.mTitleTextView).text = "No $typeString found for keyword\n'$query'."
                }
            }
        }

        // The add-item texts are set after every response, empty or not, and name typeString.
        view.findViewById<TextView>(R.id.addItemTitle).text = "Can't find $typeString that you're looking for?"
        view.findViewById<TextView>(R.id.addItemDescription).text = "Tap here to suggest a new $typeString for Halal Navi"

        isLoading = false
        hideActiveUI()
    }

    /* API Requests */
    private fun fetchShop(query: String?, page: Int, shopRadius: Int) {
        // A null query returns without starting a request or changing mCurrentPage.
        if (query == null) { return }

        // mCurrentPage is set before the request starts, so the listener can tell a first page
        // from a later one.
        mCurrentPage = page

        mRequest = ShopAPI.ShopSearch(query, mCurrentPage, shopRadius, Response.Listener { response ->

            val data = response.optJSONArray("shops")
            hasNextPage = response.optBoolean("has_next_page", false)

            // Page 1 (or 0) logs the search and replaces the list, while later pages only append.
            // For example, page 1 with 20 shops leaves 20 rows, and page 2 with 20 more leaves 40.
            if ((mCurrentPage == 1) || (mCurrentPage == 0)) {

                AnalyticsUtils.logShopSearch(query, "Relevant")

                // A location name containing "station" in any letter case also logs a station
                // search.
                if (SearchUtils.getSearchLocationName().lowercase(Locale.getDefault()).contains("station")) {
                    AnalyticsUtils.logShopSearchByTrainStation(SearchUtils.getSearchLocationName(), query, "Relevant")
                }

                if (UserSettings.getSelectedCountryCode() == "JP") {
                    AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Restaurant Searched")
                }

                mObjects.clear()
            }

            // A missing "shops" array adds no rows, but the title, spinner and adapter updates
            // below still run.
            if (data != null) {
                for (i in 0 until data.length()) {
                    val item = data.optJSONObject(i)
                    val shop = Shop(item)
                    mObjects.add(shop)
                }
            }

            // The title is updated before the adapters are notified, so it sees the final size of
            // mObjects; it also clears isLoading through hideActiveUI.
            updateTitleTextView(query)
            view.findViewById<ProgressBar>(R.id.mCenterProgressBar)?.visibility = View.GONE
            mAdapter?.notifyDataSetChanged()
            shopAdapter?.notifyDataSetChanged()

        }, Response.ErrorListener { e ->
            Timber.d("Error %s", e.message)
            // On failure, the spinners are hidden and a toast is shown; mObjects is left
            // unchanged.
            hideActiveUI()
            Utils.showToastWithStatus("Unexpected error, please try again later")
        })

        mRequest?.start()

    }

    private fun fetchShopInCountry(query: String, page: Int) {

        // Country-wide shop search with no radius or coordinate; nearby searches without a stored
        // coordinate call it with an empty query. Its listener matches fetchShop apart from the
        // station log and the center spinner, which hideActiveUI hides anyway.
        mCurrentPage = page

        mRequest = ShopAPI.ShopSearchInCountry(query, page, Response.Listener { response ->

            Timber.d("Response %s", response)
            val data = response.optJSONArray("shops")
            hasNextPage = response.optBoolean("has_next_page", false)

            if ((mCurrentPage == 1) || (mCurrentPage == 0)) {

                AnalyticsUtils.logShopSearch(query, "Relevant")

                if (UserSettings.getSelectedCountryCode() == "JP") {
                    AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Restaurant Searched")
                }

                // Remove all data when fetching new results.
                mObjects.clear()
            }

            if (data != null) {
                for (i in 0 until data.length()) {
                    val item = data.optJSONObject(i)
                    val shop = Shop(item)
                    mObjects.add(shop)
                }
            }

            updateTitleTextView(query)
            mAdapter?.notifyDataSetChanged()
            shopAdapter?.notifyDataSetChanged()

        }, Response.ErrorListener { e ->
            Timber.d("Error %s", e.message)
            hideActiveUI()
            Utils.showToastWithStatus("Unexpected error, please try again later")
        })

        mRequest?.start()
    }

    private fun fetchNearbyShops(page: Int, shopNearbyRadius: Int) {

        // Nearby shop search around the stored coordinate within the given radius.
        mCurrentPage = page

        val locationCoordinate = SearchUtils.getSearchLocationCoordinate()
        mRequest = ShopAPI.ShopNearby(locationCoordinate, mCurrentPage, 10, shopNearbyRadius, Response.Listener { response ->

            val data = response.optJSONArray("shops")
            hasNextPage = response.optBoolean("has_next_page", false)

            if ((mCurrentPage == 1) ||
                (mCurrentPage == 0)) {

                // On the first page, the stored location name is logged, or the selected country's
                // name when the name is empty, plus a station event when the name contains
                // "station".
                val locationName = SearchUtils.getSearchLocationName()
                if (locationName.isEmpty()) {
                    AnalyticsUtils.logShopSearch(LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode()), "Nearby")
                } else {
                    AnalyticsUtils.logShopSearch(SearchUtils.getSearchLocationName(), "Nearby")

                    if (SearchUtils.getSearchLocationName().lowercase(Locale.getDefault()).contains("station")) {
                        AnalyticsUtils.logShopSearchByTrainStation(SearchUtils.getSearchLocationName(), "Nearby", "Nearby")
                    }
                }

                if (UserSettings.getSelectedCountryCode() == "JP") {
                    AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Restaurant Searched")
                }

                mObjects.clear()
            }

            if (data != null) {
                for (i in 0 until data.length()) {
                    val item = data.optJSONObject(i)
                    val shop = Shop(item)
                    mObjects.add(shop)
                }
            }

            // The query argument is empty here; the no-results message comes from mQuery and the
            // location.
            updateTitleTextView("")
            view.findViewById<ProgressBar>(R.id.mCenterProgressBar)?.visibility = View.GONE
            mAdapter?.notifyDataSetChanged()
            shopAdapter?.notifyDataSetChanged()

        }, Response.ErrorListener { hideActiveUI() })

        mRequest?.start()
    }

    private fun fetchMosque(query: String, page: Int, mosqueRadius: Int) {
        // Radius-based mosque keyword search. Mosque rows go only to mAdapter, since the shop
        // adapter exists only for the shop type.
        mCurrentPage = page

        mRequest = MosqueAPI.MosqueSearch(query,
                                            mCurrentPage,
                                            mosqueRadius,
                                            20,
                            Response.Listener { response ->
                                Timber.d("Mosque response %s", response)

                                val data = response.optJSONArray("mosques")
                                hasNextPage = response.optBoolean("has_next_page", false)

                                // Only the first page logs the mosque search.
                                if ((mCurrentPage == 1) || (mCurrentPage == 0)) {
                                    AnalyticsUtils.logMosqueSearch(query, "Relevant")

                                    // Remove all data when fetching new results.
                                    mObjects.clear()
                                }

                                if (data != null) {
                                    for (i in 0 until data.length()) {
                                        val item = data.optJSONObject(i)
                                        val mosque = Mosque(item)
                                        mObjects.add(mosque)
                                    }
                                }

                                updateTitleTextView(query)
                                view.findViewById<ProgressBar>(R.id.mCenterProgressBar)?.visibility = View.GONE

                                mAdapter?.notifyDataSetChanged()

                            }, Response.ErrorListener { hideActiveUI() })

        mRequest?.start()
    }

    private fun fetchMosqueInCountry(query: String, page: Int) {
        // Country-wide mosque search without a radius; its listener mirrors fetchMosque and leaves
        // the center spinner to hideActiveUI.
        mCurrentPage = page

        mRequest = MosqueAPI.MosqueSearchInCountry(query,
                                                    mCurrentPage,
                                                    Response.Listener { response ->
                                                        Timber.d("Mosque response %s", response)

                                                        val data = response.optJSONArray("mosques")
                                                        hasNextPage = response.optBoolean("has_next_page", false)

                                                        if ((mCurrentPage == 1) || (mCurrentPage == 0)) {
                                                            AnalyticsUtils.logMosqueSearch(query, "Relevant")

                                                            // Remove all data when fetching new results.
                                                            mObjects.clear()
                                                        }

                                                        if (data != null) {
                                                            for (i in 0 until data.length()) {
                                                                val item = data.optJSONObject(i)
                                                                val mosque = Mosque(item)
                                                                mObjects.add(mosque)
                                                            }
                                                        }

                                                        updateTitleTextView(query)
                                                        mAdapter?.notifyDataSetChanged()

                                                    }, Response.ErrorListener { hideActiveUI() })
        mRequest?.start()
    }

    private fun fetchNearbyMosques(page: Int, mosqueNearbyRadius: Int) {
        // Nearby mosque search around the stored coordinate. On the first page it logs the
        // location name as stored, with no country fallback, unlike fetchNearbyShops.
        mCurrentPage = page

        val locationCoordinate = SearchUtils.getSearchLocationCoordinate()

        mRequest = MosqueAPI.NearbyMosque(locationCoordinate,
                                                    mCurrentPage,
                                                    20,
                                                mosqueNearbyRadius,
                                                Response.Listener { response ->

                                                    val data = response.optJSONArray("mosques")
                                                    hasNextPage = response.optBoolean("has_next_page", false)

                                                    if ((mCurrentPage == 1) ||
                                                            (mCurrentPage == 0)) {
                                                        // Log analytics event.
                                                        AnalyticsUtils.logMosqueSearch(SearchUtils.getSearchLocationName(), "Nearby")

                                                        // Remove when fetching new data.
                                                        mObjects.clear()
                                                    }

                                                    // The title update, hiding the spinner and the
                                                    // adapter refresh run whether or not the
                                                    // "mosques" array is present.
                                                    if (data != null) {
                                                        for (i in 0 until data.length()) {
                                                            val item = data.optJSONObject(i)
                                                            val mosque = Mosque(item)
                                                            mObjects.add(mosque)
                                                        }
                                                    }

                                                    updateTitleTextView("")
                                                    view.findViewById<ProgressBar>(R.id.mCenterProgressBar)?.visibility = View.GONE
                                                    mAdapter?.notifyDataSetChanged()

                                                }, Response.ErrorListener { e -> hideActiveUI() })

        mRequest?.start()
    }

    private fun fetchPeople(query: String, page: Int) {

        // User search that sends mAppUserId with the query; each entry of the "users" array
        // becomes a User row in mAdapter.
        mCurrentPage = page

        mRequest = UserAPI.SearchList(mAppUserId, query, mCurrentPage, Response.Listener { response ->

            Timber.d("People response %s", response)
            val data = response.optJSONArray("users")
            hasNextPage = response.optBoolean("has_next_page", false)

            if ((mCurrentPage == 1) || (mCurrentPage == 0)) {
                mObjects.clear()
            }

            if (data != null) {
                for (i in 0 until data.length()) {
                    val item = data.optJSONObject(i)
                    val user = User(item)
                    mObjects.add(user)
                }
            }

            updateTitleTextView(query)
            mAdapter?.notifyDataSetChanged()

        }, Response.ErrorListener { e ->
            hideActiveUI()
        })

        mRequest?.start()

        // The people search is logged on every call, later pages included, right after the request
        // starts rather than when it answers.
        AnalyticsUtils.logPeopleSearch(query)
    }

    /* GeneralListAdapterListener */
    override fun didPushFollowButtonAtIndex(index: Int) {
        // The index must lie within mObjects. Only User rows react: the follow state flips locally
        // right after the follow or unfollow request starts, without waiting for its result, and
        // the row is redrawn.
        val item = mObjects[index]

        if (item is User) {
            val user = item
            val isFollowing = user.isFollowing

            if (isFollowing) {
                UserAPI.Unfollow(user).start()
                user.isFollowing = false
                AnalyticsUtils.logUserUnfollowed(user, "Search Users")
            } else {
                UserAPI.Follow(user).start()
                user.isFollowing = true
                AnalyticsUtils.logUserFollowed(user, "Search Users")
            }

            mAdapter?.notifyDataSetChanged()
        }
    }

}
