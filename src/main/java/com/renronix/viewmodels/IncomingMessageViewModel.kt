/*
 * Shows one received chat message as a full-width list row: the trimmed text, its posting time,
 * and the sender's thumbnail with a letter image as placeholder. Epoxy creates the holder from the
 * layout given by getDefaultLayout, then calls bind, which fills the views from the Chat passed to
 * the constructor. A long press on the row copies the trimmed text to the clipboard and shows a
 * toast.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Chat
import com.renronix.utils.ImageUtils
import com.renronix.utils.Utils
import java.text.SimpleDateFormat
import java.util.Date

class IncomingMessageViewModel(private val activity: Activity, private val message: Chat) : EpoxyModelWithHolder<IncomingMessageViewModel.IncomingMessageViewHolder>() {
    /**
     * 12-hour clock with an AM/PM marker, so 14:05 shows as 02:05 PM.
     */
    private val timeFormat = SimpleDateFormat("hh:mm a")

    /**
     * Returning the full span count makes the row fill a whole line in a grid.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    override fun createNewHolder(): IncomingMessageViewHolder {
        return IncomingMessageViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_incoming_message
    }

    override fun bind(holder: IncomingMessageViewHolder) {
        // Strips leading and trailing characters with codes up to the space, control characters
        // included.
        holder.message.text = message.commentText.trim { it <= ' ' }
        holder.time.text = timeFormat.format(message.postedDate)
        val name = message.user.displayName
        holder.userImage.setImageURI(message.user.profilePhotoThumbnail)
        // The letter image built from the display name is shown until the thumbnail loads.
        holder.userImage.hierarchy.setPlaceholderImage(ImageUtils.createLetterImage(activity, name))

        holder.background.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val clip = ClipData.newPlainText("Text Label", message.commentText.trim { it <= ' ' })
                clipboard!!.setPrimaryClip(clip)
                Utils.showToastWithStatus("Message copied!")
                // Returning false reports the long click as not consumed.
                return false
            }
        })
    }

    class IncomingMessageViewHolder : NewBaseEpoxyHolder() {
        val background: LinearLayout by bind(R.id.background)
        val userImage: SimpleDraweeView by bind(R.id.image_user)
        val message: TextView by bind(R.id.message)
        val time: TextView by bind(R.id.time)
    }

    /**
     * Gives callers the unformatted posting Date rather than the displayed text.
     */
    fun getRawDate(): Date {
        return message.postedDate
    }
}
