/*
 * Binds one review item of a feed list to a row view and wires up its taps. The constructor looks
 * up the child views once. configure runs on each bind: it fills the shop, author, text, photo
 * grid, like state and counts from the Review, and attaches click handlers that capture that
 * review and its list index. Bookmark, follow and like taps, and the results of edits and deletes,
 * are reported to the ReviewListener taken from a FeedAdapter. Editing and deleting go through a
 * popup menu, dialogs and ReviewAPI requests whose callbacks notify that listener. configure must
 * run before any handler fires, because it sets the context the dialogs use.
 */
package com.renronix.adapters.viewholders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.adapters.FeedAdapter;
import com.renronix.listeners.ReviewListener;
import com.renronix.models.IFeed;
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
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.HashMap;

public class ReviewViewHolder extends FeedViewHolder {

    /**
     * Set on each configure call, not in the constructor. openEditDialog and its Cancel and Save
     * handlers read it, so they rely on an earlier bind.
     */
    private Context mContext;
    /**
     * Every callback path checks this for null. A row bound through an adapter other than
     * FeedAdapter still displays, but its listener actions only work if an earlier bind left a
     * listener here.
     */
    private ReviewListener mListener;
    /**
     * The whole row view passed to the constructor; tapping it opens the review details.
     */
    private View backgroundView;
    private TextView shopNameTextView;
    private TextView shopAddressTextView;
    private ImageView bookmarkButton;
    private TextView reviewTextView;
    private SimpleDraweeView reviewImageView1;
    private SimpleDraweeView reviewImageView2;
    private LinearLayout reviewImageView2Layout;
    private SimpleDraweeView reviewImageView3;
    private FrameLayout reviewImageView3Layout;
    private View reviewImageView3OverLay;
    private TextView reviewImageView3Text;
    private SimpleDraweeView reviewImageView4;
    private SimpleDraweeView userImageView;
    private ImageView followImageView;
    private TextView userNameTextView;
    private TextView dateTextView;
    private ImageView likeImageView;
    private SimpleDraweeView shopImageView;
    private TextView likeCountTextView;
    private TextView commentCountTextView;
    private LinearLayout shareLayout;
    private LinearLayout likeLayout;
    private LinearLayout commentLayout;
    private LinearLayout editLayout;
    private View shopSection;
    private View reviewImagesContainer;
    private View userSection;
    /**
     * When true, configure hides the author section even if the review has a user.
     */
    private boolean hideUser;

    /**
     * Child views are cached once here, so each later configure call only sets content and
     * listeners on them.
     */
    public ReviewViewHolder(View view, boolean hideUser) {
        super();
        this.backgroundView = view;
        this.hideUser = hideUser;

        shopImageView = (SimpleDraweeView) view.findViewById(R.id.image_shop);
        shopNameTextView = (TextView) view.findViewById(R.id.text_shopName);
        shopAddressTextView = (TextView) view.findViewById(R.id.text_shopAddress);
        bookmarkButton = view.findViewById(R.id.bookmarkButton);
        reviewTextView = (TextView) view.findViewById(R.id.text_review);
        reviewImageView1 = (SimpleDraweeView) view.findViewById(R.id.image_review_1);
        reviewImageView2 = (SimpleDraweeView) view.findViewById(R.id.image_review_2);
        reviewImageView2Layout = (LinearLayout) view.findViewById(R.id.image_review_2_layout);
        reviewImageView3 = (SimpleDraweeView) view.findViewById(R.id.image_review_3);
        reviewImageView3Layout = (FrameLayout) view.findViewById(R.id.image_review_3_layout);
        reviewImageView3OverLay = view.findViewById(R.id.image_review_3_overlay);
        reviewImageView3Text = (TextView) view.findViewById(R.id.image_review_3_text);
        reviewImageView4 = (SimpleDraweeView) view.findViewById(R.id.image_review_4);
        reviewImagesContainer = view.findViewById(R.id.container_review_images);
        userImageView = (SimpleDraweeView) view.findViewById(R.id.image_user);
        userNameTextView = (TextView) view.findViewById(R.id.text_user_name);
        dateTextView = (TextView) view.findViewById(R.id.text_date);
        shopSection = view.findViewById(R.id.section_shop);
        userSection = view.findViewById(R.id.section_user);
        followImageView = view.findViewById(R.id.image_follow);
        shareLayout = view.findViewById(R.id.layout_share);
        likeLayout = view.findViewById(R.id.layout_like);
        commentLayout = view.findViewById(R.id.layout_comment);
        editLayout = view.findViewById(R.id.layout_edit);
        likeCountTextView = (TextView) view.findViewById(R.id.text_like);
        likeImageView = view.findViewById(R.id.image_like);
        commentCountTextView = (TextView) view.findViewById(R.id.text_comment_count);
    }

    @Override
    public void configure(final Context context, final IFeed model, final int index, BaseAdapter adapter) {
        mContext = context;

        // Only a FeedAdapter supplies a listener. With any other adapter the field keeps its
        // previous value, which is null on the first bind.
        if (adapter instanceof FeedAdapter) {
            mListener = ((FeedAdapter) adapter).reviewListener;
        }

        // The cast assumes the adapter routes only Review models to this holder; any other IFeed
        // type throws ClassCastException.
        final Review review = (Review) model;

        // A null shop URL clears the image so a recycled row does not keep the previous shop's
        // picture.
        if (review.shopImageUrl != null) {
            ImageUtils.setDraweeImage(shopImageView, review.shopImageUrl, 80);
        } else {
            shopImageView.setImageURI((Uri) null);
        }

        shopNameTextView.setText(review.shopName);
        shopAddressTextView.setText(review.shopAddress);
        bookmarkButton.setVisibility(View.VISIBLE);

        // Tapping the shop section opens shop details only when a Shop object is attached.
        // Otherwise its listener is removed and the bookmark icon falls back to the unbookmarked
        // drawable.
        if (review.shop != null) {
            shopSection.setVisibility(View.VISIBLE);
            shopSection.setOnClickListener((view -> ShopDetailsActivity.Companion.open(context, review.shop)));

            int bookmarkImageId = review.shop.isBookmarked() ? R.drawable.card_bookmarked : R.drawable.card_bookmark;
            bookmarkButton.setImageResource(bookmarkImageId);
        } else {
            shopSection.setOnClickListener(null);
            bookmarkButton.setImageResource(R.drawable.card_bookmark);
        }

        // The bookmark toggles optimistically: the local Shop flag flips first, then the matching
        // UserAPI request starts, analytics is logged and the listener gets the bound index, and
        // finally the icon is redrawn from the new flag. Anonymous users, and signed-in users on a
        // review without a shop, get the login snackbar instead.
        bookmarkButton.setOnClickListener(v -> {
            if (!UserSettings.isAnonymousUser() && review.shop != null) {
                Shop shop = review.shop;
                if (shop.isBookmarked()) {
                    shop.setBookmarked(false);
                    (new UserAPI.Unbookmark(UserSettings.getUserId(), shop)).start();
                    AnalyticsUtils.logShopUnbookmark(shop, "User Profile");
                    if (mListener != null) {
                        mListener.didPushUnBookMarkButtonAtIndex(shop, index);
                    }
                } else {
                    shop.setBookmarked(true);
                    (new UserAPI.Bookmark(UserSettings.getUserId(), shop)).start();
                    AnalyticsUtils.logShopBookmark(shop, "User Profile");
                    if (mListener != null) {
                        mListener.didPushBookMarkButtonAtIndex(shop, index);
                    }
                }
                int bookmarkImageId = shop.isBookmarked() ? R.drawable.card_bookmarked : R.drawable.card_bookmark;
                bookmarkButton.setImageResource(bookmarkImageId);
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }
        });

        // The follow button is hidden when there is no author, on the viewer's own reviews (ids
        // compared as strings), for anonymous viewers, and for the user whose id is 1. Only the
        // visible branch attaches a handler, and that handler just forwards to the listener.
        if (review.user == null) {
            followImageView.setVisibility(View.GONE);
        } else {
            User user = review.user;
            if (String.valueOf(user.getId()).equals(UserSettings.getUserId()) || UserSettings.isAnonymousUser() || user.getId() == 1) {
                followImageView.setVisibility(View.GONE);
            } else {
                followImageView.setVisibility(View.VISIBLE);
                int followImageId = user.getIsFollowing() ? R.drawable.card_followed : R.drawable.card_follow;
                followImageView.setImageResource(followImageId);
                followImageView.setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.didPushFollowUserButtonAtIndex(user, index);
                    }
                });
            }
        }

        dateTextView.setText(review.postedDate);
        reviewTextView.setText(review.text);

        // Set Review Images
        if (review.photos.size() > 0) {
            reviewImagesContainer.setVisibility(View.VISIBLE);
            // populateImage fills up to four slots from photoUrl1 to photoUrl4 and hides any slot
            // whose URL is empty. Slots two and three are also hidden when the photo count is too
            // low.
            int imageCount = review.photos.size();
            populateImage(review.photoUrl1, reviewImageView1);
            populateImage(review.photoUrl2, reviewImageView2);

            reviewImageView2Layout.setVisibility(imageCount >= 2 ? View.VISIBLE : View.GONE);
            reviewImageView3Layout.setVisibility(imageCount >= 3 ? View.VISIBLE : View.GONE);

            // With five or more photos, slot three shows the fourth URL under an overlay reading
            // "+N", where N counts the photos beyond four, and slot four shows the third URL. For
            // example, 7 photos shows "+3" over photo index 3.
            if (imageCount >= 5) {
                reviewImageView3Text.setText("+" + String.valueOf(imageCount - 4));
                reviewImageView3Text.setVisibility(View.VISIBLE);
                reviewImageView3OverLay.setVisibility(View.VISIBLE);
                populateImage(review.photoUrl3, reviewImageView4);
                populateImage(review.photoUrl4, reviewImageView3);
            } else {
                reviewImageView3Text.setVisibility(View.GONE);
                reviewImageView3OverLay.setVisibility(View.GONE);
                populateImage(review.photoUrl3, reviewImageView3);
                populateImage(review.photoUrl4, reviewImageView4);
            }

            // Photo Tap Actions
            reviewImageView1.setOnClickListener(v -> PhotoViewerActivity.openPagerActivity(mContext, review.photos, 0));
            reviewImageView2.setOnClickListener(v -> PhotoViewerActivity.openPagerActivity(mContext, review.photos, 1));
            // The tap indices mirror the swap above, so the pager opens on the photo actually
            // shown. With 5 or more photos, slot three opens index 3 and slot four opens index 2;
            // with fewer, they open 2 and 3.
            reviewImageView3.setOnClickListener(v -> {
                if (imageCount >= 5) {
                    PhotoViewerActivity.openPagerActivity(mContext, review.photos, 3);
                } else {
                    PhotoViewerActivity.openPagerActivity(mContext, review.photos, 2);
                }
            });
            reviewImageView4.setOnClickListener(v -> {
                if (imageCount >= 5) {
                    PhotoViewerActivity.openPagerActivity(mContext, review.photos, 2);
                } else {
                    PhotoViewerActivity.openPagerActivity(mContext, review.photos, 3);
                }
            });

            String.valueOf(Uri.parse(review.photos.get(0).url));
        } else {
            reviewImagesContainer.setVisibility(View.GONE);
        }

        // Official and top users get a trailing space and a badge drawn to the right of the name.
        // Plain users get the drawables cleared, so a recycled row drops an earlier badge.
        if (review.user != null) {
            String displayName = review.user.getDisplayName();
            if (review.user.isOfficial()) {
                userNameTextView.setText(displayName + " ");
                userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
            } else if (review.user.isTopUser()) {
                userNameTextView.setText(displayName + " ");
                userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0);
            } else {
                userNameTextView.setText(displayName);
                userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            ImageUtils.setDraweeImage(userImageView, review.user.getProfilePhotoUrl(), 80);
            // The placeholder is a letter image built from the display name and shows until the
            // profile photo loads.
            userImageView.getHierarchy().setPlaceholderImage(ImageUtils.createLetterImage(context, displayName));
            // Anonymous viewers get the login snackbar instead of the profile; the profile-view
            // analytics event is logged either way.
            userSection.setOnClickListener((v) -> {
                if (!UserSettings.isAnonymousUser()) {
                    UserDetailsActivity.Companion.openActivity(context, String.valueOf(review.user.getId()));
                } else {
                    Utils.INSTANCE.showLoginSnackbar(mContext);
                }
                AnalyticsUtils.logUserProfileViewedReview(review);
            });
        } else {
            // The section stays hidden, because the visibility block further down only re-shows it
            // when a user exists.
            userSection.setVisibility(View.GONE);
        }
        // This behaves like the user-section tap, except that a signed-in tap on a review with no
        // user only logs analytics.
        dateTextView.setOnClickListener((v) -> {
            if (!UserSettings.isAnonymousUser()) {
                if (review.user != null) {
                    UserDetailsActivity.Companion.openActivity(context, String.valueOf(review.user.getId()));
                }
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }

            AnalyticsUtils.logUserProfileViewedReview(review);
        });
        // The share link is built from the attached Shop's slug and public id plus the review's
        // public id, so a review without a shop shares nothing. Analytics still fires in that
        // case, plus a country event for shops whose country is JP.
        shareLayout.setOnClickListener(v -> {
            if (!UserSettings.isAnonymousUser()) {
                String url = review.shop != null ? ShareUtils.buildShareReviewURL(review.shop.getSlug(), review.shop.getPublicId(), review.publicId) : null;
                if (url != null) {
                    ShareUtils.shareReview(mContext, review.shopName, review.text, url);
                }
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }

            AnalyticsUtils.logReviewHolderShareButtonTapped(review);
            if(review.shop != null && review.shop.getCountry().equals("JP")) {
                String localisationState = "JP";
                String localisationBehaviour = "Review Share Button Tapped";
                AnalyticsUtils.logCountryEventForUserBehaviour(localisationState, localisationBehaviour);
            }

        });

        // Liking is fully delegated to the listener. With no listener the tap does nothing, not
        // even the bounce, and the icon below only reflects review.liked at bind time.
        likeLayout.setOnClickListener((v) -> {
            if (mListener != null) {
                mListener.didPushLikeButtonAtIndex(index);
                AnimUtils.addBounceAnimation(context, likeImageView);
            }
        });
        // This opens review details with the extra true argument, unlike the plain row tap at the
        // end; anonymous viewers get the login snackbar.
        commentLayout.setOnClickListener((v) -> {
            if (!UserSettings.isAnonymousUser()) {
                ReviewDetailsActivity.openActivity(context, review, true);
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }
        });

        // The author (signed in) or an admin sees edit controls. With no review user, only an
        // admin sees them.
        boolean isAuthor = review.user != null &&
                String.valueOf(review.user.getId()).equals(UserSettings.getUserId()) &&
                !UserSettings.isAnonymousUser();
        editLayout.setVisibility(isAuthor || UserSettings.isAdmin() ? View.VISIBLE : View.GONE);

        // This runs after the user block above, so the constructor flag can hide the user section
        // even when the review has a user.
        if (this.hideUser) {
            this.userSection.setVisibility(View.GONE);
        } else if (review.user != null) {
            this.userSection.setVisibility(View.VISIBLE);
        }

        // The menu handler returns true for every item. Edit opens the edit dialog, and Delete
        // asks for confirmation first, so no request starts if the user cancels.
        editLayout.setOnClickListener((v) -> {
            PopupMenu popup = new PopupMenu(context, v);
            popup.inflate(R.menu.menu_popup);

            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.item_edit:
                        openEditDialog(review, index);
                        break;
                    case R.id.item_delete:
                        new AlertDialog.Builder(context)
                                .setTitle("Delete review")
                                .setMessage("Delete this review?")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Delete", (dialog, whichButton) -> deleteReview(review, index))
                                .show();
                        break;
                }
                return true;
            });
            popup.show();
            AnalyticsUtils.logReviewPopUpMenuTapped(review);
        });

        // The like icon and both counts come straight from the model, so they change only when
        // configure runs again.
        if (review.liked) {
            likeImageView.setImageResource(R.drawable.social_bar_like_on);
        } else {
            likeImageView.setImageResource(R.drawable.social_bar_like);
        }
        likeCountTextView.setText(FormatUtils.formatInt(review.likeCount));
        commentCountTextView.setText(FormatUtils.formatInt(review.commentCount));

        backgroundView.setOnClickListener((v) -> {
            ReviewDetailsActivity.openActivity(context, review);
        });
    }

    /**
     * An empty URL hides the slot; otherwise the slot is made visible and loaded at size 240,
     * where the shop and user images use 80.
     */
    private void populateImage(String fullUrl, SimpleDraweeView view) {
        if (!fullUrl.isEmpty()) {
            view.setVisibility(View.VISIBLE);
            ImageUtils.setDraweeImage(view, fullUrl, 240);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a non-cancelable, multi-line edit dialog prefilled with the current text, places the
     * cursor at the end, and forces the soft keyboard open.
     */
    private void openEditDialog(Review review, int index) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext)
                .setTitle("Edit review")
                .setCancelable(false);

        String defaultText = review.text;

        final EditText editText = new EditText(mContext);

        editText.setSingleLine(false);
        editText.setMinLines(1);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        if (defaultText != null) {
            editText.setText(defaultText);
            editText.setSelection(editText.getText().length());
        }
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        dialogBuilder.setView(editText);
        // Cancel hides the keyboard and the dialog closes through the default button behavior; the
        // cast requires mContext to be an Activity.
        dialogBuilder.setNegativeButton("Cancel", (dialog, id) -> {
            Utils.INSTANCE.hideKeyboard((Activity) mContext);
            editText.clearFocus();
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        });
        dialogBuilder.setPositiveButton("Save", null);

        // getButton only returns the positive button after show(), so Save's real handler is
        // attached after the dialog is shown.
        AlertDialog dialog = dialogBuilder.create();

        // Show the dialog
        dialog.show();

        // Prevent the dialog from disappearing after pressing Save
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String updatedReview = editText.getText().toString().trim();
            // Trimmed text under 20 characters triggers a toast and keeps the dialog open, so 19
            // characters is rejected and exactly 20 passes. Text equal to the original closes the
            // dialog without sending a request.
            if (updatedReview.length() < 20) {
                Utils.INSTANCE.showToastWithStatus(mContext, "Review must be more than 20 characters.");
            } else {
                if (!review.text.equals(updatedReview)) {
                    editReview(review, index, updatedReview);
                }
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                editText.clearFocus();
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the review id to ReviewAPI.RemoveReview. The success toast and the listener's index
     * callback run only when a listener is set, while the error path always toasts. The analytics
     * event is logged as soon as the request starts, before any response.
     */
    private void deleteReview(Review review, int index) {
        HashMap<String, String> params = new HashMap<>();
        params.put("review_id", String.valueOf(review.id));

        (new ReviewAPI.RemoveReview(params, review, response -> {
            if (mListener != null) {
                Utils.INSTANCE.showToastWithStatus("Success deleting review");
                mListener.successDeleteReviewAtIndex(index);
            }
        }, error -> {
            Utils.INSTANCE.showToastWithStatus("Error deleting review");
        })).start();

        AnalyticsUtils.logReviewDeleted(review);
    }

    /**
     * Follows the same flow as deleteReview but also sends the trimmed text. On success the
     * listener receives both the index and the new text.
     */
    private void editReview(Review review, int index, String updatedReview) {
        HashMap<String, String> params = new HashMap<>();
        params.put("review_id", String.valueOf(review.id));
        params.put("review_text", updatedReview.trim());

        (new ReviewAPI.EditReview(params, review, response -> {
            if (mListener != null) {
                Utils.INSTANCE.showToastWithStatus("Success editing review");
                mListener.successEditReviewAtIndex(index, updatedReview);
            }
        }, error -> {
            Utils.INSTANCE.showToastWithStatus("Error editing review");
        })).start();

        AnalyticsUtils.logReviewEdited(review);
    }

}
