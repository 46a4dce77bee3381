package com.renronix.viewmodels

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Conversation
import com.renronix.screens.chat.ChatDetailsActivity
import com.renronix.utils.StringUtils
import java.text.SimpleDateFormat

class ChatViewModel(val activity: Activity, var conversation: Conversation) : EpoxyModelWithHolder<ChatViewModel.ViewHolder>() {

    /**
     * 12-hour clock with AM/PM marker. For example, 14:05 is shown as "02:05 PM".
     */
    private val timeFormat = SimpleDateFormat("hh:mm a")

    override fun getDefaultLayout(): Int {
        return R.layout.item_chat
    }

    override fun createNewHolder(): ViewHolder {
        return ViewHolder()
    }

    override fun bind(holder: ViewHolder) {
        conversation.shop?.let {
            holder.shopImageView.setImageURI(Uri.parse(it.coverPhotoUrl), null)
            holder.shopName.text = it.name

        }

        // Set before the chat check so an image message with no valid text can be shown as "Photo"
        // instead.
        holder.chatMessage.text = conversation.chat?.commentText
        conversation.chat?.let {
            holder.chatTime.text = timeFormat.format(it.postedDate)
            if (it.type == "image" && !StringUtils.isValid(it.commentText)) {
                holder.chatMessage.text = "Photo"
            }
        }

        if (conversation.unreadCount == 0) {
            holder.chatCount.visibility = View.GONE
        } else {
            holder.chatCount.visibility = View.VISIBLE
            // Counts above 99 are shown as "99" to keep the badge short.
            if (conversation.unreadCount > 99) {
                holder.chatCount.text = "99"
            } else {
                holder.chatCount.text = conversation.unreadCount.toString()
            }
        }

        holder.background.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                ChatDetailsActivity.open(activity, conversation, false)
                // Hides the unread badge one second after opening the conversation, so it
                // disappears while the details screen starts.
                Handler().postDelayed({
                    holder.chatCount.visibility = View.GONE

                }, 1000)
            }

        })
    }

    inner class ViewHolder() : NewBaseEpoxyHolder() {
        val background: LinearLayout by bind(R.id.layout_background)
        val shopImageView: SimpleDraweeView by bind(R.id.image_shop)
        val shopName: TextView by bind(R.id.text_shop_name)
        val chatTime: TextView by bind(R.id.text_chat_time)
        val chatMessage: TextView by bind(R.id.text_chat_message)
        val chatCount: TextView by bind(R.id.text_chat_count)
    }
}
