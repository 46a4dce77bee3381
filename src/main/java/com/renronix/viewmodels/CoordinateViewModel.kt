/*
 * Shows a coordinate string with a button that copies the location's latitude and longitude to the
 * system clipboard and then confirms with a toast. The displayed text and the copied text come
 * from separate constructor values, so they agree only when the caller passes matching ones.
 */
package com.renronix.viewmodels

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.location.Location
import android.widget.Button
import android.widget.TextView

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.AppApplication
import com.renronix.R
import com.renronix.utils.Utils

class CoordinateViewModel(private val coordinate: String, private val location: Location) :
    EpoxyModelWithHolder<CoordinateViewModel.CoordinateViewHolder>() {

    override fun bind(_holder: CoordinateViewHolder) {
        _holder.apply {
            coordinateTextView.text = coordinate
            coordinateButton.setOnClickListener {
                val clipboard = AppApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // For latitude 1.5 and longitude 2.25, the clip text is "1.5, 2.25". "Text Label"
                // is only the clip's description, not its content.
                val clip = ClipData.newPlainText("Text Label", location.latitude.toString() + ", " + location.longitude)
                clipboard.primaryClip = clip
                Utils.showToastWithStatus("Coordinate copied!")
            }
        }

    }

    /**
     * Spans the full row so that the coordinate and its button sit alone on one line.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int) = totalSpanCount

    override fun getDefaultLayout() = R.layout.viewmodel_coordinate

    override fun createNewHolder() = CoordinateViewHolder()

    class CoordinateViewHolder : NewBaseEpoxyHolder() {
        val coordinateTextView: TextView by bind(R.id.text_coordinate)
        val coordinateButton: Button by bind(R.id.button_coordinate)
    }
}
