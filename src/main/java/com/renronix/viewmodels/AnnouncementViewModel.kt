/*
 * Draws an announcement card with a title and description. Both texts are always drawn white on a
 * background colour chosen from the Style value. The context resolves each colour resource when
 * bind runs. Unlike the other row models here, it leaves the span size at Epoxy's default.
 */
package com.renronix.viewmodels

import android.content.Context
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R

class AnnouncementViewModel(
  private var context: Context,
  private var title: String,
  private var description: String,
  private var style: Style = Style.BLUE
) : EpoxyModelWithHolder<AnnouncementViewModel.ViewHolder>() {

  enum class Style {
    BLUE, RED, GREEN, YELLOW
  }

  override fun bind(unwrappedHolder: AnnouncementViewModel.ViewHolder) {
    unwrappedHolder.titleTextView.text = title
    unwrappedHolder.descriptionTextView.text = description

    unwrappedHolder.titleTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
    unwrappedHolder.descriptionTextView.setTextColor(ContextCompat.getColor(context, R.color.white))

    // Each style maps to exactly one colour resource; for example, RED selects red_500 and YELLOW
    // selects the darker yellow_800.
    val backgroundColor = when (style) {
      Style.BLUE -> R.color.blue_500
      Style.RED -> R.color.red_500
      Style.GREEN -> R.color.green_500
      Style.YELLOW -> R.color.yellow_800
    }
    // The resource id is resolved to a colour through ContextCompat before it is applied, since
    // setCardBackgroundColor takes a colour value rather than a resource id.
    unwrappedHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, backgroundColor))
  }

  override fun getDefaultLayout(): Int {
    return R.layout.viewmodel_announcement
  }

  override fun createNewHolder(): AnnouncementViewModel.ViewHolder = ViewHolder()

  class ViewHolder : NewBaseEpoxyHolder() {
    val cardView: CardView by bind(R.id.card_view)

    val titleTextView: TextView by bind(R.id.text_title)

    val descriptionTextView: TextView by bind(R.id.text_description)
  }
}
