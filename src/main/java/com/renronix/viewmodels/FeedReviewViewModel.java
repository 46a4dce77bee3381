/*
 * Renders one review card in a feed: a shop header with a bookmark toggle, an author row with a
 * follow toggle, the review text with up to four photo thumbnails, and like, comment, share and
 * edit actions. bind fills the holder's views from the Review in mReview and installs click
 * handlers. Those handlers change the shared Review, Shop and User objects in place, start
 * ReviewAPI or UserAPI requests, log analytics, and pass this model to the optional
 * ReviewViewListener. Edit and delete go through the popup menu: openEditDialog checks the new
 * text before calling editReview, and deleteReview runs only after a confirmation dialog.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.listeners.ReviewViewListener;
import com.renronix.models.Review;
import com.renronix.models.Shop;
import com.renronix.models.User;
import com.renronix.networking.ReviewAPI;
import com.renronix.networking.UserAPI;
import com.renronix.screens.ReviewDetailsActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.AnimUtils;
import com.renronix.utils.FormatUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.ShareUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.widgets.mediaselector.MediaSelectorActivity;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.HashMap;

public class FeedReviewViewModel extends EpoxyModelWithHolder<FeedReviewViewModel.FeedReviewViewHolder> {
    /**
     * Context for dialogs, popup menus, snackbars and every screen this card opens.
     */
    private Activity mActivity;
    /**
     * Set to this in bind and handed to the listener callbacks, so it stays null until the first
     * bind.
     */
    private FeedReviewViewModel feedReviewViewModel;
    private ReviewViewListener mListener;
    private Review mReview;
    /**
     * Applied at the end of bind, where it overrides every earlier visibility choice for the user
     * section.
     */
    private boolean hideUser;

    public FeedReviewViewModel(Activity activity, Review review, ReviewViewListener listener, int status) {
        super();
        mActivity = activity;
        mReview = review;
        mListener = listener;
        // A status of 2 hides the author row; any other value shows it.
        hideUser = status == 2;
    }

    public Review getReview() {
        return mReview;
    }

    @Override
    protected FeedReviewViewHolder createNewHolder() {
        return new FeedReviewViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_feed_review;
    }

    @Override
    public void bind(FeedReviewViewHolder holder) {
        // This is the same object as mReview, which is only assigned in the constructor, so
        // handlers that use either name see the same changes.
        final Review review = mReview;

        // Click handlers and dialog callbacks pass this reference to the listener so it can locate
        // the card.
        feedReviewViewModel = this;

        // Shop info
        if (review.shopImageUrl != null) {
            ImageUtils.setDraweeImage(holder.shopImageView, review.shopImageUrl, 80);
        } else {
            // A null URI clears the image, so a recycled view does not keep the previous card's
            // shop picture.
            holder.shopImageView.setImageURI((Uri) null);
        }
        holder.shopNameTextView.setText(review.shopName);
        holder.shopAddressTextView.setText(review.shopAddress);
        // The bookmark button is always shown, but its icon is only set when a shop is present;
        // otherwise it keeps whatever drawable it already had.
        holder.bookmarkButton.setVisibility(View.VISIBLE);

        // When shop is null, the section's visibility and click listener are left as a previous
        // bind set them.
        if (review.shop != null) {
            holder.shopSection.setVisibility(View.VISIBLE);
            holder.shopSection.setOnClickListener(v -> {
                UserSettings.setFinishState(false);
                ShopDetailsActivity.Companion.open(mActivity, review.shop);
            });

            int bookmarkImageResId = R.drawable.card_bookmark;
            if (review.shop.isBookmarked())
                bookmarkImageResId = R.drawable.card_bookmarked;

            holder.bookmarkButton.setImageResource(bookmarkImageResId);
        }



        // Signed-in users with a shop toggle the flag on the Shop object first, then start the
        // request, log the event and notify the listener. The icon does not wait for the server.
        // Anonymous users, and cards without a shop, get the login snackbar.
        holder.bookmarkButton.setOnClickListener(v -> {
            if (!UserSettings.isAnonymousUser() && review.shop != null) {
                Shop shop = review.shop;
                if (shop.isBookmarked()) {
                    shop.setBookmarked(false);
                    new UserAPI.Unbookmark(UserSettings.getUserId(), shop).start();
                    AnalyticsUtils.logShopUnbookmark(shop, "Feed");
                    if (mListener != null) mListener.didPushUnBookMarkButtonAtIndex(feedReviewViewModel);
                } else {
                    shop.setBookmarked(true);
                    new UserAPI.Bookmark(UserSettings.getUserId(), shop).start();
                    AnalyticsUtils.logShopBookmark(shop, "Feed");
                    if (mListener != null) mListener.didPushBookMarkButtonAtIndex(feedReviewViewModel);
                }
                // The icon is chosen from the flag just flipped; for example, a shop that was
                // bookmarked becomes unbookmarked and shows card_bookmark.
                int bookmarkImageResId = R.drawable.card_bookmark;
                if (shop.isBookmarked())
                    bookmarkImageResId = R.drawable.card_bookmarked;

                holder.bookmarkButton.setImageResource(bookmarkImageResId);
            } else {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
            }
        });

        // User info
        if (review.user != null) {
            // Show follow button?
            final User user = review.user;
            // The follow button appears only for a signed-in viewer looking at someone else's
            // review, with ids compared as strings, and never for the author whose id is 1.
            if (!String.valueOf(user.getId()).equals(UserSettings.getUserId()) && !UserSettings.isAnonymousUser() && user.getId() != 1) {
                holder.followImageView.setVisibility(View.VISIBLE);

                int followImageResId = R.drawable.card_follow;
                if (user.getIsFollowing())
                    followImageResId = R.drawable.card_followed;

                holder.followImageView.setImageResource(followImageResId);
                // setPadding takes pixels: 0 while the follow button is shown, 8 top and bottom
                // when it is hidden.
                holder.userSection.setPadding(0, 0, 0, 0);

                // Unfollowing asks for confirmation first, while following happens at once. Both
                // paths update the User flag and the icon right away and notify the listener,
                // without waiting for the request's result.
                holder.followImageView.setOnClickListener(v -> {
                    if (user.getIsFollowing()) {
                        // Unfollow
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage("Are you sure you want to unfollow user?");
                        builder.setPositiveButton("Unfollow", (dialog, which) -> {
                            new UserAPI.Unfollow(user).start();
                            user.setIsFollowing(false);
                            holder.followImageView.setImageResource(R.drawable.card_follow);
                            if (mListener != null) mListener.didPushFollowUserButtonAtIndex(feedReviewViewModel);
                        });
                        builder.setNegativeButton("Cancel", null);

                        builder.show();
                    } else {
                        // Follow
                        new UserAPI.Follow(user).start();
                        user.setIsFollowing(true);
                        holder.followImageView.setImageResource(R.drawable.card_followed);
                        if (mListener != null) mListener.didPushFollowUserButtonAtIndex(feedReviewViewModel);
                    }
                });
            } else {
                holder.followImageView.setVisibility(View.GONE);
                holder.userSection.setPadding(0,8,0,8);
            }
        } else {
            // With no author, the user section's padding is left as it was.
            holder.followImageView.setVisibility(View.GONE);
        }

        // Review info
        holder.dateTextView.setText(review.postedDate);
        holder.reviewTextView.setText(review.text);

        // The photo count comes from review.photos, but the URLs come from photoUrl1 to photoUrl4.
        // populateImage reads photos at the same index for rotation, so each non-empty URL needs a
        // matching entry.
        if (review.photos.size() > 0) {
            holder.reviewImagesContainer.setVisibility(View.VISIBLE);

            int numOfImages = review.photos.size();
            populateImage(review.photoUrl1, holder.reviewImageView1, 0);
            populateImage(review.photoUrl2, holder.reviewImageView2, 1);
            // The first slot always shows inside the container, and slots 2 to 4 follow the count;
            // with 3 photos, slots 2 and 3 show and slot 4 is gone.
            holder.reviewImageView2Layout.setVisibility(numOfImages >= 2 ? View.VISIBLE : View.GONE);
            holder.reviewImageView3Layout.setVisibility(numOfImages >= 3 ? View.VISIBLE : View.GONE);
            holder.reviewImageView4Layout.setVisibility(numOfImages >= 4 ? View.VISIBLE : View.GONE);

            // With five or more photos, slots 3 and 4 swap. reviewImageView4 shows photo index 2,
            // and reviewImageView3 shows index 3 under the overlay with a "+N" label. For example,
            // 7 photos give "+3".
            if (numOfImages >= 5) {
                holder.reviewImageView3Text.setText("+" + (numOfImages - 4));
                holder.reviewImageView3Text.setVisibility(View.VISIBLE);
                holder.reviewImageView3OverLay.setVisibility(View.VISIBLE);
                populateImage(review.photoUrl3, holder.reviewImageView4, 2);
                populateImage(review.photoUrl4, holder.reviewImageView3, 3);
            } else {
                holder.reviewImageView3Text.setVisibility(View.GONE);
                holder.reviewImageView3OverLay.setVisibility(View.GONE);
                populateImage(review.photoUrl3, holder.reviewImageView3, 2);
                populateImage(review.photoUrl4, holder.reviewImageView4, 3);
            }

            holder.reviewImageView1.setOnClickListener(view ->{
                UserSettings.setFinishState(false);
                PhotoViewerActivity.openPagerActivity(mActivity, review.photos, 0);
            });
            holder.reviewImageView2.setOnClickListener(view ->{
                UserSettings.setFinishState(false);
                PhotoViewerActivity.openPagerActivity(mActivity, review.photos, 1);
            });
            holder.reviewImageView3.setOnClickListener(view ->{
                // Mirrors the swap above, so the viewer opens at the photo this slot actually
                // shows.
                if (numOfImages >= 5){
                    UserSettings.setFinishState(false);
                    PhotoViewerActivity.openPagerActivity(mActivity, review.photos, 3);
                } else {
                    UserSettings.setFinishState(false);
                    PhotoViewerActivity.openPagerActivity(mActivity, review.photos, 2);
                }
            });
            holder.reviewImageView4.setOnClickListener(view ->{
                if (numOfImages >= 5){
                    UserSettings.setFinishState(false);
                    PhotoViewerActivity.openPagerActivity(mActivity, review.photos, 2);
                } else {
                    UserSettings.setFinishState(false);
                    PhotoViewerActivity.openPagerActivity(mActivity, review.photos, 3);
                }
            });

        } else {
            holder.reviewImagesContainer.setVisibility(View.GONE);
        }

        if (review.user != null) {
            String name = review.user.getDisplayName();

            // An official badge takes precedence over a top-user badge. The trailing space
            // separates the name from the end drawable, and the drawable is cleared in the else
            // branch so a recycled view loses any old badge.
            if(review.user.isOfficial()){
                holder.userNameTextView.setText(name + " ");
                holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_official, 0);
            }else if (review.user.isTopUser()) {
                holder.userNameTextView.setText(name + " ");
                holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_top_user, 0);
            } else {
                holder.userNameTextView.setText(name);
                holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
            }

            ImageUtils.setDraweeImage(holder.userImageView, review.user.getProfilePhotoUrl(), 80);
            // The letter image built from the display name is shown as the placeholder while the
            // profile photo is missing or loading.
            holder.userImageView.getHierarchy().setPlaceholderImage(ImageUtils.createLetterImage(mActivity, name));

            holder.userSection.setOnClickListener(v -> {
                // Only signed-in viewers can open the profile; the analytics event is logged
                // either way.
                if (!UserSettings.isAnonymousUser()) {
                    UserSettings.setFinishState(false);
                    UserDetailsActivity.Companion.openActivity(mActivity, String.valueOf(review.user.getId()));
                } else {
                    Utils.INSTANCE.showLoginSnackbar(mActivity);
                }
                AnalyticsUtils.logUserProfileViewedReview(review);
            });
        } else {
            // Visibility set here is reset by the hideUser check further down.
            holder.userSection.setVisibility(View.GONE);
        }


        // Tapping the date opens the author's profile for signed-in viewers, the same as tapping
        // the user section.
        holder.dateTextView.setOnClickListener(v -> {
            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.Companion.openActivity(mActivity, String.valueOf(review.user.getId()));
            } else {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
            }
            AnalyticsUtils.logUserProfileViewedReview(review);
        });

        holder.shareLayout.setOnClickListener(v -> {
            if (!UserSettings.isAnonymousUser()){
                // The share link is built from publicId, and sharing goes ahead only when the
                // builder returns a link. The tap is logged for anonymous users too.
                String deepLinkURL = ShareUtils.buildNewShareReviewURL(review.publicId);
                if (deepLinkURL != null) {
                    ShareUtils.shareReview(mActivity, review.shopName, review.text, deepLinkURL);
                }
            } else {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
            }
            AnalyticsUtils.logReviewHolderShareButtonTapped(review);

            // Taps on reviews of shops whose country is "JP" also log a separate country event.
            if (review.shop != null && review.shop.getCountry().equals("JP")) {
                AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Review Share Button Tapped");
            }
        });

        // Anonymous viewers only get the snackbar. Otherwise, when a listener is set, the like
        // state flips and likeCount moves by one before the request's result is known. For
        // example, a liked review with 4 likes becomes unliked with 3.
        holder.likeLayout.setOnClickListener(v -> {
            if (UserSettings.isAnonymousUser()) {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
                return;
            }

            if (mListener != null) {
                AnimUtils.addBounceAnimation(mActivity, holder.likeImageView);

                if (mReview.liked) {
                    new ReviewAPI.UnlikeReview(UserSettings.getUserId(), mReview).start();
                    mReview.liked = false;
                    --mReview.likeCount;

                    AnalyticsUtils.logReviewUnlike(mReview);
                    holder.likeImageView.setImageResource(R.drawable.social_bar_like);
                } else {
                    new ReviewAPI.LikeReview(UserSettings.getUserId(), mReview).start();
                    mReview.liked = true;
                    ++mReview.likeCount;
                    AnalyticsUtils.logReviewLike(mReview);
                    holder.likeImageView.setImageResource(R.drawable.social_bar_like_on);
                }
                holder.likeCountTextView.setText(FormatUtils.formatInt(mReview.likeCount));
                // The comment count is redrawn unchanged so both counters stay in step on this
                // card.
                holder.commentCountTextView.setText(FormatUtils.formatInt(mReview.commentCount));
            }
        });

        holder.commentLayout.setOnClickListener(v -> {
            // Signed-in viewers open the review details with the extra true argument; anonymous
            // viewers get the snackbar.
            if (!UserSettings.isAnonymousUser()) {
                UserSettings.setFinishState(false);
                ReviewDetailsActivity.openActivity(mActivity, mReview, true);
            } else {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
            }
        });

        // Show edit button?
        if (review.user != null) {
            final User user = review.user;
            // Authors who are signed in see the edit menu on their own reviews, and admins see it
            // on every review. With no author, its visibility is left unchanged.
            if (String.valueOf(user.getId()).equals(UserSettings.getUserId()) && !UserSettings.isAnonymousUser()) {
                // Own review
                holder.editLayout.setVisibility(View.VISIBLE);
            } else {
                // Others' reviews are editable only by admins
                holder.editLayout.setVisibility(UserSettings.isAdmin()? View.VISIBLE: View.GONE);
            }
        }

        // This runs after all other user-section changes, so hideUser always has the final say.
        if (hideUser) {
            holder.userSection.setVisibility(View.GONE);
        } else {
            holder.userSection.setVisibility(View.VISIBLE);
        }

        // Edit
        holder.editLayout.setOnClickListener(v -> {
            // The popup handles three item ids. Edit opens the text dialog, delete asks for
            // confirmation before deleteReview, and add-photo opens the media selector.
            PopupMenu popup = new PopupMenu(mActivity, v);
            popup.inflate(R.menu.feed_review_menu_popup);

            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.item_edit:
                        openEditDialog(review, feedReviewViewModel);
                        break;
                    case R.id.item_delete:
                        new AlertDialog.Builder(mActivity)
                                .setTitle("Delete review")
                                .setMessage("Delete this review?")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Delete", (dialog, which) -> deleteReview(review, feedReviewViewModel))
                                .show();
                        break;
                    case R.id.item_add_photo:
                        // This relies on review.shop being non-null, because it reads the shop id.
                        MediaSelectorActivity.openActivity(mActivity, review.id, review.shop.getId());
                        UserSettings.setSourceFrom(20);
                        break;
                }

                // Returning true marks the click as handled for every item, matched or not.
                return true;
            });

            popup.show();

            AnalyticsUtils.logReviewPopUpMenuTapped(review);
        });

        // The like state is redrawn on every bind so a recycled view shows this review's state,
        // not the last one's.
        if (mReview.liked) {
            holder.likeImageView.setImageResource(R.drawable.social_bar_like_on);
        } else {
            holder.likeImageView.setImageResource(R.drawable.social_bar_like);
        }
        holder.likeCountTextView.setText(FormatUtils.formatInt(mReview.likeCount));
        holder.commentCountTextView.setText(FormatUtils.formatInt(mReview.commentCount));

        // Behavior
        holder.backgroundView.setOnClickListener(v -> {
            UserSettings.setFinishState(false);
            ReviewDetailsActivity.openActivity(mActivity, mReview);
        });
    }

    /**
     * An empty URL hides the slot. Otherwise the image loads and is rotated by the rotationAngle
     * of photos at the given index. imageUrl must not be null, since isEmpty is called on it.
     */
    private void populateImage(String imageUrl, SimpleDraweeView imageView, int index) {
        if (!imageUrl.isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageURI(Uri.parse(imageUrl));
            imageView.setRotation(mReview.photos.get(index).rotationAngle);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a dialog that cannot be cancelled, with a multi-line EditText filled with the current
     * text and the cursor at the end. It forces the keyboard up, and the Save handler is attached
     * after show so that invalid input keeps the dialog open.
     */
    private void openEditDialog(Review review, FeedReviewViewModel reviewViewModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle("Edit review")
                .setCancelable(false);
        String reviewText = review.text;

        final EditText editText = new EditText(mActivity);
        editText.setSingleLine(false);
        editText.setMinLines(1);

        editText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setGravity(Gravity.TOP | Gravity.START);
        if (reviewText != null) {
            editText.setText(reviewText);
            // set the cursor to end of text
            editText.setSelection(editText.getText().length());
        }
        editText.requestFocus();

        // show keyboard automatically
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED raises the keyboard right away, before the dialog is even shown; both dialog
        // buttons hide it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

        builder.setView(editText);
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            Utils.INSTANCE.hideKeyboard(mActivity);
            editText.clearFocus();
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        });
        // The null listener is replaced after show(). A listener set through the builder would
        // dismiss the dialog on every click, even when the text fails the check.
        builder.setPositiveButton("Save", null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Check if edit valid
            boolean close = false;
            String newReviewText = editText.getText().toString().trim();

            // The trimmed text needs at least 20 characters; 19 shows the toast and the dialog
            // stays open.
            if (newReviewText.length() < 20) {
                Utils.INSTANCE.showToastWithStatus(mActivity, "Review must be more than 20 characters.");
            }
            else {
                close = true;

                // A request is sent only when the text has changed; unchanged text just closes the
                // dialog.
                if (!review.text.equals(newReviewText)) {
                    editReview(review, reviewViewModel, newReviewText);
                }
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                editText.clearFocus();
            }

            if (close) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends review_id to the remove endpoint. The success toast and the listener call happen only
     * when a listener is set, while a failure always shows the error toast. The analytics event is
     * logged when the request starts, not when it succeeds.
     */
    private void deleteReview(Review review, FeedReviewViewModel reviewViewModel) {
        HashMap<String, String> params = new HashMap<>();
        params.put("review_id", String.valueOf(review.id));

        new ReviewAPI.RemoveReview(params, review, response -> {
            if (mListener !=null) {
                Utils.INSTANCE.showToastWithStatus("Success deleting review");
                mListener.successDeleteReviewAtIndex(reviewViewModel);
            }
        }, error -> Utils.INSTANCE.showToastWithStatus("Error deleting review")).start();

        AnalyticsUtils.logReviewDeleted(review);
    }

    /**
     * Sends review_id and the trimmed text to the edit endpoint. On success it passes the new text
     * to the listener, if one is set; this method does not assign review.text itself. Analytics is
     * logged when the request starts.
     */
    private void editReview(Review review, FeedReviewViewModel feedReviewViewModel, String text) {
        HashMap<String, String> params = new HashMap<>();
        params.put("review_id", String.valueOf(review.id));
        params.put("review_text", text.trim());

        new ReviewAPI.EditReview(params, review, response -> {
            if (mListener !=null) {
                Utils.INSTANCE.showToastWithStatus("Success editing review");
                mListener.successEditReviewAtIndex(feedReviewViewModel, text);
            }
        }, error -> Utils.INSTANCE.showToastWithStatus("Error editing review")).start();

        AnalyticsUtils.logReviewEdited(review);
    }

    /**
     * Caches the card's views once per inflated layout so bind can reach them without repeated
     * lookups.
     */
    class FeedReviewViewHolder extends EpoxyHolder {
        View backgroundView;

        SimpleDraweeView shopImageView;
        TextView shopNameTextView;
        TextView shopAddressTextView;
        ImageView bookmarkButton;

        TextView reviewTextView;
        SimpleDraweeView reviewImageView1;
        SimpleDraweeView reviewImageView2;
        LinearLayout reviewImageView2Layout;
        SimpleDraweeView reviewImageView3;
        FrameLayout reviewImageView3Layout;
        View reviewImageView3OverLay;
        TextView reviewImageView3Text;
        SimpleDraweeView reviewImageView4;
        FrameLayout reviewImageView4Layout;
        SimpleDraweeView reviewImageView5;
        View reviewImagesContainer;

        SimpleDraweeView userImageView;
        TextView userNameTextView;
        TextView dateTextView;
        View shopSection;
        View userSection;
        ImageView followImageView;
        TextView likeCountTextView;
        ImageView likeImageView;
        TextView commentCountTextView;
        LinearLayout shareLayout;
        LinearLayout likeLayout;
        LinearLayout commentLayout;
        LinearLayout editLayout;


        @Override
        protected void bindView(View itemView) {
            // Every id comes from the viewmodel_feed_review layout returned by getDefaultLayout.
            backgroundView = itemView.findViewById(R.id.background_view);
            shopImageView = itemView.findViewById(R.id.image_shop);
            shopNameTextView = itemView.findViewById(R.id.text_shop_name);
            shopAddressTextView = itemView.findViewById(R.id.text_shop_info);
            bookmarkButton = itemView.findViewById(R.id.bookmarkButton);
            reviewTextView = itemView.findViewById(R.id.text_review);
            reviewImageView1 = itemView.findViewById(R.id.image_review_1);
            reviewImageView2 = itemView.findViewById(R.id.image_review_2);
            reviewImageView2Layout = itemView.findViewById(R.id.image_review_2_layout);
            reviewImageView3 = itemView.findViewById(R.id.image_review_3);
            reviewImageView3Layout = itemView.findViewById(R.id.image_review_3_layout);
            reviewImageView3OverLay = itemView.findViewById(R.id.image_review_3_overlay);
            reviewImageView3Text = itemView.findViewById(R.id.image_review_3_text);
            reviewImageView4 = itemView.findViewById(R.id.image_review_4);
            reviewImageView4Layout = itemView.findViewById(R.id.image_review_4_layout);
            reviewImageView5 = itemView.findViewById(R.id.image_review_5);
            reviewImagesContainer = itemView.findViewById(R.id.container_review_images);
            userImageView = itemView.findViewById(R.id.image_user);
            userNameTextView = itemView.findViewById(R.id.text_user_name);
            dateTextView = itemView.findViewById(R.id.text_date);
            shopSection = itemView.findViewById(R.id.section_shop);
            userSection = itemView.findViewById(R.id.section_user);
            followImageView = itemView.findViewById(R.id.image_follow);
            shareLayout = itemView.findViewById(R.id.layout_share);
            likeLayout = itemView.findViewById(R.id.layout_like);
            commentLayout = itemView.findViewById(R.id.layout_comment);
            editLayout = itemView.findViewById(R.id.layout_edit);
            likeCountTextView = itemView.findViewById(R.id.text_like);
            likeImageView = itemView.findViewById(R.id.image_like);
            commentCountTextView = itemView.findViewById(R.id.text_comment_count);
        }
    }
}
