/*
 * Shows a paged list of experience tours in a RecyclerView and reloads it when the user refreshes,
 * retries, scrolls near the end, or applies a location or category choice. Opened with shop
 * extras, it asks ShopAPI.RelatedTour for that shop's tours and hides the location label and the
 * filter menu item. Otherwise it asks TourAPI.ShowMultiple with a location string and a category
 * string built from the two bottom dialogs. Every load goes through fetchTour, which stamps the
 * call with a new request id so that only the newest reply may touch the list. fetchTour also
 * tracks the current page and a loading flag that the scroll listener reads, and errors or empty
 * first pages swap in the error or empty views.
 */
package com.renronix.screens.home.experience

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.android.volley.VolleyError
import com.renronix.R
import com.renronix.adapters.CurationListAdapter
import com.renronix.adapters.DialogListAdapter
import com.renronix.adapters.FilterListAdapter
import com.renronix.models.Tour
import com.renronix.networking.ShopAPI
import com.renronix.networking.TourAPI
import com.renronix.screens.MainActivity
import com.renronix.utils.DisplayUtils
import com.renronix.utils.Utils
import kotlinx.android.synthetic.main.activity_tour_list.*
import timber.log.Timber

class TourListActivity : AppCompatActivity() {

    /**
     * Location picker dialog built by setupLocationDialog and shown from btnLocation.
     */
    private var dialog: Dialog? = null
    /**
     * Adapter for the location picker. showEmptyView reads its selection, so it must exist before
     * any first-page reply arrives.
     */
    private var mLocationAdapter: DialogListAdapter? = null
    /**
     * Locations last applied in the location dialog. It is null until then, and fetchTour turns
     * null into an empty location string.
     */
    private var mLocation: ArrayList<String>? = null
    private var mAdapter: CurationListAdapter? = null
    /**
     * Category names last applied in the filter dialog, joined into queryString on every fetch.
     */
    private var mQuery: ArrayList<String>? = null
    private var queryLocation: String? = null
    private var queryString: String? = null
    /**
     * Set only from the has_next_page field of ShowMultiple replies. The shop request never
     * changes it, so in shop mode it stays false and scrolling asks for no further pages.
     */
    private var hasNextPage: Boolean = false
    private var filterDialog: Dialog? = null
    /**
     * True from the start of fetchTour until the current reply or error clears it. While it is
     * set, swipe refresh and scroll-triggered pages are blocked.
     */
    private var isLoading = false
    /**
     * Page of the latest request. The scroll listener asks for mCurrentPage + 1, and handleError
     * steps it back after a failed later page.
     */
    private var mCurrentPage: Int = 1
    /**
     * Counter bumped on each fetchTour, and replies whose captured id differs are dropped.
     * Example: page 2 goes out as id 3 and the user pulls to refresh (id 4), so the late page 2
     * reply sees 3 != 4 and returns without touching the list.
     */
    private var mRequestId = 0
    private var mActivity: Activity? = null
    private var allPick: Boolean = true
    /**
     * Non-null only when opened with the shop extras. It selects the shop request in fetchTour and
     * hides the filter menu item.
     */
    private var mShopId: String? = null
    private var mShopName: String? = null

    companion object {
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, TourListActivity::class.java))
        }

        /**
         * Passes the shop id and name that onCreate reads to switch the screen into shop mode.
         */
        fun open(activity: Activity, id: String, name: String) {
            val intent = Intent(activity, TourListActivity::class.java)
            intent.putExtra("shop_id", id)
            intent.putExtra("shop_name", name)
            activity.startActivity(intent)
        }
    }

    /**
     * Reads the shop extras, then wires refresh, retry, paging and the two dialogs, then loads
     * page 1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tour_list)

        mActivity = this

        //set toolbar
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Experiences Tour"
            if (intent != null) {
                mShopId = intent.getStringExtra("shop_id")
                mShopName = intent.getStringExtra("shop_name")
                // Both extras must be present, and with only one the screen stays in general mode.
                // In shop mode the title becomes the name followed by 's Experiences Tour, and the
                // location label is hidden because the shop request ignores location.
                if ((mShopId != null) && (mShopName != null)) {
                    actionBar.title = mShopName + "'s Experiences Tour"
                    val textLocation: TextView = findViewById(R.id.textLocation)
                    textLocation.visibility = GONE
                }
            }
        }

        val swipeRefreshLayout: SwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            // A refresh while loading is dropped. The pending request still clears the refresh
            // spinner when it completes, through stopAllProgressIndicator.
            if (isLoading) return@setOnRefreshListener

            var pageNum = 1
            // Items are removed before page 1 is requested because every reply appends rather than
            // replaces.
            if (mAdapter != null) mAdapter?.removeAllTourItems()
            fetchTour(pageNum)
        }

        // Unlike refresh, retry does not check isLoading. The new request id makes any reply still
        // in flight be ignored.
        mRetryButton.setOnClickListener {
            if (mAdapter != null) mAdapter?.removeAllTourItems()
            fetchTour(1)
        }

        // Starts with no categories, so the first fetch sends an empty category string.
        mQuery = ArrayList()
        mQuery!!.clear()
        allPick = true

        // The centred spinner stays until the first reply or error calls stopAllProgressIndicator.
        showProgressBar(true)

        mAdapter = CurationListAdapter(mActivity!!)
        if (mAdapter != null) mAdapter?.removeFilterViewModel()
        val layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mAdapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls can ask for another page.
                if (dy > 0) {
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    val itemCount = layoutManager.itemCount
                    val visibleItemCount = layoutManager.childCount
                    if (hasNextPage) {
                        // Fires once the first visible row is within one screen of the end.
                        // Example: with 20 items and 5 on screen it triggers when the first
                        // visible position reaches 15. isLoading then stops further scroll events
                        // from asking again until the reply lands.
                        if (firstVisibleItem >= itemCount - visibleItemCount &&
                                !isLoading) {
                            fetchTour(mCurrentPage + 1)
                        }
                    }
                }
            }
        })


        // Must run before fetchTour(1), because showEmptyView dereferences mLocationAdapter when
        // the first page comes back empty.
        setupLocationDialog()
        setupFilterDialog()

        btnLocation.setOnClickListener {
            dialog!!.show()
        }

        fetchTour(1)

    }

    /**
     * Starts loading one page, using the shop id if there is one and otherwise the current
     * locations and categories, and appends the reply's tours to mAdapter. Callers that load page
     * 1 clear the list first, since replies only append.
     */
    private fun fetchTour(page: Int) {

        hideAllEmptyView()
        // A later page still loading is superseded, and its answer is ignored, so its spinner
        // row goes now.
        if (isLoading && mCurrentPage != 1) if (mAdapter != null) mAdapter?.hideSpinnerViewModel()
        mCurrentPage = page
        isLoading = true
        // Captured by the listeners below so that a reply can tell whether a newer fetch has
        // started since.
        val requestId = ++mRequestId

        // Later pages show a spinner row at the end of the list. Page 1 relies on the centred bar
        // or the refresh spinner instead.
        if (page != 1) if (mAdapter != null) mAdapter?.addSpinnerViewModel()

        //build query from the selected filters
        queryString = ""
        // Each category is lowercased and followed by a plus, so Food and Spa give food+spa+ with
        // the trailing plus kept.
        mQuery?.forEach {
            val filterName = it.toLowerCase()
            queryString += "$filterName+"
        }
        Timber.d("Data : " + queryString)
        //get tour by location
        queryLocation = ""
        // Locations keep their case and are joined the same way, so two picks A and B give A+B+.
        mLocation?.forEach { queryLocation += "$it+" }

        if (mShopId != null) {
            // The shop request takes only the page and the shop id, so selected locations and
            // categories have no effect in shop mode.
            val request = ShopAPI.RelatedTour(
                    page,
                    mShopId!!,
                    "full",
                    Response.Listener { response ->
                        if (requestId != mRequestId) return@Listener
                        if (response != null) {
                            val jArr = response.optJSONArray("experience_tour")
                            if (jArr != null) {
                                val itemCount = jArr.length()
                                for (i in 0 until itemCount) {
                                    val obj = jArr.optJSONObject(i)
                                    val model = Tour(obj)
                                    if (mAdapter != null) mAdapter?.addTourItem(model)
                                    if (mAdapter != null) mAdapter?.notifyDataSetChanged()
                                }

                                // Only the first page decides between the list and the empty view.
                                // An empty later page leaves the list as it is.
                                if (page == 1) {
                                    if (jArr.length() > 0) {
                                        hideAllEmptyView()
                                    } else {
                                        showEmptyView()
                                    }
                                }

                                isLoading = false
                                if (page != 1) if (mAdapter != null) mAdapter?.hideSpinnerViewModel()
                            }

                            // Runs for any non-null reply, even one without an experience_tour
                            // array, so the spinners and isLoading are cleared in that case too.
                            stopAllProgressIndicator()
                            val mRetryButton: Button = findViewById(R.id.mRetryButton)
                            mRetryButton.isEnabled = true
                        }
                    },
                    Response.ErrorListener { error: VolleyError? ->
                        if (requestId != mRequestId) return@ErrorListener
                        handleError()
                    }
            )
            request.start()
        } else {
            val request = TourAPI.ShowMultiple(
                    page,
                    queryLocation,
                    queryString,
                    Response.Listener { response ->
                        if (requestId != mRequestId) return@Listener
                        // A missing has_next_page counts as no more pages.
                        hasNextPage = response.optBoolean("has_next_page", false)
                        val jArr = response.optJSONArray("experience_tour")
                        if (jArr != null) {
                            val itemCount = jArr.length()
                            for (i in 0 until itemCount) {
                                val obj = jArr.optJSONObject(i)
                                val model = Tour(obj)
                                if (mAdapter != null) mAdapter?.addTourItem(model)
                                if (mAdapter != null) mAdapter?.notifyDataSetChanged()
                            }

                            if (page == 1) {
                                if (jArr.length() > 0) {
                                    hideAllEmptyView()
                                } else {
                                    showEmptyView()
                                }
                            }

                            isLoading = false
                            if (page != 1) if (mAdapter != null) mAdapter?.hideSpinnerViewModel()
                        }

                        stopAllProgressIndicator()
                        val mRetryButton: Button = findViewById(R.id.mRetryButton)
                        mRetryButton.isEnabled = true

                    },
                    Response.ErrorListener { error: VolleyError? ->
                        if (requestId != mRequestId) return@ErrorListener
                        handleError()
                    }


            )
            request.start()
        }
    }

    /**
     * Both tour requests route errors here.
     */
    private fun handleError() {
        if (mCurrentPage != 1) {
            if (mAdapter != null) mAdapter?.hideSpinnerViewModel()
            // A failed later page is requested again on the next scroll.
            mCurrentPage--
        }
        // If page 3 fails, mCurrentPage drops to 2 and the next qualifying scroll asks for 3
        // again. That retry is possible because stopAllProgressIndicator also clears isLoading.
        stopAllProgressIndicator()
        showEmptyErrorView()
        mEmptyErrorView.visibility = VISIBLE
        val mRetryButton: Button = findViewById(R.id.mRetryButton)
        mRetryButton.isEnabled = true
    }

    private fun showProgressBar(progress: Boolean) {
        val progressBar: ProgressBar = findViewById(R.id.progressBarCenter)
        progressBar.visibility = if (progress) VISIBLE else GONE
    }

    /**
     * Builds the empty message from the location selection. No selection, or the All in Japan
     * label, gives the Japan wording, one pick gives that location, and more picks give the first
     * one plus "and other". Example: picks Kyoto and Osaka, with any other label text, give "No
     * experiences tour available in Kyoto and other".
     */
    private fun showEmptyView() {
        mEmptyLayout.visibility = VISIBLE
        // This must match the label text set in the location dialog's apply handler exactly. Any
        // other text falls through to the selected-location wording, which reads index 0, unless
        // no location is selected.
        if (textLocation.text == "All in Japan \u25bc" || mLocationAdapter!!.itemSelected().isEmpty()) {
            mEmptyTextView.text = "No experiences tour available in Japan"
        } else {
            if (mLocationAdapter!!.itemSelected().size == 1) {
                mEmptyTextView.text = "No experiences tour available in ${mLocationAdapter!!.itemSelected()[0]}"
            } else {
                mEmptyTextView.text = "No experiences tour available in ${mLocationAdapter!!.itemSelected()[0]} and other"
            }
        }
        mEmptyErrorView.visibility = GONE
        mEmptyLoginView.visibility = GONE
    }

    /**
     * Called at the start of every fetch and again when page 1 returns items.
     */
    private fun hideAllEmptyView() {
        mEmptyLoginView.visibility = GONE
        mEmptyErrorView.visibility = GONE
        mEmptyLayout.visibility = GONE
    }

    /**
     * Also clears isLoading, which unblocks refresh and paging after an error or after a reply
     * that had no tour array.
     */
    private fun stopAllProgressIndicator() {
        swipeRefreshLayout.isRefreshing = false
        showProgressBar(false)
        isLoading = false
    }

    private fun showEmptyErrorView() {
        mEmptyErrorView.visibility = VISIBLE
        mEmptyLayout.visibility = GONE
        mEmptyLoginView.visibility = GONE
    }


    /**
     * Builds the bottom location dialog, loads the state names into locationsArray, and wires
     * select-all, clear and apply. Apply stores the selection in mLocation, updates textLocation
     * and reloads page 1.
     */
    private fun setupLocationDialog() {
        // Shared by the adapter, the select-all handler and the apply handler. It holds every
        // state name the states request returned.
        val locationsArray = ArrayList<String>()
        mLocationAdapter = DialogListAdapter(this, locationsArray)

        val context: Context = this
        dialog = Dialog(context)
        dialog!!.setContentView(R.layout.filter_location)
        val window = dialog!!.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)
        }

        val btnDismiss = dialog!!.findViewById<ImageView>(R.id.btn_dismiss)
        val mButtonClear: LinearLayout = dialog!!.findViewById(R.id.btn_clear)
        val mButtonApply: LinearLayout = dialog!!.findViewById(R.id.btn_apply)
        val recyclerView: RecyclerView = dialog!!.findViewById(R.id.recycler_view)
        val allSection: RelativeLayout = dialog!!.findViewById(R.id.all_section)
        val allCheck: ImageView = dialog!!.findViewById(R.id.all_check)
        val scrollView: NestedScrollView = dialog!!.findViewById(R.id.nested_scroll_view)
        val params = scrollView.layoutParams as LinearLayout.LayoutParams
        // This runs before the states request below has filled locationsArray, so the list is
        // still empty here and gets the short height.
        params.height = DisplayUtils.dpToPx(context, 150)
        scrollView.layoutParams = params

        mLocationAdapter!!.setAllButton(allCheck)
        mLocationAdapter!!.removeAllListItems()

        val layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mLocationAdapter

        // Fills the list asynchronously, so the dialog can be opened before the request finishes
        // and then shows no states. On failure the list stays empty and only a toast is shown.
        val statesRequest = TourAPI.StateInTour(
                Response.Listener { response ->
                    val jArr = response.optJSONArray("array")!!
                    val itemCount = jArr.length()
                    for (i in 0 until itemCount) {
                        val stateName = jArr.optString(i)
                        locationsArray.add(stateName)
                        mLocationAdapter!!.addList(stateName)
                        mLocationAdapter!!.notifyDataSetChanged()
                    }
                    // More than three states give the list 200dp; three or fewer keep 150dp.
                    if (locationsArray.size > 3) {
                        params.height = DisplayUtils.dpToPx(context, 200)
                    } else {
                        params.height = DisplayUtils.dpToPx(context, 150)
                    }
                    scrollView.layoutParams = params
                },
                Response.ErrorListener { error: VolleyError? ->
                    Utils.showToastWithStatus(context, "Could not load locations")
                }
        )
        statesRequest.start()

        // Toggles between selecting every loaded state and selecting none, using allCheck's
        // visibility as the current state.
        allSection.setOnClickListener {
            if (allCheck.visibility == VISIBLE) {
                allCheck.visibility = INVISIBLE
                mLocationAdapter!!.setAllPick(false)
                mLocationAdapter!!.deleteAllListItems()
                mLocationAdapter!!.notifyDataSetChanged()
            } else {
                allCheck.visibility = VISIBLE
                mLocationAdapter!!.setAllPick(true)
                mLocationAdapter!!.setAllListItems(locationsArray)
                mLocationAdapter!!.notifyDataSetChanged()
            }
        }

        btnDismiss.setOnClickListener { dialog!!.dismiss() }
        // Clear only resets the selection. Nothing is fetched until apply.
        mButtonClear.setOnClickListener {
            allCheck.visibility = INVISIBLE
            mLocationAdapter!!.setAllPick(false)
            mLocationAdapter!!.deleteAllListItems()
            mLocationAdapter!!.notifyDataSetChanged()
        }
        if (mLocationAdapter!!.itemSelected().isEmpty()) {
            mButtonApply.isClickable = false
        } else {
            mButtonApply.isClickable = true
        }
        mButtonApply.setOnClickListener {
            // If every loaded state is selected, the label reads All in Japan, and this also
            // happens when no states loaded and none are picked, since 0 equals 0. One pick shows
            // its name, two or more show the first name followed by a comma and an ellipsis, and
            // otherwise the label is left as it was. Example: 5 states with 2 picked, the first
            // being Kyoto, give "Kyoto, ..." with the arrow.
            if (locationsArray.size == mLocationAdapter!!.itemSelected().size) {
                textLocation.text = "All in Japan \u25bc"
            } else {
                if (mLocationAdapter!!.itemSelected().size == 1) {
                    textLocation.text = "${mLocationAdapter!!.itemSelected()[0]} \u25bc"
                } else if (mLocationAdapter!!.itemSelected().size >= 2){
                    textLocation.text = "${mLocationAdapter!!.itemSelected()[0]}, ... \u25bc"
                }
            }

            mLocation = ArrayList()
            // The adapter's selection list becomes mLocation, which fetchTour joins into the
            // location string.
            mLocation = mLocationAdapter!!.itemSelected()

            // Cleared first because the reply appends to the list.
            mAdapter!!.removeAllTourItems()
            fetchTour(1)
            dialog!!.dismiss()
        }
    }

    /**
     * Builds the bottom category dialog over a fixed set of seven names. Apply stores the chosen
     * names in mQuery and reloads page 1.
     */
    private fun setupFilterDialog() {
        val list = ArrayList<String>()
        val mAdapterFilter = FilterListAdapter(this, list)
        val context: Context = this
        filterDialog = Dialog(context)
        filterDialog!!.setContentView(R.layout.filter_dialog)
        val window = filterDialog!!.window
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        window.setGravity(Gravity.BOTTOM)
        window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)

        val btnDismiss = filterDialog!!.findViewById<View>(R.id.btn_dismiss) as ImageView
        val recyclerView = filterDialog!!.findViewById<View>(R.id.recycler_view) as RecyclerView
        val mButtonClear = filterDialog!!.findViewById<View>(R.id.btn_clear) as LinearLayout
        val mButtonApply = filterDialog!!.findViewById<View>(R.id.btn_apply) as LinearLayout
        val allSection = filterDialog!!.findViewById<View>(R.id.all_section) as RelativeLayout
        val allCheck = filterDialog!!.findViewById<View>(R.id.all_check) as ImageView

        mAdapterFilter.setAllButton(allCheck)
        mAdapterFilter.removeAllListItems()

        val layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mAdapterFilter

        // Names go into list, which select-all hands to the adapter, and separately into the
        // adapter's shown rows below. A new category therefore has to be added in both places.
        list.add("Food")
        list.add("Classes")
        list.add("Rental")
        list.add("Ceremony")
        list.add("Tour")
        list.add("Salon")
        list.add("Spa")

        mAdapterFilter.addList("Food")
        mAdapterFilter.addList("Classes")
        mAdapterFilter.addList("Rental")
        mAdapterFilter.addList("Ceremony")
        mAdapterFilter.addList("Tour")
        mAdapterFilter.addList("Salon")
        mAdapterFilter.addList("Spa")
        mAdapterFilter.notifyDataSetChanged()

        allSection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (allCheck.visibility == VISIBLE) {
                    allCheck.visibility = INVISIBLE
                    mAdapterFilter.setAllPick(false)
                    mAdapterFilter.deleteAllListItems()
                    mAdapterFilter.notifyDataSetChanged()
                } else {
                    allCheck.visibility = VISIBLE
                    mAdapterFilter.setAllPick(true)
                    mAdapterFilter.setAllListItems(list)
                    mAdapterFilter.notifyDataSetChanged()
                }
            }
        })

        btnDismiss.setOnClickListener { filterDialog!!.dismiss() }
        mButtonClear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                allCheck.visibility = INVISIBLE
                mAdapterFilter.setAllPick(false)
                mAdapterFilter.deleteAllListItems()
                mAdapterFilter.notifyDataSetChanged()
            }
        })
        if (mAdapterFilter.filterSelected().isEmpty()) {
            mButtonApply.isClickable = false
        } else {
            mButtonApply.isClickable = true
        }
        mButtonApply.setOnClickListener {
            mQuery = ArrayList()
            // fetchTour lowercases these names when it builds the category string.
            mQuery = mAdapterFilter.filterSelected()

            Timber.d("Data : " + mQuery.toString())

            // Cleared first because the page 1 reply appends.
            if (mAdapter != null) mAdapter!!.removeAllTourItems()
            fetchTour(1)

            filterDialog!!.dismiss()

        }
    }

    /**
     * The filter item is hidden in shop mode because the shop request does not use categories.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_filter, menu)

        val filterItem = menu.findItem(R.id.item_filter)

        if ((mShopId != null) && (filterItem != null)) {
            filterItem.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // When this activity is the root of its task there is no screen beneath to return
                // to, so up starts MainActivity with CLEAR_TOP before finishing. Otherwise up
                // simply finishes back to the previous screen.
                if (isTaskRoot) {
                    // Explicitly going back to Main Activity.
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                } else {
                    finish()
                }
                true
            }
            R.id.item_filter -> {
                // filterDialog is built in onCreate, which runs before the menu can be tapped.
                filterDialog!!.show()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
