package com.renronix.networking

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.renronix.Constants
import org.json.JSONObject

/**
 * Each nested class fixes the path, method and body of one chat endpoint.
 */
class ChatAPI {
    class MyProfile(listener: Response.Listener<JSONObject>,
                    errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/users/me/",
                    listener = listener, errorListener = errorListener,
                    method = Method.GET)

    /**
     * A non-empty url is used as the whole address with an empty path. Only an empty url builds
     * the conversation query.
     */
    class Messages(conversationId: String, url: String,
                   listener: Response.Listener<JSONObject>,
                   errorListener: Response.ErrorListener) :
            ApiRequest(
                    if (url.isEmpty()) Constants.CHAT_API_URL + "/messages/?conversation=" + conversationId else url, "",
                    listener = listener, errorListener = errorListener,
                    method = Method.GET)

    class AddMessage(data: HashMap<String, String>,
                     listener: Response.Listener<JSONObject>,
                     errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/messages/",
                    data = data, listener = listener, errorListener = errorListener,
                    method = Method.POST)

    /**
     * Marks one message read with a POST that carries no body.
     */
    class SetMessageAsRead(messageId: String,
                     listener: Response.Listener<JSONObject>,
                     errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/messages/$messageId/read/",
                    listener = listener, errorListener = errorListener,
                    method = Method.POST)

    /**
     * imageData must be JPEG bytes. It goes in the "content_image" part under a fixed file name.
     */
    class AddMessageWithPhoto(data: Map<String, String>, imageData: ByteArray,
                     listener: Response.Listener<JSONObject>,
                     errorListener: Response.ErrorListener) :
            APIMultipartRequest(Constants.CHAT_API_URL, "/messages/",
                    data, listener, errorListener) {

        init {
            putData("content_image", "photo.jpg", imageData, "image/jpeg")
            // Waits up to 180000 ms with no retries, so a slow upload is never resent.
            retryPolicy = DefaultRetryPolicy(3 * 60 * 1000, 0, 0f)
        }
    }

    /**
     * Looks up the conversation for one shop through a query filter, not a path id.
     */
    class Conversation(shopId: Int,
                       listener: Response.Listener<JSONObject>,
                       errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/?shop=" + shopId,
                    listener = listener, errorListener = errorListener,
                    method = Method.GET)

    class ConversationDetails(conversationId: String,
                              listener: Response.Listener<JSONObject>,
                              errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/$conversationId/",
                    listener = listener, errorListener = errorListener,
                    method = Method.GET)

    class CreateConversation(shopId: Int,
                             listener: Response.Listener<JSONObject>,
                             errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/",
                    data = object : HashMap<String, String>() {
                        init {
                            put("shop", shopId.toString())
                            put("status", "accepted")
                        }
                    },
                    listener = listener, errorListener = errorListener,
                    method = Method.POST)

    /**
     * PUT sends only the status field.
     */
    class AcceptConversation(conversationId: String,
                             listener: Response.Listener<JSONObject>,
                             errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/$conversationId/",
                    data = object : HashMap<String, String>() {
                        init {
                            put("status", "accepted")
                        }
                    },
                    listener = listener, errorListener = errorListener,
                    method = Method.PUT)

    class DeleteConversation(conversationId: String,
                             listener: Response.Listener<JSONObject>,
                             errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/$conversationId/",
                    listener = listener, errorListener = errorListener,
                    method = Method.DELETE)

    /**
     * Empty conversations are left out. The page number is passed through unchecked.
     */
    class Conversations(page: Int,
                        listener: Response.Listener<JSONObject>,
                        errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/conversations/?hide_empty=true&page=" + page,
                    listener = listener, errorListener = errorListener,
                    method = Method.GET)

    /**
     * Unlike the other endpoints, this one adds Constants.API_KEY as the "key" query parameter.
     */
    class ShopOnlineStatus(shopId: Int,
                           listener: Response.Listener<JSONObject>,
                           errorListener: Response.ErrorListener) :
            ApiRequest(Constants.CHAT_API_URL, "/shops/" + shopId + "/?key=" + Constants.API_KEY,
                    listener = listener, errorListener = errorListener,
                    method = Method.GET)
}
