/*
 * Renders one full-width list row with a title and a comma-separated phone list for a mosque,
 * hotel, market or shop, plus a call button and, for shops, a chat button. Binding sets the text,
 * wires the call button to a confirmation dialog, and for shops asks ChatAPI whether the shop is
 * online before showing the chat icon. The chat icon's view tag links each pending status request
 * to the model that started it. Tapping chat opens the shop's existing conversation or creates
 * one.
 */
package com.renronix.viewmodels

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.android.volley.Response
import com.renronix.AppApplication
import com.renronix.R
import com.renronix.models.Conversation
import com.renronix.models.Hotel
import com.renronix.models.Market
import com.renronix.models.Mosque
import com.renronix.models.Shop
import com.renronix.networking.ChatAPI
import com.renronix.screens.chat.ChatDetailsActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import org.json.JSONObject

class PhoneNumberViewModel(
    val mActivity: Activity,
    val mObject: Any,
    private val mTitle: String,
    val mDetails: String

) : EpoxyModelWithHolder<PhoneNumberViewModel.PhoneNumberViewHolder>() {

    /**
     * Set only for the four place types checked below; for any other object it stays null.
     */
    var mName: String? = null
    init {
        if ( mObject is Mosque) {
            mName = mObject.getName()
        } else if ( mObject is Hotel) {
            mName = mObject.getName()
        } else if ( mObject is Market) {
            mName = mObject.getName()
        } else if ( mObject is Shop) {
            mName = mObject.getName()
        }
    }

    /**
     * Returning the full span count makes the row fill the whole grid width.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    /**
     * Each view is looked up by id in the layout from getDefaultLayout.
     */
    class PhoneNumberViewHolder : NewBaseEpoxyHolder() {

        val titleTextView: TextView by bind(R.id.text_title)
        val detailsTextView: TextView by bind(R.id.text_details)
        val infoLayout: RelativeLayout by bind(R.id.info_layout)
        val imagePhone: ImageView by bind(R.id.image_add_phone)
        val imageChat: ImageView by bind(R.id.image_add_chat)
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_phone_number
    }

    override fun bind(holder: PhoneNumberViewHolder) {
        holder.titleTextView.text = mTitle
        holder.detailsTextView.text = mDetails

        // The dialog message and the dialed number both use the first comma-separated entry of
        // mDetails, so "0123,0456" dials "0123".
        holder.imagePhone.setOnClickListener{
            AlertDialog.Builder(mActivity)
                    .setIcon(android.R.drawable.sym_action_call)
                    .setTitle("Call "+ mName!!)
                    .setMessage(mDetails.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
                    .setPositiveButton(R.string.call) { _, _ ->
                        //Creating intent with action as CALL and data as the first phone-number
                        val intent = Intent("android.intent.action.CALL", Uri.parse("tel:"
                                + mDetails.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]))
                        // Check permission for call
                        if (ActivityCompat.checkSelfPermission(AppApplication.getContext(),
                                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            // The call starts only when CALL_PHONE is already granted; otherwise
                            // tapping Call just closes the dialog. The call is logged only for
                            // shops.
                            mActivity.startActivity(intent)
                            if (mObject is Shop) {
                                AnalyticsUtils.logShopPhoneCalled(mObject)
                            }
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()

            // The view is logged as soon as the dialog opens, whether or not a call follows.
            if (mObject is Shop) {
                AnalyticsUtils.logShopPhoneViewed(mObject)
            }
        }

        if (mObject is Shop) {
            // The chat icon stays hidden until the online check succeeds, so a recycled view never
            // shows the icon left over from an earlier row.
            holder.imageChat.visibility = View.GONE
            // The tag records which model currently owns this holder.
            holder.imageChat.tag = this
            // The reply shows the icon only if the tag still points to this model and the response
            // has "online" set to true. A reply that comes back after the view has been rebound is
            // therefore ignored. Errors leave the icon hidden.
            ChatAPI.ShopOnlineStatus(mObject.id,
                Response.Listener { response ->
                    if (holder.imageChat.tag === this && response != null && response.optBoolean("online", false)) {
                        holder.imageChat.visibility = View.VISIBLE

                        holder.imageChat.setOnClickListener{ pushStartChat(mObject) }
                    }
                },
                Response.ErrorListener {
                }
            ).start()
        } else {
            holder.imageChat.visibility = View.GONE
            // Clearing the tag makes any pending shop reply from an earlier binding fail its
            // identity check.
            holder.imageChat.tag = null
        }
    }

    /**
     * Anonymous users get a login prompt. Otherwise this opens the first existing conversation, or
     * creates a new one when total_items is 0.
     */
    internal fun pushStartChat(shop: Shop) {
        if (!UserSettings.isAnonymousUser()) {
            ChatAPI.Conversation(shop.id,
                Response.Listener { response ->
                    if (response.optInt("total_items", 0) != 0) {
                        val array = response.optJSONArray("items")
                        // If total_items is nonzero but items is missing or empty, nothing opens
                        // and no toast is shown.
                        if (array != null && 0 < array.length()) {
                            var conversation = Conversation(array.optJSONObject(0))

                            ChatDetailsActivity.open(mActivity, conversation, true)
                        }
                    } else {
                        ChatAPI.CreateConversation(shop.id,
                            Response.Listener<JSONObject> { response ->
                                var conversation = Conversation(response)

                                ChatDetailsActivity.open(mActivity, conversation, true)
                            },
                            Response.ErrorListener {
                                Utils.showToastWithStatus(mActivity, "Could not open the chat")
                            }).start()
                    }
                },
                Response.ErrorListener {
                    Utils.showToastWithStatus(mActivity, "Could not open the chat")
                }).start()

        } else {
            Utils.showLoginSnackbar(mActivity)
        }
        return
    }

    override fun createNewHolder(): PhoneNumberViewHolder {
        return PhoneNumberViewHolder()
    }
}
