/*
 * Shows a paged, filterable list of the items in one Curation, which arrives as a sticky EventBus
 * event posted by openActivity. onCreate wires up the toolbar, the RecyclerView with scroll-driven
 * paging and the app bar listener, then starts fetchCuration for page 1 and preloads the state
 * list. Picking a state or city in a dialog clears the list and fetches page 1 again with the new
 * filter; picking a state also preloads that state's cities. The flags isLoading and hasNextPage
 * and the counter mCurrentPage are shared by the scroll listener, the filter buttons and the
 * dialogs, so that no new load or filter change starts while a request is running. Each JSON item
 * becomes a Market, Shop, Mosque or Hotel according to the curation's itemType.
 */
package com.renronix.screens.explore

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.google.android.material.appbar.AppBarLayout
import com.renronix.R
import com.renronix.adapters.CurationListAdapter
import com.renronix.models.Curation
import com.renronix.models.Hotel
import com.renronix.models.Market
import com.renronix.models.Mosque
import com.renronix.models.Shop
import com.renronix.networking.ApiRequest
import com.renronix.networking.ExploreAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import kotlinx.android.synthetic.main.activity_curation_list.*

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class CurationListActivity: AppCompatActivity(),
    SwipeRefreshLayout.OnRefreshListener,
    AppBarLayout.OnOffsetChangedListener {

    /**
     * Set from mCuration's itemType for every parsed item. Because it is lateinit, reading it
     * before the first item is parsed throws.
     */
    private lateinit var type: String
    /**
     * Collects every item parsed by fetchCuration across pages; only its size is read, to detect
     * an empty result.
     */
    private val mObjects: ArrayList<Any>
    /**
     * Last page requested. The scroll listener asks for mCurrentPage + 1, and the error listener
     * steps it back.
     */
    private var mCurrentPage: Int
    /**
     * Cached filter choices, so a button tap can open its dialog without a network call. The city
     * cache is cleared whenever a new state is picked.
     */
    private val mStateArray: ArrayList<State>
    private val mCityArray: ArrayList<City>
    private var mAdapter: CurationListAdapter? = null
    private var mCuration: Curation? = null

    //filter state
    private var state: String
    /**
     * An empty string means no filter for that level; updateTextDetails then leaves it out of the
     * summary.
     */
    private var city: String
    private var country: String
    /**
     * Status bar height in pixels, subtracted from the app bar height in onOffsetChanged.
     */
    private var titleBarHeight: Int
    /**
     * True from the start of fetchCuration until its response or error arrives. It blocks scroll
     * paging, both filter buttons and dialog selections.
     */
    private var isLoading: Boolean
    /**
     * Starts false, so scrolling cannot request page 2 before page 1 has reported has_next_page.
     */
    private var hasNextPage: Boolean

    init {
        mObjects = ArrayList()
        mCurrentPage = 1
        mStateArray = ArrayList()
        mCityArray = ArrayList()
        state = ""
        city = ""
        country = ""
        titleBarHeight = 0
        isLoading = false
        hasNextPage = false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_curation_list)
        // Takes the Curation that openActivity posted as a sticky event and removes it, so a later
        // launch never picks up a stale one; a configuration change keeps the one it had. When
        // none was posted this is null and the activity finishes below.
        mCuration = lastCustomNonConfigurationInstance as? Curation ?: EventBus.getDefault().removeStickyEvent(
            Curation::class.java)

        // All setup runs only when a curation was received; otherwise the check below finishes the
        // activity.
        mCuration?.let {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            mSwipeRefreshLayout.setOnRefreshListener(this)
            // The listener is registered but the gesture is turned off, so onRefresh only runs if
            // something re-enables the layout.
            mSwipeRefreshLayout.isEnabled = false
            collapsing_toolbar.title = it.title
            collapsing_toolbar.setExpandedTitleTextAppearance(R.style.ExpandedAppBar)

            mAdapter = CurationListAdapter(this)
            val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            mRecyclerView.setHasFixedSize(true)
            mRecyclerView.layoutManager = layoutManager
            mRecyclerView.adapter = mAdapter

            //Set load next page
            mRecyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener(){
                // Loads the next page only while scrolling down, with more pages available and the
                // first visible row inside the last screenful. Example: itemCount 20 and 6
                // attached children means a load starts once firstVisiblePosition reaches 14.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                    val itemCount = layoutManager.itemCount
                    val visibleChildCount = layoutManager.childCount
                    if (hasNextPage && dy>0 &&  firstVisiblePosition >= itemCount - visibleChildCount) {
                        // Stops repeated scroll events from starting a second request for the same
                        // page.
                        if (!isLoading) {
                            fetchCuration(mCuration?.slug, state, city, mCurrentPage +1)
                        }

                    }
                }
            })

            val imageUri = Uri.parse(it.largeBannerUrl)
            imageView.setImageURI(imageUri, null)

            //Setup header show/hide
            app_bar_layout.addOnOffsetChangedListener (this)
            // Read once here; onOffsetChanged depends on it for every offset.
            titleBarHeight = getStatusBarHeight()

            // Country name used only in the summary text, resolved from the user's selected
            // country code.
            country = LocationUtils.getCountryNameByCode(this,
                UserSettings.getSelectedCountryCode())
            updateTextDetails()

            //Fetch items
            fetchCuration(mCuration?.slug, state, city, 1)
            AnalyticsUtils.logExploreListViewed(mCuration?.title)
            // isFirstLoad true fills the state cache without opening the dialog.
            fetchStateList(true)
            initClickListener()
        }

        if (mCuration == null) {
            Timber.d("Error opening curation list")
            finish()
        }
    }

    /**
     * The sticky event was removed in onCreate, so the curation is handed across configuration
     * changes this way; onCreate reads it back first.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? = mCuration

    private fun initClickListener() {
        stateButton.setOnClickListener { view -> pushStateFilterButton(view) }
        cityButton.setOnClickListener { view -> pushCityFilterButton(view) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * offset is 0 when the app bar is fully expanded and grows negative as it collapses, so the
     * filter bar's top margin tracks the app bar's bottom edge. Example: height 600, status bar
     * 60, offset -200 gives a margin of 340. The change runs later from filterLayout's message
     * queue instead of inside the callback.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
        val totalHeight = appBarLayout.height - titleBarHeight

        filterLayout.post( {
            val filterLayoutParam = filterLayout.layoutParams as CoordinatorLayout.LayoutParams
            filterLayoutParam.topMargin = totalHeight + offset
            filterLayout.layoutParams = filterLayoutParam
        })
    }

    /**
     * Looks up the platform dimension by name. A resource id of 0 means it was not found, and the
     * height is then 0.
     */
    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        var result = 0
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result;
    }

    /**
     * Builds "All <Title> restaurants in <city>, <state>, <country>", leaving out empty parts.
     * Example: city "Austin" and state "Texas" give "… in Austin, Texas, " followed by the country
     * name.
     */
    private fun updateTextDetails() {
        var stateText = ""
        var cityText = ""
        if (state.length > 0) {
            stateText = state + ", "
        }
        if (city.length > 0) {
            cityText = city + ", "
        }
        textDetails.text = "All " + mCuration?.title?.capitalize() + " restaurants in " + cityText + stateText + country
    }

    /**
     * Records the page and raises isLoading before the request so callers see the load at once. It
     * shows the spinner and asks for 20 items at a time, then appends the parsed items to the
     * adapter without clearing it; callers that change filters clear the adapter first.
     */
    private fun fetchCuration(slug: String?, state: String, city: String, page: Int) {

        mCurrentPage = page
        isLoading = true
        mAdapter?.addSpinnerViewModel()
        //Fetch items
        val request: ApiRequest = ExploreAPI.ShowCuration(slug, state, city, 20, mCurrentPage,
            Response.Listener { response ->
                hasNextPage = response.optBoolean("has_next_page", false)
                val array = response.optJSONArray("items")

                if (array != null) {
                    val length = array.length()
                    for (i in 0 until length) {
                        val itemJson = array.optJSONObject(i)
                        if (itemJson != null) {
                            // The model class is chosen from the curation, not from the item JSON.
                            // Items of any other type are skipped silently.
                            type = mCuration!!.itemType
                            when (type) {
                                "market" -> {
                                    val market = Market(itemJson)
                                    mAdapter?.addCurationItem(market)
                                    mObjects.add(market)
                                }
                                "shop" -> {
                                    val shop = Shop(itemJson)
                                    mAdapter?.addCurationItem(shop)
                                    mObjects.add(shop)
                                }
                                "mosque" -> {
                                    val mosque = Mosque(itemJson)
                                    mAdapter?.addCurationItem(mosque)
                                    mObjects.add(mosque)
                                }
                                "hotel" -> {
                                    val hotel = Hotel(itemJson)
                                    mAdapter?.addCurationItem(hotel)
                                    mObjects.add(hotel)
                                }
                                else -> {}
                            }
                        }
                    }
                    // This checks everything collected across pages, not just this response.
                    if (mObjects.size == 0) {
                        mAdapter?.addCurationItem(Any())
                        mAdapter?.removeAllCurationItems()
                    }
                } else {
                    // A response without an items array clears whatever the adapter was showing.
                    mAdapter?.removeAllCurationItems()
                }
                // isLoading is reset only after all items are appended, so a scroll event during
                // parsing cannot request the next page early.
                isLoading = false
                mAdapter?.hideSpinnerViewModel()
            }, Response.ErrorListener { error ->
                mCurrentPage = maxOf(page - 1, 1)
                isLoading = false
                mAdapter?.hideSpinnerViewModel()
            })
        request.start()
    }

    /**
     * Disabling the button prevents a double tap from opening two dialogs. It is re-enabled when
     * the dialog is shown or the fetch fails. With no cached states, isFirstLoad false makes the
     * fetch open the dialog when it arrives.
     */
    private fun pushStateFilterButton(v: View) {
        if (isLoading) return

        stateButton.isEnabled = false
        if (mStateArray.size != 0) {
            openStateListDialog(mStateArray)
        } else {
            fetchStateList(false)
        }
    }

    private fun pushCityFilterButton(v: View) {
        if (isLoading) return

        // The city list depends on the selected state, so cities cannot be chosen first.
        if (state.length == 0) {
            Utils.showToastWithStatus("Please select state first")
        } else {
            cityButton.isEnabled = false
            if (mCityArray.size != 0) {
                openCityListDialog(mCityArray)
            } else {
                fetchCityList(false)
            }
        }
    }

    /**
     * Mosque and shop curations use the older endpoint, which takes the whole Curation and counts
     * entries in venue_count. Other types send only itemType and read place_count.
     */
    private fun fetchStateList(isFirstLoad: Boolean) {
        if (mCuration?.itemType == "mosque" || mCuration?.itemType == "shop") {
            fetchStateOldList(isFirstLoad)
            return
        }

        val request: ApiRequest = ExploreAPI.StateList(mCuration?.itemType,
            Response.Listener { response ->
                try {
                    // getJSONArray throws when the key is missing; the catch below then re-enables
                    // the button.
                    val array = response.getJSONArray("array")
                    if (array != null) {
                        mStateArray.clear()
                        for (i in 0 until array.length())
                        {
                            val stateJson = array.getJSONObject(i)
                            mStateArray.add(State(stateJson.optString("state", ""), stateJson.optInt("place_count", 0)))
                        }
                    }
                } catch (ex: Exception) {
                    stateButton.isEnabled = true
                }
                // On the first load the button was never disabled, so it is left as is.
                if (mStateArray.size != 0) {
                    if (!isFirstLoad)
                        openStateListDialog(mStateArray)
                } else {
                    stateButton.isEnabled = true
                }
            }, Response.ErrorListener { error ->
                stateButton.isEnabled = true
            })
        request.start()
    }

    /**
     * Same flow as fetchStateList for the older endpoint, with counts read from venue_count.
     */
    private fun fetchStateOldList(isFirstLoad: Boolean) {
        val request: ApiRequest = ExploreAPI.OldStateList(mCuration,
            Response.Listener { response ->
                try {
                    val array = response.getJSONArray("array")
                    if (array != null) {
                        mStateArray.clear()
                        for (i in 0 until array.length())
                        {
                            val stateJson = array.getJSONObject(i)
                            mStateArray.add(State(stateJson.optString("state", ""), stateJson.optInt("venue_count", 0)))
                        }
                    }
                } catch (ex: Exception) {
                    stateButton.isEnabled = true
                }
                if (mStateArray.size != 0) {
                    if (!isFirstLoad)
                        openStateListDialog(mStateArray)
                } else {
                    stateButton.isEnabled = true
                }
            }, Response.ErrorListener { error ->
                stateButton.isEnabled = true
            })
        request.start()
    }

    /**
     * Each option reads "name (count)", for example "Texas (12)". The index tapped maps straight
     * back into stateArray.
     */
    private fun openStateListDialog(stateArray: ArrayList<State>) {
        val stateTextArray: ArrayList<CharSequence> = ArrayList()
        for (element in stateArray) {
            stateTextArray.add(element.name + " (" + element.placeCount + ")")
        }

        if (stateTextArray.size != 0) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("States")
            builder.setItems(stateTextArray.toTypedArray(), DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                if (isLoading) return@OnClickListener
                state = stateArray[i].name
                // Cities belong to the previous state, so both the chosen city and the cached city
                // list are reset.
                city = ""
                mCityArray.clear()
                updateTextDetails()
                mAdapter?.removeAllCurationItems()
                fetchCuration(mCuration?.slug, state, city, 1)
                // isFirstLoad true fills the city cache for the new state without opening a
                // dialog.
                fetchCityList(true)
            })
            builder.show()
            // Re-enabled as soon as the dialog is shown, not when it is dismissed.
            stateButton.isEnabled = true
        } else {
            stateButton.isEnabled = true
            Utils.showToastWithStatus(this, "Network error, please try again.")
        }
    }

    /**
     * Same split as fetchStateList, filtered by the currently selected state.
     */
    private fun fetchCityList(isFirstLoad: Boolean) {
        if (mCuration?.itemType == "mosque" || mCuration?.itemType == "shop") {
            fetchCityOldList(isFirstLoad)
            return
        }

        val request: ApiRequest = ExploreAPI.CityList(mCuration?.itemType, state,
            Response.Listener { response ->
                try {
                    val array = response.getJSONArray("array")
                    if (array != null) {
                        mCityArray.clear()
                        for (i in 0 until array.length()) {
                            val cityJson = array.getJSONObject(i)
                            mCityArray.add(City(cityJson.optString("city", ""), cityJson.optInt("place_count", 0)))
                        }
                    }
                } catch (ex: Exception) {
                    cityButton.isEnabled = true
                }
                if (mCityArray.size != 0) {
                    if (!isFirstLoad)
                        openCityListDialog(mCityArray)
                } else {
                    cityButton.isEnabled = true
                }
            }, Response.ErrorListener { error ->
                cityButton.isEnabled = true
            })
        request.start()
    }

    /**
     * Older-endpoint counterpart of fetchCityList, with counts read from venue_count.
     */
    private fun fetchCityOldList(isFirstLoad: Boolean) {
        val request: ApiRequest = ExploreAPI.OldCityList(mCuration, state,
            Response.Listener { response ->
                try {
                    val array = response.getJSONArray("array")
                    if (array != null) {
                        mCityArray.clear()
                        for (i in 0 until array.length()) {
                            val cityJson = array.getJSONObject(i)
                            mCityArray.add(City(cityJson.optString("city", ""), cityJson.optInt("venue_count", 0)))
                        }
                    }
                } catch (ex: Exception) {
                    cityButton.isEnabled = true
                }
                if (mCityArray.size != 0) {
                    if (!isFirstLoad)
                        openCityListDialog(mCityArray)
                } else {
                    cityButton.isEnabled = true
                }
            }, Response.ErrorListener { error ->
                cityButton.isEnabled = true
            })
        request.start()
    }

    /**
     * Same as openStateListDialog, but a selection keeps the state and changes only the city
     * before refetching page 1.
     */
    private fun openCityListDialog(cityArray: ArrayList<City>) {
        val cityTextArray: ArrayList<CharSequence> = ArrayList()
        for (element in cityArray) {
            cityTextArray.add(element.name + " (" + element.placeCount + ")")
        }

        if (cityTextArray.size != 0) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("Cities")
            builder.setItems(cityTextArray.toTypedArray(), DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                if (isLoading) return@OnClickListener
                city = cityArray[which].name
                updateTextDetails()
                mAdapter?.removeAllCurationItems()
                fetchCuration(mCuration?.slug, state, city, 1)
            })
            builder.show()
            cityButton.isEnabled = true
        } else {
            cityButton.isEnabled = true
            Utils.showToastWithStatus(this, "Network error, please try again.")
        }
    }

    /**
     * Name and count pairs used only to build the dialog labels and the selected filter value.
     */
    private inner class State(val name: String, val placeCount: Int) {}

    private inner class City(val name: String, val placeCount: Int) {}

    /**
     * Clears the list and stops the refresh indicator at once, so only the adapter's spinner shows
     * the reload of page 1 with the current filters.
     */
    override fun onRefresh() {
        mAdapter?.removeAllCurationItems()
        mSwipeRefreshLayout.isRefreshing = false
        fetchCuration(mCuration?.slug, state, city, 1)
    }

    companion object {
        /**
         * The curation travels as a sticky event rather than as an Intent extra. It is posted
         * before startActivity so that it is already waiting when onCreate removes it.
         */
        fun openActivity(context: Context, curation: Curation) {
            val intent = Intent(context, CurationListActivity::class.java)
            EventBus.getDefault().postSticky(curation)
            context.startActivity(intent)
        }
    }
}
