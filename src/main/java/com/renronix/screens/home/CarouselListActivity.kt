/*
 * Shows a paged list of either mosques or shops, chosen by the "title" extra that starts the
 * screen, and loads more pages as the user scrolls to its end. onCreate picks the adapter and asks
 * for page 1. typeChecker sends each page request to one of three fetch methods. Each of these
 * sets isLoading, builds a Volley request from the saved city and state, and passes the JSON reply
 * to a matching handler. The handler fills the list behind the adapter and records has_next_page,
 * then stopAllProgressIndicator clears isLoading so onScroll may request the next page; on errors,
 * mCurrentPage is rolled back and a retry view is shown.
 */
package com.renronix.screens.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.MosquesAdapter
import com.renronix.adapters.ShopAdapter
import com.renronix.models.Mosque
import com.renronix.models.Shop
import com.renronix.networking.ApiRequest
import com.renronix.networking.MosqueAPI
import com.renronix.networking.ShopAPI
import com.renronix.screens.MainActivity
import com.renronix.utils.LocationUtils
import com.renronix.utils.UserSettings
import kotlinx.android.synthetic.main.activity_carousel_list.*
import org.json.JSONObject

class CarouselListActivity : AppCompatActivity(), AbsListView.OnScrollListener {

    /**
     * The "title" extra. It picks the endpoint in typeChecker and the adapter in onCreate, and it
     * is lowercased into the empty-list message.
     */
    private var type: String? = null

    private var mMosqueAdapter: MosquesAdapter? = null
    /**
     * Backing list handed to MosquesAdapter. It is filled in place and followed by
     * notifyDataSetChanged, so the adapter keeps seeing the same list object.
     */
    private val mMosque = ArrayList<Mosque>()


    private var mShopAdapter: ShopAdapter? = null
    /**
     * Backing list handed to ShopAdapter, shared by the all-shops and recommended modes.
     */
    private val mShop = ArrayList<Shop>()

    // Pagination Variables
    private var footerView: View? = null
    // Reference to the footerView's ProgressBar
    private var mFooterProgressBar: ProgressBar? = null
    /**
     * Set true when a fetch starts and cleared only in stopAllProgressIndicator, which runs on
     * both success and error. It stops onScroll and swipe-to-refresh from sending overlapping
     * requests.
     */
    private var isLoading: Boolean = false
    /**
     * Taken from the latest response. It is false until the first reply arrives, so onScroll does
     * nothing before page 1 has loaded.
     */
    private var hasNextPage: Boolean = false
    /**
     * Page of the latest request, set when the request is sent, so scrolling asks for the page
     * after it. An error puts it back to the last loaded page.
     */
    private var mCurrentPage: Int = 0
    // Page of the latest response that was added to the list.
    private var mLoadedPage: Int = 0
    /**
     * Read from "total_pages" and only passed on to the adapter; the paging logic here relies on
     * hasNextPage instead.
     */
    private var totalPage: Int = 0

    companion object {
        // Open this activity
        fun openActivity(context: Context, title: String) {
            val intent = Intent(context, CarouselListActivity::class.java)
            // The key must match the one read in onCreate, because the same string is both the
            // screen title and the list type.
            intent.putExtra("title", title)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carousel_list)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }


        if (intent != null) {
            type = intent.getStringExtra("title")
            // The raw extra becomes the action bar title as well.
            title = type
        }

        // Inflate the footer view
        footerView = layoutInflater.inflate(R.layout.footer_progress_bar, null)
        mFooterProgressBar = footerView?.findViewById<ProgressBar>(R.id.progress_bar) as ProgressBar
        mListView.addFooterView(footerView)
        // Load the next page when the list is scrolled to its end
        mListView.setOnScrollListener(this)

        // Only "Mosques" gets the mosque adapter. Every other title, including recommended
        // restaurants, shows shops, which matches how typeChecker sends them to the shop fetches.
        if (type == "Mosques") {
            mMosqueAdapter = MosquesAdapter(this, mMosque)
            mListView.adapter = mMosqueAdapter
        } else {
            mShopAdapter = ShopAdapter(this, mShop)
            mListView.adapter = mShopAdapter
        }

        swipeRefreshLayout.setOnRefreshListener {
            // While a load is in flight, the refresh is skipped. The spinner stays on until that
            // load calls stopAllProgressIndicator.
            if (isLoading) return@setOnRefreshListener
            typeChecker(1)
        }

        // Retry always restarts from page 1, not from the page that failed.
        mRetryButton.setOnClickListener {
            showProgressBar(true)
            typeChecker(1)
        }

        showProgressBar(true)
        typeChecker(1)

    }

    /**
     * Caps scroll paging at 60 items for the active type. Once the list holds 60 or more, onScroll
     * stops loading, but page 1 can still be reloaded.
     */
    private fun isBelowMaxCount(): Boolean {
        return if (type == "Mosques") {
            mMosque.size < 60
        } else {
            mShop.size < 60
        }
    }


    override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {

    }

    /**
     * Runs on every scroll frame, so the isLoading check is what keeps it from firing a request on
     * each call.
     */
    override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (!isBelowMaxCount() || !hasNextPage)
            return

        // totalItemCount includes the footer. For example, with 20 items plus the footer (21) and
        // 8 rows visible, the next page is requested once the first visible row is 13 or later.
        if (firstVisibleItem >= totalItemCount - visibleItemCount && !isLoading) {
            typeChecker(mCurrentPage + 1)
            mFooterProgressBar?.visibility = View.VISIBLE
        }


    }

    /**
     * Any title other than the two exact strings falls through to fetchAllShops.
     */
    private fun typeChecker(page: Int) {
        when (type) {
            "Recommended restaurants" -> fetchRecommendShops(page)
            "Mosques" -> fetchMosques(page)
            else -> fetchAllShops(page)
        }
    }

    private fun fetchAllShops(page: Int) {
        showProgressBar(true)
        mCurrentPage = page
        hideAllEmptyView()
        isLoading = true
        var request: ApiRequest? = null
        // Logged-in and anonymous users follow the same location ladder but use the AllShop and
        // AnonAllShop calls respectively.
        if (!UserSettings.isAnonymousUser()) {
            // "none" marks an unset location. The branches try city with state first, then state
            // alone, then no location at all.
            if (UserSettings.getSelectedCity() != "none") {

                request = ShopAPI.AllShop(
                    page, UserSettings.getSelectedCity(), UserSettings.getSelectedState(),
                    Response.Listener { response: JSONObject ->
                        handleAllShopResponse(response, page)
                    }, Response.ErrorListener { errorResponse() }
                )

            } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {

                request = ShopAPI.AllShop(
                    page, UserSettings.getSelectedState(),
                    Response.Listener { response: JSONObject ->
                        handleAllShopResponse(response, page)
                    }, Response.ErrorListener { errorResponse() }
                )
            } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {

                request = ShopAPI.AllShop(
                    page,
                    Response.Listener { response: JSONObject ->
                        handleAllShopResponse(response, page)

                    }, Response.ErrorListener { errorResponse() }
                )

            }
            // The request is started only if one of the branches above built it.
            request?.start()
        } else {
            if (UserSettings.getSelectedCity() != "none") {

                request = ShopAPI.AnonAllShop(
                    page, UserSettings.getSelectedCity(), UserSettings.getSelectedState(),
                    Response.Listener { response: JSONObject ->
                        handleAllShopResponse(response, page)
                    }, Response.ErrorListener { errorResponse() }
                )

            } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {

                request = ShopAPI.AnonAllShop(
                    page, UserSettings.getSelectedState(),
                    Response.Listener { response: JSONObject ->
                        handleAllShopResponse(response, page)
                    }, Response.ErrorListener { errorResponse() }
                )

            } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {

                request = ShopAPI.AnonAllShop(
                    page,
                    Response.Listener { response: JSONObject ->
                        handleAllShopResponse(response, page)

                    }, Response.ErrorListener { errorResponse() }
                )

            }
            request?.start()
        }
    }

    /**
     * Closures capture the page number per request, so the handler knows which page the reply
     * belongs to regardless of later changes to mCurrentPage.
     */
    private fun handleAllShopResponse(response: JSONObject, page: Int) {
        val jsonArray = response.optJSONArray("shops")
        hasNextPage = response.optBoolean("has_next_page", false)
        totalPage = response.optInt("total_pages")
        // If "shops" is missing, the list and mLoadedPage stay unchanged, but hasNextPage and
        // totalPage are still overwritten and the indicators are still stopped.
        jsonArray?.let {
            mEmptyErrorView.visibility = View.GONE
            // Page 1 clears the old items only after its reply arrives, so a refresh keeps the old
            // rows visible until then.
            if (page == 1) mShop.clear()
            val length = it.length()
            for (i in 0 until length) {
                // optJSONObject gives null for entries that are not objects, and those entries are
                // skipped.
                val jsonObject: JSONObject? = it.optJSONObject(i)
                jsonObject?.let {
                    val shop = Shop(it)
                    mShop.add(shop)
                }
            }

            // Whether the empty layout shows depends on this reply's array alone, not on the whole
            // list.
            if (jsonArray.length() > 0) hideAllEmptyView() else showEmptyView()
            mShopAdapter?.notifyDataSetChanged()
            mShopAdapter?.setCurrentPage(page)
            mShopAdapter?.setTotalPage(totalPage)
            // Recorded so errorResponse can roll mCurrentPage back to the last page that really
            // loaded.
            mLoadedPage = page

        }
        stopAllProgressIndicator()
    }

    /**
     * Unlike fetchAllShops, it always passes state and city, even when they are "none", and it has
     * no anonymous variant.
     */
    private fun fetchRecommendShops(page: Int) {
        showProgressBar(true)
        mCurrentPage = page
        hideAllEmptyView()
        isLoading = true
        ShopAPI.ShopRecommend(page,UserSettings.getSelectedState(), UserSettings.getSelectedCity(),
            Response.Listener { response: JSONObject ->
                handleRecommendResponse(response, page)
            }, Response.ErrorListener { errorResponse() }
        ).start()
    }

    /**
     * Same steps as handleAllShopResponse: same "shops" key and same list, so both shop modes
     * share mShop and ShopAdapter.
     */
    private fun handleRecommendResponse(response: JSONObject, page: Int) {
        val jsonArray = response.optJSONArray("shops")
        hasNextPage = response.optBoolean("has_next_page", false)
        totalPage = response.optInt("total_pages")
        jsonArray?.let {
            mEmptyErrorView.visibility = View.GONE
            if (page == 1) mShop.clear()
            val length = it.length()
            for (i in 0 until length) {
                val jsonObject: JSONObject? = it.optJSONObject(i)
                jsonObject?.let {
                    val shop = Shop(it)
                    mShop.add(shop)
                }
            }

            if (jsonArray.length() > 0) hideAllEmptyView() else showEmptyView()
            mShopAdapter?.notifyDataSetChanged()
            mShopAdapter?.setCurrentPage(page)
            mShopAdapter?.setTotalPage(totalPage)
            mLoadedPage = page

        }
        stopAllProgressIndicator()
    }

    /**
     * Passes the saved state and city unchanged, including "none" values.
     */
    private fun fetchMosques(page: Int) {
        showProgressBar(true)
        mCurrentPage = page
        hideAllEmptyView()
        isLoading = true

        MosqueAPI.NearbyMosque(
            page, UserSettings.getSelectedState(), UserSettings.getSelectedCity(),
            Response.Listener { response: JSONObject -> handleMosqueResponse(response, page) },
            Response.ErrorListener { errorResponse() }
        ).start()

    }

    private fun handleMosqueResponse(response: JSONObject, page: Int) {
        val jsonArray = response.optJSONArray("mosques")
        // With no key, optBoolean gives false, so a reply without it ends scroll paging.
        hasNextPage = response.optBoolean("has_next_page")
        totalPage = response.optInt("total_pages")
        // The error view is hidden even when "mosques" is missing from the reply.
        mEmptyErrorView.visibility = View.GONE
        // Like the shop handlers, page 1 replaces the list only when "mosques" is present.

        jsonArray?.apply {
            if (page == 1) mMosque.clear()
            val length = this.length()
            for (i in 0 until length) {
                val jsonObject: JSONObject? = this.optJSONObject(i)
                jsonObject?.let {
                    val mosque = Mosque(it)
                    mMosque.add(mosque)
                }
            }

            if (this.length() > 0) hideAllEmptyView() else showEmptyView()
            mMosqueAdapter?.notifyDataSetChanged()
            mMosqueAdapter?.setCurrentPage(page)
            mMosqueAdapter?.setTotalPage(totalPage)
            mLoadedPage = page
        }
        stopAllProgressIndicator()

    }

    /**
     * Example: pages 1–2 loaded (mLoadedPage 2) and the request for page 3 fails. mCurrentPage
     * returns to 2, so the next scroll asks for page 3 again, because hasNextPage still holds the
     * value from page 2.
     */
    private fun errorResponse() {
        stopAllProgressIndicator()
        mCurrentPage = mLoadedPage
        showEmptyErrorView()
        mEmptyErrorView.visibility = View.VISIBLE
        mRetryButton.isEnabled = true
    }

    private fun showProgressBar(show: Boolean) {
        progressBarCenter.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The message names the most specific location set: city, then state, then the country name
     * looked up from the saved country code.
     */
    private fun showEmptyView() {
        mEmptyLayout.visibility = View.VISIBLE

        if (UserSettings.getSelectedCity() != "none") {
            mEmptyTextView.text =
                "No " + type!!.toLowerCase() + " available in " + UserSettings.getSelectedCity()
        } else if (UserSettings.getSelectedState() != "none" && UserSettings.getSelectedCity() == "none") {
            mEmptyTextView.text =
                "No " + type!!.toLowerCase() + " available in " + UserSettings.getSelectedState()
        } else if (UserSettings.getSelectedCity() == "none" && UserSettings.getSelectedState() == "none") {
            mEmptyTextView.text =
                "No " + type!!.toLowerCase() + " available in " + LocationUtils.getCountryNameByCode(
                    this, UserSettings.getSelectedCountryCode()
                )
        }

        mEmptyErrorView.visibility = View.GONE
        mEmptyLoginView.visibility = View.GONE
    }

    private fun hideAllEmptyView() {
        mEmptyLoginView.visibility = View.GONE
        mEmptyErrorView.visibility = View.GONE
        mEmptyLayout.visibility = View.GONE
    }

    /**
     * The only place that clears isLoading. Every handler and errorResponse end here, so paging
     * resumes even after a reply that lacks the expected array.
     */
    private fun stopAllProgressIndicator() {
        swipeRefreshLayout.isRefreshing = false
        showProgressBar(false)
        mFooterProgressBar?.visibility = View.GONE
        isLoading = false
    }

    private fun showEmptyErrorView() {
        mEmptyErrorView.visibility = View.VISIBLE
        mEmptyLayout.visibility = View.GONE
        mEmptyLoginView.visibility = View.GONE
    }

    /**
     * When this screen is the task root, MainActivity is started with CLEAR_TOP so that leaving
     * does not close the app's task.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (isTaskRoot) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Handle the up button click here
                if (isTaskRoot) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                } else {
                    finish()
                }
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
