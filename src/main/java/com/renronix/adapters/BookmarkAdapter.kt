/*
 * Fills each row of a list of bookmarked shops with the shop's cover, name, address and bookmark
 * time, reusing recycled rows through a ViewHolder kept in the row's tag. A tap on a row opens the
 * shop's details. The nested ViewHolder binds its views to the row it is built with, so getView
 * can fill a reused row without inflating it again.
 */
package com.renronix.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Shop
import com.renronix.screens.me.BookmarkActivity
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.DateTimeUtils
import com.renronix.viewmodels.NewBaseEpoxyHolder

/**
 * Rows of bookmarked shops. A long press offers removal on the bookmark screen only. The page
 * counters are only stored for the caller.
 */
class BookmarkAdapter(context: Context, shops: ArrayList<Shop>) :
    ArrayAdapter<Shop>(context, 0, shops) {

    var currentPage = 0
    var totalPage = 0

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)

        val convertView: View
        val viewHolder: ViewHolder
        // A null view means there is no recycled row, so one is inflated and its holder is stored
        // in the tag; a reused row gives its holder back from that tag.
        if (_convertView == null) {
            convertView =
                LayoutInflater.from(context)
                    .inflate(R.layout.item_bookmark, parent, false)

            viewHolder =
                ViewHolder(convertView)

            // Every inflated row must get its holder here, since the cast below expects it on
            // reuse.
            convertView.tag = viewHolder
        } else {
            convertView = _convertView
            viewHolder = convertView.tag as ViewHolder
        }

        item?.coverPhotoUrl?.let {
            viewHolder.shopImageView.setImageURI(Uri.parse(it))
        }

        viewHolder.shopNameTextView.text = item?.name
        viewHolder.shopAddressTextView.text = item?.formattedAddress

        val bookmarkDate =
            DateTimeUtils.formattedDateWithTime(item?.bookmarkedOn)
        viewHolder.bookmarkDateTextView.text = "Bookmarked on: $bookmarkDate"

        viewHolder.backgroundView.setOnClickListener {
            ShopDetailsActivity.open(context, item!!)
        }

        viewHolder.backgroundView.setOnLongClickListener {
            // The long press is consumed only when the context is a BookmarkActivity; elsewhere
            // the listener returns false and the press is passed on.
            val bookmarkActivity = context as? BookmarkActivity
            bookmarkActivity?.openDeleteDialog(position)
            bookmarkActivity != null
        }

        return convertView
    }

    /**
     * Holds the row's views, bound to the given row through bindView in init.
     */
    class ViewHolder(view: View) : NewBaseEpoxyHolder() {
        val shopImageView by bind<SimpleDraweeView>(R.id.image_shop)

        val shopNameTextView by bind<TextView>(R.id.text_shop_name)
        val shopAddressTextView by bind<TextView>(R.id.text_shop_address)
        val bookmarkDateTextView by bind<TextView>(R.id.text_bookmark_date)

        val backgroundView by bind<LinearLayout>(R.id.layout_shop_info)

        init {
            bindView(view)
        }
    }
}
