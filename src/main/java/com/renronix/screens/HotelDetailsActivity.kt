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
import com.renronix.models.Hotel
import com.renronix.models.Photo
import com.renronix.models.Place
import com.renronix.models.Post
import com.renronix.models.Shop
import com.renronix.networking.HotelAPI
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
 * A hotel's page: its details and halal amenities, the restaurants nearby and its posts. Posts can
 * be written with @mentions and a photo, and edited, deleted and liked through their rows. The
 * hotel can be saved offline and shared. MarketDetailsActivity is the same page for a market.
 */
class HotelDetailsActivity : AppCompatActivity(), LoadMoreTextViewListener {

    private lateinit var mHotel: Hotel
    private var mAdapter: PlaceDetailsAdapter? = null
    private var mCurrentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_details)

        mHotel = Hotel.toObject(intent.getStringExtra(EXTRA_HOTEL))

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = mHotel.name
        }
        configureHeaderView()

        commentEditText.setUp(mentionList, this, mentionProgressBar, addPhotoImageView, photoContainerLayout)
        postButton.setOnClickListener { pushPostButton() }
        saveButton.setOnClickListener { pushSaveButton() }
        cancelButton.setOnClickListener { hideEditingLayout() }
        bookmarkLayout.setOnClickListener { pushBookmark() }

        fetchHotel(savedInstanceState)
        AnalyticsUtils.logPlaceViewed(Place(mHotel, ""))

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
                    ShareUtils.shareReview(this, mHotel.name, "Address: " + mHotel.formattedAddress,
                            ShareUtils.buildHotelURL(mHotel.slug, mHotel.publicId))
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
        titleTextView.text = mHotel.name
        addressTextView.text = mHotel.formattedAddress
        imageHeader.setImageURI(Uri.parse(mHotel.coverPhotoUrl))
        imageHeader.setOnClickListener {
            if (mHotel.shopPhotoCount > 0) {
                PhotoViewerActivity.openShopPhotoGridActivity(this, mHotel, arrayListOf(PlaceType.HOTEL.type))
            }
        }
        refreshBookmarkView()
    }

    /**
     * The page is built from the full record, since the hotel passed in may lack its location.
     */
    private fun fetchHotel(savedInstanceState: Bundle?) {
        progressBarCenter.visibility = View.VISIBLE
        HotelAPI.Show(mHotel.id.toString(), UserSettings.getUserId(), Response.Listener { response ->
            progressBarCenter.visibility = View.GONE
            mHotel = Hotel(response)
            configureHeaderView()

            val adapter = PlaceDetailsAdapter(this, mHotel, savedInstanceState, this)
            adapter.setRequiredLayoutForCommentSection(commentEditText, editingCommentLayout, addPhotoImageView, postButton)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = adapter
            mAdapter = adapter

            fetchNearbyShops()
            fetchPosts(1)
        }, Response.ErrorListener {
            progressBarCenter.visibility = View.GONE
            Utils.showToastWithStatus("Error loading accommodation, please try again.")
        }).start()
    }

    /**
     * The coordinate goes to the carousel as well, which asks for the next pages with it.
     */
    private fun fetchNearbyShops() {
        val coordinate = mHotel.coordinate.string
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
        HotelAPI.PostsList(mHotel.id, UserSettings.getUserId(), page, POST_COUNT, Response.Listener { response ->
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
        args["place_id"] = mHotel.id.toString()
        args["text"] = text
        args["mentions"] = MentionUtils.mentionsToString(commentEditText.currentlyMentionUsers)
        val image = commentEditText.photoPath?.let { encodeImage(it) }

        commentEditText.clearAllData()
        Utils.hideKeyboard(this)
        postButton.isEnabled = false
        HotelAPI.AddPost(args, Response.Listener { response ->
            postButton.isEnabled = true
            val json = response.optJSONObject("post")
            val adapter = mAdapter
            if (json != null && adapter != null) {
                val post = Post(json)
                val added = adapter.addViewPost(post)
                recyclerView.scrollToPosition(added.index)
                AnalyticsUtils.logPlacePostAdded(Place(mHotel, ""), text)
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
        HotelAPI.AddPostImage(args, Response.Listener { response ->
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
        HotelAPI.EditPost(args, Response.Listener {
            saveButton.isEnabled = true
            post.text = text
            post.mentionedUsers = mentions
            mAdapter?.notifyModelChange(viewModel)
            AnalyticsUtils.logPlacePostEdited(Place(mHotel, ""), text)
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
     * Saved places live in Realm with their cover image, for the Saved screen's Accomodations tab.
     */
    private fun pushBookmark() {
        if (RealmUtils.isExistInDatabase(mHotel.id)) {
            RealmUtils.deletePlace(mHotel.id)
            refreshBookmarkView()
        } else {
            ImageUtils.getBase64Image(this, mHotel.coverPhotoUrl) { image ->
                // Fresco hands the image over on its own thread.
                runOnUiThread {
                    val place = Place(mHotel, image)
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
        val saved = RealmUtils.isExistInDatabase(mHotel.id)
        bookmarkImageView.setImageResource(if (saved) R.drawable.shop_func_bookmarked else R.drawable.shop_func_bookmark)
        bookmarkTextView.text = if (saved) "Saved offline" else "Save offline"
    }

    companion object {
        private const val EXTRA_HOTEL = "obj_hotel"
        private const val EXTRA_SHOW_CELEBRATION = "show_celebration"
        private const val POST_COUNT = 10
        private const val NEARBY_COUNT = 10
        private const val NEARBY_RADIUS = 1000

        @JvmStatic
        fun open(context: Context, hotel: Hotel) {
            val intent = Intent(context, HotelDetailsActivity::class.java)
            intent.putExtra(EXTRA_HOTEL, Hotel.toString(hotel))
            context.startActivity(intent)
        }

        /**
         * Used after adding a hotel; levelUp shows the celebration screen on top.
         */
        @JvmStatic
        fun open(activity: Activity, hotel: Hotel, levelUp: Boolean) {
            val intent = Intent(activity, HotelDetailsActivity::class.java)
            intent.putExtra(EXTRA_HOTEL, Hotel.toString(hotel))
            intent.putExtra(EXTRA_SHOW_CELEBRATION, levelUp)
            activity.startActivity(intent)
        }
    }
}
