/*
 * Provides the add-photo tile of a photo-editing list, which opens the multi-media selector when
 * tapped. The tap checks the parent adapter's current item count against a fixed limit of 20. It
 * then passes the selector the already attached photos plus that adjusted count, or shows a toast
 * once the limit is reached. The click listener is reattached on every bind, so the latest model
 * always handles the tap.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.widget.LinearLayout

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.adapters.EditPhotosAdapter
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.Utils
import com.renronix.widgets.mediaselector.MultipleMediaSelectorActivity

class AddMorePhotoViewModel(
    private val mActivity: Activity,
    private val mParentAdapter: EditPhotosAdapter,
    attachedPhotoCount: Int
) : EpoxyModelWithHolder<AddMorePhotoViewModel.AddMorePhotoViewHolder>() {

    /**
     * Starts at zero and receives the constructor value in init, so it equals attachedPhotoCount
     * after construction.
     */
    private var mAttachedPhotoCount = 0

    init {
        mAttachedPhotoCount += attachedPhotoCount
    }

    override fun bind(holder: AddMorePhotoViewHolder) {
        holder.addLayoutView.setOnClickListener { pushAddPhoto() }
    }

    override fun createNewHolder(): AddMorePhotoViewHolder {
        return AddMorePhotoViewHolder()
    }

    private fun pushAddPhoto() {
        // The adapter count is reduced by one before comparing; for example, 21 items give 20,
        // which fails the check and shows the toast.
        if (mParentAdapter.itemCount - 1 < 20) {
            // The second argument adds both counts, so with 3 attached photos and 6 adapter items
            // the selector receives 3 + 6 - 1 = 8.
            MultipleMediaSelectorActivity.openActivity(
                mActivity,
                mAttachedPhotoCount + mParentAdapter.itemCount - 1
            )
            AnalyticsUtils.logAddPhotoButtonTapped()
        } else {
            Utils.showToastWithStatus("You've reached maximum photos allowed.")
        }
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_add_more_photo
    }

    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    class AddMorePhotoViewHolder : NewBaseEpoxyHolder() {
        val addLayoutView: LinearLayout by bind(R.id.layout_add)
    }
}
