/*
 * Draws one toggleable filter chip whose size depends on its ButtonType and whose selected look is
 * kept in the model, not the view. bind first fixes the frame's layout params, then sets the
 * title, attaches a toggle listener and paints the current selection, so a recycled holder always
 * shows this model's state.
 */
package com.renronix.viewmodels

import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R

class FilterButtonViewModel(private var type: ButtonType, private var title: String) : EpoxyModelWithHolder<FilterButtonViewModel.FilterButtonViewHolder>() {

    /**
     * Selection lives on the model so it survives the holder being recycled and rebound; it starts
     * unselected.
     */
    private var selected = false

    override fun bind(unwrappedHolder: FilterButtonViewHolder) {

        // NORMAL reaches the else branch and restores the params the holder got from the layout XML.
        if (unwrappedHolder.xmlLayoutParams == null) {
            // Captured only on the holder's first bind, before FULLSCREEN or HORIZONTAL can
            // replace the params, so later binds of that holder still have the XML params to put
            // back.
            unwrappedHolder.xmlLayoutParams = unwrappedHolder.frameLayout.layoutParams
        }
        when (type) {
            FilterButtonViewModel.ButtonType.FULLSCREEN -> {
                unwrappedHolder.frameLayout.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            }
            FilterButtonViewModel.ButtonType.HORIZONTAL -> {
                unwrappedHolder.frameLayout.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            }
            else -> {
                unwrappedHolder.xmlLayoutParams?.let { unwrappedHolder.frameLayout.layoutParams = it }
            }
        }

        unwrappedHolder.buttonTitle.text = title

        // The click flips the stored flag and repaints at once, e.g. an unselected chip turns to
        // white text on the selected background.
        unwrappedHolder.buttonTitle.setOnClickListener {
            selected = !selected
            if (selected) {
                unwrappedHolder.buttonTitle.setTextColor(Color.WHITE)
                unwrappedHolder.buttonTitle.setBackgroundResource(R.drawable.background_filter_button_selected)
            } else {
                unwrappedHolder.buttonTitle.setTextColor(Color.BLACK)
                unwrappedHolder.buttonTitle.setBackgroundResource(R.drawable.background_filter_button_normal)
            }
        }

        // Repaints on every bind because a recycled holder may still show another model's colours.
        if (selected) {
            unwrappedHolder.buttonTitle.setTextColor(Color.WHITE)
            unwrappedHolder.buttonTitle.setBackgroundResource(R.drawable.background_filter_button_selected)
        } else {
            unwrappedHolder.buttonTitle.setTextColor(Color.BLACK)
            unwrappedHolder.buttonTitle.setBackgroundResource(R.drawable.background_filter_button_normal)
        }
    }

    override fun createNewHolder(): FilterButtonViewHolder {
        return FilterButtonViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_filter_button
    }

    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    enum class ButtonType {
        NORMAL, FULLSCREEN, HORIZONTAL
    }

    class FilterButtonViewHolder : NewBaseEpoxyHolder() {

        val frameLayout: FrameLayout by bind(R.id.layout_frame)

        /**
         * Null until the holder's first bind; after that it holds the params inflated from XML.
         */
        var xmlLayoutParams: ViewGroup.LayoutParams? = null

        val buttonTitle: TextView by bind(R.id.button_title)
    }
}
