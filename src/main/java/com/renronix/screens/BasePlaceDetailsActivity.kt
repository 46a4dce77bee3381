package com.renronix.screens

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
import com.renronix.models.Place
import com.renronix.models.Shop
import com.renronix.networking.ApiRequest
import com.renronix.networking.ShopAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.PlaceType
import com.renronix.utils.RealmUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.photoviewer.PhotoViewerActivity

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_place_details.*

import org.json.JSONObject

/**
 * The page of a mosque, hotel or market (T is its model): its details, the restaurants nearby and,
 * below them, its comments or posts, written with @mentions and a photo and edited, deleted and
 * liked through their rows. The place can be saved offline and shared. Each page supplies its
 * model, its requests and its share link.
 */
abstract class BasePlaceDetailsActivity<T : Any>(private val photoType: PlaceType, private val loadErrorMessage: String) :
        AppCompatActivity(), LoadMoreTextViewListener {

    protected lateinit var mItem: T
    protected var mAdapter: PlaceDetailsAdapter? = null
    private var mCurrentPage = 1

    /**
     * The place as saved offline, with its cover in Base64 or null where it could not be fetched.
     * The page shows its name, address, cover and coordinate.
     */
    protected abstract fun toPlace(base64Photo: String?): Place

    /** The model open() passed in. */
    protected abstract fun fromIntent(): T

    /** The model read from the full record. */
    protected abstract fun loaded(response: JSONObject): T

    protected abstract val photoCount: Int

    protected abstract fun shareURL(): String

    protected abstract fun logViewed()

    protected abstract fun showRequest(listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): ApiRequest

    protected abstract fun pageRequest(page: Int, count: Int, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): ApiRequest

    /**
     * Lists a page of comments or posts, and says whether any is listed.
     */
    protected abstract fun addPage(adapter: PlaceDetailsAdapter, response: JSONObject): Boolean

    /** Sends what was typed; the user is signed in. */
    protected abstract fun pushPostButton()

    /** Saves the comment or post the adapter put into edit mode. */
    protected abstract fun pushSaveButton()

    protected val place: Place
        get() = toPlace("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_details)

        mItem = fromIntent()

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = place.name
        }
        configureHeaderView()

        commentEditText.setUp(mentionList, this, mentionProgressBar, addPhotoImageView, photoContainerLayout)
        postButton.setOnClickListener {
            if (UserSettings.isAnonymousUser()) Utils.showLoginSnackbar(this) else pushPostButton()
        }
        saveButton.setOnClickListener { pushSaveButton() }
        cancelButton.setOnClickListener { hideEditingLayout() }
        bookmarkLayout.setOnClickListener { pushBookmark() }

        fetchItem(savedInstanceState)
        logViewed()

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
                    ShareUtils.shareReview(this, place.name, "Address: " + place.address, shareURL())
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
     * The photo picked for a comment or post comes back through here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        commentEditText.onImageSelectActivityResult(requestCode, resultCode, data)
    }

    private fun configureHeaderView() {
        val shown = place
        titleTextView.text = shown.name
        addressTextView.text = shown.address
        imageHeader.setImageURI(Uri.parse(shown.coverPhotoUrl))
        imageHeader.setOnClickListener {
            if (photoCount > 0) {
                PhotoViewerActivity.openShopPhotoGridActivity(this, mItem, arrayListOf(photoType.type))
            }
        }
        refreshBookmarkView()
    }

    /**
     * The page is built from the full record, since the place passed in may lack its location.
     */
    private fun fetchItem(savedInstanceState: Bundle?) {
        progressBarCenter.visibility = View.VISIBLE
        showRequest(Response.Listener { response ->
            progressBarCenter.visibility = View.GONE
            mItem = loaded(response)
            configureHeaderView()

            val adapter = PlaceDetailsAdapter(this, mItem, savedInstanceState, this)
            adapter.setRequiredLayoutForCommentSection(commentEditText, editingCommentLayout, addPhotoImageView, postButton)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = adapter
            mAdapter = adapter

            fetchNearbyShops()
            fetchPage(1)
        }, Response.ErrorListener {
            progressBarCenter.visibility = View.GONE
            Utils.showToastWithStatus(loadErrorMessage)
        }).start()
    }

    /**
     * The coordinate goes to the carousel as well, which asks for the next pages with it.
     */
    private fun fetchNearbyShops() {
        val coordinate = place.coordinate.string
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

    private fun fetchPage(page: Int) {
        mCurrentPage = page
        pageRequest(page, PAGE_COUNT, Response.Listener { response ->
            val adapter = mAdapter ?: return@Listener
            if (!addPage(adapter, response) && page == 1) {
                adapter.showEmptyCommentViewModel()
            }
            if (response.optBoolean("has_next_page", false)) {
                adapter.showLoadMoreTextViewModel(adapter.headerTitleViewModel)
            }
        }, Response.ErrorListener {
            if (page > 1) {
                mCurrentPage = page - 1
                mAdapter?.let { it.showLoadMoreTextViewModel(it.headerTitleViewModel) }
                Utils.showToastWithStatus(loadErrorMessage)
            }
        }).start()
    }

    override fun clickedLoadMore() {
        mAdapter?.hideLoadMoreTextViewModel()
        fetchPage(mCurrentPage + 1)
    }

    /**
     * The text typed, trimmed, or null (after a toast) when it is empty.
     */
    protected fun postText(): String? {
        val text = commentEditText.text.toString().trim()
        if (text.isEmpty()) {
            Utils.showToastWithStatus("Post should not be empty")
            return null
        }
        return text
    }

    /**
     * Leaves edit mode, the reverse of what the adapter shows when a comment or post is edited.
     */
    protected fun hideEditingLayout() {
        commentEditText.clearAllData()
        commentEditText.clearFocus()
        editingCommentLayout.visibility = View.GONE
        postButton.visibility = View.VISIBLE
        addPhotoImageView.visibility = View.VISIBLE
        Utils.hideKeyboard(this)
    }

    protected fun encodeImage(photoPath: String): String {
        val bitmap = ImageUtils.correctPhotoRotation(photoPath, ImageUtils.decodeFileAndResizeBitmap(photoPath, 960))
        return Base64.encodeToString(ImageUtils.getByteFromBitmap(bitmap), Base64.DEFAULT)
    }

    /**
     * Saved places live in Realm with their cover image, for the Saved screen's tab of their type.
     */
    private fun pushBookmark() {
        val id = place.id
        if (RealmUtils.isExistInDatabase(id)) {
            RealmUtils.deletePlace(id)
            refreshBookmarkView()
        } else {
            ImageUtils.getBase64Image(this, place.coverPhotoUrl) { image ->
                // Fresco hands the image over on its own thread.
                runOnUiThread {
                    val saved = toPlace(image)
                    val realm = Realm.getDefaultInstance()
                    try {
                        realm.beginTransaction()
                        realm.copyToRealmOrUpdate(saved)
                        realm.commitTransaction()
                    } finally {
                        realm.close()
                    }
                    AnalyticsUtils.logPlaceOflineSaved(saved)
                    refreshBookmarkView()
                }
            }
        }
    }

    private fun refreshBookmarkView() {
        val saved = RealmUtils.isExistInDatabase(place.id)
        bookmarkImageView.setImageResource(if (saved) R.drawable.shop_func_bookmarked else R.drawable.shop_func_bookmark)
        bookmarkTextView.text = if (saved) "Saved offline" else "Save offline"
    }

    companion object {
        private const val EXTRA_SHOW_CELEBRATION = "show_celebration"
        private const val PAGE_COUNT = 10
        private const val NEARBY_COUNT = 10
        private const val NEARBY_RADIUS = 1000

        /**
         * Opens a page with its model, as JSON, under extraName. levelUp, given after adding the
         * place, shows the celebration screen on top.
         */
        @JvmStatic
        protected fun start(context: Context, page: Class<*>, extraName: String, json: String, levelUp: Boolean? = null) {
            val intent = Intent(context, page)
            intent.putExtra(extraName, json)
            levelUp?.let { intent.putExtra(EXTRA_SHOW_CELEBRATION, it) }
            context.startActivity(intent)
        }
    }
}
