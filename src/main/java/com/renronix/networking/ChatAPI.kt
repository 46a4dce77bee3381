/*
 * Declares the chat service calls as request classes. Each constructor fixes the URL, the HTTP
 * method and an optional string body. It hands them, with the caller's success and error
 * listeners, to ApiRequest, or to APIMultipartRequest for the photo upload. IDs are inserted into
 * paths as given, with no encoding, so they must already be valid in a URL.
 */
package com.renronix.networking

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.renronix.Constants
import org.json.JSONObject

class ChatAPI {
    class MyProfile(listener: Response.Listener<JSONObject>,
                    errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/users/me/",
                    Method.GET, null, listener, errorListener)

    /**
     * A non-empty url is used whole, with an empty path, in place of the conversation query built
     * from conversationId.
     */
    class Messages(conversationId: String, url: String,
                   listener: Response.Listener<JSONObject>,
                   errorListener: Response.ErrorListener) :
            ApiRequest(
                    if (url.isEmpty()) Constants.CHAT_API_URL + "/messages/?conversation=" + conversationId else url, "",
                    Method.GET, null, listener, errorListener)

    class AddMessage(data: HashMap<String, String>,
                     listener: Response.Listener<JSONObject>,
                     errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/messages/",
                    Method.POST, data, listener, errorListener)

    class SetMessageAsRead(messageId: String,
                     listener: Response.Listener<JSONObject>,
                     errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/messages/$messageId/read/",
                    Method.POST, null, listener, errorListener)

    class AddMessageWithPhoto(data: Map<String, String>, imageData: ByteArray,
                     listener: Response.Listener<JSONObject>,
                     errorListener: Response.ErrorListener) :
            APIMultipartRequest(Constants.CHAT_API_URL, "/messages/",
                    data, listener, errorListener) {

        // Adds the image bytes under content_image as photo.jpg with JPEG type. It then sets a
        // 180000 ms timeout with no retries and no backoff, so a timed-out upload is not sent a
        // second time.
        init {
            putData("content_image", "photo.jpg", imageData, "image/jpeg")
            retryPolicy = DefaultRetryPolicy(3 * 60 * 1000, 0, 0f)
        }
    }

    /**
     * The shop goes in as a query parameter, so this GET filters conversations by shop rather than
     * fetching one by ID.
     */
    class Conversation(shopId: Int,
                       listener: Response.Listener<JSONObject>,
                       errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/?shop=" + shopId,
                    Method.GET, null, listener, errorListener)

    class ConversationDetails(conversationId: String,
                              listener: Response.Listener<JSONObject>,
                              errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/$conversationId/",
                    Method.GET, null, listener, errorListener)

    class CreateConversation(shopId: Int,
                             listener: Response.Listener<JSONObject>,
                             errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/", Method.POST,
                    object : HashMap<String, String>() {
                        /**
                         * An anonymous HashMap subclass fills the body in its init block; shopId
                         * becomes a string because the body holds only strings.
                         */
                        init {
                            put("shop", shopId.toString())
                            put("status", "accepted")
                        }
                    },
                    listener, errorListener)

    class AcceptConversation(conversationId: String,
                             listener: Response.Listener<JSONObject>,
                             errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/$conversationId/", Method.PUT,
                    object : HashMap<String, String>() {
                        // The PUT body carries only status, set to accepted.
                        init {
                            put("status", "accepted")
                        }
                    },
                    listener, errorListener)

    class DeleteConversation(conversationId: String,
                             listener: Response.Listener<JSONObject>,
                             errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/$conversationId/",
                    Method.DELETE, null, listener, errorListener)

    /**
     * hide_empty=true is always sent; page is inserted unchecked, so the caller chooses its range.
     */
    class Conversations(page: Int,
                        listener: Response.Listener<JSONObject>,
                        errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/?hide_empty=true&page=" + page,
                    Method.GET, null, listener, errorListener)

    /**
     * Unlike the other calls, this one also sends Constants.API_KEY as a key query parameter.
     */
    class ShopOnlineStatus(shopId: Int,
                           listener: Response.Listener<JSONObject>,
                           errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/shops/" + shopId + "/?key=" + Constants.API_KEY,
                    Method.GET, null, listener, errorListener)
}
