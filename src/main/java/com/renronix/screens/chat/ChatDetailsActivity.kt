package com.renronix.screens.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.ChatDetailsAdapter
import com.renronix.models.Chat
import com.renronix.models.Conversation
import com.renronix.models.ConversationStatus
import com.renronix.networking.ChatAPI
import com.renronix.screens.MainActivity
import com.renronix.utils.ImageUtils
import com.renronix.utils.MediaUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import kotlinx.android.synthetic.main.activity_chat_details.*

/**
 * One conversation with a shop. Messages come a page at a time, newest page first, and older
 * pages load when the list is scrolled to its top. Text and gallery photos are sent from here.
 * Incoming messages of the first page are marked read, and replying to a pending conversation
 * accepts it.
 */
class ChatDetailsActivity : AppCompatActivity() {

    private lateinit var mConversation: Conversation
    private var page: Boolean = false
    private var adapter: ChatDetailsAdapter? = null
    /**
     * Address of the next, older page; empty when there is none.
     */
    private var nextUrl = ""
    private var isLoading = false

    companion object {
        /**
         * page is carried as "prev_page": true when opened from a shop, false from the chat list.
         * It decides where Up goes when this screen has no parent in its task.
         */
        fun open(activity: Activity, conversation: Conversation, page: Boolean) {
            val intent = Intent(activity, ChatDetailsActivity::class.java)
            intent.putExtra("obj_conversation", Conversation.toString(conversation))
            intent.putExtra("prev_page", page)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_details)

        mConversation = Conversation.toObject(intent.getStringExtra("obj_conversation")!!)
        page = intent.getBooleanExtra("prev_page", false)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = mConversation.shop?.name ?: "Chat"
        }

        // The row above the messages asks to reply only while the conversation is pending.
        val pendingText = if (mConversation.status == ConversationStatus.PENDING) "Reply to accept this chat" else ""
        adapter = ChatDetailsAdapter(this, pendingText)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scrolling up to the first row loads the next older page, once at a time.
                if (dy < 0 && !isLoading && nextUrl.isNotEmpty() && layoutManager.findFirstVisibleItemPosition() == 0) {
                    adapter?.addLoadMoreSpinner()
                    fetchMessages(nextUrl)
                }
            }
        })

        sendButton.setOnClickListener { sendMessage() }
        photoButton.setOnClickListener { MediaUtils.launchPhotoLibrary(this) }

        fetchMessages("")
    }

    /**
     * An empty url loads the newest page of this conversation. Items arrive newest first, which
     * is the order ChatDetailsAdapter.addOldMessage expects.
     */
    private fun fetchMessages(url: String) {
        isLoading = true
        ChatAPI.Messages(mConversation.id, url,
                Response.Listener { response ->
                    adapter?.removeLoadMoreSpinner()
                    adapter?.removeSpinner()
                    val items = response.optJSONArray("items")
                    if (items != null) {
                        for (i in 0 until items.length()) {
                            val message = Chat(items.optJSONObject(i))
                            adapter?.addOldMessage(message)
                            if (url.isEmpty() && !message.user.getId().toString().equals(UserSettings.getUserId())) {
                                ChatAPI.SetMessageAsRead(message.id, Response.Listener { }, Response.ErrorListener { }).start()
                            }
                        }
                    }
                    // A JSON null reads as "null" through optString, so it is checked first.
                    nextUrl = if (response.isNull("next")) "" else response.optString("next")
                    isLoading = false
                },
                Response.ErrorListener {
                    adapter?.removeLoadMoreSpinner()
                    adapter?.removeSpinner()
                    isLoading = false
                }).start()
    }

    private fun sendMessage() {
        val text = messageEditText.text.toString().trim { it <= ' ' }
        if (!StringUtils.isValid(text)) return

        messageEditText.setText("")
        acceptIfPending()

        // A local chat has no user, so it shows as outgoing straight away.
        adapter?.addNewMessage(Chat(text))
        recyclerView.scrollToPosition(adapter!!.itemCount - 1)

        val data = HashMap<String, String>()
        data["conversation"] = mConversation.id
        data["content_type"] = "text"
        data["content_text"] = text
        ChatAPI.AddMessage(data, Response.Listener { },
                Response.ErrorListener { Utils.showToastWithStatus("Message not sent, please try again.") }).start()
    }

    /**
     * The photo is resized to 960 px and rotated upright before upload, as the review workers do.
     */
    private fun sendPhoto(uri: Uri) {
        val path = MediaUtils.getRealPathFromURI(this, uri)
        var bitmap = ImageUtils.decodeFileAndResizeBitmap(path, 960) ?: return
        bitmap = ImageUtils.correctPhotoRotation(path, bitmap)

        acceptIfPending()
        adapter?.addNewMedia(Chat(""), uri.toString())
        recyclerView.scrollToPosition(adapter!!.itemCount - 1)

        val data = HashMap<String, String>()
        data["conversation"] = mConversation.id
        data["content_type"] = "image"
        ChatAPI.AddMessageWithPhoto(data, ImageUtils.getByteFromBitmap(bitmap), Response.Listener { },
                Response.ErrorListener { Utils.showToastWithStatus("Photo not sent, please try again.") }).start()
    }

    /**
     * The first reply to a pending conversation accepts it; the pending text goes once the server
     * agrees.
     */
    private fun acceptIfPending() {
        if (mConversation.status == ConversationStatus.PENDING) {
            mConversation.status = ConversationStatus.ACCEPTED
            ChatAPI.AcceptConversation(mConversation.id,
                    Response.Listener { adapter?.hidePendingTextMessage() },
                    Response.ErrorListener { mConversation.status = ConversationStatus.PENDING }).start()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == MediaUtils.RESULT_PICTURE_LIBRARY && resultCode == Activity.RESULT_OK && uri != null) {
            sendPhoto(uri)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // With no screen behind this one, prev_page true goes to MainActivity and false to
            // the chat list.
            if (isTaskRoot) {
                val intent = Intent(this, if (page) MainActivity::class.java else ChatListActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
