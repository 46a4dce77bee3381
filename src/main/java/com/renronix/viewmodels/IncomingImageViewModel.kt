/*
 * Renders an incoming chat message that carries a photo: the sender's avatar, the photo loaded
 * from a URL, the posting time and, when present, a text comment. Each bind sets or clears the
 * comment view and its copy listener, since Epoxy may reuse a holder for a different message. The
 * model fills a full row of the grid and exposes the posting date through getRawDate.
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
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView
import com.renronix.R
import com.renronix.models.Chat
import com.renronix.utils.ImageUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils
import com.renronix.widgets.photoviewer.PhotoViewerActivity
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date

class IncomingImageViewModel(
		private val activity: Activity,
		private val message: Chat,
		private val photoUrl: String)
	: EpoxyModelWithHolder<IncomingImageViewModel.IncomingImageViewHolder>() {

	/**
	 * Uses a 12-hour clock with an AM/PM marker, so a message posted at 14:05 shows as 02:05 PM.
	 */
	private val timeFormat = SimpleDateFormat("hh:mm a")

	override fun bind(holder: IncomingImageViewHolder) {
		//region Display user Info
		val user = message.user
		val nameString = user.displayName

		holder.userImage.setImageURI(user.profilePhotoUrl)
		// An image built from the display name serves as the placeholder until the profile photo
		// loads, or when there is none.
		holder.userImage.hierarchy.setPlaceholderImage(ImageUtils.createLetterImage(activity, nameString))

		Picasso.get()
				.load(photoUrl)
				.into(holder.image)
		//endregion

		//region Time for Message
		holder.time.text = timeFormat.format(message.postedDate)
		//endregion

		//region Open photo viewer activity on image click
		holder.image.setOnClickListener {
			// The viewer receives the message's photo object rather than the photoUrl used for the
			// thumbnail.
			PhotoViewerActivity.openPagerActivity(activity, message.photo, false)
		}
		//endregion

		when {
			StringUtils.isValid(message.commentText) -> {
				//region Shows comment
				holder.message.visibility = View.VISIBLE
				holder.message.text = message.commentText
				//endregion

				//region Copies any comments on long click
				holder.background.setOnLongClickListener {
					val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
					val clip = ClipData.newPlainText("Text Label", message.commentText.trim { it <= ' ' })
					clipboard!!.primaryClip = clip
					Utils.showToastWithStatus("Message copied!")
					// Returning false leaves the long click unconsumed, so the view's default
					// long-click handling still runs.
					false
				}
				//endregion
			}
			else -> {
				holder.message.visibility = View.GONE
				// Removes any copy listener kept from an earlier binding, so a message with no
				// comment cannot copy another message's text.
				holder.background.setOnLongClickListener(null)
			}
		}
	}

	override fun getDefaultLayout(): Int {
		return R.layout.viewmodel_incoming_image
	}

	override fun createNewHolder(): IncomingImageViewHolder {
		return IncomingImageViewHolder()
	}

	/**
	 * Returning the total span count makes each message take a whole row of the grid.
	 */
	override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
		return totalSpanCount
	}

	fun getRawDate(): Date {
		return message.postedDate
	}

	class IncomingImageViewHolder : NewBaseEpoxyHolder() {
		val background: LinearLayout by bind(R.id.background)
		val userImage: SimpleDraweeView by bind(R.id.image_user)
		val image: PorterShapeImageView by bind(R.id.image)
		val message: TextView by bind(R.id.message)
		val time: TextView by bind(R.id.time)
	}
}
