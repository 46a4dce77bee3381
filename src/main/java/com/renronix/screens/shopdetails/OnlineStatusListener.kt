/*
 * Handles the shop's online-status response. If it is online, this shows the start-chat row and
 * its separator and wires a click to ShopDetailsActivity.pushStartChat.
 */
package com.renronix.screens.shopdetails

import android.view.View
import android.widget.RelativeLayout
import com.android.volley.Response
import com.renronix.R
import org.json.JSONObject

internal class OnlineStatusListener(private val activity: ShopDetailsActivity) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {
        if (response == null) return

        // A missing or non-boolean "online" counts as offline. When offline, nothing is hidden, so
        // the views keep their layout visibility.
        val online = response.optBoolean("online", false)
        if (online) {

            activity.findViewById<View>(R.id.startChatSeparator).visibility = View.VISIBLE
            val onlineLayout = activity.findViewById<RelativeLayout>(R.id.startChatLayout)
            onlineLayout.visibility = View.VISIBLE

            activity.findViewById<RelativeLayout>(R.id.startChatLayout).setOnClickListener {
                activity.pushStartChat()
            }
        }
    }
}
