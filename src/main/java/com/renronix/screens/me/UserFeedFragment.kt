/*
 * Shows one user's activity as a paged list, either mixed reviews and shop photos in a vertical
 * list or photos only in a three-column grid, chosen by the feed type in the fragment arguments.
 * fetchUserData runs first and loads the profile; on success it starts page 1 of the matching feed
 * for the type_all and type_photos types. A scroll listener asks for the next page as the last
 * rows come into view. The scroll listener, the refresh handler and both page loaders share
 * isLoading, hasNextPage and mCurrentPage, and hideActiveUI clears isLoading after each response.
 * While registered on EventBus, review photo events add or remove photos in the adapter.
 */
package com.renronix.screens.me

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.RecycleFeedAdapter
import com.renronix.events.ReviewEvents
import com.renronix.models.IFeed
import com.renronix.models.Photo
import com.renronix.models.Review
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.utils.UserSettings
import com.renronix.utils.UserUtils
import com.renronix.widgets.GridSpacingItemDecoration

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class UserFeedFragment : Fragment() {

    /**
     * Last page requested. It is set before the request goes out and lowered by one on error, so
     * the next scroll retries that page: if page 3 fails, it becomes 2 and the next trigger asks
     * for 3 again.
     */
    private var mCurrentPage: Int = 0
    private var mAdapter: RecycleFeedAdapter? = null
    /**
     * Set true when a request starts and set false only in hideActiveUI. The scroll and refresh
     * handlers check it so requests don't overlap.
     */
    private var isLoading: Boolean = false
    /**
     * Copied from the last response's has_next_page, which defaults to false, so paging stops when
     * that flag is missing.
     */
    private var hasNextPage: Boolean = false
    /**
     * Items of the mixed feed loaded so far. Together with mPhotos it decides whether handleError
     * shows the error view and whether the empty view may appear.
     */
    private val mFeedItems = ArrayList<IFeed>()
    private var mAppUserId: String? = null
    private var mUser : User? = null
    /**
     * A single instance, so onViewCreated can remove it before adding it again without stacking
     * spacing.
     */
    private val gridSpacingItemDecoration = GridSpacingItemDecoration(3, 10, false)
    private var selectedType: String = "type_all"
    /**
     * Defaults to the signed-in user and is replaced by the "user_id" argument in onCreateView.
     */
    private var mReceivedUserId: String = UserSettings.getUserId()
    private val mPhotos = ArrayList<Photo>()

    companion object {
        private const val FEED_TYPE = "feed_type"
        // Stores the feed type and user id in the arguments. onCreateView reads them back, falling
        // back to "type_all" and the signed-in user's id.
        fun newInstance(feedType: String, userId: String): UserFeedFragment {
            val args = Bundle()
            val fragment = UserFeedFragment()
            args.putString(FEED_TYPE, feedType)
            args.putString("user_id", userId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_user_feed, container, false)
        mAppUserId = UserSettings.getUserId()
        // arguments!! throws if the fragment was created without arguments, for example without
        // newInstance.
        selectedType = arguments!!.getString(FEED_TYPE, "type_all")
        mReceivedUserId = arguments!!.getString("user_id" , UserSettings.getUserId())
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mAdapter = RecycleFeedAdapter(activity, 2, null)
        getView()!!.findViewById<RecyclerView>(R.id.mRecycleView).adapter = mAdapter
        getView()!!.findViewById<RecyclerView>(R.id.mRecycleView).removeItemDecoration(gridSpacingItemDecoration)
        // Both managers are built, but only one is attached. The scroll listener captures both and
        // reads from the one that matches selectedType.
        val gridLayoutManager = GridLayoutManager(activity, 3)
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        if (selectedType == "type_photos") {
            getView()!!.findViewById<RecyclerView>(R.id.mRecycleView).layoutManager = gridLayoutManager
            getView()!!.findViewById<RecyclerView>(R.id.mRecycleView).addItemDecoration(gridSpacingItemDecoration)
        } else {
            getView()!!.findViewById<RecyclerView>(R.id.mRecycleView).layoutManager = layoutManager

        }
        getView()!!.findViewById<RecyclerView>(R.id.mRecycleView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (selectedType == "type_photos") {
                    if (dy > 0) {
                        val firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition()
                        val itemCount = gridLayoutManager.itemCount
                        val childCount = gridLayoutManager.childCount

                        // Triggers only on downward scrolls. Example: itemCount 30, childCount 9,
                        // first visible 21 gives 21 >= 21, so page mCurrentPage + 1 is requested
                        // and a spinner row is appended. hideActiveUI removes that row when the
                        // response arrives.
                        if (hasNextPage && (firstVisibleItemPosition >= itemCount - childCount) && !isLoading) {
                            fetchUserPhotos(mCurrentPage + 1)
                            mAdapter?.addSpinnerViewModel()
                        }
                    }
                } else {
                    if (dy > 0) {
                        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                        val itemCount = layoutManager.itemCount
                        val childCount = layoutManager.childCount

                        if (hasNextPage && (firstVisibleItemPosition >= itemCount - childCount) && !isLoading) {

                            // In the list layout, only type_all issues a page request here.
                            if(selectedType == "type_all"){
                                fetchUserPhotoAndReviews(mCurrentPage + 1)
                            }
                            mAdapter?.addSpinnerViewModel()
                        }
                    }
                }
            }
        })

        getView()!!.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh is ignored while a request is in flight. That request's
                // hideActiveUI clears the refreshing indicator.
                if (isLoading) {
                    return
                }
                fetchUserData()
            }
        })

        getView()!!.findViewById<Button>(R.id.mRetryButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Retry shows the centre progress bar, then reruns the whole chain: profile first,
                // then feed page 1.
                if (getView()!!.findViewById<ProgressBar>(R.id.progressBarCenter) != null) {
                    getView()!!.findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.VISIBLE
                }
                fetchUserData()
            }

        })

        // Sets the empty text for each feed type. The text only becomes visible through
        // showEmptyView.
        when (selectedType){
            "type_all" -> {
                getView()!!.findViewById<TextView>(R.id.mEmptyTextView).setText("Nothing to show yet.\nStart posting review or photo.")
            }
            "type_reviews" -> {
                getView()!!.findViewById<TextView>(R.id.mEmptyTextView).setText("Nothing to show yet.\nStart posting review.")
            }
            "type_photos" -> {
                getView()!!.findViewById<TextView>(R.id.mEmptyTextView).setText("Nothing to show yet.\nStart posting photo.")
            }
        }

        fetchUserData()
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    override fun onResume() {
        super.onResume()
        // Redraws on resume so the adapter binds its models again.
        mAdapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this);
    }

    /**
     * Loads the profile into mUser before any feed page, because every review, review photo and
     * photo parsed later is given mUser as its user. An error ends in handleError, which clears
     * isLoading.
     */
    private fun fetchUserData() {

        isLoading = true

        val showRequest = UserAPI.Show(mReceivedUserId, Response.Listener<JSONObject> { response ->
            response?.let {
                mUser = User(it)
                UserUtils.saveRecentUser(mUser)

                if(selectedType == "type_all"){
                    fetchUserPhotoAndReviews(1)
                }else if(selectedType == "type_photos"){
                    fetchUserPhotos(1)
                }
            }
        }, Response.ErrorListener { error ->
            handleError()
        })

        showRequest.start()
    }

    /**
     * Returns early when there is no view, because the response handlers update views.
     */
    private fun fetchUserPhotoAndReviews(page: Int) {
        if (getView() == null) return
        isLoading = true
        mCurrentPage = page

        if (getView()!!.findViewById<LinearLayout>(R.id.mEmptyErrorView) != null) {
            getView()!!.findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
        }

        // The centre progress bar shows only for page 1. Later pages show the spinner row that the
        // scroll listener adds.
        if (page == 1 && getView()!!.findViewById<ProgressBar>(R.id.progressBarCenter) != null) {
            getView()!!.findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.VISIBLE
        }

        val photoReviewsRequest = UserAPI.PhotoAndReviews(mReceivedUserId, page ,Response.Listener<JSONObject> { response ->
            hasNextPage = response.optBoolean("has_next_page", false)
            val feedItems = response.optJSONArray("feed_items")
            if (feedItems != null && feedItems.length() > 0) {
                // Old items are cleared only when a non-empty page 1 arrives. A refresh therefore
                // keeps the current items on screen until replacements are in hand, and an empty
                // page 1 leaves them in place.
                if (page == 1) {
                    mFeedItems.clear()
                    mAdapter?.clearAllModels()
                }
                for (i in 0 until feedItems.length()) {
                    val feedItem = feedItems.optJSONObject(i)
                    // Item types other than "review" and "shop_photo" leave iFeed null and are
                    // skipped.
                    val itemType = feedItem.optString("item_type")
                    var iFeed: IFeed? = null
                    if (itemType == "review") {
                        val review = Review(feedItem)
                        review.user = mUser
                        if(review.photos.size != 0){
                            review.photos.forEach { p ->
                                p.user = mUser
                            }
                        }
                        iFeed = review
                        // hideUser is set on every item, since the whole feed belongs to the same
                        // user.
                        iFeed.hideUser = true
                        mAdapter?.addReview(iFeed)

                    } else if (itemType == "shop_photo") {
                        val photo = Photo(feedItem)
                        photo.user = mUser
                        iFeed = photo
                        iFeed.hideUser = true
                        mAdapter?.addPhoto(iFeed)
                    }

                    if (iFeed != null) {
                        mFeedItems.add(iFeed)
                    }
                }
                // The adapter is notified once per page, after all items are added.
                mAdapter?.notifyDataSetChanged()
            }
            hideActiveUI()
            // The empty view shows only when the server returned an empty array and nothing is
            // loaded. A missing "feed_items" array shows neither the empty view nor the error
            // view.
            if (feedItems != null && feedItems.length() == 0 && mFeedItems.isEmpty()) {
                showEmptyView()
            }
        }, Response.ErrorListener { error ->
            mCurrentPage = page - 1
            // mCurrentPage has just been lowered so this page can be requested again. handleError
            // then decides between the error view and keeping the current content.
            handleError()
        })

        photoReviewsRequest.start()
    }

    /**
     * Same flow as fetchUserPhotoAndReviews, but for the grid: entries come from "photos", collect
     * in mPhotos and go to the adapter through addPhotoGrid.
     */
    private fun fetchUserPhotos(page: Int) {
        if (getView() == null) return
        isLoading = true
        mCurrentPage = page

        if (getView()!!.findViewById<LinearLayout>(R.id.mEmptyErrorView) != null) {
            getView()!!.findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
        }

        if (page == 1 && getView()!!.findViewById<ProgressBar>(R.id.progressBarCenter) != null) {
            getView()!!.findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.VISIBLE
        }

        val photosRequest = UserAPI.Photos(mReceivedUserId ,page, Response.Listener<JSONObject> { response ->
            hasNextPage = response.optBoolean("has_next_page", false)
            val photos = response.optJSONArray("photos")
            if (photos != null && photos.length() > 0) {
                if (page == 1) {
                    mPhotos.clear()
                    mAdapter?.clearAllModels()
                }
                for (i in 0 until photos.length()) {
                    val photoObj = photos.optJSONObject(i)
                    val photo = Photo(photoObj)
                    photo.user = mUser
                    mPhotos.add(photo)
                    mAdapter?.addPhotoGrid(photo)
                }
            }

            // Unlike the mixed feed, the adapter is notified even when the page is empty.
            mAdapter?.notifyDataSetChanged()
            hideActiveUI()

            if (photos != null && photos.length() == 0 && mPhotos.isEmpty()) {
                showEmptyView()
            }
        }, Response.ErrorListener { error ->
            mCurrentPage = page - 1
            handleError()
        })

        photosRequest.start()
    }

    /**
     * Shows the error view only when both lists are empty. Otherwise the loaded content stays and
     * only the loading indicators are reset.
     */
    private fun handleError() {
        if (getView() == null) return
        if (mFeedItems.isEmpty() && mPhotos.isEmpty() && getView()!!.findViewById<LinearLayout>(R.id.mEmptyErrorView) != null) {
            getView()!!.findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.VISIBLE
        }
        hideActiveUI()
    }

    /**
     * Clears the refresh indicator, spinner row, centre progress bar and empty layout, then
     * isLoading. Every success and error path ends here, which re-enables paging and refresh.
     * Because it hides mEmptyLayout, showEmptyView must be called after it, as the loaders do.
     */
    private fun hideActiveUI() {
        if (getView() == null) return
        if (getView()!!.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout) != null) {
            getView()!!.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
        }
        if (mAdapter != null) {
            mAdapter?.removeSpinnerViewModel()
        }
        if (getView()!!.findViewById<ProgressBar>(R.id.progressBarCenter) != null) {
            getView()!!.findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
        }
        if (getView()!!.findViewById<LinearLayout>(R.id.mEmptyLayout) != null) {
            getView()!!.findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE
        }
        isLoading = false
    }

    /**
     * Also hides the error view, so the empty and error states never show together.
     */
    private fun showEmptyView() {
        if (getView() == null) return
        if (getView()!!.findViewById<LinearLayout>(R.id.mEmptyLayout) != null) {
            getView()!!.findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.VISIBLE
        }
        if (getView()!!.findViewById<TextView>(R.id.mEmptyTextView) != null) {
            getView()!!.findViewById<TextView>(R.id.mEmptyTextView).visibility = View.VISIBLE
        }
        if (getView()!!.findViewById<LinearLayout>(R.id.mEmptyErrorView) != null) {
            getView()!!.findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
        }
    }

    /**
     * Inserts the added photo through the adapter, passing the event's review id as an Int. Events
     * with no photo are ignored.
     */
    @Subscribe
    fun onEventMainThread(event: ReviewEvents.ReviewPhotoAdded) {
        val photo = event.mPhoto
        photo?.let {
            mAdapter?.insertPhoto(it, event.mReviewId.toInt())
        }
    }

    /**
     * Removes the deleted photo through the adapter's removeAllPhoto. Events with no photo are
     * ignored.
     */
    @Subscribe
    fun onEventMainThread(event: ReviewEvents.ReviewPhotoDeleted) {
        val photo = event.mPhoto
        photo?.let {
            mAdapter?.removeAllPhoto(it)
        }
    }

}
