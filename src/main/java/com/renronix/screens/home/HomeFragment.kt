/*
 * Builds a home screen that stacks several sections (tours, coupons, shop lists, suggested users,
 * mosques and a paged review and photo feed) into one RecyclerView adapter, all filtered by the
 * location kept in UserSettings. updateCountryView copies the selected city and state into mCity
 * and mState, and most section requests read those fields, so it runs before fetchData whenever
 * the location may have changed. fetchData starts every section request at once; each response is
 * parsed into model objects and passed to the adapter only when it holds at least one item. Paging
 * state (mCurrentPage, hasNextPage, isLoading) is shared by the scroll listener, fetchReview and
 * the response handlers. EventBus events from other screens trigger reloads, photo edits and
 * unread chat counts, with registration in onCreateView and unregistration in onDestroy.
 */
package com.renronix.screens.home

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.appbar.AppBarLayout
import com.renronix.R
import com.renronix.adapters.NewRecycleFeedAdapter
import com.renronix.events.AppEvents
import com.renronix.events.NotificationReceivedEvents
import com.renronix.events.ReviewEvents
import com.renronix.events.SubmissionEvents
import com.renronix.models.Coupon
import com.renronix.models.IFeed
import com.renronix.models.Mosque
import com.renronix.models.Photo
import com.renronix.models.Review
import com.renronix.models.Shop
import com.renronix.models.Tour
import com.renronix.models.User
import com.renronix.networking.ApiRequest
import com.renronix.networking.ChatAPI
import com.renronix.networking.CouponAPI
import com.renronix.networking.ExploreAPI
import com.renronix.networking.FeedAPI
import com.renronix.networking.MosqueAPI
import com.renronix.networking.ShopAPI
import com.renronix.networking.TourAPI
import com.renronix.networking.UserAPI
import com.renronix.screens.home.concierge.ConciergeActivity
import com.renronix.screens.home.food.FoodCategoriesActivity
import com.renronix.screens.home.history.HistoryActivity
import com.renronix.screens.home.landmark.LandmarkActivity
import com.renronix.screens.home.location.LocationPickerActivity
import com.renronix.screens.home.reservation.ReservationActivity
import com.renronix.screens.search.SearchActivity
import com.renronix.screens.search.qrscanner.ScannerActivity
import com.renronix.screens.start.LoginActivity
import com.renronix.utils.LocationUtils
import com.renronix.utils.SearchType
import com.renronix.utils.UserSettings
import com.renronix.widgets.CustomAnimator

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_home.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Extends the platform android.app.Fragment, so activity and context are the framework ones and
 * views are reached through the synthetic fragment_home properties, which are null once the view
 * is gone; hence the null checks before most view accesses.
 */
class HomeFragment : Fragment() {

    /**
     * Set to true whenever the location picker is opened. onStart and onResume reload everything
     * while it is true and then reset it, so a return from the picker reloads once even though
     * both callbacks check it.
     */
    private var checker: Boolean = false
    /**
     * Assigned in onViewCreated before the scroll listener that reads it is added.
     */
    private lateinit var layoutManager: LinearLayoutManager
    private var imageHeader: SimpleDraweeView? = null
    /**
     * Copied from has_next_page on each feed response and false until then, so the scroll listener
     * requests no further page until a response allows it.
     */
    private var hasNextPage = false
    /**
     * Read once in onViewCreated and passed to the feed and suggested-user requests.
     */
    private var mAppUserId: String? = null
    /**
     * True while a feed page is in flight and during a clearing refresh. While it is true,
     * swipe-to-refresh is ignored and the scroll listener requests no further page. handleResponse
     * clears it after a non-empty load, and hideActiveUI clears it in every other case.
     */
    private var isLoading = false
    private var needScrollToTop = false
    /**
     * The page number of the last feed request. The next page is this value plus one, so it is set
     * in fetchReview before the response arrives.
     */
    private var mCurrentPage = 0
    /**
     * Created in onViewCreated. Before that, every ?. call on it does nothing, which is what lets
     * event handlers run while no view exists.
     */
    private var mAdapter: NewRecycleFeedAdapter? = null
    /**
     * Handed to the adapter only when the adapter is built, so setListener must be called before
     * onViewCreated for the adapter to receive it.
     */
    private var mListener: Listener? = null
    /**
     * Nothing in this class reassigns it, so its initial value decides which feed request
     * fetchReview builds.
     */
    private var feedType = NewRecycleFeedAdapter.ALL_FEED  // 9: recent, 10: following
    /**
     * Holds the reviews and photos of every loaded page. Page 1 clears it, and a clearing refresh
     * empties it too. Its size decides whether handleResponse shows the no-info row.
     */
    private val mFeedItems = ArrayList<IFeed>()
    /**
     * The tour choices last passed to getListener. fetchTour compares their count with
     * totalItemSize to decide between one request for everything and a filtered request.
     */
    private var selectedItems: java.util.ArrayList<String> = ArrayList()
    /**
     * Starts at 0 with selectedItems empty. The two counts are equal, so fetchTour asks for all
     * tours until getListener reports a partial selection.
     */
    private var totalItemSize: Int = 0
    /**
     * mCountry, mState and mCity are written only by updateCountryView. mState and mCity are empty
     * where UserSettings holds "none", and they are the location values sent by the coupon,
     * shop-list, recommendation, mosque, tour and recent-feed requests. mCountry holds a country
     * name rather than a code and is only logged.
     */
    private var mCountry = ""
    private var mState = ""
    private var mCity = ""
    /**
     * onViewLocations has an empty default body, so an implementer may leave it out. The listener
     * is only forwarded to the adapter.
     */
    interface Listener {
        fun onViewLocations() {
        }
    }
    fun setListener(listener: Listener) {
        mListener = listener
    }

    /**
     * Receives the chosen tour names and the total number of choices, then rewrites the tour
     * heading. With size 5 and 5 names it reads "All in" plus the country name. With the single
     * name A it reads "A ▼", and with names A, B and C it reads "A, ... ▼". An empty selection out
     * of a non-zero total leaves the text unchanged. Tours are not refetched here; the next
     * fetchTour reads the new selection.
     */
    fun getListener(selectedItems: java.util.ArrayList<String>, size: Int) {
        this.selectedItems = selectedItems
        totalItemSize = size
        if(mAdapter != null) {
            if(size == this.selectedItems.size) {
                mAdapter!!.updateTourText("All in ${LocationUtils.getCountryNameByCode(context as Activity, UserSettings.getSelectedCountryCode())} ▼")
            } else {
                if (this.selectedItems.size == 1) {
                    mAdapter!!.updateTourText("${this.selectedItems.get(0)} ▼")
                } else if (this.selectedItems.size >= 2) {
                    mAdapter!!.updateTourText("${this.selectedItems.get(0)}, ... ▼")
                }
            }
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Registers with EventBus here, but unregisters in onDestroy rather than onDestroyView, so
     * events can arrive while no view exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        EventBus.getDefault().register(this)
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Wires the clicks, list, app bar and swipe refresh, then loads everything. The adapter must
     * exist before the scroll listener and fetchData use it, and imageHeader must be set before
     * changeBackgroundImage answers.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mAppUserId = UserSettings.getUserId()

        // Setting checker makes onStart or onResume reload all sections for the new location when
        // the picker closes. The toolbar copy below does the same.
        countryLayout.setOnClickListener {
            checker = true
            LocationPickerActivity.open(activity)
        }

        countryLayoutToolbar.setOnClickListener {
            checker = true
            LocationPickerActivity.open(activity)
        }

        toolbarSearch.setOnClickListener {
            SearchActivity.openActivity(activity, SearchType.SHOP.type)
        }

        qrScanner.setOnClickListener {
            ScannerActivity.openActivity(activity)
        }

        imageHeader = view!!.findViewById<View>(R.id.image_header) as SimpleDraweeView?
        changeBackgroundImage()

        // The adapter captures mListener as it stands now; a later setListener does not reach it.
        mAdapter = NewRecycleFeedAdapter(activity, feedType, mListener)
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        recycleView.setItemAnimator(CustomAnimator())
        recycleView.layoutManager = layoutManager
        recycleView.setHasFixedSize(true)
        recycleView.adapter = mAdapter
        // Pages only on downward scrolls. For example, with 20 items, 4 children on screen and the
        // first visible item at position 16, 16 >= 20 - 4 holds and page mCurrentPage + 1 is
        // requested. fetchReview sets isLoading before this listener runs again, so further scroll
        // events do not repeat the request. The spinner row is added after the request starts and
        // removed by handleResponse.
        recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if ( dy > 0 ) {

                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    val totalItemCount = layoutManager.itemCount
                    val visibleItemCount = layoutManager.childCount

                    if(hasNextPage) {
                        if (firstVisibleItemPosition >= totalItemCount - visibleItemCount && !isLoading) {
                            fetchReview(mCurrentPage + 1)
                            mAdapter?.addSpinnerViewModel()
                        }
                    }
                }
            }
        })

        // Shows the toolbar location label only while the app bar is fully collapsed. scrollRange
        // is read on the first callback. With a range of 300, an offset of -300 sums to 0 and
        // shows the label, while -299 hides it again. isShow keeps the hide call from repeating on
        // every offset.
        appbar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {

            var scrollRange = -1
            var isShow = false

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                if (scrollRange + verticalOffset == 0) {
                    isShow = true
                    countryLayoutToolbar.visibility = View.VISIBLE

                } else if (isShow) {
                    isShow = false
                    countryLayoutToolbar.visibility = View.GONE
                }
            }
        })

        // A retry refetches every section without clearing the adapter, showing the centre
        // progress bar while it waits.
        mRetryButton.setOnClickListener {
            if(progressBarCenter != null) {
                progressBarCenter.visibility = View.VISIBLE
            }

            fetchData()
        }

        // While a feed page is loading, the pull is ignored and the refresh indicator stays until
        // that load's handler turns it off. Otherwise the adapter is emptied before every section
        // is fetched again.
        swipe_refresh_layout.setOnRefreshListener {
            if (isLoading) {
                return@setOnRefreshListener
            }
            mAdapter?.clearAllModels()
            fetchData()
        }
        mLoginButton.setOnClickListener{
            LoginActivity.openActivity(activity)
        }

        reservationLayout.setOnClickListener {
            ReservationActivity.open(activity)
        }

        nearbyLayout.setOnClickListener {
            NearbyActivity.open(activity)
        }

        historyLayout.setOnClickListener {
            HistoryActivity.open(activity)
        }

        landmarkLayout.setOnClickListener {
            LandmarkActivity.open(activity)
        }

        foodCategoryLayout.setOnClickListener {
            FoodCategoriesActivity.open(activity)
        }

        conciergeCategoryLayout.setOnClickListener {
            ConciergeActivity.open(activity)
        }

        // updateCountryView runs before fetchData so the section requests carry the stored
        // location rather than empty fields.
        mAdapter?.removeTimePrayer()
        updateCountryView(UserSettings.getSelectedCountryCode(), UserSettings.getSelectedState(), UserSettings.getSelectedCity())
        fetchData()
        updateUnreadChatCount()
    }

    override fun onDestroy() {
       super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The same reload block runs in onResume. Whichever callback first finds checker true does the
     * reload and resets it, so the other skips it. The unread chat count is requested on every
     * start and every resume.
     */
    override fun onStart() {
        super.onStart()
        if (checker) {
            mAdapter?.hideNoInfo()
            // These locals shadow the fields; updateCountryView writes the fields themselves.
            val mCountry = UserSettings.getSelectedCountryCode()
            val mState = UserSettings.getSelectedState()
            val mCity = UserSettings.getSelectedCity()
            updateCountryView(mCountry,mState,mCity)
            // Fetched again because the header image depends on the selected country code.
            changeBackgroundImage()
            mAdapter?.clearAllModels()
            fetchData()
            checker = false
        }

        updateUnreadChatCount()
    }

    /**
     * Mirrors onStart. After a start that already reloaded, checker is false here and only the
     * chat count is requested.
     */
    override fun onResume() {
        super.onResume()
        if (checker) {
            mAdapter?.hideNoInfo()
            val mCountry = UserSettings.getSelectedCountryCode()
            val mState = UserSettings.getSelectedState()
            val mCity = UserSettings.getSelectedCity()
            updateCountryView(mCountry,mState,mCity)
            changeBackgroundImage()
            mAdapter?.clearAllModels()
            fetchData()
            checker = false
        }

        updateUnreadChatCount()
    }

    /**
     * Every request starts at once, and each section reaches the adapter whenever its response
     * arrives, so arrival order is not fixed. Requests before fetchReview use mCity and mState as
     * last set; fetchReview(1) calls updateCountryView itself.
     */
    private fun fetchData() {
        fetchTour()
        fetchCoupons()
        fetchAllShops()
        fetchShops()
        fetchRecommendShops()
        fetchSuggestions()
        fetchMosques()
        fetchReview(1)
    }
    /**
     * Reads the country code at call time. A failed request, a missing header array or a missing
     * cover_photo leaves the current image in place.
     */
    private fun changeBackgroundImage() {
        val api = ExploreAPI.CountryBackgroundHeader(
            UserSettings.getSelectedCountryCode(),
            Response.Listener<JSONObject> { response ->
                val header = response.optJSONArray("header")
                if (header != null) {

                    // Only the first header entry is used. An empty array keeps the current image.
                    val data = header.optJSONObject(0) ?: return@Listener
                    val images = data.optJSONObject("cover_photo")
                    if (images != null) {
                        val image = images.optString("ssl_url")
                        if(imageHeader != null) {
                            imageHeader!!.setImageURI(image)
                        }
                    }
                }
            },
            Response.ErrorListener { _ ->
            }
        )
        api.start()
    }
    /**
     * Location comes from mState and mCity, so these must be set by updateCountryView before the
     * call.
     */
    private fun fetchCoupons() {
        val api = CouponAPI.GetCoupons(1, 10, mState, mCity,
            Response.Listener<JSONObject> { response ->
                val couponArray = response.optJSONArray("coupons")
                responseCoupons(couponArray)
            },
            Response.ErrorListener { error ->
            }
        )
        api.start()
    }

    /**
     * Entries that are not JSON objects are skipped. The adapter receives nothing when no coupon
     * was parsed, so an empty answer leaves the section as it was.
     */
    private fun responseCoupons(couponArray: JSONArray?) {
        val coupons = ArrayList<Coupon>()
        couponArray!!.let {
            for (i in 0 until it.length()) {
                val couponData = it.optJSONObject(i)
                couponData?.let {
                    coupons.add(Coupon(couponData))
                }
            }
            if (coupons.isNotEmpty()) {
                mAdapter?.addCoupons(coupons, false)
            }
        }
    }

    /**
     * Signed-in and anonymous users hit different endpoints, and both answers go to the same
     * handler. total_items falls back to 0 when absent.
     */
    private fun fetchAllShops() {
        if (!UserSettings.isAnonymousUser()) {
            val api = ShopAPI.NonPhotoAllShop(1, mCity, mState,
                Response.Listener<JSONObject> { response ->
                    val shops = response.optJSONArray("shops")
                    val totalItemSize = response.optInt("total_items")
                    handleAllShopResponse(shops, totalItemSize)
                },
                Response.ErrorListener { error ->
                }
            )
            api.start()
        } else {
            val api = ShopAPI.NonPhotoAnonAllShop(1, mCity, mState,
                Response.Listener<JSONObject> { response ->
                    val shops = response.optJSONArray("shops")
                    val totalItemSize = response.optInt("total_items")
                    handleAllShopResponse(shops, totalItemSize)
                },
                Response.ErrorListener { error ->
                }
            )
            api.start()
        }
    }

    /**
     * The heading follows the most specific stored location. A city other than "none" wins;
     * otherwise a state; otherwise the country name. For example, city "none" and state S gives
     * "Restaurants in S". The three conditions cover every case, so one heading is always set when
     * shops arrived. It reads UserSettings at response time, not the mCity and mState fields.
     */
    private fun handleAllShopResponse(shopArray: JSONArray?, total: Int) {
        shopArray?.let {
            val shops = ArrayList<Shop>()
            for (i in 0 until it.length()) {
                val shopData = it.optJSONObject(i)
                shopData?.let {
                    shops.add(Shop(shopData))
                }
            }
            if (shops.isNotEmpty()) {
                mAdapter?.addAllShop(shops, total)
                if (UserSettings.getSelectedCity() != "none") {
                    mAdapter?.updateAllShopText("Restaurants in ${UserSettings.getSelectedCity()}")
                } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
                    mAdapter?.updateAllShopText("Restaurants in ${UserSettings.getSelectedState()}")
                } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
                    mAdapter?.updateAllShopText("Restaurants in ${LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())}")
                }
            }
        }
    }

    /**
     * Reads UserSettings directly rather than mCity and mState, and picks the city, state or
     * country request with the same precedence as the all-shop heading. Because the conditions
     * cover every case, api is always assigned. The anonymous country request carries no country
     * code.
     */
    private fun fetchShops() {
        if (!UserSettings.isAnonymousUser()) {
            var api: ApiRequest? = null
            if (UserSettings.getSelectedCity() != "none") {
                api = ShopAPI.NewShopInCity("", UserSettings.getSelectedState(), UserSettings.getSelectedCity(), UserSettings.getSelectedCountryCode(),
                    Response.Listener<JSONObject> { response ->
                        val shops = response.optJSONArray("shops")
                        handleNewShopResponse(shops)
                    },
                    Response.ErrorListener { error ->
                    }
                )

            } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
                api = ShopAPI.NewShopInState("", UserSettings.getSelectedState(), UserSettings.getSelectedCountryCode(),
                    Response.Listener<JSONObject> { response ->
                        val shops = response.optJSONArray("shops")
                        handleNewShopResponse(shops)
                    },
                    Response.ErrorListener { error ->
                    }
                )
            } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
                api = ShopAPI.NewShopInCountry("", UserSettings.getSelectedCountryCode(),
                    Response.Listener<JSONObject> { response ->
                        val shops = response.optJSONArray("shops")
                        handleNewShopResponse(shops)
                    },
                    Response.ErrorListener { error ->
                    }
                )
            }

            api?.start()
        } else {

            var api: ApiRequest? = null

            if (UserSettings.getSelectedCity() != "none") {
                api = ShopAPI.AnonNewShopInCity("", UserSettings.getSelectedState(), UserSettings.getSelectedCity(),
                    Response.Listener<JSONObject> { response ->
                        val shops = response.optJSONArray("shops")
                        handleNewShopResponse(shops)
                    },
                    Response.ErrorListener { error ->
                    }
                )

            } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
                api = ShopAPI.AnonNewShopInState("", UserSettings.getSelectedState(),
                    Response.Listener<JSONObject> { response ->
                        val shops = response.optJSONArray("shops")
                        handleNewShopResponse(shops)
                    },
                    Response.ErrorListener { error ->
                    }
                )
            } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
                api = ShopAPI.AnonNewShopInCountry("",
                    Response.Listener<JSONObject> { response ->
                        val shops = response.optJSONArray("shops")
                        handleNewShopResponse(shops)
                    },
                    Response.ErrorListener { error ->
                    }
                )
            }

            api?.start()
        }
    }

    /**
     * Non-object entries are skipped, and nothing reaches the adapter unless at least one shop was
     * parsed.
     */
    private fun handleNewShopResponse(shopArray: JSONArray) {
        val shops = ArrayList<Shop>()
        for (i in 0 until shopArray.length()) {
            val shopData = shopArray.optJSONObject(i)
            shopData?.let {
                shops.add(Shop(shopData))
            }
        }
        if (shops.isNotEmpty()) {
            mAdapter?.addNewShop(shops)
        }
    }

    /**
     * Same anonymous and signed-in split as fetchAllShops, filtered by mState and mCity.
     */
    private fun fetchRecommendShops() {
        if (!UserSettings.isAnonymousUser()) {
            val api = ShopAPI.ShopRecommend(1, mState, mCity,
                Response.Listener<JSONObject> { response ->
                    val shops = response.optJSONArray("shops")
                    val totalItemSize = response.optInt("total_items")
                    handleRecommendResponse(shops, totalItemSize)
                },
                Response.ErrorListener { error ->
                }
            )
            api.start()
        } else {
            val api = ShopAPI.AnonShopRecommend(1, mState, mCity,
                Response.Listener<JSONObject> { response ->
                    val shops = response.optJSONArray("shops")
                    val totalItemSize = response.optInt("total_items")
                    handleRecommendResponse(shops, totalItemSize)
                },
                Response.ErrorListener { error ->
                }
            )
            api.start()
        }
    }

    /**
     * Like handleAllShopResponse, a missing array or an answer with no parsable shop leaves the
     * recommendation section untouched.
     */
    private fun handleRecommendResponse(shopArray: JSONArray?, total: Int) {
        shopArray?.let {
            val shops = ArrayList<Shop>()
            for (i in 0 until it.length()) {
                val shopData = it.optJSONObject(i)
                shopData?.let {
                    shops.add(Shop(shopData))
                }
            }
            if (shops.isNotEmpty()) {
                mAdapter?.addRecommendShop(shops, total)
            }
        }
    }

    private fun fetchSuggestions() {
        // The random list is requested only once the suggestions bring no user or fail.
        val randomListApi = UserAPI.SuggestedRandomList(mAppUserId,
            Response.Listener<JSONObject> { response ->
                val userArray = response.optJSONArray("users")
                userArray?.let {
                    val users = ArrayList<User>()
                    for (i in 0 until it.length()) {
                        val userData = it.optJSONObject(i)
                        userData?.let {
                            users.add(User(userData))
                        }
                    }
                    if (users.isNotEmpty()) {
                        mAdapter?.addSuggestedUsers(users, false)
                    }
                }
            },
            Response.ErrorListener { error ->
            }
        )
        // users stays empty when the users key is missing, the array is empty or no entry is an
        // object. Each of these starts the random list. Both lists go to addSuggestedUsers with
        // the same flag, so whichever one yields users fills the section.
        val api = UserAPI.SuggestedList(mAppUserId,
            Response.Listener<JSONObject> { response ->
                val users = ArrayList<User>()
                val data = response.optJSONArray("users")
                if (data != null) {
                    for (i in 0 until data.length()) {
                        val json = data.optJSONObject(i)
                        if (json != null) {
                            val user = User(json)
                            users.add(user)
                        }
                    }
                    if (users.isNotEmpty()) {
                        mAdapter?.addSuggestedUsers(users, false)
                    }
                }
                if (users.isEmpty()) {
                    randomListApi.start()
                }
            },
            Response.ErrorListener { error ->
                randomListApi.start()
            }
        )
        api.start()
    }

    /**
     * Filtered by mState and mCity; total_items falls back to 0 when absent.
     */
    private fun fetchMosques() {
        val api = MosqueAPI.NearbyMosque(1, mState, mCity,
            Response.Listener<JSONObject> { response ->
                val mosques = response.optJSONArray("mosques")
                val totalMosque = response.optInt("total_items")
                handleMosqueResponse(mosques, totalMosque)
            },
            Response.ErrorListener { error ->
            }
        )
        api.start()
    }

    /**
     * Entries that are not JSON objects are dropped. The total from the response is passed along
     * even though only the parsed mosques are added.
     */
    private fun handleMosqueResponse(mosquesArray: JSONArray, total: Int) {
        val mosques = ArrayList<Mosque>()
        for (i in 0 until mosquesArray.length()) {
            val mosqueData = mosquesArray.optJSONObject(i)
            mosqueData?.let {
                mosques.add(Mosque(mosqueData))
            }
        }
        if (mosques.isNotEmpty()) {
            mAdapter?.addMosque(mosques, total)
        }
    }

    /**
     * Public, so it can be called from outside. When every choice is selected, or none are chosen
     * out of a total of 0, it requests all tours for mCity and mState. Otherwise it joins the
     * chosen names with a trailing plus: A and B give "A+B+". Only the filtered request's error
     * goes to handleError, which resets the feed's loading state.
     */
    fun fetchTour() {
        val api: ApiRequest
        if (totalItemSize == selectedItems.size) {
            api = TourAPI.Show(1, mCity, mState,
                Response.Listener<JSONObject> { response ->
                    val tourArray = response.optJSONArray("experience_tour")
                    val totalExp = response.optInt("total_items")
                    handleTourResponse(tourArray!!, totalExp)
                },
                Response.ErrorListener { error  ->
                }
            )
        } else {
            var tourList = ""
            for (tour in selectedItems) {
                tourList += "$tour+"
            }
            api = TourAPI.ShowMultiple(1, tourList,
                Response.Listener<JSONObject> { response ->
                    val tourArray = response.optJSONArray("experience_tour")
                    val totalExp = response.optInt("total_items")
                    handleTourResponse(tourArray!!, totalExp)
                },
                Response.ErrorListener { error ->
                    handleError()
                }
            )
        }

        api.start()
    }

    /**
     * Non-object entries are skipped, and an empty list leaves the tour section as it was.
     */
    private fun handleTourResponse(toursArray: JSONArray, total: Int) {
        val tours = ArrayList<Tour>()
        for (i in 0 until toursArray.length()) {
            val tourData = toursArray.optJSONObject(i)
            tourData?.let {
                tours.add(Tour(tourData))
            }
        }
        if (tours.isNotEmpty()) {
            mAdapter?.addTour(tours, total)
        }
    }

    /**
     * Refreshes the location fields from UserSettings on every page, so a later page uses the
     * current location. An anonymous user on MY_FEED gets the login view and no request. Otherwise
     * the page number and isLoading are set before the request starts.
     */
    private fun fetchReview(page: Int) {
        mAdapter?.hideNoInfo()
        val selectedCountryCode = UserSettings.getSelectedCountryCode()
        val selectedState = UserSettings.getSelectedState()
        val selectedCity = UserSettings.getSelectedCity()
        updateCountryView(selectedCountryCode,selectedState,selectedCity)
        if (UserSettings.isAnonymousUser() && feedType == NewRecycleFeedAdapter.MY_FEED) {
            if(mEmptyLoginView != null) {
                mEmptyLoginView.visibility = View.VISIBLE
            }
            hideActiveUI()
            return
        }

        if(mEmptyLoginView != null) {
            mEmptyLoginView.visibility = View.GONE
        }
        if(progressBarCenter != null) {
            progressBarCenter.visibility = View.VISIBLE
        }

        Timber.d("Fetching feed data... page=$page")
        mCurrentPage = page
        isLoading = true
        if(mEmptyErrorView != null) {
            mEmptyErrorView.visibility = View.GONE
        }

        // The recent feed is filtered by mState and mCity, while the follow feed sends only the
        // user id and page.
        val api = if(feedType == NewRecycleFeedAdapter.ALL_FEED) {
            FeedAPI.RecentFeed(mAppUserId, page, mState, mCity,
                Response.Listener<JSONObject> { response ->
                    handleResponse(response, page)
                },
                Response.ErrorListener { error ->
                    handleError()
                }
            )
        } else {
            FeedAPI.RecentFeedFollow(mAppUserId, page,
                Response.Listener<JSONObject> { response ->
                    handleResponse(response, page)
                    mAdapter?.hideNoInfo()
                },
                Response.ErrorListener { error ->
                    handleError()
                }
            )
        }

        api.start()
    }

    /**
     * Page 1 resets mFeedItems and adds the feed header before its items are added. Only review
     * and shop_photo items are kept; any other item_type is ignored. Later pages append.
     */
    private fun handleResponse(response: JSONObject, page: Int) {
         hasNextPage = response.optBoolean("has_next_page", false)
        val data = response.optJSONArray("feed_items")
        if (data != null) {
            if (page == 1) {
                mFeedItems.clear()
                mAdapter?.feedHeader()
            }
            for (i in 0 until data.length()) {
                val json = data.optJSONObject(i)
                val objectName = json.optString("item_type")
                var feed: IFeed? = null
                if (objectName == "review") {
                    val review = Review(json)
                    feed = review
                    mAdapter?.addReview(review)
                } else if (objectName == "shop_photo") {
                    val photo = Photo(json)
                    feed = photo
                    mAdapter?.addPhoto(photo)
                }
                if (feed != null)
                    mFeedItems.add(feed)
            }

            if(mEmptyErrorView != null) {
                mEmptyErrorView.visibility = View.GONE
            }

            // Page 1 clears the list, so a zero count means the first page held no review or
            // photo. The whole adapter, the other sections included, is then cleared and replaced
            // by the no-info row naming the shown location.
            if (mFeedItems.size == 0) {
                hideActiveUI()
                mAdapter?.removeFeedHeader()
                mAdapter?.clearAllModels()
                if (countryText != null) {
                    mAdapter?.pushNoInfo(activity, countryText.text.toString())
                }
            } else {
                // A non-empty load stops both spinners, reopens paging and removes the bottom
                // spinner row added by the scroll listener.
                if(swipe_refresh_layout != null) {
                    swipe_refresh_layout.isRefreshing = false
                }
                if(progressBarCenter != null) {
                    progressBarCenter.visibility = View.GONE
                }
                isLoading = false
                mAdapter?.removeSpinnerViewModel()
            }
        } else {
            // Without feed_items, the spinners stop and paging opens again, as after an error.
            hideActiveUI()
        }
    }

    /**
     * Every failure ends in hideActiveUI, which stops the refresh and centre spinners and clears
     * isLoading, so a swipe or scroll can try again.
     */
    private fun handleError() {
        if (mFeedItems.isEmpty()) {
            if(mEmptyErrorView != null) {
                mEmptyErrorView.visibility = View.VISIBLE
            }
        }

        hideActiveUI()
    }

    /**
     * Besides resetting the loading views and isLoading, it removes the time-prayer row, so every
     * error, empty feed or login prompt also hides that row.
     */
    private fun hideActiveUI() {
        if(swipe_refresh_layout != null) {
            swipe_refresh_layout.isRefreshing = false
        }
        if(mEmptyErrorView != null) {
            mEmptyErrorView.visibility = View.GONE
        }
        if(mEmptyLoginView != null) {
            mEmptyLoginView.visibility = View.GONE
        }
        if(progressBarCenter != null) {
            progressBarCenter.visibility = View.GONE
        }
        isLoading = false
        mAdapter?.removeTimePrayer()
    }

    /**
     * "none" in UserSettings means no city or state was chosen. City C with state S labels C and
     * keeps both fields. City "none" with state S sets mCity to empty and labels S. Both "none"
     * empties both fields and labels the country name. Nothing changes while either TextView is
     * missing, and the fields then keep their previous values.
     */
    private fun updateCountryView(mCountry: String, mState: String, mCity: String) {
        if (countryText != null && countryTextToolbar != null) {
            if (mCity != "none") {
                countryText.text = mCity
                countryTextToolbar.text = mCity
                this.mCity = mCity
                this.mState = mState
            } else if (mCity == "none")
            {
                this.mCity = ""
                if (mState != "none") {
                    countryText.text = mState
                    countryTextToolbar.text = mState
                    this.mState = mState
                } else if (mState == "none") {
                    this.mState = ""
                    countryText.text = LocationUtils.getCountryNameByCode(activity, mCountry)
                    countryTextToolbar.text = LocationUtils.getCountryNameByCode(activity, mCountry)
                    this.mCountry = LocationUtils.getCountryNameByCode(activity, mCountry)
                }
            }
        }
        Timber.d("City : ${this.mCity} State : ${this.mState} Country : ${this.mCountry}")
    }

    /**
     * A missing count is stored as 0. InvitationReceived is posted so other subscribers read the
     * new value from UserSettings. A failed request leaves the stored count unchanged.
     */
    private fun updateUnreadChatCount() {
        val api = ChatAPI.MyProfile(
            Response.Listener<JSONObject> { response ->
                val count = response.optInt("total_unread_count", 0)
                UserSettings.setUnseenInvitationCount(count)
                EventBus.getDefault().post(AppEvents.InvitationReceived())
            },
            Response.ErrorListener { error ->

            }
        )

        api.start()
    }

    /**
     * Logging out zeroes the count locally without a request, then notifies subscribers the same
     * way a fetched count does.
     */
    @Subscribe
    fun onEventMainThread(event: AppEvents.UserLoggedOut) {
        UserSettings.setUnseenInvitationCount(0)
        EventBus.getDefault().post(AppEvents.InvitationReceived())
    }

    /**
     * A login or an incoming notification refetches the unread count from the server.
     */
    @Subscribe
    fun onEventMainThread(event: AppEvents.UserLoggedIn) {
        updateUnreadChatCount()
    }

    @Subscribe
    fun onEventMainThread(event: NotificationReceivedEvents) {
        updateUnreadChatCount()
    }

    /**
     * With clearReviews, the feed and the whole adapter are emptied at once, the centre progress
     * bar shows and the location label is refreshed. isLoading stays true, so swipes and paging
     * are ignored until the reload ends. In both cases, fetchData runs five seconds later on the
     * Looper of the thread that called this.
     */
    private fun refreshFeed(clearReviews: Boolean) {
        if (clearReviews) {
            isLoading = true
            mFeedItems.clear()
            mAdapter?.clearAllModels()
            mAdapter?.notifyDataSetChanged()
            if(progressBarCenter != null) {
                progressBarCenter.visibility = View.VISIBLE
            }
            mAdapter?.removeSpinnerViewModel()
            mAdapter?.hideNoInfo()
            val mCountry = UserSettings.getSelectedCountryCode()
            val mState = UserSettings.getSelectedState()
            val mCity = UserSettings.getSelectedCity()
            updateCountryView(mCountry,mState,mCity)
        }

        needScrollToTop = true
        Handler().postDelayed({
            fetchData()
        }, 5000)
    }

    /**
     * Posting waits for the RecyclerView's pending layout pass before the smooth scroll starts.
     */
    private fun scrollToTop() {
        recycleView.post {
            recycleView.smoothScrollToPosition(0)
        }
    }

    /**
     * Reloads every section after the delay without clearing first. The feed's page 1 replaces
     * mFeedItems when it arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SubmissionEvents.ReviewSubmitted) {
        Timber.d("Review submitted. Refreshing feed... feedType=$feedType")
        refreshFeed(false)
    }

    /**
     * The adapter re-checks its pending post when asked. Before the view exists, mAdapter is null
     * and the event does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SubmissionEvents.UpdatePendingReview) {
        if (mAdapter != null) {
            mAdapter?.checkPendingPostIsAvailable()
        }
    }

    /**
     * An event without a photo is ignored. The review id is converted to Int for the adapter.
     */
    @Subscribe
    fun onEventMainThread( event: ReviewEvents.ReviewPhotoAdded) {
        if(mAdapter != null) {
            event.mPhoto?.let {
                mAdapter?.insertPhoto(it, event.mReviewId.toInt())
            }
        }
    }

    /**
     * An event without a photo is ignored; otherwise the adapter is asked to remove the event's
     * photo.
     */
    @Subscribe
    fun onEventMainThread( event: ReviewEvents.ReviewPhotoDeleted) {
        if(mAdapter != null) {
            event.mPhoto?.let {
                 mAdapter?.removeAllPhoto(it)
            }
        }
    }

    /**
     * Without a thread mode this runs on the posting thread, whose Looper the Handler in
     * refreshFeed uses.
     */
    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.PhotoSubmitted) {
        Timber.d("Photo submitted. Refreshing feed... feedType=$feedType")
        refreshFeed(false)
    }

    /**
     * A country change clears everything at once, unlike a submission, before the delayed reload.
     */
    @Subscribe
    fun onEventMainThread(event: AppEvents.SelectedCountryChanged) {
        Timber.d("Country changed. Refreshing feed... feedType=$feedType")
        refreshFeed(true)
    }

    /**
     * scrollToTop only posts the scroll, so showTimePrayer runs before the list starts moving.
     */
    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.ShowTimePrayer) {
        scrollToTop()
        mAdapter?.showTimePrayer()
    }

    /**
     * hideActiveUI and onViewCreated remove this row as well, so it also disappears after any feed
     * error or empty feed.
     */
    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.RemoveTimePrayer) {
        mAdapter?.removeTimePrayer()
    }
}
