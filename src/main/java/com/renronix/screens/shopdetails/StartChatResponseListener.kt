/*
 * Opens a chat with the shop from the answer to a conversation lookup. If the lookup lists items,
 * the first one is opened. Otherwise a new conversation is created for the shop and opened when
 * that request succeeds.
 */
package com.renronix.screens.shopdetails

import com.android.volley.Response
import com.renronix.models.Conversation
import com.renronix.networking.ChatAPI
import com.renronix.screens.chat.ChatDetailsActivity
import org.json.JSONObject

internal class StartChatResponseListener(private val activity: ShopDetailsActivity) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        // A nonzero "total_items" means a conversation already exists. Zero or a missing field
        // creates a new one instead.
        if (response.optInt("total_items", 0) != 0) {

            // A missing "items" array ends the handler, and an empty one opens nothing.
            val data = response.optJSONArray("items") ?: return
            if (data.length() > 0) {

                val dataObject = data.optJSONObject(0)
                val conversation = Conversation(dataObject)

                ChatDetailsActivity.open(activity, conversation, true)
            }
        } else {
            val id = activity.mShop.id

            val mListener = Response.Listener<JSONObject> { response ->
                val conversation = Conversation(response)
                ChatDetailsActivity.open(activity, conversation, true)
            }

            // The reply to the create request is parsed as one conversation. A failure shows the
            // retry toast from ChatStartErrorListener.
            val requester = ChatAPI.CreateConversation(id, mListener, ChatStartErrorListener)
            requester.start()
        }
    }
}
