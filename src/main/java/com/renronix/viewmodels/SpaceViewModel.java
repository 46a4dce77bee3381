/*
 * Adds a blank full-width Epoxy row whose single view is resized on each bind to a fixed height in
 * dp, giving vertical spacing between list items.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.utils.DisplayUtils;

public class SpaceViewModel extends EpoxyModelWithHolder<SpaceViewModel.DetailsBottomViewHolder> {
    /**
     * Height in dp; the public constructor always passes 4, and bind converts it to pixels for the
     * current display.
     */
    private int mHeight;

    public SpaceViewModel(Activity activity) {
        this(activity, 4);
    }

    private SpaceViewModel(Activity activity, int height) {
        mHeight = height;
    }

    @Override
    protected DetailsBottomViewHolder createNewHolder() {
        return new DetailsBottomViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_details_bottom;
    }

    @Override
    public void bind(DetailsBottomViewHolder holder) {
        // The view's existing params are edited and set back so it is laid out again with the new
        // height; spaceView must already have params, as an inflated view does.
        ViewGroup.LayoutParams layoutParams = holder.spaceView.getLayoutParams();
        layoutParams.height = DisplayUtils.dpToPx(holder.spaceView.getContext(), mHeight);
        holder.spaceView.setLayoutParams(layoutParams);
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    static class DetailsBottomViewHolder extends EpoxyHolder {
        View spaceView;

        @Override
        protected void bindView(@NonNull View itemView) {
            spaceView = itemView.findViewById(R.id.view_space);
        }
    }
}
