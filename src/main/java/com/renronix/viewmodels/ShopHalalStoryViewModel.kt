/*
 * Shows a shop's halal story. The header title and optional photo come straight from the shop
 * object, and the markdown body is fetched over the network each time the row is bound. bind
 * styles and fills the header, attaches a stylesheet to the markdown view, and then starts a
 * request keyed by the shop id. The request's success callback parses the response and loads its
 * markdown into the same holder.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.graphics.Typeface
import android.net.Uri
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import br.tiagohm.markdownview.MarkdownView
import br.tiagohm.markdownview.css.styles.Github
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.models.HalalStory
import com.renronix.models.Shop
import com.renronix.networking.ShopAPI

class ShopHalalStoryViewModel(private val activity: Activity, private val shop: Shop) : EpoxyModelWithHolder<ShopHalalStoryViewModel.ShopHalalStoryViewHolder>() {

    override fun bind(holder: ShopHalalStoryViewHolder) {
        // Header font, title and image.
        val font = Typeface.createFromAsset(activity.assets, "fonts/amatic-sc.bold.ttf")
        // The bold display font is read from the app's assets and applied only to the header
        // title.
        holder.headerTitle.typeface = font

        holder.headerTitle.text = shop.halalStory.title
        // The image is set only when the story has a photo. Otherwise it keeps whatever the layout
        // or an earlier bind of this recycled holder put there.
        shop.halalStory.photo?.let { holder.headerImage.setImageURI( Uri.parse(it.url) ) }

        // Load MD
        holder.markdownView.addStyleSheet(Github())
        // The shop id is sent as text. The first lambda wraps the response in HalalStory and loads
        // its markdown, and it skips loading entirely when the markdown is null.
        val getHalalStoryRequest = ShopAPI.HalalStory(shop.id.toString(), { response ->
            val halalStory = HalalStory(response)
            halalStory.markdown?.let {
                holder.markdownView.loadMarkdown(it)
            }
        }) {

        }
        // Starts the request built above. Its callback writes into the holder captured by this
        // bind whenever the response arrives.
        getHalalStoryRequest.start()
    }

    override fun createNewHolder(): ShopHalalStoryViewHolder = ShopHalalStoryViewHolder()

    override fun getDefaultLayout(): Int = R.layout.viewmodel_shop_halal_story

    enum class Size {
        SMALL,
        DEFAULT,
        MEDIUM
    }

    class ShopHalalStoryViewHolder() : NewBaseEpoxyHolder() {
        val markdownView by bind<MarkdownView>(R.id.markdown_view)
        val headerLayout by bind<RelativeLayout>(R.id.header_layout)
        val headerImage by bind<ImageView>(R.id.header_image)
        val headerTitle by bind<TextView>(R.id.header_title)
    }

    /**
     * Full span count, so the story occupies a whole grid row.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }
}
