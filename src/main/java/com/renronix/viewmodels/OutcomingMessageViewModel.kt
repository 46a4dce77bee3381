/*
 * Renders an outgoing text message as a full-width Epoxy row that shows the trimmed text and the
 * 12-hour posted time. A long press on the background copies the same trimmed text to the
 * clipboard and shows a toast. rawDate exposes the posted date to callers.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.models.Chat
import com.renronix.utils.Utils
import java.text.SimpleDateFormat
import java.util.Date

class OutcomingMessageViewModel(
  private val activity: Activity,
  private val message: Chat
) : EpoxyModelWithHolder<OutcomingMessageViewModel.OutcomingMessageViewHolder>() {
  private val timeFormat = SimpleDateFormat("hh:mm a")

  val rawDate: Date
    get() = message.postedDate

  override fun getDefaultLayout(): Int {
    return R.layout.viewmodel_outcoming_message
  }

  override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
    return totalSpanCount
  }

  override fun bind(holder: OutcomingMessageViewHolder) {
    // The trim drops leading and trailing whitespace and control characters (code at or below a
    // space), so "  hi\n" shows as "hi".
    holder.message.text = message.commentText.trim { it <= ' ' }
    holder.time.text = timeFormat.format(message.postedDate)
    holder.background.setOnLongClickListener { v ->
      val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
      val clip = ClipData.newPlainText("Text Label", message.commentText.trim { it <= ' ' })
      clipboard!!.setPrimaryClip(clip)
      Utils.showToastWithStatus("Message copied!")
      // Returning false means the long click is not marked as consumed.
      false
    }
  }

  override fun createNewHolder(): OutcomingMessageViewHolder {
    return OutcomingMessageViewHolder()
  }

  class OutcomingMessageViewHolder : NewBaseEpoxyHolder() {
    val message: TextView by bind(R.id.message)
    val time: TextView by bind(R.id.time)
    val background: LinearLayout by bind(R.id.background)
  }
}
