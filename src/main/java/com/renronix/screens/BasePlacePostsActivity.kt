/*
 * Adds post handling on top of BasePlaceDetailsActivity. It lists each page of posts, creates a
 * post and only then uploads its photo in a second request, and saves changes to the post the
 * adapter put into edit mode. Subclasses supply only the three post requests, and analytics always
 * goes through place. Creating and editing each disable their button until a response or error
 * arrives, so one tap sends one request.
 */
package com.renronix.screens

import com.android.volley.Response
import com.renronix.adapters.PlaceDetailsAdapter
import com.renronix.models.Photo
import com.renronix.models.Post
import com.renronix.networking.ApiRequest
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.MentionUtils
import com.renronix.utils.PlaceType
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.viewmodels.PostViewModel

import kotlinx.android.synthetic.main.activity_place_details.*

import org.json.JSONObject

/**
 * The hotel and market pages, the same page for places with posts. Each gives its API's post
 * requests.
 */
abstract class BasePlacePostsActivity<T : Any>(photoType: PlaceType, loadErrorMessage: String) :
        BasePlaceDetailsActivity<T>(photoType, loadErrorMessage) {

    protected abstract fun addPostRequest(args: Map<String, String>, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): ApiRequest

    protected abstract fun addPostImageRequest(args: Map<String, String>, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): ApiRequest

    protected abstract fun editPostRequest(args: Map<String, String>, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): ApiRequest

    override fun logViewed() {
        AnalyticsUtils.logPlaceViewed(place)
    }

    /**
     * A page comes newest first. Each post goes above the topmost one, so the newest end up at the
     * bottom and each older page above them, under the load-more row.
     */
    override fun addPage(adapter: PlaceDetailsAdapter, response: JSONObject): Boolean {
        // If the response has no "posts" array, this page lists nothing.
        val posts = response.optJSONArray("posts")
        if (posts != null) {
            for (i in 0 until posts.length()) {
                val post = Post(posts.optJSONObject(i))
                // The topmost post is looked up again on every pass. A page [C, B, A], newest
                // first, lists as C, then B above C, then A above B, giving A, B, C with C at the
                // bottom.
                val first = adapter.firstViewPostModel
                if (first == null) adapter.addViewPost(post) else adapter.insertViewPostAbove(post, first)
            }
        }
        // This tells whether any post is listed at all, not just from this page. The base activity
        // acts on it only for page 1.
        return adapter.firstViewPostModel != null
    }

    /**
     * The post is listed once created. A picked photo is uploaded to it afterwards and then shown
     * in its row.
     */
    override fun pushPostButton() {
        // postText has already shown a toast when the text is empty.
        val text = postText() ?: return

        val args = HashMap<String, String>()
        args["user_id"] = UserSettings.getUserId()
        args["place_id"] = place.id.toString()
        args["text"] = text
        args["mentions"] = MentionUtils.mentionsToString(commentEditText.currentlyMentionUsers)
        // The photo is encoded before the request is sent. image is null when no photo was picked.
        val image = commentEditText.photoPath?.let { encodeImage(it) }

        Utils.hideKeyboard(this)
        postButton.isEnabled = false
        addPostRequest(args, Response.Listener { response ->
            postButton.isEnabled = true
            // The input is cleared only on success, so a failed send keeps what was typed.
            commentEditText.clearAllData()
            val json = response.optJSONObject("post")
            val adapter = mAdapter
            // If the response has no "post" object, or the adapter is not built yet, nothing is
            // listed and no photo is uploaded.
            if (json != null && adapter != null) {
                val post = Post(json)
                val added = adapter.addViewPost(post)
                recyclerView.scrollToPosition(added.index)
                AnalyticsUtils.logPlacePostAdded(place, text)
                if (image != null) {
                    // The upload needs the new post's id, so it can only follow creation.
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
        addPostImageRequest(args, Response.Listener { response ->
            response.optJSONObject("image")?.let {
                // The photo is added to the post's images and the row is redrawn. A failed upload
                // leaves the post listed without its photo.
                post.images.add(Photo(it))
                mAdapter?.notifyModelChange(viewModel)
            }
        }, Response.ErrorListener {
            Utils.showToastWithStatus("Error uploading photo, please try again.")
        }).start()
    }

    override fun pushSaveButton() {
        // With no post in edit mode, the tap does nothing.
        val viewModel = mAdapter?.editingPostViewModel ?: return
        val text = postText() ?: return
        val post = viewModel.post
        // A new list is taken now, so the mentions stored on the post do not depend on the edit
        // text's own list.
        val mentions = ArrayList(commentEditText.currentlyMentionUsers)

        val args = HashMap<String, String>()
        args["id"] = post.id.toString()
        args["text"] = text
        args["mentions"] = MentionUtils.mentionsToString(mentions)

        saveButton.isEnabled = false
        editPostRequest(args, Response.Listener {
            saveButton.isEnabled = true
            // The post changes only after the server accepts the edit. On failure it keeps its old
            // text and the screen stays in edit mode.
            post.text = text
            post.mentionedUsers = mentions
            mAdapter?.notifyModelChange(viewModel)
            AnalyticsUtils.logPlacePostEdited(place, text)
            hideEditingLayout()
        }, Response.ErrorListener {
            saveButton.isEnabled = true
            Utils.showToastWithStatus("Error editing post, please try again.")
        }).start()
    }
}
