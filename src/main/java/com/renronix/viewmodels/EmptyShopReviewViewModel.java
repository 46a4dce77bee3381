/*
 * Shows a full-width placeholder row for a shop with no reviews, with an optional title and an
 * add-review button. Tapping the button opens the review post screen for the shop, unless the
 * current user is anonymous; in that case a login snackbar is shown on the activity instead.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.models.Shop;
import com.renronix.screens.post.ReviewPostActivity;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

public class EmptyShopReviewViewModel extends EpoxyModelWithHolder<EmptyShopReviewViewModel.EmptyShopReviewViewHolder> {
    private Activity mActivity;
    private Shop mShop;
    private boolean mShowTitle;

    public EmptyShopReviewViewModel(Activity activity, Shop shop, boolean showTitle) {
        mActivity = activity;
        mShop = shop;
        mShowTitle = showTitle;
    }

    @Override
    public void bind(EmptyShopReviewViewHolder holder) {
        // Visibility is set in both cases because holders are recycled between models.
        if (mShowTitle) {
            holder.titleTextView.setVisibility(View.VISIBLE);
        } else {
            holder.titleTextView.setVisibility(View.GONE);
        }
        holder.buttonAddReview.setOnClickListener(v -> pushWriteReview());
    }

    @Override
    protected EmptyShopReviewViewHolder createNewHolder() {
        return new EmptyShopReviewViewHolder();
    }

    /**
     * The anonymous check runs at tap time, not at bind time, so a login made after the row was
     * bound takes effect.
     */
    private void pushWriteReview() {
        if (!UserSettings.isAnonymousUser()) {
            ReviewPostActivity.Companion.openActivity(mActivity, mShop);
        } else {
            Utils.INSTANCE.showLoginSnackbar(mActivity);
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_empty_shop_review;
    }

    /**
     * Spans every column so the row is as wide as the grid.
     */
    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    static class EmptyShopReviewViewHolder extends EpoxyHolder {
        TextView titleTextView;
        Button buttonAddReview;

        @Override
        protected void bindView(View itemView) {
            titleTextView = itemView.findViewById(R.id.text_title);
            buttonAddReview = itemView.findViewById(R.id.button_add_review);
        }
    }
}
