/*
 * Shows one review as an Epoxy card in a feed. bind sizes the card's margins, fills the shop,
 * follow, text, photo and author sections from the Review, and wires taps to the shop, user,
 * review detail and photo viewer screens. The follow icon starts a UserAPI Follow or Unfollow
 * request and updates the user's flag and the icon at once, asking for confirmation only before
 * unfollowing. At most three photo tiles are shown, and with four or more photos the third tile
 * carries a "+N" count of the rest. populateImage fills each tile from a URL field and the
 * matching entry in the photos list.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Review;
import com.renronix.models.User;
import com.renronix.networking.UserAPI;
import com.renronix.screens.ReviewDetailsActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.DisplayUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

/**
 * mCheck and mTotalReview only affect the card's margins; the content comes from mReview.
 */
public class RecentReviewViewModel extends EpoxyModelWithHolder<RecentReviewViewModel.RecentReviewViewHolder> {

    private Activity mActivity;
    private Review mReview;
    private int mTotalReview;
    private boolean mCheck;

    public RecentReviewViewModel(Activity activity, Review review, int totalReview, boolean check) {
        mActivity = activity;
        mReview = review;
        mTotalReview = totalReview;
        mCheck = check;
    }

    public Review getRecent() {
        return mReview;
    }

    /**
     * Looks up every view of the card once per holder, so bind only has to write to these fields.
     */
    class RecentReviewViewHolder extends EpoxyHolder {

        private CardView backgroundView;
        private RelativeLayout background;
        private View mShopSection;
        private SimpleDraweeView mShopImageView;
        private TextView mShopNameTextView;
        private SimpleDraweeView mUserImageView;
        private View mUserSection;
        private TextView mUserTextView;
        private TextView mDateTextView;
        private ImageView mImageFollow;
        private TextView mReviewText;
        private LinearLayout mReviewImageContainer;
        private TextView mShopAddressTextView;
        private SimpleDraweeView mReviewImage1;
        private SimpleDraweeView mReviewImage2;
        private FrameLayout mImage2;
        private FrameLayout mImage3;
        private SimpleDraweeView mReviewImage3;
        private View mReviewImageOverlay;
        private TextView mImageCount;

        @Override
        protected void bindView(View itemView) {
            backgroundView = (CardView) itemView.findViewById(R.id.card_view);
            background = itemView.findViewById(R.id.background_view);
            mUserSection = itemView.findViewById(R.id.layout_user);
            mUserImageView = (SimpleDraweeView) itemView.findViewById(R.id.image_user);
            mUserTextView = itemView.findViewById(R.id.text_user_name);
            mDateTextView = itemView.findViewById(R.id.text_date);
            mImageFollow = itemView.findViewById(R.id.image_follow);
            mReviewText = itemView.findViewById(R.id.text_review);
            mReviewImageContainer = itemView.findViewById(R.id.review_image_container);
            mReviewImage1 = itemView.findViewById(R.id.image_review_1);
            mImage2 = itemView.findViewById(R.id.image2);
            mReviewImage2 = itemView.findViewById(R.id.image_review_2);
            mImage3 = itemView.findViewById(R.id.image3);
            mReviewImage3 = itemView.findViewById(R.id.image_review_3);
            mReviewImageOverlay = itemView.findViewById(R.id.image_review_3_overlay);
            mImageCount = itemView.findViewById(R.id.image_review_3_text);
            mShopSection = itemView.findViewById(R.id.shop_layout);
            mShopImageView = (SimpleDraweeView) itemView.findViewById(R.id.image_shop);
            mShopNameTextView = itemView.findViewById(R.id.text_shop_name);
            mShopAddressTextView = itemView.findViewById(R.id.text_shop_address);
        }
    }

    @Override
    protected RecentReviewViewHolder createNewHolder() {
        return new RecentReviewViewHolder();
    }

    /**
     * Tells Epoxy to save this row's view state when it scrolls away and to restore it when the
     * row is bound again.
     */
    @Override
    public boolean shouldSaveViewState() {
        return true;
    }

    @Override
    public void bind(RecentReviewViewHolder holder) {
        super.bind(holder);

        // The layout params are changed in place. The side margins (14 and 12) are raw pixels, and
        // only the vertical values go through dpToPx.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.backgroundView.getLayoutParams();
        // Example: with mCheck false and mTotalReview 11, the card gets no top margin and a 16dp
        // bottom margin. With 10 or fewer reviews the bottom margin is 25dp. With mCheck true, the
        // top and bottom margins are both 6dp.
        if(mCheck) {
            int verticalMarginPx = DisplayUtils.dpToPx(mActivity, 6);
            layoutParams.setMargins(14, verticalMarginPx, 14, verticalMarginPx);
        } else {
            if(mTotalReview > 10) {
                int verticalMarginPx = DisplayUtils.dpToPx(mActivity, 16);
                layoutParams.setMargins(12, 0, 12, verticalMarginPx);
            } else {
                int verticalMarginPx = DisplayUtils.dpToPx(mActivity, 25);
                layoutParams.setMargins(12, 0, 12, verticalMarginPx);
            }
        }
        // Needed because the margins were changed on the existing params object rather than set
        // with setLayoutParams, so the view would not otherwise be laid out again.
        holder.backgroundView.requestLayout();

        // With no URL, the shop image is cleared with a null Uri so a recycled card does not show
        // the previous review's shop. The cast selects the Uri overload of setImageURI.
        if (mReview.shopImageUrl != null) {
            ImageUtils.setDraweeImage(holder.mShopImageView, mReview.shopImageUrl, 80);
        } else {
            holder.mShopImageView.setImageURI((Uri) null);
        }
        holder.mShopNameTextView.setText(mReview.shopName);
        holder.mShopAddressTextView.setText(mReview.shopAddress);
        // The section is shown and opens the shop's details only when a Shop object exists. The
        // name and address above come from flat fields on the review.
        if (mReview.shop != null) {
            holder.mShopSection.setVisibility(View.VISIBLE);
            holder.mShopSection.setOnClickListener(view -> ShopDetailsActivity.Companion.open(mActivity, mReview.shop));
        }
        // The follow button is hidden for the current user, anonymous sessions and user id 1
        if (mReview.user != null && !String.valueOf(mReview.user.getId()).equals(UserSettings.getUserId()) && !UserSettings.isAnonymousUser() && mReview.user.getId() != 1) {
            User user = mReview.user;
            holder.mImageFollow.setVisibility(View.VISIBLE);
            // The icon reflects the user's follow flag as it stands at bind time.
            int resId = user.getIsFollowing() ? R.drawable.card_followed : R.drawable.card_follow;
            holder.mImageFollow.setImageResource(resId);
            // The flag is read again at tap time from the same user object, so after a follow or
            // unfollow the next tap takes the other branch.
            holder.mImageFollow.setOnClickListener(view -> {
                if (user.getIsFollowing()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
                    dialogBuilder.setMessage("Are you sure you want to unfollow user?");
                    dialogBuilder.setPositiveButton("Unfollow", (dialog, which) -> {
                        // Unfollow runs only after confirmation. The request is started and the
                        // local flag and icon are switched straight away, without waiting for a
                        // server response.
                        new UserAPI.Unfollow(user).start();
                        user.setIsFollowing(false);
                        holder.mImageFollow.setImageResource(R.drawable.card_follow);
                    });
                    dialogBuilder.setNegativeButton("Cancel", null);
                    dialogBuilder.show();
                } else {
                    // Following needs no confirmation. The request is started and the flag and
                    // icon are updated at once, with no response callback.
                    new UserAPI.Follow(user).start();
                    user.setIsFollowing(true);
                    holder.mImageFollow.setImageResource(R.drawable.card_followed);
                }
            });
        } else {
            holder.mImageFollow.setVisibility(View.GONE);
        }
        holder.mDateTextView.setText(mReview.postedDate);
        holder.mReviewText.setText(mReview.text);
        // Example: with 5 photos all three tiles show and the third is labelled "+2". With 2
        // photos the third frame is hidden and no count appears.
        if (mReview.photos.size() > 0) {
            holder.mReviewImageContainer.setVisibility(View.VISIBLE);
            int totalPhotosSize = mReview.photos.size();
            // Each tile takes its image from photoUrl1 to photoUrl3 but its rotation from photos
            // at indexes 0 to 2, so these URL fields and the list must line up.
            populateImage(mReview.photoUrl1, holder.mReviewImage1, 0);
            populateImage(mReview.photoUrl2, holder.mReviewImage2, 1);
            holder.mImage2.setVisibility(totalPhotosSize >= 2 ? View.VISIBLE : View.GONE);
            holder.mImage3.setVisibility(totalPhotosSize >= 3 ? View.VISIBLE : View.GONE);
            if (totalPhotosSize >= 4) {
                holder.mImageCount.setText("+" + (totalPhotosSize - 3));
                holder.mImageCount.setVisibility(View.VISIBLE);
                holder.mReviewImageOverlay.setVisibility(View.VISIBLE);
                populateImage(mReview.photoUrl3, holder.mReviewImage3, 2);
            } else {
                holder.mImageCount.setVisibility(View.GONE);
                holder.mReviewImageOverlay.setVisibility(View.GONE);
                populateImage(mReview.photoUrl3, holder.mReviewImage3, 2);
            }
            holder.mReviewImage1.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(mActivity, mReview.photos, 0));
            holder.mReviewImage2.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(mActivity, mReview.photos, 1));
            // totalPhotosSize is captured at bind time, so the tap picks the viewer's starting
            // index from the photo count the card was drawn with.
            holder.mReviewImage3.setOnClickListener(view -> {
                if (totalPhotosSize >= 4) {
                    PhotoViewerActivity.openPagerActivity(mActivity, mReview.photos, 3);
                } else {
                    PhotoViewerActivity.openPagerActivity(mActivity, mReview.photos, 2);
                }
            });
        } else {
            holder.mReviewImageContainer.setVisibility(View.GONE);
        }

        if (mReview.user != null) {
            String userName = mReview.user.getDisplayName();
            // The official badge takes precedence over the top-user badge. Either badge is drawn
            // after the name, with a trailing space in the text as a gap.
            if (mReview.user.isOfficial()) {
                holder.mUserTextView.setText(userName + " ");
                holder.mUserTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
            } else if (mReview.user.isTopUser()) {
                holder.mUserTextView.setText(userName + " ");
                holder.mUserTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0);
            } else {
                holder.mUserTextView.setText(userName);
                holder.mUserTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // A letter image built from the display name is set as the placeholder, shown while or
            // if the profile photo does not load.
            ImageUtils.setDraweeImage(holder.mUserImageView, mReview.user.getProfilePhotoUrl(), 80);
            GenericDraweeHierarchy hierarchy = holder.mUserImageView.getHierarchy();
            hierarchy.setPlaceholderImage(ImageUtils.createLetterImage(mActivity, userName));
            // Anonymous users get a login snackbar instead of the profile screen. The analytics
            // event is logged in both cases.
            holder.mUserSection.setOnClickListener(view -> {
                if (!UserSettings.isAnonymousUser()) {
                    UserDetailsActivity.Companion.openActivity(mActivity, String.valueOf(mReview.user.getId()));
                } else {
                    Utils.INSTANCE.showLoginSnackbar(mActivity);
                }
                AnalyticsUtils.logUserProfileViewedReview(mReview);
            });
        } else {
            holder.mUserSection.setVisibility(View.GONE);
        }
        // The date gets the same tap behaviour as the author section: profile or login snackbar,
        // then the analytics event.
        holder.mDateTextView.setOnClickListener(view -> {
            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.Companion.openActivity(mActivity, String.valueOf(mReview.user.getId()));
            } else {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
            }
            AnalyticsUtils.logUserProfileViewedReview(mReview);
        });

        // Tapping the rest of the card opens the full review screen.
        holder.background.setOnClickListener(view -> ReviewDetailsActivity.openActivity(mActivity, mReview));
    }

    /**
     * Shows the tile and loads photoUrl when it is non-empty, applying the rotation stored with
     * the photo at position; an empty URL hides the tile. photoUrl must be non-null, and position
     * must be a valid index into photos whenever the URL is non-empty.
     */
    private void populateImage(String photoUrl, SimpleDraweeView draweeView, int position) {
        if (!photoUrl.isEmpty()) {
            draweeView.setVisibility(View.VISIBLE);
            draweeView.setImageURI(Uri.parse(photoUrl));
            draweeView.setRotation(mReview.photos.get(position).rotationAngle);
        } else {
            draweeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_recent_review;
    }
}
