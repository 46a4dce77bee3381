/*
 * Renders one numbered mosque row in an Epoxy list. Epoxy inflates list_item_mosque through
 * getDefaultLayout, then bind fills the holder's views from the Mosque and the index. A tap sets
 * the finish state in UserSettings to false before opening MosqueDetailsActivity.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Mosque
import com.renronix.screens.MosqueDetailsActivity
import com.renronix.utils.ImageUtils
import com.renronix.utils.UserSettings

class MosqueSearchViewModel(private val activity: Activity, private val mosque: Mosque, private val index: Int) :
  EpoxyModelWithHolder<MosqueSearchViewModel.ViewHolder>() {

  override fun bind(holder: ViewHolder) {
    ImageUtils.setDraweeImage(holder.mImageView, mosque.coverPhotoUrl, 80)
    // The index is shown exactly as given, with no offset: index 3 and the name "Al Noor" give "3.
    // Al Noor". The caller therefore decides whether numbering starts at 0 or 1.
    holder.mName.text = "$index. ${mosque.name}"
    holder.mDetail.text = mosque.formattedAddress
    holder.mView.setOnClickListener {
      UserSettings.setFinishState(false)
      MosqueDetailsActivity.open(activity, mosque)
    }
  }

  override fun createNewHolder(): ViewHolder {
    return ViewHolder()
  }

  override fun getDefaultLayout(): Int {
    return R.layout.list_item_mosque
  }

  class ViewHolder : NewBaseEpoxyHolder() {
    val mView: LinearLayout by bind(R.id.view)
    val mImageView: SimpleDraweeView by bind(R.id.image)
    val mName: TextView by bind(R.id.name)
    val mEmpty: TextView by bind(R.id.empty)
    val mDetail: TextView by bind(R.id.detail)
  }
}
