package com.renronix.screens

import android.app.Activity
import android.content.Context

import com.android.volley.Response
import com.renronix.adapters.PlaceDetailsAdapter
import com.renronix.models.Comment
import com.renronix.models.Mosque
import com.renronix.models.Place
import com.renronix.networking.MosqueAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.MentionUtils
import com.renronix.utils.MosqueUtils
import com.renronix.utils.PlaceType
import com.renronix.utils.ShareUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import kotlinx.android.synthetic.main.activity_place_details.*

import org.json.JSONObject

/**
 * A mosque's page: its details, the restaurants nearby and its comments, shown as posts. Comments
 * can be written with @mentions and a photo, and edited, deleted and liked through their rows. The
 * mosque can be saved offline and shared.
 */
class MosqueDetailsActivity : BasePlaceDetailsActivity<Mosque>(PlaceType.MOSQUE, "Error loading mosque, please try again.") {

    override fun fromIntent(): Mosque = Mosque.toObject(intent.getStringExtra(EXTRA_MOSQUE))

    /**
     * The mosque loaded is also kept as the most recent one.
     */
    override fun loaded(response: JSONObject): Mosque {
        val mosque = Mosque(response)
        MosqueUtils.saveRecentMosque(mosque)
        return mosque
    }

    /**
     * Saved mosques are listed in the Saved screen's Mosques tab.
     */
    override fun toPlace(base64Photo: String?) = Place(mItem, base64Photo)

    override val photoCount: Int
        get() = mItem.mosquePhotoCount

    override fun shareURL(): String = ShareUtils.buildNewMosqueURL(mItem.publicId)

    override fun logViewed() {
        AnalyticsUtils.logMosqueViewed(mItem)
    }

    override fun showRequest(listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            MosqueAPI.Show(mItem.id, listener, errorListener)

    override fun pageRequest(page: Int, count: Int, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            MosqueAPI.CommentsList(mItem.id, UserSettings.getUserId(), page, count, listener, errorListener)

    /**
     * A page comes newest first. Each comment goes above the topmost one, so the newest end up at
     * the bottom and each older page above them, under the load-more row.
     */
    override fun addPage(adapter: PlaceDetailsAdapter, response: JSONObject): Boolean {
        val comments = response.optJSONArray("comments")
        if (comments != null) {
            for (i in 0 until comments.length()) {
                val comment = Comment(comments.optJSONObject(i))
                val first = adapter.firstViewCommentModel
                if (first == null) adapter.addViewComment(comment) else adapter.insertViewCommentAbove(comment, first)
            }
        }
        return adapter.firstViewCommentModel != null
    }

    override fun pushPostButton() {
        val text = postText() ?: return

        val args = HashMap<String, String>()
        args["user_id"] = UserSettings.getUserId()
        args["mosque_id"] = mItem.id.toString()
        args["comment_text"] = text
        args["mentions"] = MentionUtils.mentionsToString(commentEditText.currentlyMentionUsers)
        commentEditText.photoPath?.let { args["image"] = encodeImage(it) }

        Utils.hideKeyboard(this)
        postButton.isEnabled = false
        MosqueAPI.AddComment(args, Response.Listener { response ->
            postButton.isEnabled = true
            commentEditText.clearAllData()
            val json = response.optJSONObject("comment")
            if (json != null) {
                mAdapter?.let { recyclerView.scrollToPosition(it.addViewComment(Comment(json))) }
                AnalyticsUtils.logMosquePostAdded(mItem, text)
            }
        }, Response.ErrorListener {
            postButton.isEnabled = true
            Utils.showToastWithStatus("Error submitting post, please try again.")
        }).start()
    }

    override fun pushSaveButton() {
        val viewModel = mAdapter?.editingCommentViewModel ?: return
        val text = postText() ?: return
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
            AnalyticsUtils.logMosquePostEdited(mItem, text)
            hideEditingLayout()
        }, Response.ErrorListener {
            saveButton.isEnabled = true
            Utils.showToastWithStatus("Error editing post, please try again.")
        }).start()
    }

    companion object {
        private const val EXTRA_MOSQUE = "obj_mosque"

        @JvmStatic
        fun open(context: Context, mosque: Mosque) {
            start(context, MosqueDetailsActivity::class.java, EXTRA_MOSQUE, Mosque.toString(mosque))
        }

        /**
         * Used after adding a mosque; levelUp shows the celebration screen on top.
         */
        @JvmStatic
        fun open(activity: Activity, mosque: Mosque, levelUp: Boolean) {
            start(activity, MosqueDetailsActivity::class.java, EXTRA_MOSQUE, Mosque.toString(mosque), levelUp)
        }
    }
}
