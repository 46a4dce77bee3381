package com.renronix.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.PlaceDetailsAdapter
import com.renronix.listeners.LoadMoreTextViewListener
import com.renronix.models.Market
import com.renronix.models.Photo
import com.renronix.models.Place
import com.renronix.models.Post
import com.renronix.models.Shop
import com.renronix.networking.MarketAPI
import com.renronix.networking.ShopAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.MentionUtils
import com.renronix.utils.PlaceType
import com.renronix.utils.RealmUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.viewmodels.PostViewModel
import com.renronix.widgets.photoviewer.PhotoViewerActivity

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_place_details.*

/**
 * A halal market's (store's) page, the same page as HotelDetailsActivity: details and halal
 * amenities, the restaurants nearby and its posts, which can be written with @mentions and a
 * photo, and edited, deleted and liked through their rows. The market can be saved offline and
 * shared.
 */
class MarketDetailsActivity : AppCompatActivity(), LoadMoreTextViewListener {

    private lateinit var mMarket: Market
    private var mAdapter: PlaceDetailsAdapter? = null
    private var mCurrentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_details)

        mMarket = Market.toObject(intent.getStringExtra(EXTRA_MARKET))

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = mMarket.name
        }
        configureHeaderView()

        commentEditText.setUp(mentionList, this, mentionProgressBar, addPhotoImageView, photoContainerLayout)
        postButton.setOnClickListener { pushPostButton() }
        saveButton.setOnClickListener { pushSaveButton() }
        cancelButton.setOnClickListener { hideEditingLayout() }
        bookmarkLayout.setOnClickListener { pushBookmark() }

        fetchMarket(savedInstanceState)
        AnalyticsUtils.logPlaceViewed(Place(mMarket, ""))

        if (intent.getBooleanExtra(EXTRA_SHOW_CELEBRATION, false)) {
            CelebrationActivity.openActivity(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_place_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> {
                if (!UserSettings.isAnonymousUser()) {
                    ShareUtils.shareReview(this, mMarket.name, "Address: " + mMarket.formattedAddress,
                            ShareUtils.buildMarketURL(mMarket.slug, mMarket.publicId))
                } else {
                    Utils.showLoginSnackbar(this)
                }
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The photo picked for a post comes back through here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        commentEditText.onImageSelectActivityResult(requestCode, resultCode, data)
    }

    private fun configureHeaderView() {
        titleTextView.text = mMarket.name
        addressTextView.text = mMarket.formattedAddress
        imageHeader.setImageURI(Uri.parse(mMarket.coverPhotoUrl))
        imageHeader.setOnClickListener {
            if (mMarket.shopPhotoCount > 0) {
                PhotoViewerActivity.openShopPhotoGridActivity(this, mMarket, arrayListOf(PlaceType.MARKET.type))
            }
        }
        refreshBookmarkView()
    }

    /**
     * The page is built from the full record, since the market passed in may lack its location.
     */
    private fun fetchMarket(savedInstanceState: Bundle?) {
        progressBarCenter.visibility = View.VISIBLE
        MarketAPI.Show(mMarket.id.toString(), UserSettings.getUserId(), Response.Listener { response ->
            progressBarCenter.visibility = View.GONE
            mMarket = Market(response)
            configureHeaderView()

            val adapter = PlaceDetailsAdapter(this, mMarket, savedInstanceState, this)
            adapter.setRequiredLayoutForCommentSection(commentEditText, editingCommentLayout, addPhotoImageView, postButton)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = adapter
            mAdapter = adapter

            fetchNearbyShops()
            fetchPosts(1)
        }, Response.ErrorListener {
            progressBarCenter.visibility = View.GONE
            Utils.showToastWithStatus("Error loading store, please try again.")
        }).start()
    }

    /**
     * The coordinate goes to the carousel as well, which asks for the next pages with it.
     */
    private fun fetchNearbyShops() {
        val coordinate = mMarket.coordinate.string
        ShopAPI.ShopNearby(coordinate, 1, NEARBY_COUNT, NEARBY_RADIUS, Response.Listener { response ->
            val shops = ArrayList<Shop>()
            val jsonArray = response.optJSONArray("shops")
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    jsonArray.optJSONObject(i)?.let { shops.add(Shop(it)) }
                }
            }
            mAdapter?.updateNearbyShops(shops, coordinate, response.optBoolean("has_next_page", false))
        }, Response.ErrorListener { }).start()
    }

    /**
     * A page comes newest first. Each post goes above the topmost one, so the newest end up at the
     * bottom and each older page above them, under the load-more row.
     */
    private fun fetchPosts(page: Int) {
        mCurrentPage = page
        MarketAPI.PostsList(mMarket.id, UserSettings.getUserId(), page, POST_COUNT, Response.Listener { response ->
            val adapter = mAdapter ?: return@Listener
            val posts = response.optJSONArray("posts")
            if (posts != null) {
                for (i in 0 until posts.length()) {
                    val post = Post(posts.optJSONObject(i))
                    val first = adapter.firstViewPostModel
                    if (first == null) adapter.addViewPost(post) else adapter.insertViewPostAbove(post, first)
                }
            }
            if (page == 1 && adapter.firstViewPostModel == null) {
                adapter.showEmptyCommentViewModel()
            }
            if (response.optBoolean("has_next_page", false)) {
                adapter.showLoadMoreTextViewModel(adapter.headerTitleViewModel)
            }
        }, Response.ErrorListener { }).start()
    }

    override fun clickedLoadMore() {
        mAdapter?.hideLoadMoreTextViewModel()
        fetchPosts(mCurrentPage + 1)
    }

    /**
     * The post is listed once created. A picked photo is uploaded to it afterwards and then shown
     * in its row.
     */
    private fun pushPostButton() {
        if (UserSettings.isAnonymousUser()) {
            Utils.showLoginSnackbar(this)
            return
        }
        val text = commentEditText.text.toString().trim()
        if (text.isEmpty()) {
            Utils.showToastWithStatus("Post should not be empty")
            return
        }

        val args = HashMap<String, String>()
        args["user_id"] = UserSettings.getUserId()
        args["place_id"] = mMarket.id.toString()
        args["text"] = text
        args["mentions"] = MentionUtils.mentionsToString(commentEditText.currentlyMentionUsers)
        val image = commentEditText.photoPath?.let { encodeImage(it) }

        commentEditText.clearAllData()
        Utils.hideKeyboard(this)
        postButton.isEnabled = false
        MarketAPI.AddPost(args, Response.Listener { response ->
            postButton.isEnabled = true
            val json = response.optJSONObject("post")
            val adapter = mAdapter
            if (json != null && adapter != null) {
                val post = Post(json)
                val added = adapter.addViewPost(post)
                recyclerView.scrollToPosition(added.index)
                AnalyticsUtils.logPlacePostAdded(Place(mMarket, ""), text)
                if (image != null) {
                    addPostImage(post, image, added.viewPost)
                }
            }
        }, Response.ErrorListener {
            postButton.isEnabled = true
            Utils.showToastWithStatus("Error submitting post, please try again.")
        }).start()
    }

    private fun addPostImage(post: Post, image: String, viewModel: PostViewModel) {
        val args = HashMap<String, String>()
        args["id"] = post.id.toString()
        args["user_id"] = UserSettings.getUserId()
        args["image"] = image
        MarketAPI.AddPostImage(args, Response.Listener { response ->
            response.optJSONObject("image")?.let {
                post.images.add(Photo(it))
                mAdapter?.notifyModelChange(viewModel)
            }
        }, Response.ErrorListener {
            Utils.showToastWithStatus("Error uploading photo, please try again.")
        }).start()
    }

    /**
     * Saves the post the adapter put into edit mode.
     */
    private fun pushSaveButton() {
        val viewModel = mAdapter?.editingPostViewModel ?: return
        val text = commentEditText.text.toString().trim()
        if (text.isEmpty()) {
            Utils.showToastWithStatus("Post should not be empty")
            return
        }
        val post = viewModel.post
        val mentions = ArrayList(commentEditText.currentlyMentionUsers)

        val args = HashMap<String, String>()
        args["id"] = post.id.toString()
        args["text"] = text
        args["mentions"] = MentionUtils.mentionsToString(mentions)

        saveButton.isEnabled = false
        MarketAPI.EditPost(args, Response.Listener {
            saveButton.isEnabled = true
            post.text = text
            post.mentionedUsers = mentions
            mAdapter?.notifyModelChange(viewModel)
            AnalyticsUtils.logPlacePostEdited(Place(mMarket, ""), text)
            hideEditingLayout()
        }, Response.ErrorListener {
            saveButton.isEnabled = true
            Utils.showToastWithStatus("Error editing post, please try again.")
        }).start()
    }

    /**
     * Leaves edit mode, the reverse of what the adapter shows when a post is edited.
     */
    private fun hideEditingLayout() {
        commentEditText.clearAllData()
        commentEditText.clearFocus()
        editingCommentLayout.visibility = View.GONE
        postButton.visibility = View.VISIBLE
        addPhotoImageView.visibility = View.VISIBLE
        Utils.hideKeyboard(this)
    }

    private fun encodeImage(photoPath: String): String {
        val bitmap = ImageUtils.correctPhotoRotation(photoPath, ImageUtils.decodeFileAndResizeBitmap(photoPath, 960))
        return Base64.encodeToString(ImageUtils.getByteFromBitmap(bitmap), Base64.DEFAULT)
    }

    /**
     * Saved places live in Realm with their cover image, for the Saved screen's Stores tab.
     */
    private fun pushBookmark() {
        if (RealmUtils.isExistInDatabase(mMarket.id)) {
            RealmUtils.deletePlace(mMarket.id)
            refreshBookmarkView()
        } else {
            ImageUtils.getBase64Image(this, mMarket.coverPhotoUrl) { image ->
                // Fresco hands the image over on its own thread.
                runOnUiThread {
                    val place = Place(mMarket, image)
                    val realm = Realm.getDefaultInstance()
                    realm.beginTransaction()
                    realm.copyToRealmOrUpdate(place)
                    realm.commitTransaction()
                    AnalyticsUtils.logPlaceOflineSaved(place)
                    refreshBookmarkView()
                }
            }
        }
    }

    private fun refreshBookmarkView() {
        val saved = RealmUtils.isExistInDatabase(mMarket.id)
        bookmarkImageView.setImageResource(if (saved) R.drawable.shop_func_bookmarked else R.drawable.shop_func_bookmark)
        bookmarkTextView.text = if (saved) "Saved offline" else "Save offline"
    }

    companion object {
        private const val EXTRA_MARKET = "obj_market"
        private const val EXTRA_SHOW_CELEBRATION = "show_celebration"
        private const val POST_COUNT = 10
        private const val NEARBY_COUNT = 10
        private const val NEARBY_RADIUS = 1000

        @JvmStatic
        fun open(context: Context, market: Market) {
            val intent = Intent(context, MarketDetailsActivity::class.java)
            intent.putExtra(EXTRA_MARKET, Market.toString(market))
            context.startActivity(intent)
        }

        /**
         * Used after adding a market; levelUp shows the celebration screen on top.
         */
        @JvmStatic
        fun open(activity: Activity, market: Market, levelUp: Boolean) {
            val intent = Intent(activity, MarketDetailsActivity::class.java)
            intent.putExtra(EXTRA_MARKET, Market.toString(market))
            intent.putExtra(EXTRA_SHOW_CELEBRATION, levelUp)
            activity.startActivity(intent)
        }
    }
}
