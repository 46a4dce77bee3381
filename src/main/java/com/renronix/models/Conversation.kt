/*
 * Parses a chat conversation from JSON. A Shop and a single Chat are built only when the "shop"
 * and "latest_message" objects are present.
 */
package com.renronix.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class Conversation(json: JSONObject) {

    var id : String
    var status : String
    var unreadCount : Int = 0
    var shop : Shop? = null
    private var popupDone : Boolean = false
    var chat : Chat? = null

    init {
        id = json.optString("id")
        status = json.optString("status")
        // A missing unread_count gives 0, while a missing popup_done counts as true.
        unreadCount = json.optInt("unread_count", 0)
        popupDone = json.optBoolean("popup_done", true)

        val shopObject = json.optJSONObject("shop")
        if (shopObject != null)
        {
            shop = Shop(shopObject)
        }

        //although the name ini latest message, but actually it containing only one message
        val messageObject = json.optJSONObject("latest_message")
        if (messageObject != null)
        {
            chat = Chat(messageObject)
        }

    }

    companion object {
        fun toString(conversation: Conversation): String {
            return Gson().toJson(conversation)
        }

        /**
         * Gson builds the object reflectively, so the init block above does not run, and the
         * fields come straight from a string made by toString.
         */
        fun toObject(data: String): Conversation {
            return Gson().fromJson(data, object : TypeToken<Conversation>() {}.type)
        }
    }
}
