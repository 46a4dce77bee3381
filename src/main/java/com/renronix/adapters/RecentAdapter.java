/*
 * Fills a list of review cards from an ArrayList of Review objects, with at most 60 rows shown.
 * For each row, getView inflates the card layout or reuses a recycled one. It then sets the shop
 * header, author header, follow button, text, date and up to three photo thumbnails, and wires
 * their taps to the shop, profile, photo viewer and review detail screens. View lookups are cached
 * in a ViewHolder stored as the row's tag. Because rows are recycled, every optional part is
 * switched to visible or gone on each bind. Current and total page numbers are stored only for
 * callers to read back.
 */
package com.renronix.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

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

import java.util.ArrayList;

public class RecentAdapter extends ArrayAdapter<Review> {

    /**
     * The same list handed to the superclass; getCount reads its size directly.
     */
    private ArrayList<Review> reviews;
    private Context context;
    private int currentPage;
    private int totalPage;

    public RecentAdapter(Context context, ArrayList<Review> reviews) {
        super(context, 0, reviews);
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Review review = getItem(position);
        ViewHolder holder;

        // A new row is inflated and its holder stored as the tag; a recycled row already carries
        // its holder, so the view lookups run once per row view.
        if (convertView == null) {
            convertView =
                    LayoutInflater.from(getContext()).inflate(R.layout.viewmodel_recent_review, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ((ViewGroup.MarginLayoutParams) holder.backgroundView.getLayoutParams()).setMargins(14, DisplayUtils.dpToPx(context, 6), 14, DisplayUtils.dpToPx(context, 6));
        holder.backgroundView.requestLayout();

        if (holder != null) {

            holder.backgroundView.requestLayout();

            // With no shop image URL, a recycled row keeps whatever image was shown before.
            if (review.shopImageUrl != null) {
                ImageUtils.setDraweeImage(holder.mShopImageView, review.shopImageUrl, 80);
            }
            holder.mShopNameTextView.setText(review.shopName);
            holder.mShopAddressTextView.setText(review.shopAddress);

            if (review.shop != null) {
                holder.mShopSection.setVisibility(View.VISIBLE);
                holder.mShopSection.setOnClickListener(v -> ShopDetailsActivity.Companion.open(context, review.shop));
            } else {
                holder.mShopSection.setVisibility(View.GONE);
            }

            /*
             * User Follow Logic
             */
            if (review.user != null) {
                final User user = review.user;
                // The button shows only when the author's id, compared as text with the stored
                // user id, is not the signed-in user, the viewer is not anonymous, and the
                // author's id is not 1.
                if (!String.valueOf(user.getId()).equals(UserSettings.getUserId()) && !UserSettings.isAnonymousUser() && user.getId() != 1) {
                    holder.mImageFollow.setVisibility(View.VISIBLE);
                    int drawableId = user.getIsFollowing() ? R.drawable.card_followed : R.drawable.card_follow;
                    holder.mImageFollow.setImageResource(drawableId);
                    // Unfollowing asks for confirmation, but following happens at once. In both
                    // cases the API request is started and the local flag and icon change straight
                    // away, without waiting for the response.
                    holder.mImageFollow.setOnClickListener(v -> {
                        if (user.getIsFollowing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("Are you sure you want to unfollow user?");
                            builder.setPositiveButton("Unfollow", (dialog, which) -> {

                                new UserAPI.Unfollow(user).start();
                                user.setIsFollowing(false);
                                holder.mImageFollow.setImageResource(R.drawable.card_follow);

                            });
                            builder.setNegativeButton("Cancel", null);
                            builder.show();
                        } else {
                            new UserAPI.Follow(user).start();
                            user.setIsFollowing(true);
                            holder.mImageFollow.setImageResource(R.drawable.card_followed);
                        }

                    });

                } else {
                    holder.mImageFollow.setVisibility(View.GONE);
                }

            } else {
                holder.mImageFollow.setVisibility(View.GONE);
            }

            holder.mDateTextView.setText(review.postedDate);
            holder.mReviewText.setText(review.text);

            // Up to three thumbnails are shown. With 5 photos, slots 2 and 3 are visible, and the
            // third slot gets the overlay and the text "+2" (5 − 3).
            if (review.photos.size() > 0) {
                holder.mReviewImageContainer.setVisibility(View.VISIBLE);
                int photoSize = review.photos.size();
                populateImage(review.photoUrl1, holder.mReviewImage1, review, 0);
                populateImage(review.photoUrl2, holder.mReviewImage2, review, 1);

                holder.mImage2.setVisibility(photoSize >= 2 ? View.VISIBLE : View.GONE);
                holder.mImage3.setVisibility(photoSize >= 3 ? View.VISIBLE : View.GONE);

                if (photoSize >= 4) {
                    holder.mImageCount.setText("+" + (photoSize - 3));
                    holder.mImageCount.setVisibility(View.VISIBLE);
                    holder.mReviewImageOverlay.setVisibility(View.VISIBLE);
                    // Both branches load the third photo into slot 3; only the overlay and the
                    // count differ.
                    populateImage(review.photoUrl3, holder.mReviewImage3, review, 2);
                } else {
                    holder.mImageCount.setVisibility(View.GONE);
                    holder.mReviewImageOverlay.setVisibility(View.GONE);
                    populateImage(review.photoUrl3, holder.mReviewImage3, review, 2);
                }

                holder.mReviewImage1.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(context, review.photos, 0));
                holder.mReviewImage2.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(context, review.photos, 1));
                // With four or more photos, the third thumbnail opens the viewer at index 3, the
                // first photo not shown as a thumbnail; otherwise it opens at index 2, the photo
                // it shows.
                holder.mReviewImage3.setOnClickListener(view -> {
                    if (photoSize >= 4) {
                        PhotoViewerActivity.openPagerActivity(context, review.photos, 3);
                    } else {
                        PhotoViewerActivity.openPagerActivity(context, review.photos, 2);
                    }
                });
            } else {
                holder.mReviewImageContainer.setVisibility(View.GONE);
            }

            if (review.user != null) {
                holder.mUserSection.setVisibility(View.VISIBLE);
                final String displayName = review.user.getDisplayName();

                // An official author gets the official badge even if also a top user. The trailing
                // space separates the name from the badge drawn at the end. The drawable is
                // cleared in the plain case so recycled rows lose an old badge.
                if (review.user.isOfficial()) {
                    holder.mUserTextView.setText(displayName + " ");
                    holder.mUserTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
                } else if (review.user.isTopUser()) {
                    holder.mUserTextView.setText(displayName + " ");
                    holder.mUserTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0);
                } else {
                    holder.mUserTextView.setText(displayName);
                    holder.mUserTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                ImageUtils.setDraweeImage(holder.mUserImageView, review.user.getProfilePhotoUrl(), 80);
                GenericDraweeHierarchy hierarchy = holder.mUserImageView.getHierarchy();
                // The letter image generated from the display name is the placeholder shown while
                // the profile photo loads or when it is absent.
                hierarchy.setPlaceholderImage(ImageUtils.createLetterImage(context, displayName));

                // Anonymous viewers get a login prompt instead of the profile, and the profile
                // view is logged either way.
                holder.mUserSection.setOnClickListener(v -> {
                    if (!UserSettings.isAnonymousUser())
                        UserDetailsActivity.Companion.openActivity(context, String.valueOf(review.user.getId()));
                    else Utils.INSTANCE.showLoginSnackbar(context);

                    AnalyticsUtils.logUserProfileViewedReview(review);
                });

            } else {
                holder.mUserSection.setVisibility(View.GONE);
            }

            // Tapping the date behaves the same as tapping the user section. A review without a
            // user has no profile to open.
            holder.mDateTextView.setOnClickListener(v -> {
                if (!UserSettings.isAnonymousUser()) {
                    if (review.user != null)
                        UserDetailsActivity.Companion.openActivity(context, String.valueOf(review.user.getId()));
                } else Utils.INSTANCE.showLoginSnackbar(context);

                // The analytics event is logged even when there is no user to open.
                AnalyticsUtils.logUserProfileViewedReview(review);
            });

            holder.background.setOnClickListener(v -> {
                ReviewDetailsActivity.openActivity(context, review);
            });

        }
        return convertView;
    }

    /**
     * An empty URL hides the view. Otherwise the image is loaded and rotated by the angle stored
     * for the photo at the same index in review.photos, so the URL and the index must refer to the
     * same photo.
     */
    private void populateImage(String photoUrl,
                               SimpleDraweeView simpleDraweeView,
                               Review review,
                               int index) {
        if (!photoUrl.isEmpty()) {
            simpleDraweeView.setVisibility(View.VISIBLE);
            simpleDraweeView.setImageURI(Uri.parse(photoUrl));
            simpleDraweeView.setRotation(review.photos.get(index).rotationAngle);
        } else {
            simpleDraweeView.setVisibility(View.GONE);
        }
    }

    /**
     * Only stored and read back by callers; nothing in the adapter uses the page values.
     */
    public void setCurrentPage(int page) {
        currentPage = page;
    }

    public int getCurrentPage(){
        return currentPage;
    }

    public void setTotalPage(int page) {
        totalPage = page;
    }

    public int getTotalPage(){
        return totalPage;
    }

    // Shows at most 60 reviews
    @Override
    public int getCount() {
        // A list of 75 reviews reports 60, so only the first 60 positions are ever passed to
        // getView.
        if (reviews.size() > 60) {
            return 60;
        }
        return reviews.size();
    }

    /**
     * Caches one row's child views so a recycled row can be rebound without searching the layout
     * again.
     */
    static class ViewHolder {

        private CardView backgroundView;
        private RelativeLayout background;

        // User header
        private View mUserSection;
        private SimpleDraweeView mUserImageView;
        private TextView mUserTextView;
        private TextView mDateTextView;
        private ImageView mImageFollow;

        // Review content
        private TextView mReviewText;
        private LinearLayout mReviewImageContainer;
        private SimpleDraweeView mReviewImage1;
        private FrameLayout mImage2;
        private SimpleDraweeView mReviewImage2;
        private FrameLayout mImage3;
        private SimpleDraweeView mReviewImage3;
        private View mReviewImageOverlay;
        private TextView mImageCount;

        // Shop header
        private View mShopSection;
        private SimpleDraweeView mShopImageView;
        private TextView mShopNameTextView;
        private TextView mShopAddressTextView;

        ViewHolder(View view) {

            backgroundView = view.findViewById(R.id.background_card);
            background = view.findViewById(R.id.background_view);

            // User Header
            mUserSection = view.findViewById(R.id.layout_user);
            mUserImageView = view.findViewById(R.id.image_user);
            mUserTextView = view.findViewById(R.id.text_user_name);
            mDateTextView = view.findViewById(R.id.text_date);
            mImageFollow = view.findViewById(R.id.image_follow);

            // Review Content
            mReviewText = view.findViewById(R.id.text_review);
            mReviewImageContainer = view.findViewById(R.id.review_image_container);
            mReviewImage1 = view.findViewById(R.id.image_review_1);
            mImage2 = view.findViewById(R.id.image2);
            mReviewImage2 = view.findViewById(R.id.image_review_2);
            mImage3 = view.findViewById(R.id.image3);
            mReviewImage3 = view.findViewById(R.id.image_review_3);
            mReviewImageOverlay = view.findViewById(R.id.image_review_3_overlay);
            mImageCount = view.findViewById(R.id.image_review_3_text);

            // Shop Header
            mShopSection = view.findViewById(R.id.shop_layout);
            mShopImageView = view.findViewById(R.id.image_shop);
            mShopNameTextView = view.findViewById(R.id.text_shop_name);
            mShopAddressTextView = view.findViewById(R.id.text_shop_address);
        }
    }
}
