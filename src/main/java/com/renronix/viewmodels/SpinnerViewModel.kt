/*
 * Epoxy list item that shows a loading spinner whose frame is sized according to a SpinnerType
 * chosen when the model is built. The model always takes the full row of a grid. When bound, it
 * gives the frame new layout params for every type except NORMAL.
 */
package com.renronix.viewmodels

import android.widget.FrameLayout
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R

class SpinnerViewModel(private val type: SpinnerType = SpinnerType.NORMAL) : EpoxyModelWithHolder<SpinnerViewModel.SpinnerViewHolder>() {

    override fun createNewHolder(): SpinnerViewHolder {
        return SpinnerViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_spinner
    }

    /**
     * Returning totalSpanCount makes the spinner fill a whole grid row wherever it sits, e.g. all
     * 3 spans in a 3-column grid.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    override fun bind(holder: SpinnerViewHolder) {
        // FULLSCREEN fills both axes, HORIZONTAL wraps its width and fills its height, and ROW
        // fills its width and wraps its height; NORMAL sets nothing, so the frame keeps whatever
        // params it already has.
        when (type) {
            SpinnerType.FULLSCREEN -> holder.frameLayout.setLayoutParams(
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            SpinnerType.HORIZONTAL -> holder.frameLayout.setLayoutParams(
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT))
            SpinnerType.ROW -> holder.frameLayout.setLayoutParams(
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            else -> {
            }
        }
    }

    enum class SpinnerType {
        NORMAL, FULLSCREEN, HORIZONTAL, ROW
    }

    class SpinnerViewHolder : NewBaseEpoxyHolder() {
        val frameLayout by bind<FrameLayout>(R.id.layout_frame)
    }
}
