/*
 * Renders an outgoing chat image as a full-width Epoxy row. Picasso loads photoUrl into the image,
 * the posted time is shown, and a tap opens the photo viewer for the message's photo. When the
 * comment text is valid it is shown, and a long press copies it to the clipboard. Otherwise the
 * text is hidden and the long-press listener is removed.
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
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView
import com.renronix.R
import com.renronix.models.Chat
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils
import com.renronix.widgets.photoviewer.PhotoViewerActivity
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date

class OutcomingImageViewModel(
  private val activity: Activity,
  private val message: Chat, private val photoUrl: String
) : EpoxyModelWithHolder<OutcomingImageViewModel.OutcomingImageViewHolder>() {
  /**
   * The "hh:mm a" pattern gives 12-hour time in the default locale, so 14:05 becomes "02:05 PM".
   */
  private val timeFormat = SimpleDateFormat("hh:mm a")

  val rawDate: Date
    get() = message.postedDate

  override fun getDefaultLayout(): Int {
    return R.layout.viewmodel_outcoming_image
  }

  /**
   * Returning the total span count makes the row take the full grid width.
   */
  override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
    return totalSpanCount
  }

  override fun bind(holder: OutcomingImageViewHolder) {
    Picasso.get()
      .load(photoUrl)
      .into(holder.image)
    holder.time.text = timeFormat.format(message.postedDate)
    holder.image.setOnClickListener { view ->
      PhotoViewerActivity
        .openPagerActivity(activity, message.photo, false)
    }
    // Both branches set visibility and the listener, because a recycled holder may still hold
    // state from an earlier model.
    if (StringUtils.isValid(message.commentText)) {
      holder.message.visibility = View.VISIBLE
      holder.message.text = message.commentText
      holder.background.setOnLongClickListener { v ->
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText("Text Label", message.commentText.trim { it <= ' ' })
        clipboard!!.setPrimaryClip(clip)
        Utils.showToastWithStatus("Message copied!")
        // Returning false leaves the long click unconsumed.
        false
      }
    } else {
      holder.message.visibility = View.GONE
      holder.background.setOnLongClickListener(null)
    }
  }

  override fun createNewHolder(): OutcomingImageViewHolder {
    return OutcomingImageViewHolder()
  }

  class OutcomingImageViewHolder : NewBaseEpoxyHolder() {
    val image: PorterShapeImageView by bind(R.id.image)
    val time: TextView by bind(R.id.time)
    val background: LinearLayout by bind(R.id.background)
    val message: TextView by bind(R.id.message)
  }
}
