/*
 * Shows the user's chat conversations as a paged list and keeps it current. onCreate sets up the
 * list with scroll paging and swipe-to-delete, loads page 1 and opens a conversation passed in by
 * open. On API 24 and up it also joins a WAMP session that subscribes to a per-user topic. All
 * loading goes through fetchConversations: pull-to-refresh, WAMP events and EventBus
 * MessageReceived events reload page 1, and scrolling near the end loads the next page. isLoading,
 * hasNextPage and currentPage are shared across these paths, and onDestroy undoes the EventBus
 * registration, subscription and session.
 */
package com.renronix.screens.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.android.volley.VolleyError
import com.renronix.Constants
import com.renronix.R
import com.renronix.adapters.ChatAdapter
import com.renronix.events.SubmissionEvents
import com.renronix.models.Conversation
import com.renronix.networking.ChatAPI
import com.renronix.utils.UserSettings
import com.renronix.widgets.SwipeToDeleteCallback
import io.crossbar.autobahn.wamp.Client
import io.crossbar.autobahn.wamp.Session
import io.crossbar.autobahn.wamp.interfaces.TriConsumer
import io.crossbar.autobahn.wamp.types.EventDetails
import io.crossbar.autobahn.wamp.types.SessionDetails
import io.crossbar.autobahn.wamp.types.Subscription
import java.util.concurrent.CompletableFuture
import kotlinx.android.synthetic.main.activity_chat_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import timber.log.Timber

@Suppress("UNREACHABLE_CODE")
class ChatListActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener{
    /**
     * Set to true when any fetch starts and back to false only when the response or error for the
     * current page arrives; scroll paging and onRefresh start no new request while it is true.
     */
    private var isLoading: Boolean = false
    /**
     * Taken from "has_next_page" in the last accepted response, defaulting to false, so scrolling
     * asks for more only after the server says more exists.
     */
    private var hasNextPage: Boolean = false
    private var currentPage: Int = 0
    private var adapter: ChatAdapter?=null
    private var itemTouchHelper: ItemTouchHelper?=null
    /**
     * Assigned only on API 24 and up; null below that, so onDestroy skips the unsubscribe and
     * leave steps.
     */
    private var session: Session? = null
    private var subscription: Subscription? = null

    companion object {
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, ChatListActivity::class.java))
        }
        /**
         * The conversation travels as a string extra that onCreate decodes and forwards to
         * ChatDetailsActivity, so the list opens underneath the details screen.
         */
        fun open(activity: Activity, conversation: Conversation) {
            val intent = Intent(activity, ChatListActivity::class.java)
            intent.putExtra("obj_conversation", Conversation.toString(conversation))
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)
        // Needed for onEventMainThread to receive events; onDestroy unregisters it.
        EventBus.getDefault().register(this)
        // Back Navigation
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title="Chat"
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Initialize recyclerview
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        adapter = ChatAdapter(this)
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                    val totalItemCount = layoutManager.itemCount
                    val visibleChildCount = layoutManager.childCount
                    if (hasNextPage) {
                        // Example: with 20 items loaded, 6 rows on screen and row 14 first
                        // visible, 14 >= 20 - 6 holds, so page currentPage + 1 is requested.
                        if ((firstVisiblePosition) >= totalItemCount - visibleChildCount) {
                            if (!isLoading) {
                                fetchConversations(currentPage + 1)
                                adapter?.addSpinner()
                            }
                        }
                    }
                }
            }
        })

        val swipeHandler = object : SwipeToDeleteCallback(this@ChatListActivity) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Captured at swipe time so both dialog buttons act on the row that was swiped,
                // even after the dialog has waited.
                val adapterPosition = viewHolder.adapterPosition
                val builder = AlertDialog.Builder(this@ChatListActivity)
                builder.setCancelable(false)
                builder.setMessage("Are you sure to remove this conversation?")
                builder.setPositiveButton("REMOVE") { _, _ ->

                    adapter?.removeConversation(adapterPosition)

                }.setNegativeButton("CANCEL") { _, _ ->
                    adapter?.apply {
                        // Rebinds the rows from the swiped position to the end, so the swiped row
                        // is redrawn instead of staying swiped out.
                        adapter?.notifyItemRangeChanged(adapterPosition, adapter!!.itemCount)
                    }
                }
                        .show()

            }
        }
        // fetchConversations later reattaches or detaches this helper depending on whether the
        // response had any items.
        itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper?.attachToRecyclerView(recyclerView)

        // Fetch Conversations
        fetchConversations(1)
        // Check for conversation
        val conversationJson = intent.getStringExtra("obj_conversation")
        // Present only when the activity was started through the two-argument open.
        if (conversationJson != null) {
            val conversation = Conversation.toObject(conversationJson)
            if (conversation != null) {
                ChatDetailsActivity.open(this, conversation, false)
            }
        }

        // The subscribe result is a CompletableFuture, which Android provides only from API 24, so
        // the live updates are skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val session = Session()
            this.session = session

            // add an onJoin listener on the WAMP session
            session.addOnJoinListener { s: Session, details ->
                // subscribe to topic
                subscribeTopic(s, details)
            }
            // connect starts the session; the join listener above runs once the realm is joined
            // and makes the subscription.
            val client = Client(session, Constants.CHAT_CROSSBAR_URL, Constants.CHAT_CROSSBAR_REALM)
            client.connect()
        }

    }

    /**
     * Subscribes to "new_message:" plus the current user id, and sends each event to onEvent.
     */
    private fun subscribeTopic(session: Session, details: SessionDetails) {
        val future: CompletableFuture<Subscription> = session.subscribe("new_message:"+UserSettings.getUserId(),
                object : TriConsumer<List<Any>, Map<String, Any>, EventDetails> {
                    override fun accept(args: List<Any>, kwargs: Map<String, Any>, details: EventDetails) {
                        onEvent(args,kwargs,details)
                    }
                }
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            future.whenComplete { subscription: Subscription?, throwable: Throwable? ->
                if (throwable == null) {
                    if (subscription != null) {
                        Timber.d("Subscribed to topic " + subscription.topic)
                    }
                    // The subscription is stored only after a successful subscribe, so onDestroy
                    // unsubscribes only when both are set.
                    this.subscription = subscription
                } else {
                    throwable.printStackTrace()
                }
            }
        }
    }

    /**
     * Ignores the payload and reloads page 1, so the list order and previews come from the server.
     */
    private fun onEvent(args: List<Any>, kwargs: Map<String, Any>, details: EventDetails) {
        fetchConversations(1)
    }


    /**
     * The toolbar up arrow closes the activity and consumes the click; other items go to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * While a fetch is running, the refresh spinner stays on until that fetch finishes, because
     * both the response and error paths turn it off.
     */
    override fun onRefresh() {
        if (!isLoading) fetchConversations(1)
    }

    /**
     * Unsubscribes before leaving, because the subscription belongs to the open session.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        if (session != null && subscription != null) {
            session!!.unsubscribe(subscription)
        }
        if (session?.isConnected == true) {
            session!!.leave()
        }
        super.onDestroy()
    }

    /**
     * Any page number can be passed; a response whose page no longer matches currentPage is
     * dropped, so a newer reload always takes over from an older request.
     */
    private fun fetchConversations(page: Int) {
        // currentPage holds the most recently requested page; responses for any other page are
        // stale and ignored.
        currentPage = page
        isLoading = true
        ChatAPI.Conversations(currentPage,
                Response.Listener { response: JSONObject ->
                    if (page != currentPage) return@Listener
                    // Page 1 replaces the list, while later pages append to it.
                    if (currentPage == 1) adapter?.clearAll()
                    val totalItems = response.optInt("total_items", 0)
                    hasNextPage = response.optBoolean("has_next_page", false)
                    // When total_items is missing or 0, the no-data view is shown and swipe is
                    // detached, so the empty state cannot be swiped away.
                    if (totalItems != 0) {
                        //Data is available
                        val items = response.optJSONArray("items")
                        if (items != null && items.length() > 0) {
                            for (i in 0 until items.length()) {
                                val item = Conversation(items.optJSONObject(i))
                                adapter?.addConversation(item)
                            }
                        }
                        itemTouchHelper?.attachToRecyclerView(recyclerView)
                    } else {
                        adapter?.showNoDataView()
                        itemTouchHelper?.attachToRecyclerView(null)
                    }
                    isLoading = false
                    swipeRefreshLayout.isRefreshing = false

                },
                Response.ErrorListener { error: VolleyError? ->
                    if (page != currentPage) return@ErrorListener
                    // Moves back one page so the next scroll retries the failed page. Example: if
                    // page 3 fails, currentPage becomes 2 and the next attempt asks for 3 again; a
                    // failed page 1 stays at 1.
                    currentPage = maxOf(page - 1, 1)
                    isLoading = false
                    swipeRefreshLayout.isRefreshing = false
                }
        ).start()
    }

    /**
     * Reloads page 1 whenever a MessageReceived event is posted to the default EventBus.
     */
    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.MessageReceived) {
        Timber.d("Message Received")
        fetchConversations(1)
    }
}
