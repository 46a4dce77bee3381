/*
 * Shows an explore screen: a grid of photos under a stack of header sections, with toolbar search,
 * pull-to-refresh and paging on scroll. onCreateView calls fetchExplore, whose success fills
 * mExplores and calls setupUI. setupUI rebuilds the grid's headers and footer, attaches the scroll
 * listener and mAdapter, then calls fetchPhotos(1). fetchPhotos fills mPhotos, the list mAdapter
 * was built with, and the scroll listener asks for the next page. The fragment registers with
 * EventBus in onCreateView and unregisters in onDestroy, and a country change reloads the
 * sections.
 */
package com.renronix.screens.explore

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.ExploreAdapter
import com.renronix.adapters.GridAdapter
import com.renronix.events.AppEvents
import com.renronix.models.Explore
import com.renronix.models.Photo
import com.renronix.networking.ExploreAPI
import com.renronix.screens.MainActivity
import com.renronix.screens.search.SearchActivity
import com.renronix.utils.DisplayUtils
import com.renronix.utils.SearchType
import com.renronix.utils.UserSettings
import com.renronix.widgets.BaseFragment
import com.renronix.widgets.BannerView
import com.renronix.widgets.CustomSwipeRefreshLayout
import com.renronix.widgets.HeaderGridView
import com.renronix.widgets.SpacesItemDecoration

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

import timber.log.Timber

class ExploreFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    private var mActivity: MainActivity? = null
    private var mAdapter: GridAdapter? = null

    companion object {
        /**
         * The cap is only checked before a page is requested, so a last page can take mPhotos past
         * 99.
         */
        private const val MAX_PHOTO_COUNT = 99
    }

    /**
     * Set while a photo page request is in flight, so the scroll listener does not start a second
     * one.
     */
    private var isLoading = false
    /**
     * Stays false until setupUI has attached the adapter; onRefresh checks it before loading.
     */
    private var isViewLoaded = false
    private val mPhotos = ArrayList<Photo>()
    private val mExplores = ArrayList<Explore>()
    /**
     * The page most recently requested, not the last one that loaded. fetchPhotos rolls it back if
     * that page fails.
     */
    private var mCurrentPage = 0
    private var hasNextPage = false
    private var mFooterProgressBar: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_explore, container, false)
        //Set toolbar
        if (mActivity == null) {
            // onAttach normally sets mActivity first; this cast covers the case where it did not,
            // and throws if the host is not a MainActivity.
            mActivity = activity as MainActivity
        }
        if (mActivity != null) {
            (mActivity as MainActivity).setSupportActionBar(view.findViewById(R.id.mToolbar))
            view.findViewById<Toolbar>(R.id.mToolbar).title = "Explore"
            view.findViewById<Toolbar>(R.id.mToolbar)
                    .setBackgroundColor(ContextCompat.getColor(activity,
                            if (UserSettings.isAdmin()) R.color.black
                            else R.color.primary))
            view.findViewById<EditText>(R.id.searchEditText)
                    .setOnClickListener {
                        UserSettings.setFinishState(false)
                        SearchActivity.openActivity(
                                activity,
                                SearchType.SHOP.type
                        )
                    }
            mAdapter = GridAdapter(mActivity, mPhotos)

            //alter views
            view.findViewById<CustomSwipeRefreshLayout>(R.id.mSwipeRefreshLayout)
                    .setOnRefreshListener(this)

            //Fetch explore sections
            fetchExplore()
            // The button stays disabled until either listener in fetchExplore re-enables it, so
            // repeated taps cannot start overlapping requests.
            view.findViewById<Button>(R.id.mRetryButton).setOnClickListener{
                val retryBtn : Button = requireView().findViewById<Button>(R.id.mRetryButton)
                retryBtn.isEnabled = false
                fetchExplore()
            }
        }

        //Register eventbus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing this lets setupUI add a fresh footer to the next view's grid; otherwise the
        // non-null check there would skip it.
        mFooterProgressBar = null
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onRefresh() {
        // Before setupUI has run there is no adapter on the grid, so the spinner is just stopped.
        // Page 1 only replaces mPhotos if the request succeeds.
        if (isViewLoaded) {
            fetchPhotos(1)
        } else {
            requireView().findViewById<CustomSwipeRefreshLayout>(R.id.mSwipeRefreshLayout)
                    .isRefreshing = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainActivity) {
            mActivity = context
        }
    }

    @Subscribe
    fun onEventMainThread(event: AppEvents.SelectedCountryChanged) {
        Timber.d("Country changed. Refreshing explore...")
        // Re-running fetchExplore rebuilds every section through setupUI and reloads photos from
        // page 1.
        if (mActivity != null) {
            fetchExplore()
        }
    }

    private fun fetchExplore() {
        ExploreAPI.GetExplore(Response.Listener<JSONObject> { response ->
            if (view == null) return@Listener
            requireView().findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
            Timber.d("Response %s", response)
            val responseArray = response.optJSONArray(
                    "array")
            // mExplores is cleared before parsing, so a response without "array" leaves no
            // sections.
            mExplores.clear()
            if (responseArray != null) {
                val jsonObjects: Sequence<JSONObject?> = (0 until responseArray.length()).asSequence().map {
                    responseArray.optJSONObject(
                            it)
                }
                for (exploreJson in jsonObjects) {
                    mExplores.add(Explore(exploreJson))
                }
            }
            val retryBtn : Button = requireView().findViewById<Button>(R.id.mRetryButton)
            retryBtn.isEnabled = true
            setupUI()
        }, Response.ErrorListener { e ->
            if (view == null) return@ErrorListener
            // On failure the error view is shown, and mExplores and the grid keep whatever they
            // held before.
            requireView().findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.VISIBLE
            val retryBtn : Button = requireView().findViewById<Button>(R.id.mRetryButton)
            retryBtn.isEnabled = true
        }).start()
    }

    private fun setupUI() {
        if (mActivity != null) {
            // Headers are removed first so a repeat call after a retry or country change does not
            // stack old sections. Footers are not removed here.
            requireView().findViewById<HeaderGridView>(R.id.mGridView)
                    .removeAllHeaderViews()
            for (explore in mExplores) {
                if (explore.type == "banner") {
                    // A banner section with an empty banner list adds no header at all.
                    if (explore.banners.size > 0) {
                        val headerView : View = LayoutInflater.from(mActivity)
                                .inflate(R.layout.section_explore_banner, null)
                        val bannerView = headerView.findViewById<BannerView>(R.id.carousel_view)
                        bannerView.setBanners(explore.banners)
                        requireView().findViewById<HeaderGridView>(R.id.mGridView)
                                .addHeaderView(headerView)
                    }
                } else { //other cases
                    val headerView = LayoutInflater.from(mActivity)
                            .inflate(R.layout.section_explore_normal, null)
                    val titleTextView = headerView.findViewById<TextView>(R.id.text_title)
                    // Only "multiple_curations" sections take groupTitle; every other non-banner
                    // type uses title.
                    if (explore.type == "multiple_curations") {
                        titleTextView.text = explore.groupTitle
                    } else {
                        titleTextView.text = explore.title
                    }
                    val recyclerView = headerView.findViewById<RecyclerView>(R.id.recycler_view)
                    val listAdapter = ExploreAdapter(mActivity, explore)
                    recyclerView.adapter = listAdapter
                    recyclerView.setHasFixedSize(true)
                    recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
                    // Gives 16dp between items in each horizontal row, converted to pixels for the
                    // current screen.
                    val space = DisplayUtils.dpToPx(
                            mActivity, 16)
                    recyclerView.addItemDecoration(SpacesItemDecoration(space))
                    requireView().findViewById<HeaderGridView>(R.id.mGridView)
                            .addHeaderView(headerView)
                }
            }
            //section header with headerview
            var headerView = LayoutInflater.from(mActivity).inflate(R.layout.section_header_title, null)
            //To be placed after all above header views
            val titleTextView = headerView.findViewById<TextView>(R.id.text_title)
            titleTextView.text = "Photos Around the World"
            requireView().findViewById<HeaderGridView>(R.id.mGridView)
                    .addHeaderView(headerView)
            //footerview
            if (mFooterProgressBar == null) {
                // Reuses headerView for the footer layout. The footer is added only once per view,
                // since mFooterProgressBar stays set until onDestroyView.
                headerView = LayoutInflater.from(mActivity).inflate(R.layout.footer_progress_bar, null)
                mFooterProgressBar = headerView.findViewById(R.id.progress_bar)
                requireView().findViewById<HeaderGridView>(R.id.mGridView)
                        .addFooterView(headerView)
            }
            //Show progress bar
            mFooterProgressBar?.visibility = View.VISIBLE
            requireView().findViewById<HeaderGridView>(R.id.mGridView)
                    .setOnScrollListener(object : AbsListView.OnScrollListener {
                        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                        }

                        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                            // The last condition holds once the final row is on screen. For
                            // example, with 30 items in total (headers and footer included) and 8
                            // visible, it fires when firstVisibleItem reaches 22.
                            if (mPhotos.size < MAX_PHOTO_COUNT
                                    && hasNextPage
                                    && firstVisibleItem >= totalItemCount - visibleItemCount) {
                                if (!isLoading) {
                                    // mCurrentPage is the last page requested, so this asks for
                                    // the one after it.
                                    fetchPhotos(mCurrentPage + 1)
                                    mFooterProgressBar?.visibility = View.VISIBLE
                                }
                            }
                        }
                    })
            requireView().findViewById<HeaderGridView>(R.id.mGridView).adapter = mAdapter
            isViewLoaded = true
        }
        // This runs even when mActivity is null and setupUI added nothing.
        fetchPhotos(1)
    }

    private fun fetchPhotos(page: Int) {
        // mCurrentPage and isLoading are set before the request so scroll events during it see the
        // new page and skip.
        mCurrentPage = page
        isLoading = true
        ExploreAPI.GetExplorePhotos(page, Response.Listener<JSONObject> { response ->
            hasNextPage = response.optBoolean("has_next_page", false)
            val jsonArray = response.optJSONArray("photos")
            // Page 1 replaces the list while later pages append. Clearing only on success keeps
            // the old photos if a refresh fails.
            if (page == 1) {
                mPhotos.clear()
            }
            if (jsonArray != null) {
                (0 until jsonArray.length()).forEach {
                    val photoJson = jsonArray.optJSONObject(it)
                    // Entries in "photos" that are not JSON objects are skipped.
                    if (photoJson != null) {
                        val photo = Photo(photoJson)
                        mPhotos.add(photo)
                    }
                }
            } else {
                Timber.w("Photo page %d has no photos", page)
            }
            // Safe calls are used because this callback does not return early when the view is
            // gone.
            view?.findViewById<CustomSwipeRefreshLayout>(
                    R.id.mSwipeRefreshLayout)
                    ?.isRefreshing = false
            mFooterProgressBar?.setVisibility(View.GONE)
            isLoading = false
            EventBus.getDefault().post(AppEvents.PhotoGridUpdated())
            // Listeners of PhotoGridUpdated are notified before the adapter is told the data
            // changed.
            mAdapter?.notifyDataSetChanged()
        }, Response.ErrorListener { e ->
            Timber.e(e, "Error fetching photos")
            mFooterProgressBar?.setVisibility(View.GONE)
            view?.findViewById<CustomSwipeRefreshLayout>(
                    R.id.mSwipeRefreshLayout)
                    ?.isRefreshing = false
            // Rolls back only if no other request has changed mCurrentPage since. For example, a
            // failed page 3 sets it to 2, so the next scroll asks for page 3 again.
            if (mCurrentPage == page) mCurrentPage = page - 1
            isLoading = false
        }).start()
    }

}
