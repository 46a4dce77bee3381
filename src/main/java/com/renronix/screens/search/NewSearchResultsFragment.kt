/*
 * Shows paged search results for shops, mosques or users in a RecyclerView that a SearchAdapter
 * backs. The arguments fix the search type and query. When the view is created, a non-empty query
 * starts a keyword search, an empty one starts a nearby search, and a null one starts nothing. Two
 * controllers pick a country-wide endpoint when the stored search coordinate is empty and a
 * coordinate-based endpoint otherwise, with separate routes for page 1 and later pages. Each
 * response adds models to the adapter and to mObjects, moves mCurrentIndex forward and, when
 * nothing was found, shows an empty-result header with add and submit buttons. mRequest tracks the
 * latest request, and the adapter's load-more row calls didPushLoadMore to ask for mCurrentPage +
 * 1.
 */
package com.renronix.screens.search

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.SearchAdapter
import com.renronix.listeners.LoadMoreListener
import com.renronix.models.Mosque
import com.renronix.models.Shop
import com.renronix.models.User
import com.renronix.networking.ApiRequest
import com.renronix.networking.CommonAPI
import com.renronix.networking.MosqueAPI
import com.renronix.networking.ShopAPI
import com.renronix.networking.UserAPI
import com.renronix.screens.AddNewPlaceActivity
import com.renronix.screens.me.FindAndFollowFriendActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.SearchType
import com.renronix.utils.SearchUtils
import com.renronix.utils.UserSettings

import kotlinx.android.synthetic.main.fragment_new_search_results.view.*

import org.json.JSONObject

import timber.log.Timber

/**
 * Implements LoadMoreListener so the adapter's load-more row can call back into didPushLoadMore.
 * The shop handlers pass mListener, cast back to this class, to addLoadMore.
 */
class NewSearchResultsFragment : Fragment(), LoadMoreListener {
    /**
     * mCountry, mCity and mState are read only once, in onViewCreated, to build the
     * submit-interest parameters. A null value there becomes the text "null" through toString().
     */
    var mCountry: String? = null
    var mCity: String? = null
    var mState: String? = null
    var mAdapter: SearchAdapter? = null

    /**
     * Starts as the shop type until setArguments replaces it, and it may then be null if the
     * bundle lacks the key. Every controller and title branch switches on this value.
     */
    private var typeString: String? = SearchType.SHOP.type
    /**
     * Null means no search starts in onViewCreated, empty means a nearby search, and any other
     * text means a keyword search. didPushLoadMore uses the same split.
     */
    private var mQuery: String? = null
    /**
     * Holds only the most recent request. Each controller cancels it before starting a new one,
     * and every fetcher overwrites it.
     */
    private var mRequest: ApiRequest? = null
    /**
     * Set by each fetcher before its request starts and read again inside the response callback,
     * where page 1 (or 0) counts as the first page. didPushLoadMore asks for this value plus one.
     */
    private var mCurrentPage = 0
    /**
     * Number of result rows added so far, used as the position offset in the adapter. For example,
     * page 1 with 10 shops fills positions 1 to 10 and leaves this at 10, so the first shop of
     * page 2 goes to 10 + 0 + 1 = 11.
     */
    private var mCurrentIndex = 0
    private var mAppUserId: String = "1"
    /**
     * Copied from the response's "has_next_page" and false when that key is missing. Only the shop
     * handlers read it, to decide whether a load-more row follows the results.
     */
    private var hasNextPage: Boolean = false
    /**
     * Set to true by the controllers and fetchData, and set back to false at the end of either
     * empty-result updater.
     */
    private var isLoading: Boolean = false
    private var buttonState: Boolean = true
    /**
     * Passed as the radius argument to the coordinate-based shop and mosque requests. updateFilter
     * replaces it and starts a new first-page load.
     */
    private var searchRadius = 20000
    /**
     * Mirrors the regular result models added to the adapter. Its size drives both the
     * empty-result checks and mCurrentIndex, so it must be cleared together with the adapter's
     * models.
     */
    private val mObjects = ArrayList<Any>()

    /**
     * Set to this in onViewCreated. The shop handlers cast it back to this class when they add the
     * load-more row.
     */
    private var mListener: LoadMoreListener? = null

    companion object {
        private const val TAG_SEARCH_TYPE = "search_type"
        private const val TAG_QUERY = "query"

        /**
         * The keys are literals with the same text as TAG_SEARCH_TYPE and TAG_QUERY. Setting
         * arguments inside apply runs the setArguments override at once, so typeString and mQuery
         * are filled before any view exists.
         */
        fun newInstance(type: String, query: String?): NewSearchResultsFragment {
            val fragment = NewSearchResultsFragment().apply {
                arguments = Bundle().apply {
                    putString("search_type", type)
                    putString("query", query)
                }
            }
            return fragment
        }
    }
    /**
     * Caches the search type and query as soon as arguments are set, which is what every later
     * lifecycle method reads. A bundle without a key leaves the matching field null.
     */
    override fun setArguments(args: Bundle) {
        super.setArguments(args)
        typeString = args.getString(TAG_SEARCH_TYPE)
        mQuery = args.getString(TAG_QUERY)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_search_results, container, false)
    }

    /**
     * The adapter and layout manager must be in place before a search starts, because every
     * fetcher and title updater writes through mAdapter and the view's children.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This user id is sent with people searches.
        mAppUserId = UserSettings.getUserId()
        mListener = this
        mAdapter = SearchAdapter(
            activity
        )

        getView().mRecycleView.setAdapter(mAdapter)
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        getView().mRecycleView.setLayoutManager(layoutManager)

        // With a null query the screen stays idle, as no request is sent. An empty query goes to
        // the nearby search.
        if (mQuery != null) {
            if (mQuery!!.isNotEmpty()) {
                updateSearchQuery(mQuery!!)
            } else {
                searchNearby()
            }

        }

        // Each branch opens the next screen and then finishes the host activity, so this results
        // screen closes. Any type other than shop or mosque, the user type included, opens friend
        // finding.
        getView().mAddNewButton.setOnClickListener{
            when (typeString) {
                SearchType.SHOP.type -> {
                    UserSettings.setSourceFrom(50)
                    AddNewPlaceActivity.openActivity(activity, SearchType.SHOP.type)
                    activity.finish()
                }
                SearchType.MOSQUE.type -> {
                    AddNewPlaceActivity.openActivity(activity, SearchType.MOSQUE.type)
                    activity.finish()
                }
                else -> {
                    FindAndFollowFriendActivity.openActivity(activity)
                    activity.finish()
                }
            }
        }

        SearchUtils.getSearchLocationName()

        // The map holds strings made at this moment, so later changes to mCity, mState, mCountry
        // or mQuery do not reach the submit listener.
        val addPlaceParams: HashMap<String, String> = HashMap()
        addPlaceParams["city"] = mCity.toString()
        addPlaceParams["state"] = mState.toString()
        addPlaceParams["keyword"] = mQuery.toString()
        addPlaceParams["requestfor"] = typeString.toString()
        val id = UserSettings.getUserId()
        addPlaceParams["user_id"] = id
        addPlaceParams["country"] = mCountry.toString()

        // This runs after the search above has started, so the add and submit buttons are shown
        // again until a response handler hides them.
        getView().mTitleTextView.setVisibility(View.VISIBLE)
        getView().mSuccessSubmit.setVisibility(View.GONE)
        getView().mSubmitButton.setVisibility(View.VISIBLE)
        getView().mAddNewButton.setVisibility(View.VISIBLE)

        getView().mSubmitButton.setOnClickListener(SubmitInterestClickListener(this, addPlaceParams))
    }

    /**
     * Cancels whatever request mRequest currently tracks before the view is torn down. Response
     * handlers read getView(), which the shown handlers check for a null title text view before
     * going on.
     */
    override fun onDestroyView() {
        mRequest?.cancel()
        super.onDestroyView()
    }

    /**
     * Resets the whole list, puts a spinner row in and reloads the first page with the new radius.
     * It hides the header first, so the empty-result text can reappear only through a title
     * updater.
     */
    fun updateFilter(radius: Int) {
        getView().mLayoutHeader.setVisibility(View.GONE)
        searchRadius = radius
        mAdapter?.clearModels()
        mObjects.clear()
        mCurrentIndex = 0
        mAdapter?.addSpinner()

        fetchData()
    }

    /**
     * Unlike the controllers, this does not check the search coordinate. A keyword shop search
     * therefore always goes through fetchNewShop, which needs a "lat,lng" coordinate. Only the
     * shop and mosque types are handled, so nothing is requested for the user type, and a null
     * mQuery returns before anything starts.
     */
    private fun fetchData() {
        val query = mQuery ?: return
        isLoading = true
        val isShop = typeString == SearchType.SHOP.type
        when {
            isShop -> {
                if (query.isNotEmpty()) {
                    fetchNewShop(query, searchRadius, false)
                } else {
                    fetchNearbyShops(1, searchRadius)
                }
            }
            typeString == SearchType.MOSQUE.type -> {
                if (query.isNotEmpty()) {
                    fetchMosque(query, 1, searchRadius)
                } else {
                    fetchNearbyMosques(1, searchRadius)
                }
            }
        }
    }

    /**
     * The emptiness check uses the raw query, while the title shows the trimmed one and the
     * request gets the untrimmed text. For example, "  cafe " passes the check, the title reads
     * 'cafe', and fetchDataController receives "  cafe ".
     */
    private fun updateSearchQuery(query: String) {
        getView().mAddNewButton.setVisibility(View.GONE)
        getView().mSubmitButton.setVisibility(View.GONE)
        getView().mTitleTextView.setVisibility(View.VISIBLE)

        val searchQuery = query.trim()
        if (query.isNotEmpty()) {
            getView().mTitleTextView?.let {
                it.text = "Searching for keyword: \'${searchQuery}\'"
                if (mQuery != null) {
                    // The location phrase follows the same order everywhere in this class: a
                    // location name of "Current location" gives "nearby", an empty coordinate
                    // gives "in" plus the country name for the selected country code, and anything
                    // else gives "near" plus the location name.
                    if (SearchUtils.getSearchLocationName() == "Current location") {
                        it.text = "Searching for keyword \'${searchQuery}\' nearby"
                    } else if (SearchUtils.getSearchLocationCoordinate().isEmpty()) {
                        it.text =  "Searching for keyword \'${searchQuery}\' in ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}"

                    } else {
                        it.text = "Searching for keyword \'${searchQuery}\' near ${SearchUtils.getSearchLocationName()}"
                    }
                }
            }
            getView().mProgressBar?.visibility = View.VISIBLE
            getView().mLayoutHeader?.visibility = View.VISIBLE
            fetchDataController(query, 1)
        } else {
            getView().mProgressBar?.visibility = View.GONE
            return
        }
    }

    /**
     * Starts page 1 of the nearby search with the current radius, and only inside the let block.
     * If the title text view is null, the progress bar is hidden and no request is sent.
     */
    private fun searchNearby() {
        getView().mAddNewButton.setVisibility(View.GONE)
        getView().mSubmitButton.setVisibility(View.GONE)
        getView().mTitleTextView?.let {
            if (SearchUtils.getSearchLocationName() == "Current location") {
                it.text = "Searching all nearby $typeString"
            } else if (SearchUtils.getSearchLocationCoordinate().isEmpty()) {
                it.text =  "Searching all ${typeString}s in ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}"

            } else {
                it.text = "Searching all ${typeString}s near ${SearchUtils.getSearchLocationName()}"
            }
            getView().mProgressBar?.visibility = View.VISIBLE
            getView().mLayoutHeader?.visibility = View.VISIBLE
            fetchNearbyDataController(1,searchRadius)
        } ?: run {
            getView().mProgressBar?.visibility = View.GONE
            return
        }
    }

    /**
     * Starts a keyword search for the given page after cancelling the previous request and
     * removing the load-more row. For shops, page 1 clears the list and goes through a preliminary
     * request first: fetchNewInCountry when the coordinate is empty, or fetchNewShop's address
     * lookup otherwise. Later pages call the page fetchers directly. Mosque and user lists are
     * cleared by their own response handlers when the page is 0 or 1.
     */
    private fun fetchDataController(query: String, page: Int) {
        mRequest?.cancel()
        mAdapter?.removeLoadMore()
        buttonState = true
        isLoading = true
        when (typeString) {
            SearchType.SHOP.type -> {
                getView().mTitleTextView.setVisibility(View.GONE)
                if (page == 1) {
                    mAdapter?.clearModels()
                    mObjects.clear()
                }
                if (SearchUtils.getSearchLocationCoordinate().isEmpty()) {
                    if (page == 1) {
                        fetchNewInCountry(query, page)
                    } else {
                        fetchShopInCountry(query, page)
                    }
                } else {
                    if (page == 1) {
                        fetchNewShop(query, searchRadius, false)
                    } else {
                        fetchShop(query, page, searchRadius)
                    }
                }
            }
            SearchType.MOSQUE.type -> {
                if (SearchUtils.getSearchLocationCoordinate().isEmpty()) {
                    fetchMosqueInCountry(query, page)
                } else {
                    fetchMosque(query, page, searchRadius)
                }
            }
            SearchType.USER.type -> {
                fetchPeople(query, page)
            }
        }
    }
    /**
     * Nearby version of fetchDataController, with an empty keyword and filterValue as the radius.
     * It has no user branch and does not remove the load-more row, which didPushLoadMore removes
     * before it calls this method.
     */
    private fun fetchNearbyDataController(page: Int, filterValue: Int) {
        mRequest?.cancel()
        isLoading = true
        val isShop = typeString == SearchType.SHOP.type
        when {
            isShop -> {
                if (page == 1) {
                    mAdapter?.clearModels()
                    mObjects.clear()
                }
                if (SearchUtils.getSearchLocationCoordinate().isEmpty()) {
                    if (page == 1) {
                        fetchNewInCountry("", page)
                    } else {
                        fetchShopInCountry("", page)
                    }
                } else {
                    if (page == 1) {
                        fetchNewShop("", filterValue, true)
                    } else {
                        fetchNearbyShops(page, filterValue)
                    }
                }
            }
            typeString == SearchType.MOSQUE.type -> {
                if (SearchUtils.getSearchLocationCoordinate().isEmpty()) {
                    fetchMosqueInCountry("", page)
                } else {
                    fetchNearbyMosques(page, filterValue)
                }
            }
        }
    }
    /**
     * Called only by the shop handlers. With at least one regular result it hides the header. With
     * none, it clears the adapter title and passes the empty-result text to
     * updateOtherTitleTextView. In both cases it then clears isLoading and hides the progress bar.
     */
    private fun updateTitleTextView(query: String) {
        if (mObjects.size > 0) {
            getView().mLayoutHeader?.visibility = View.GONE
        } else {
            getView().mLayoutHeader?.visibility = View.VISIBLE
            getView().mTitleTextView?.let {
                if (mObjects.size == 0) {
                    mAdapter?.removeTitle()
                    it.visibility = View.VISIBLE
                    updateOtherTitleTextView(query)
                } else {
                    it.visibility = View.GONE
                    mQuery?.let {
                        if (it.isNotEmpty()) {
                            if (SearchUtils.getSearchLocationName() == "Current location") {
                                mAdapter?.addTitle("No $typeString found for keyword \'$it\' nearby.")
                            } else if (SearchUtils.getSearchLocationCoordinate().isEmpty()) {
                                mAdapter?.addTitle("No $typeString found for keyword \'$it\' in ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}.")
                            } else {
                                mAdapter?.addTitle("No $typeString found for keyword \'$it\' near ${SearchUtils.getSearchLocationName()}.")
                            }
                            getView().mAddNewButton.setVisibility(View.VISIBLE)
                            getView().mSubmitButton.setVisibility(View.VISIBLE)
                            getView().mAddNewTextView.setText("Add new $typeString")
                            getView().mSubmitTextView.setText("Submit your interest to Example Finder $typeString here")
                        } else {

                            if (SearchUtils.getSearchLocationName() == "Current location") {
                                mAdapter?.addTitle("No $typeString found nearby")
                            } else if (SearchUtils.getSearchLocationCoordinate().isEmpty()) {
                                mAdapter?.addTitle("No $typeString found in ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}.")
                            } else {
                                mAdapter?.addTitle("No $typeString found near ${SearchUtils.getSearchLocationName()}.")
                            }
                            getView().mAddNewButton.setVisibility(View.VISIBLE)
                            getView().mSubmitButton.setVisibility(View.VISIBLE)
                            getView().mAddNewTextView.setText("Add new $typeString")
                            getView().mSubmitTextView.setText("Submit your interest to Example Finder $typeString here")
                        }
                    } ?: run {
                        getView().mAddNewButton.setVisibility(View.VISIBLE)
                        getView().mSubmitButton.setVisibility(View.VISIBLE)
                        getView().mAddNewTextView.setText("Add new $typeString")
                        getView().mSubmitTextView.setText("Submit your interest to Example Finder $typeString here")
                        mAdapter?.addTitle("No $typeString found for keyword\n\'$query\'.")
                    }
                }
                // For the user type, the add button's label becomes the friend-finding text and
                // the submit button is hidden.
                if (typeString == SearchType.USER.type) {
                    getView().mAddNewTextView.setText("Find & Follow Friends")
                    getView().mSubmitButton.setVisibility(View.GONE)
                }

            }
        }
        isLoading = false
        hideActiveUI()
    }
    /**
     * Writes the empty-result message into the header's title text view, not into the adapter. For
     * example, mQuery "ramen" with location name "Current location" gives "No <type> found for
     * keyword 'ramen' nearby.", and an empty mQuery drops the keyword part. A null mQuery uses the
     * query argument instead. Every empty case shows the add and submit buttons.
     */
    private fun updateOtherTitleTextView(query: String) {
        mAdapter?.removeTitle()
        if (mObjects.size > 0) {
            getView().mLayoutHeader?.visibility = View.GONE
        } else {
            getView().mLayoutHeader?.visibility = View.VISIBLE
            getView().mTitleTextView?.let { titleTextView ->
                mQuery?.let {
                    if (it.isNotEmpty()) {
                        if (SearchUtils.getSearchLocationName() == "Current location") {
                            titleTextView.text = "No $typeString found for keyword \'$it\' nearby."
                        } else if (SearchUtils.getSearchLocationCoordinate().isEmpty()) {
                            titleTextView.text = "No $typeString found for keyword \'$it\' in ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}."
                        } else {
                            titleTextView.text = "No $typeString found for keyword \'$it\' near ${SearchUtils.getSearchLocationName()}."
                        }
                        getView().mAddNewButton.setVisibility(View.VISIBLE)
                        getView().mSubmitButton.setVisibility(View.VISIBLE)
                        getView().mAddNewTextView.setText("Add new $typeString")
                        getView().mSubmitTextView.setText("Submit your interest to Example Finder $typeString here")
                    } else {
                        if (SearchUtils.getSearchLocationName() == "Current location") {
                            titleTextView.text = "No $typeString found nearby"
                        } else if (SearchUtils.getSearchLocationCoordinate().isEmpty()) {
                            titleTextView.text = "No $typeString found in ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}."
                        } else {
                            titleTextView.text = "No $typeString found near ${SearchUtils.getSearchLocationName()}."
                        }
                        getView().mAddNewButton.setVisibility(View.VISIBLE)
                        getView().mSubmitButton.setVisibility(View.VISIBLE)
                        getView().mAddNewTextView.setText("Add new $typeString")
                        getView().mSubmitTextView.setText("Submit your interest to Example Finder $typeString here")
                    }
                } ?: run {
                    getView().mAddNewButton.setVisibility(View.VISIBLE)
                    getView().mSubmitButton.setVisibility(View.VISIBLE)
                    getView().mAddNewButton.setVisibility(View.VISIBLE)
                    getView().mSubmitButton.setVisibility(View.VISIBLE)
                    getView().mAddNewTextView.setText("Add new $typeString")
                    getView().mSubmitTextView.setText("Submit your interest to Example Finder $typeString here")
                    titleTextView.text = "No $typeString found for keyword\n\'$query\'."
                }
                // The user type changes the add button's label to friend finding and hides the
                // submit button, even after the branches above have shown it.
                if (typeString == SearchType.USER.type) {
                    getView().mAddNewTextView.setText("Find & Follow Friends")
                    getView().mSubmitButton.setVisibility(View.GONE)
                }

            }
        }
        isLoading = false
        hideActiveUI()
    }
    /**
     * Hides only the top progress bar. The adapter's spinner row is removed separately by the
     * response handlers.
     */
    private fun hideActiveUI() {
        getView().mProgressBar?.visibility = View.GONE
    }
    /**
     * The coordinate must hold latitude and longitude joined by a comma. An empty coordinate
     * splits into a single part, so reading index 1 throws. The address lookup's reply is not
     * read. It only triggers the first page of results, whether it succeeds or fails.
     */
    private fun fetchNewShop(keyword: String, filterValue: Int, isNearby: Boolean) {

        // The add and submit buttons stay hidden while the lookup and the chained page load run.
        getView().mAddNewButton.setVisibility(View.GONE)
        getView().mSubmitButton.setVisibility(View.GONE)

        val latLng = SearchUtils.getSearchLocationCoordinate()
        val latLngArray = latLng.split(",")
        val lat = latLngArray[0]
        val lng = latLngArray[1]

        // After the address lookup, loads the first page of nearby or keyword results
        val loadFirstPage = {
            if (isNearby) {
                fetchNearbyShops(1, filterValue)
            } else {
                fetchShop(keyword, 1, filterValue)
            }
        }
        // mRequest first tracks the address lookup. The chained fetch then replaces it, so a
        // cancel from a controller or from onDestroyView reaches whichever of the two is current.
        mRequest = CommonAPI.GetFormattedAddress(
            lat,
            lng,
            Response.Listener<JSONObject> { loadFirstPage() },
            Response.ErrorListener { loadFirstPage() }
        )
        mRequest?.start()
    }
    /**
     * New shops are added under their own title before the regular results. The chain to
     * fetchShopInCountry happens on an error or when the response holds a "shops" array, so a
     * reply without one loads nothing more.
     */
    private fun fetchNewInCountry(query: String, page: Int) {
        getView().mAddNewButton.setVisibility(View.GONE)
        getView().mSubmitButton.setVisibility(View.GONE)

        mRequest = ShopAPI.NewShopInCountry(
            query, Response.Listener<JSONObject> { response ->
                val data = response.optJSONArray("shops")
                if (data != null) {
                    val newShops = ArrayList<Shop> ()
                    val shopCount = data.length()
                    for (shopIndex in 0 until shopCount) {
                        val dataObject = data.optJSONObject(shopIndex)
                        val shop = Shop(dataObject)
                        newShops.add(shop)
                    }
                    // New shops go into the adapter through addNewShop but not into mObjects. They
                    // therefore do not count toward mCurrentIndex or toward the empty-result check
                    // that fetchShopInCountry runs later.
                    if (newShops.size != 0) {
                        mAdapter?.addTitle("New restaurant in ${SearchUtils.getSearchLocationName()}")
                        mAdapter?.addNewShop(newShops)
                        mAdapter?.notifyDataSetChanged()
                    }
                    if (getView().mTitleTextView != null) {
                        getView().mTitleTextView.setVisibility(View.GONE)
                    }

                    fetchShopInCountry(query, page)
                }
            },

            Response.ErrorListener { fetchShopInCountry(query, page) }
        )
        mRequest?.start()
    }
    /**
     * A null query returns before any request. Setting mCurrentPage before the request starts lets
     * the response decide whether it holds the first page.
     */
    fun fetchShop(query: String?, page: Int, shopRadius: Int) {
        if (query == null) {
            return
        }
        mCurrentPage = page
        mRequest = ShopAPI.ShopSearch(
            query,
            mCurrentPage,
            shopRadius,
            Response.Listener<JSONObject> { response ->
                val data = response.optJSONArray("shops")
                hasNextPage = response.optBoolean("has_next_page", false)
                // If the view or its title text view is gone, the handler stops after it has
                // stored hasNextPage and changes nothing on screen.
                if (getView()?.mTitleTextView == null) {
                    return@Listener
                }

                // Only page 1 gets the count title row, built from "total_items", mQuery and the
                // location name. For example, 42 items for "ramen" in Shibuya read: 42 results for
                // "ramen" in Shibuya.
                if (mCurrentPage == 1) {
                    mAdapter?.addTitle("${response.optInt("total_items")} results for \"$mQuery\" in ${SearchUtils.getSearchLocationName()}")
                }

                getView().mAddNewButton.setVisibility(View.GONE)
                getView().mSubmitButton.setVisibility(View.GONE)

                getView().mTitleTextView.setVisibility(View.GONE)

                // Page 0 or 1 counts as a first page here. It logs search analytics once and
                // resets the row offset, so positions restart at 1.
                if (mCurrentPage == 1 || mCurrentPage == 0) {
                    AnalyticsUtils.logShopSearch(query, "Relevant")
                    val location = SearchUtils.getSearchLocationName()?.toLowerCase()
                    // getSearchLocationName must not return null here, because the !! after the
                    // safe call throws. The train-station event fires when the lowercased name
                    // contains "station".
                    if (location?.contains("station")!!) {
                        AnalyticsUtils.logShopSearchByTrainStation(
                            SearchUtils.getSearchLocationName(),
                            query, "Relevant"
                        )
                    }
                    if (UserSettings.getSelectedCountryCode() == "JP")
                        AnalyticsUtils.logCountryEventForUserBehaviour(
                            "JP",
                            "Restaurant Searched"
                        )
                    mCurrentIndex = 0
                }
                if (data != null) {
                    val shopCount = data.length()
                    for (shopIndex in 0 until shopCount) {
                        val dataObject = data.optJSONObject(shopIndex)
                        val shop: Shop = Shop(dataObject)
                        // Positions continue from the rows already shown. After a 10-row page, the
                        // shop at index 2 of the next page goes to position 10 + 2 + 1 = 13.
                        mAdapter?.addShop(shop, mCurrentIndex + shopIndex + 1)
                        mObjects.add(
                            shop
                        )
                    }
                    mCurrentIndex = mObjects.size
                }
                // The order is: remove the spinner, update the empty-result UI, then add a
                // load-more row only if the server reported another page. The adapter is notified
                // once, at the end.
                mAdapter?.removeSpinner()
                updateTitleTextView(query)
                if (hasNextPage) {
                    mAdapter?.addLoadMore(mListener as NewSearchResultsFragment)
                    buttonState = false
                }
                mAdapter?.notifyDataSetChanged()
            },
            Response.ErrorListener {
                mAdapter?.removeSpinner()
                updateTitleTextView(query)
            }
        )
        mRequest?.start()
    }
    /**
     * Same flow as fetchShop but without a radius and without the train-station event, for
     * searches with no stored coordinate. It also serves the nearby country-wide case with an
     * empty query.
     */
    private fun fetchShopInCountry(query: String, page: Int) {
        mCurrentPage = page
        mRequest = ShopAPI.ShopSearchInCountry(
            query, page,
            Response.Listener<JSONObject> { response ->
                Timber.d("Response %s", response)
                val data = response.optJSONArray("shops")
                hasNextPage = response.optBoolean("has_next_page", false)
                if (getView().mTitleTextView === null) {
                    return@Listener
                }
                getView().mAddNewButton.setVisibility(View.GONE)
                getView().mSubmitButton.setVisibility(View.GONE)
                getView().mTitleTextView.setVisibility(View.GONE)

                if (mCurrentPage == 1) {
                    mAdapter?.addTitle("${response.optInt("total_items")} results for \"$mQuery\" in ${SearchUtils.getSearchLocationName()}")
                }

                if (mCurrentPage == 1 || mCurrentPage == 0) {
                    AnalyticsUtils.logShopSearch(query, "Relevant")
                    if (UserSettings.getSelectedCountryCode() == "JP")
                        AnalyticsUtils.logCountryEventForUserBehaviour(
                            "JP",
                            "Restaurant Searched"
                        )
                    mCurrentIndex = 0
                }
                if (data != null) {
                    val shopCount = data.length()
                    for (shopIndex in 0 until shopCount) {
                        val dataObject = data.optJSONObject(shopIndex)
                        val shop: Shop = Shop(dataObject)
                        mAdapter?.addShop(shop, mCurrentIndex + shopIndex + 1)
                        mObjects.add(
                            shop
                        )
                    }
                    mCurrentIndex = mObjects.size
                }
                mAdapter?.removeSpinner()
                updateTitleTextView(query)
                if (hasNextPage) {
                    mAdapter?.addLoadMore(mListener as NewSearchResultsFragment)
                    buttonState = false
                }
                mAdapter?.notifyDataSetChanged()
            },
            Response.ErrorListener {
                mAdapter?.removeSpinner()
                updateTitleTextView(query)
            }
        )
        mRequest?.start()
    }

    /**
     * Sends the stored coordinate string as it is, with the current page and the given radius,
     * together with the fixed arguments 10 and true.
     */
    fun fetchNearbyShops(page: Int, shopNearbyRadius: Int) {
        mCurrentPage = page
        val coordinate = SearchUtils.getSearchLocationCoordinate()
        mRequest = ShopAPI.ShopNearby(
            coordinate,
            mCurrentPage,
            10,
            shopNearbyRadius,
            true,
            Response.Listener<JSONObject> { response ->
                val data = response.optJSONArray("shops")
                hasNextPage = response.optBoolean("has_next_page", false)
                if (getView().mTitleTextView === null) {
                    return@Listener
                }
                getView().mAddNewButton.setVisibility(View.GONE)
                getView().mSubmitButton.setVisibility(View.GONE)
                getView().mTitleTextView.setVisibility(View.GONE)

                if (mCurrentPage == 1) {
                    mAdapter?.addTitle("${response.optInt("total_items")} results for \"$mQuery\" in ${SearchUtils.getSearchLocationName()}")
                }

                if (mCurrentPage == 1 || mCurrentPage == 0) {
                    // getSearchLocationName must not be null here, because of the !!. An empty
                    // name logs the selected country's name instead, and a non-empty name is
                    // logged with a train-station check as in fetchShop.
                    if (SearchUtils.getSearchLocationName()!!.isEmpty()) {
                        AnalyticsUtils.logShopSearch(
                            LocationUtils.getCountryNameByCode(
                                activity,
                                UserSettings.getSelectedCountryCode()
                            ), "Nearby"
                        )
                    } else {
                        AnalyticsUtils.logShopSearch(SearchUtils.getSearchLocationName(), "Nearby")
                        val location = SearchUtils.getSearchLocationName()?.toLowerCase()
                        if (location?.contains("station")!!) {
                            AnalyticsUtils.logShopSearchByTrainStation(
                                SearchUtils.getSearchLocationName(), "Nearby",
                                "Nearby"
                            )
                        }
                    }
                    if (UserSettings.getSelectedCountryCode() == "JP")
                        AnalyticsUtils.logCountryEventForUserBehaviour(
                            "JP",
                            "Restaurant Searched"
                        )
                    mCurrentIndex = 0
                }
                if (data != null) {
                    val shopCount = data.length()
                    for (shopIndex in 0 until shopCount) {
                        val dataObject = data.optJSONObject(shopIndex)
                        val shop: Shop = Shop(dataObject)
                        mAdapter?.addShop(shop, mCurrentIndex + shopIndex + 1)
                        mObjects.add(
                            shop
                        )
                    }
                    mCurrentIndex = mObjects.size
                }
                mAdapter?.removeSpinner()
                // An empty query is passed because nearby results have no keyword. If mQuery is
                // null, the empty-result title then shows an empty keyword.
                updateTitleTextView("")
                if (hasNextPage) {
                    mAdapter?.addLoadMore(mListener as NewSearchResultsFragment)
                    buttonState = false
                }
                mAdapter?.notifyDataSetChanged()
            },
            Response.ErrorListener {
                mAdapter?.removeSpinner()
                updateTitleTextView("")
            }
        )
        mRequest?.start()
    }

    // MARK: Mosque
    private fun fetchMosque(query: String, page: Int, mosqueRadius: Int) {
        // Unlike the shop handlers, mosque responses put the count into the header's title text
        // view and add no adapter title row or load-more row.
        mCurrentPage = page
        mRequest = MosqueAPI.MosqueSearch(
            query, mCurrentPage, mosqueRadius, 20,
            Response.Listener<JSONObject> { response ->
                Timber.d("Mosque response %s", response)
                val data = response.optJSONArray("mosques")
                hasNextPage = response.optBoolean("has_next_page", false)
                if (getView().mTitleTextView === null) {
                    return@Listener
                }

                getView().mAddNewButton.setVisibility(View.GONE)
                getView().mSubmitButton.setVisibility(View.GONE)

                getView().mTitleTextView.setText("${response.optInt("total_items")} results for \"${mQuery}\" in ${SearchUtils.getSearchLocationName()}")


                // The first page clears both mObjects and the adapter here, so the mosque results
                // replace whatever the list held before.
                if (mCurrentPage == 1 || mCurrentPage == 0) {
                    AnalyticsUtils.logMosqueSearch(query, "Relevant")
                    mObjects.clear()
                    mAdapter?.clearModels()
                    mCurrentIndex = 0
                }
                if (data != null) {
                    val mosqueCount = data.length()
                    for (mosqueIndex in 0 until mosqueCount) {
                        val dataObject = data.optJSONObject(mosqueIndex)
                        val mosque: Mosque = Mosque(dataObject)
                        mAdapter?.addMosque(mosque, mCurrentIndex + mosqueIndex + 1)
                        mObjects.add(
                            mosque
                        )
                    }
                    mCurrentIndex = mObjects.size
                }
                mAdapter?.removeSpinner()
                updateOtherTitleTextView(query)
                mAdapter?.notifyDataSetChanged()
            },
            Response.ErrorListener { }
        )
        mRequest?.start()
    }
    /**
     * Country-wide version of fetchMosque without a radius. The response flow is the same,
     * including clearing on page 0 or 1 and taking no action on error.
     */
    private fun fetchMosqueInCountry(query: String, page: Int) {
        mCurrentPage = page
        mRequest = MosqueAPI.MosqueSearchInCountry(
            query,
            mCurrentPage,
            Response.Listener<JSONObject> { response ->
                Timber.d("Mosque response %s", response)
                val data = response.optJSONArray("mosques")
                hasNextPage = response.optBoolean("has_next_page", false)
                if (getView().mTitleTextView === null) {
                    return@Listener
                }

                getView().mAddNewButton.setVisibility(View.GONE)
                getView().mSubmitButton.setVisibility(View.GONE)

                getView().mTitleTextView.setText("${response.optInt("total_items")} results for \"${mQuery}\" in ${SearchUtils.getSearchLocationName()}")


                if (mCurrentPage == 1 || mCurrentPage == 0) {
                    AnalyticsUtils.logMosqueSearch(query, "Relevant")
                    mObjects.clear()
                    mAdapter?.clearModels()
                    mCurrentIndex = 0
                }
                if (data != null) {
                    val mosqueCount = data.length()
                    for (mosqueIndex in 0 until mosqueCount) {
                        val dataObject = data.optJSONObject(mosqueIndex)
                        val mosque: Mosque = Mosque(dataObject)
                        mAdapter?.addMosque(mosque, mCurrentIndex + mosqueIndex + 1)
                        mObjects.add(
                            mosque
                        )
                    }
                    mCurrentIndex = mObjects.size
                }
                mAdapter?.removeSpinner()
                updateOtherTitleTextView(query)
                mAdapter?.notifyDataSetChanged()
            },
            Response.ErrorListener { }
        )
        mRequest?.start()
    }
    /**
     * The coordinate string, the page, the fixed argument 20 and the radius go into the request.
     */
    private fun fetchNearbyMosques(page: Int, mosqueNearbyRadius: Int) {
        mCurrentPage = page
        val coordinate = SearchUtils.getSearchLocationCoordinate()
        mRequest = MosqueAPI.NearbyMosque(
            coordinate,
            mCurrentPage,
            20,
            mosqueNearbyRadius,
            Response.Listener<JSONObject> { response ->
                val data = response.optJSONArray("mosques")
                hasNextPage = response.optBoolean("has_next_page", false)
                if (getView().mTitleTextView === null) {
                    return@Listener
                }

                getView().mAddNewButton.setVisibility(View.GONE)
                getView().mSubmitButton.setVisibility(View.GONE)

                getView().mTitleTextView.setText("${response.optInt("total_items")} results for \"${mQuery}\" in ${SearchUtils.getSearchLocationName()}")

                if (mCurrentPage == 1 || mCurrentPage == 0) {
                    AnalyticsUtils.logMosqueSearch(SearchUtils.getSearchLocationName(), "Nearby")
                    mObjects.clear()
                    mAdapter?.clearModels()
                    mCurrentIndex = 0
                }
                if (data != null) {
                    val mosqueCount = data.length()
                    for (mosqueIndex in 0 until mosqueCount) {
                        val dataObject = data.optJSONObject(mosqueIndex)
                        val mosque: Mosque = Mosque(dataObject)
                        mAdapter?.addMosque(mosque, mCurrentIndex + mosqueIndex + 1)
                        mObjects.add(
                            mosque
                        )
                    }
                    // Spinner removal, the index update, the empty-result UI and the notify call
                    // all sit inside the data check, so a reply without a "mosques" array leaves
                    // the list untouched.
                    mAdapter?.removeSpinner()
                    mCurrentIndex = mObjects.size
                    updateOtherTitleTextView("")
                    mAdapter?.notifyDataSetChanged()
                }
            },
            Response.ErrorListener { }
        )
        mRequest?.start()
    }
    // MARK: Users
    private fun fetchPeople(query: String, page: Int) {
        mCurrentPage = page
        mRequest = UserAPI.SearchList(
            mAppUserId, query, mCurrentPage,
            Response.Listener<JSONObject> { response ->
                Timber.d("People response %s", response)
                val data = response.optJSONArray("users")
                hasNextPage = response.optBoolean("has_next_page", false)
                if (getView().mTitleTextView === null) {
                    return@Listener
                }

                getView().mAddNewButton.setVisibility(View.GONE)
                getView().mSubmitButton.setVisibility(View.GONE)

                getView().mTitleTextView.setText("${response.optInt("total_items")} results for \"${mQuery}\" in ${SearchUtils.getSearchLocationName()}")

                // The first page replaces the list. Later pages add rows after mCurrentIndex.
                if (mCurrentPage == 1 || mCurrentPage == 0) {
                    mObjects.clear()
                    mAdapter?.clearModels()
                    mCurrentIndex = 0
                }
                if (data != null) {
                    val userCount = data.length()
                    for (userIndex in 0 until userCount) {
                        val dataObject = data.optJSONObject(userIndex)
                        val user: User = User(dataObject)
                        mAdapter?.addUser(user, mCurrentIndex + userIndex + 1)
                        mObjects.add(
                            user
                        )
                    }
                    mCurrentIndex = mObjects.size
                }
                mAdapter?.removeSpinner()
                updateOtherTitleTextView(query)
                mAdapter?.notifyDataSetChanged()
            },
            Response.ErrorListener { }
        )
        mRequest?.start()
        AnalyticsUtils.logPeopleSearch(query)
    }
    /**
     * A keyword search requests the next page with the stored search keyword, not mQuery, and a
     * nearby search uses the nearby route. After page 2 has
     * loaded, this asks for page 3. The spinner row goes in first and is removed by the response
     * callback.
     */
    override fun didPushLoadMore() {
        // Only an empty mQuery counts as a nearby search. A null mQuery fails this check and goes
        // to the keyword branch.
        mAdapter?.addSpinner()

        if (mQuery?.isEmpty() == true) {
            // The keyword controller removes the load-more row itself, but the nearby controller
            // does not, so it is removed here first.
            mAdapter?.removeLoadMore()
            fetchNearbyDataController(mCurrentPage + 1, searchRadius)
        } else {
            val keyword: String = SearchUtils.getSearchKeyword()
            fetchDataController(keyword, mCurrentPage + 1)
        }
    }
}
