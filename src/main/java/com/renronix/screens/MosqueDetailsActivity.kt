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
import com.renronix.models.Comment
import com.renronix.models.Mosque
import com.renronix.models.Place
import com.renronix.models.Shop
import com.renronix.networking.MosqueAPI
import com.renronix.networking.ShopAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.MentionUtils
import com.renronix.utils.MosqueUtils
import com.renronix.utils.PlaceType
import com.renronix.utils.RealmUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.photoviewer.PhotoViewerActivity

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_place_details.*

/**
 * A mosque's page: its details, the restaurants nearby and its comments, shown as posts. Comments
 * can be written with @mentions and a photo, and edited, deleted and liked through their rows. The
 * mosque can be saved offline and shared.
 */
class MosqueDetailsActivity : AppCompatActivity(), LoadMoreTextViewListener {

    private lateinit var mMosque: Mosque
    private var mAdapter: PlaceDetailsAdapter? = null
    private var mCurrentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_details)

        mMosque = Mosque.toObject(intent.getStringExtra(EXTRA_MOSQUE))

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = mMosque.name
        }
        configureHeaderView()

        commentEditText.setUp(mentionList, this, mentionProgressBar, addPhotoImageView, photoContainerLayout)
        postButton.setOnClickListener { pushPostButton() }
        saveButton.setOnClickListener { pushSaveButton() }
        cancelButton.setOnClickListener { hideEditingLayout() }
        bookmarkLayout.setOnClickListener { pushBookmark() }

        fetchMosque(savedInstanceState)
        AnalyticsUtils.logMosqueViewed(mMosque)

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
                    ShareUtils.shareReview(this, mMosque.name, "Address: " + mMosque.formattedAddress,
                            ShareUtils.buildNewMosqueURL(mMosque.publicId))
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
     * The photo picked for a comment comes back through here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        commentEditText.onImageSelectActivityResult(requestCode, resultCode, data)
    }

    private fun configureHeaderView() {
        titleTextView.text = mMosque.name
        addressTextView.text = mMosque.formattedAddress
        imageHeader.setImageURI(Uri.parse(mMosque.coverPhotoUrl))
        imageHeader.setOnClickListener {
            if (mMosque.mosquePhotoCount > 0) {
                PhotoViewerActivity.openShopPhotoGridActivity(this, mMosque, arrayListOf(PlaceType.MOSQUE.type))
            }
        }
        refreshBookmarkView()
    }

    /**
     * The page is built from the full record, since the mosque passed in may lack its location.
     */
    private fun fetchMosque(savedInstanceState: Bundle?) {
        progressBarCenter.visibility = View.VISIBLE
        MosqueAPI.Show(mMosque.id, Response.Listener { response ->
            progressBarCenter.visibility = View.GONE
            mMosque = Mosque(response)
            configureHeaderView()
            MosqueUtils.saveRecentMosque(mMosque)

            val adapter = PlaceDetailsAdapter(this, mMosque, savedInstanceState, this)
            adapter.setRequiredLayoutForCommentSection(commentEditText, editingCommentLayout, addPhotoImageView, postButton)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = adapter
            mAdapter = adapter

            fetchNearbyShops()
            fetchComments(1)
        }, Response.ErrorListener {
            progressBarCenter.visibility = View.GONE
            Utils.showToastWithStatus("Error loading mosque, please try again.")
        }).start()
    }

    /**
     * The coordinate goes to the carousel as well, which asks for the next pages with it.
     */
    private fun fetchNearbyShops() {
        val coordinate = mMosque.coordinate.string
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
     * A page comes newest first. Each comment goes above the topmost one, so the newest end up at
     * the bottom and each older page above them, under the load-more row.
     */
    private fun fetchComments(page: Int) {
        mCurrentPage = page
        MosqueAPI.CommentsList(mMosque.id, UserSettings.getUserId(), page, COMMENT_COUNT, Response.Listener { response ->
            val adapter = mAdapter ?: return@Listener
            val comments = response.optJSONArray("comments")
            if (comments != null) {
                for (i in 0 until comments.length()) {
                    val comment = Comment(comments.optJSONObject(i))
                    val first = adapter.firstViewCommentModel
                    if (first == null) adapter.addViewComment(comment) else adapter.insertViewCommentAbove(comment, first)
                }
            }
            if (page == 1 && adapter.firstViewCommentModel == null) {
                adapter.showEmptyCommentViewModel()
            }
            if (response.optBoolean("has_next_page", false)) {
                adapter.showLoadMoreTextViewModel(adapter.headerTitleViewModel)
            }
        }, Response.ErrorListener { }).start()
    }

    override fun clickedLoadMore() {
        mAdapter?.hideLoadMoreTextViewModel()
        fetchComments(mCurrentPage + 1)
    }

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
        args["mosque_id"] = mMosque.id.toString()
        args["comment_text"] = text
        args["mentions"] = MentionUtils.mentionsToString(commentEditText.currentlyMentionUsers)
        commentEditText.photoPath?.let { args["image"] = encodeImage(it) }

        commentEditText.clearAllData()
        Utils.hideKeyboard(this)
        postButton.isEnabled = false
        MosqueAPI.AddComment(args, Response.Listener { response ->
            postButton.isEnabled = true
            val json = response.optJSONObject("comment")
            if (json != null) {
                mAdapter?.let { recyclerView.scrollToPosition(it.addViewComment(Comment(json))) }
                AnalyticsUtils.logMosquePostAdded(mMosque, text)
            }
        }, Response.ErrorListener {
            postButton.isEnabled = true
            Utils.showToastWithStatus("Error submitting post, please try again.")
        }).start()
    }

    /**
     * Saves the comment the adapter put into edit mode.
     */
    private fun pushSaveButton() {
        val viewModel = mAdapter?.editingCommentViewModel ?: return
        val text = commentEditText.text.toString().trim()
        if (text.isEmpty()) {
            Utils.showToastWithStatus("Post should not be empty")
            return
        }
        val comment = viewModel.comment
        val mentions = ArrayList(commentEditText.currentlyMentionUsers)

        val args = HashMap<String, String>()
        args["comment_id"] = comment.id.toString()
        args["comment_text"] = text
        args["mentions"] = MentionUtils.mentionsToString(mentions)

        saveButton.isEnabled = false
        MosqueAPI.EditComment(args, comment, Response.Listener {
            saveButton.isEnabled = true
            comment.commentText = text
            comment.mentionedUsers = mentions
            mAdapter?.notifyModelChange(viewModel)
            AnalyticsUtils.logMosquePostEdited(mMosque, text)
            hideEditingLayout()
        }, Response.ErrorListener {
            saveButton.isEnabled = true
            Utils.showToastWithStatus("Error editing post, please try again.")
        }).start()
    }

    /**
     * Leaves edit mode, the reverse of what the adapter shows when a comment is edited.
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
     * Saved places live in Realm with their cover image, for the Saved screen's Mosques tab.
     */
    private fun pushBookmark() {
        if (RealmUtils.isExistInDatabase(mMosque.id)) {
            RealmUtils.deletePlace(mMosque.id)
            refreshBookmarkView()
        } else {
            ImageUtils.getBase64Image(this, mMosque.coverPhotoUrl) { image ->
                // Fresco hands the image over on its own thread.
                runOnUiThread {
                    val place = Place(mMosque, image)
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
        val saved = RealmUtils.isExistInDatabase(mMosque.id)
        bookmarkImageView.setImageResource(if (saved) R.drawable.shop_func_bookmarked else R.drawable.shop_func_bookmark)
        bookmarkTextView.text = if (saved) "Saved offline" else "Save offline"
    }

    companion object {
        private const val EXTRA_MOSQUE = "obj_mosque"
        private const val EXTRA_SHOW_CELEBRATION = "show_celebration"
        private const val COMMENT_COUNT = 10
        private const val NEARBY_COUNT = 10
        private const val NEARBY_RADIUS = 1000

        @JvmStatic
        fun open(context: Context, mosque: Mosque) {
            val intent = Intent(context, MosqueDetailsActivity::class.java)
            intent.putExtra(EXTRA_MOSQUE, Mosque.toString(mosque))
            context.startActivity(intent)
        }

        /**
         * Used after adding a mosque; levelUp shows the celebration screen on top.
         */
        @JvmStatic
        fun open(activity: Activity, mosque: Mosque, levelUp: Boolean) {
            val intent = Intent(activity, MosqueDetailsActivity::class.java)
            intent.putExtra(EXTRA_MOSQUE, Mosque.toString(mosque))
            intent.putExtra(EXTRA_SHOW_CELEBRATION, levelUp)
            activity.startActivity(intent)
        }
    }
}
