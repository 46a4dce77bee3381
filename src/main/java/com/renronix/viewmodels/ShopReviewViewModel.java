/*
 * Renders one shop review as an Epoxy row: the holder looks up the row's views once, and bind
 * fills them from the review and wires their taps. The card shows the post date, the text, at most
 * five photo thumbnails, the author's name with an official or top-user badge, and an avatar with
 * a letter-image placeholder. Tapping the name or avatar opens the author's profile, or shows a
 * login snackbar for anonymous users, and logs an analytics event; tapping the card opens the
 * review's details. The view-all strip appears only if showViewAllButton was called before the row
 * is bound.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Photo;
import com.renronix.models.Review;
import com.renronix.screens.ReviewDetailsActivity;
import com.renronix.screens.ReviewListActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

public class ShopReviewViewModel extends EpoxyModelWithHolder<ShopReviewViewModel.ShopReviewViewHolder> {

    /**
     * Host used to inflate the photo views, build the letter placeholder and launch screens from
     * the click handlers.
     */
    private Activity mActivity;

    private Review mReview;

    /**
     * False until showViewAllButton is called and never reset by this class, so bind shows or
     * hides the strip from it on every bind.
     */
    private boolean mShowViewAllButton;

    public ShopReviewViewModel(Activity activity, Review review) {
        mActivity = activity;
        mReview = review;
    }

    /**
     * Has an effect only if called before bind runs, since bind is the only reader of the flag.
     */
    public void showViewAllButton() {
        mShowViewAllButton = true;
    }

    @Override
    protected ShopReviewViewHolder createNewHolder() {
        return new ShopReviewViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.item_shop_section_review;
    }

    @Override
    public void bind(ShopReviewViewHolder holder) {
        holder.dateTextView.setText(mReview.postedDate);
        holder.reviewTextView.setText(mReview.text);

        // photos must not be null because size() is called on it; an empty list hides the photo
        // strip.
        if (mReview.photos.size() > 0) {
            // Link each photo to the review's shop and user
            for (Photo photo : mReview.photos) {
                // Copies the review's shop and user onto every Photo in the list, including those
                // past the fifth, modifying the objects held by the review.
                photo.shop = mReview.shop;
                photo.user = mReview.user;
            }

            holder.photosLayout.setVisibility(View.VISIBLE);
            // Epoxy reuses holders across rows, so thumbnails from an earlier bind must be cleared
            // or they would pile up next to the new ones.
            holder.photosLayout.removeAllViews();
            // Stops after index 4, so a review with 8 photos shows at most 5; an index whose URL
            // fails StringUtils.isValid adds no view, so fewer than 5 can appear even when more
            // photos exist.
            for (int i = 0; i < mReview.photos.size() && i < 5; i++) {
                // Inflated without a parent, so the root layout params from single_photo are not
                // taken from a container here.
                View photoView = mActivity.getLayoutInflater().inflate(R.layout.single_photo, null);
                SimpleDraweeView simpleDraweeView = photoView.findViewById(R.id.image_review);

                String url = mReview.photos.get(i).url;
                if (StringUtils.isValid(url)) {
                    ImageUtils.setDraweeImage(
                            simpleDraweeView,
                            url,
                            80
                    );
                    holder.photosLayout.addView(photoView);
                }
            }
        } else {
            holder.photosLayout.setVisibility(View.GONE);
        }

        String userName = mReview.user.getDisplayName();
        // Official takes precedence over top user; a badged name gets a trailing space before the
        // end drawable, while the plain branch sets no drawable so a recycled holder drops an
        // earlier badge.
        if (mReview.user.isOfficial()) {
            holder.userNameTextView.setText(userName + " ");
            holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
        } else if (mReview.user.isTopUser()) {
            holder.userNameTextView.setText(userName + " ");
            holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0);
        } else {
            holder.userNameTextView.setText(userName);
            holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        ImageUtils.setDraweeImage(
                holder.userImageView,
                mReview.user.getProfilePhotoUrl(),
                80
        );
        // The letter image built from the display name is shown until the profile photo replaces
        // it.
        holder.userImageView.getHierarchy().setPlaceholderImage(ImageUtils.createLetterImage(mActivity, userName));

        // Name and avatar get the same handler: signed-in users open the author's profile with the
        // id as a string, anonymous users get a login snackbar, and the analytics event is logged
        // in both cases.
        holder.userNameTextView.setOnClickListener(view -> {
            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.Companion.openActivity(mActivity, String.valueOf(mReview.user.getId()));
            } else {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
            }
            AnalyticsUtils.logUserProfileViewedReview(mReview);
        });

        holder.userImageView.setOnClickListener(view -> {
            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.Companion.openActivity(mActivity, String.valueOf(mReview.user.getId()));
            } else {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
            }
            AnalyticsUtils.logUserProfileViewedReview(mReview);
        });

        // A tap anywhere on the card background opens the full review.
        holder.backgroundView.setOnClickListener(view -> ReviewDetailsActivity.openActivity(mActivity, mReview));

        // The button listener is set only while the strip is visible; it opens the review list for
        // the review's shop by id and name.
        if (mShowViewAllButton) {
            holder.viewAllReviewLayout.setVisibility(View.VISIBLE);
            holder.viewAllReviewsButton.setOnClickListener(v ->
                    ReviewListActivity.Companion.openActivity(mActivity, mReview.shop.getId(), mReview.shop.getName()));
        } else {
            holder.viewAllReviewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Non-static inner class, so each holder keeps a reference to the model instance that created
     * it.
     */
    class ShopReviewViewHolder extends EpoxyHolder {
        TextView dateTextView;
        TextView reviewTextView;
        LinearLayout photosLayout;
        SimpleDraweeView userImageView;
        TextView userNameTextView;
        View backgroundView;
        LinearLayout viewAllReviewLayout;
        Button viewAllReviewsButton;

        @Override
        protected void bindView(View itemView) {
            dateTextView = itemView.findViewById(R.id.text_date);
            reviewTextView = itemView.findViewById(R.id.text_review);
            photosLayout = itemView.findViewById(R.id.layout_photos);
            userImageView = itemView.findViewById(R.id.image_user);
            userNameTextView = itemView.findViewById(R.id.text_user_name);
            backgroundView = itemView.findViewById(R.id.layout_background);
            viewAllReviewLayout = itemView.findViewById(R.id.viewgroup_view_all_reviews);
            viewAllReviewsButton = itemView.findViewById(R.id.button_view_all_reviews);
        }
    }
}
