/*
 * Binds each Review to a recycled item_review row in a list. Each row shows the shop, the user,
 * the review text, up to four photo tiles and the like and comment counts, and taps on the row
 * open other screens. getView caches the row's child views in a ViewHolder stored as the view tag.
 * It resets every listener on each bind, so a recycled row never acts on a previous review. Like
 * taps update the review object and the row in place and start a network request. Delete and edit
 * go through a popup menu, a dialog and ReviewAPI calls, and their success is reported to the
 * ReviewListener by row position.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.listeners.ReviewListener;
import com.renronix.models.Photo;
import com.renronix.models.Review;
import com.renronix.networking.ReviewAPI;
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

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

/**
 * A java class to populate reviews in ListView.
 */
public class ReviewAdapter extends ArrayAdapter<Review> {

    /**
     * Receives like taps and delete/edit results by row position. When it is null, like taps do
     * nothing, and delete/edit success is neither toasted nor reported.
     */
    private ReviewListener mListener;
    private Context mContext;
    /**
     * Both flags default to false and are read in getView, so a change only shows on rows bound
     * afterwards.
     */
    private boolean hideUserSection = false;
    private boolean hideShopSection = false;

    /**
     * Leaves mListener null and is only reachable through the public constructor, which sets it
     * right after. The 0 resource id is not used here, because getView is overridden and inflates
     * item_review itself.
     */
    private ReviewAdapter(Context context, ArrayList<Review> reviews) {
        super(context, 0, reviews);
        mContext = context;
    }

    public ReviewAdapter(Context context, ArrayList<Review> reviews, ReviewListener listener) {
        this(context, reviews);
        mListener = listener;
    }

    public void setHideShopSection(boolean hideShopSection) {
        this.hideShopSection = hideShopSection;
    }

    public void setHideUserSection(boolean hideUserSection) {
        this.hideUserSection = hideUserSection;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Review review = getItem(position);
        //check if existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder;
        // A null convertView means there is no row to recycle. In that case item_review is
        // inflated and its child views are looked up once into a ViewHolder kept in the tag, and
        // recycled rows reuse that holder.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_review, parent, false);
            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With no item at this position, the row is returned without binding any fields.
        if (review == null) {
            return convertView;
        }

        // The shop image is only set when both the URL and the view are non-null.
        if (review.shopImageUrl != null && viewHolder.shopImageView != null) {
            ImageUtils.setDraweeImage(viewHolder.shopImageView, review.shopImageUrl, 80);
        }

        viewHolder.shopNameTextView.setText(review.shopName);
        viewHolder.shopAddressTextView.setText(review.shopAddress);

        viewHolder.dateTextView.setText(review.postedDate);

        viewHolder.reviewTextView.setText(review.text);

        // Photo tiles are only shown when the review has photos; otherwise the whole image
        // container is hidden.
        if (review.photos.size() > 0) {
            // Each photo gets the review's shop and user before the list is handed to the photo
            // viewer below.
            for (Photo photo : review.photos) {
                photo.shop = review.shop;
                photo.user = review.user;
            }

            viewHolder.reviewImagesContainer.setVisibility(View.VISIBLE);

            // Up to four tiles are used. Tile 2 needs at least two photos and tile 3 at least
            // three. Tile 4 has no count check and is shown or hidden only by whether its URL is
            // empty in populateImage.
            int totalPhotos = review.photos.size();
            populateImage(review.photoUrl1, viewHolder.reviewImageView1);
            populateImage(review.photoUrl2, viewHolder.reviewImageView2);

            viewHolder.reviewImageView2Layout.setVisibility(totalPhotos >= 2 ? View.VISIBLE : View.GONE);
            viewHolder.reviewImageView3Layout.setVisibility(totalPhotos >= 3 ? View.VISIBLE : View.GONE);

            // With five or more photos, tile 3 becomes a "+N" overflow tile, where N counts the
            // photos beyond four; for example, 7 photos give "+3". In that case tile 3 shows
            // photoUrl4 and tile 4 shows photoUrl3, the reverse of the usual order.
            if (totalPhotos >= 5) {
                int remainingPhotos = totalPhotos - 4;
                viewHolder.reviewImageView3Text.setText("+" + remainingPhotos);
                viewHolder.reviewImageView3Text.setVisibility(View.VISIBLE);
                viewHolder.reviewImageView3OverLay.setVisibility(View.VISIBLE);
                populateImage(review.photoUrl3, viewHolder.reviewImageView4);
                populateImage(review.photoUrl4, viewHolder.reviewImageView3);
            } else {
                viewHolder.reviewImageView3Text.setVisibility(View.GONE);
                viewHolder.reviewImageView3OverLay.setVisibility(View.GONE);
                populateImage(review.photoUrl3, viewHolder.reviewImageView3);
                populateImage(review.photoUrl4, viewHolder.reviewImageView4);
            }

            // Each tap opens the pager at a fixed index. totalPhotos is captured at bind time, so
            // the choice made in the listeners below uses this review's count.
            viewHolder.reviewImageView1.setOnClickListener(v -> PhotoViewerActivity.openPagerActivity(mContext, review.photos, 0));

            viewHolder.reviewImageView2.setOnClickListener(v -> PhotoViewerActivity.openPagerActivity(mContext, review.photos, 1));

            // Pager indexes for tiles 3 and 4 swap when there are five or more photos, in the same
            // way as the image URLs above. With five or more, tile 3 opens index 3 and tile 4
            // opens index 2; otherwise tile 3 opens 2 and tile 4 opens 3.
            viewHolder.reviewImageView3.setOnClickListener(v -> {
                if (totalPhotos >= 5) {
                    PhotoViewerActivity.openPagerActivity(mContext, review.photos, 3);
                } else {
                    PhotoViewerActivity.openPagerActivity(mContext, review.photos, 2);
                }
            });

            viewHolder.reviewImageView4.setOnClickListener(v -> {
                if (totalPhotos >= 5) {
                    PhotoViewerActivity.openPagerActivity(mContext, review.photos, 2);
                } else {
                    PhotoViewerActivity.openPagerActivity(mContext, review.photos, 3);
                }
            });

            String.valueOf(Uri.parse(review.photos.get(0).url));
        } else {
            viewHolder.reviewImagesContainer.setVisibility(View.GONE);
        }

        // Official status is checked before top-user status, so a user who is both gets only the
        // official badge. Badged names get a trailing space before the end drawable. The else
        // branch clears any badge left by a recycled row.
        String userName = review.user.getDisplayName();
        if (review.user.isOfficial()) {
            viewHolder.userNameTextView.setText(userName + " ");
            viewHolder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
        } else if (review.user.isTopUser()) {
            viewHolder.userNameTextView.setText(userName + " ");
            viewHolder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0);
        } else {
            viewHolder.userNameTextView.setText(userName);
            viewHolder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // A letter image built from the display name serves as the placeholder until the profile
        // photo loads.
        viewHolder.userImageView.setImageURI(Uri.parse(review.user.getProfilePhotoUrl()));
        viewHolder.userImageView.getHierarchy()
                .setPlaceholderImage(ImageUtils.createLetterImage(mContext, userName));

        viewHolder.shopSection.setVisibility(hideShopSection ? View.GONE : View.VISIBLE);
        viewHolder.shopSection.setOnClickListener(v -> ShopDetailsActivity.Companion.open(mContext, review.shop));

        viewHolder.userSection.setVisibility(hideUserSection ? View.GONE : View.VISIBLE);

        // Anonymous users get a login snackbar instead of the profile screen, and the analytics
        // event is logged either way.
        viewHolder.userSection.setOnClickListener(v -> {

            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(review.user.getId()));
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }
            AnalyticsUtils.logUserProfileViewedReview(review);
        });

        // Sharing needs a signed-in user and a non-null URL built from the shop slug, the shop
        // public id and the review public id. When the URL is null, nothing is shared. The tap is
        // always logged, with an extra country event for shops whose country is "JP".
        viewHolder.shareLayout.setOnClickListener(v -> {
            if (!UserSettings.isAnonymousUser()) {
                String reviewWebUrl = ShareUtils.buildShareReviewURL(
                        review.shop.getSlug(), review.shop.getPublicId(),
                        review.publicId);
                if (reviewWebUrl != null) {
                    ShareUtils.shareReview(mContext, review.shopName, review.text, reviewWebUrl);
                }
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }

            AnalyticsUtils.logReviewShareButtonTapped(review);
            if (review.shop.getCountry().equals("JP")) {
                AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Review Share Button Tapped");
            }
        });

        // Nothing happens when mListener is null. Otherwise the listener is told first and the
        // icon bounces, even for anonymous users, who then only see a login snackbar.
        viewHolder.likeLayout.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.didPushLikeButtonAtIndex(position);
                AnimUtils.addBounceAnimation(mContext, viewHolder.likeImageView);
                if (UserSettings.isAnonymousUser()) {
                    Utils.INSTANCE.showLoginSnackbar(mContext);
                } else {
                    // The liked flag and count flip locally right after the request starts,
                    // without waiting for its result, and the row is updated to match. For
                    // example, liking a review with 4 likes shows 5 at once.
                    if (review.liked) {
                        new ReviewAPI.UnlikeReview(UserSettings.getUserId(), review).start();
                        review.liked = false;
                        review.likeCount--;
                        viewHolder.likeImageView.setImageResource(R.drawable.social_bar_like);
                        viewHolder.likeCountTextView.setText(FormatUtils.formatInt(review.likeCount));
                        Timber.d("review.unliked");
                    } else {
                        new ReviewAPI.LikeReview(UserSettings.getUserId(), review).start();
                        review.liked = true;
                        review.likeCount++;
                        viewHolder.likeImageView.setImageResource(R.drawable.social_bar_like_on);
                        viewHolder.likeCountTextView.setText(FormatUtils.formatInt(review.likeCount));
                        Timber.d("review.liked");
                    }
                }
            }
        });

        viewHolder.commentLayout.setOnClickListener(v -> ReviewDetailsActivity.openActivity(mContext, review));

        // The edit menu shows for the review's author when signed in, and for admins on any
        // review. The author check compares the user id, as a string, with the stored user id.
        if (String.valueOf(review.user.getId()).equals(UserSettings.getUserId()) &&
                !UserSettings.isAnonymousUser()) {
            viewHolder.editLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.editLayout.setVisibility(UserSettings.isAdmin() ? View.VISIBLE : View.GONE);
        }

        // position and review are captured at bind time, so the menu acts on the review currently
        // shown in this row.
        viewHolder.editLayout.setOnClickListener(v -> openPopupMenu(v, position, review));

        // The like icon and the counts are set on every bind, so a recycled row never keeps the
        // previous review's state.
        if (review.liked) {
            viewHolder.likeImageView.setImageResource(R.drawable.social_bar_like_on);
        } else {
            viewHolder.likeImageView.setImageResource(R.drawable.social_bar_like);
        }

        viewHolder.likeCountTextView.setText(FormatUtils.formatInt(review.likeCount));
        viewHolder.commentCountTextView.setText(FormatUtils.formatInt(review.commentCount));

        // A tap anywhere else on the row opens the same details screen as the comment button.
        viewHolder.backgroundView.setOnClickListener(v -> ReviewDetailsActivity.openActivity(mContext, review));

        return convertView;
    }

    /**
     * Holds the child views of one inflated row, so getView avoids repeated findViewById calls;
     * backgroundView is the row's root.
     */
    public static class ViewHolder {
        View backgroundView;
        private SimpleDraweeView shopImageView;
        private TextView shopNameTextView;
        private TextView shopAddressTextView;
        private TextView reviewTextView;
        private SimpleDraweeView reviewImageView1;
        private SimpleDraweeView reviewImageView2;
        private LinearLayout reviewImageView2Layout;
        private SimpleDraweeView reviewImageView3;
        private FrameLayout reviewImageView3Layout;
        private View reviewImageView3OverLay;
        private TextView reviewImageView3Text;
        private SimpleDraweeView reviewImageView4;
        private View reviewImagesContainer;
        private SimpleDraweeView userImageView;
        private TextView userNameTextView;
        private TextView dateTextView;
        private View shopSection;
        private View userSection;
        private LinearLayout shareLayout;
        private LinearLayout likeLayout;
        private LinearLayout commentLayout;
        private LinearLayout editLayout;
        private TextView likeCountTextView;
        private ImageView likeImageView;
        private TextView commentCountTextView;

        public ViewHolder(View backgroundView) {
            this.backgroundView = backgroundView;
            this.shopImageView = backgroundView.findViewById(R.id.image_shop);
            this.shopNameTextView = backgroundView.findViewById(R.id.text_shop_name);
            this.shopAddressTextView = backgroundView.findViewById(R.id.text_shop_address);
            this.reviewTextView = backgroundView.findViewById(R.id.text_review);
            this.reviewImageView1 = backgroundView.findViewById(R.id.image_review_1);
            this.reviewImageView2 = backgroundView.findViewById(R.id.image_review_2);
            this.reviewImageView2Layout = backgroundView.findViewById(R.id.image_review_2_layout);
            this.reviewImageView3 = backgroundView.findViewById(R.id.image_review_3);
            this.reviewImageView3Layout = backgroundView.findViewById(R.id.image_review_3_layout);
            this.reviewImageView3OverLay = backgroundView.findViewById(R.id.image_review_3_overlay);
            this.reviewImageView3Text = backgroundView.findViewById(R.id.image_review_3_text);
            this.reviewImageView4 = backgroundView.findViewById(R.id.image_review_4);
            this.reviewImagesContainer = backgroundView.findViewById(R.id.container_review_images);
            this.userImageView = backgroundView.findViewById(R.id.image_user);
            this.userNameTextView = backgroundView.findViewById(R.id.text_user_name);
            this.dateTextView = backgroundView.findViewById(R.id.text_date);
            this.shopSection = backgroundView.findViewById(R.id.section_shop);
            this.userSection = backgroundView.findViewById(R.id.section_user);
            this.shareLayout = backgroundView.findViewById(R.id.layout_share);
            this.likeLayout = backgroundView.findViewById(R.id.layout_like);
            this.commentLayout = backgroundView.findViewById(R.id.layout_comment);
            this.editLayout = backgroundView.findViewById(R.id.layout_edit);
            this.likeCountTextView = backgroundView.findViewById(R.id.text_like);
            this.likeImageView = backgroundView.findViewById(R.id.image_like);
            this.commentCountTextView = backgroundView.findViewById(R.id.text_comment_count);
        }
    }

    /**
     * Hides the tile when the URL is empty, and otherwise shows it and loads the image. imageUrl
     * must be non-null, since isEmpty is called on it.
     */
    private void populateImage(String imageUrl, SimpleDraweeView draweeView) {
        if (!imageUrl.isEmpty()) {
            draweeView.setVisibility(View.VISIBLE);
            draweeView.setImageURI(Uri.parse(imageUrl));
        } else {
            draweeView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the review id as review_id. On success, and only with a listener present, it shows a
     * toast and reports the row position. A failure only shows an error toast.
     */
    private void deleteReview(Review review, int position) {
        HashMap<String, String> params = new HashMap<>();
        params.put("review_id", String.valueOf(review.id));

        new ReviewAPI.RemoveReview(params, review, response -> {
            if (mListener != null) {
                Utils.INSTANCE.showToastWithStatus("Success deleting review");
                mListener.successDeleteReviewAtIndex(position);
            }

        }, error -> Utils.INSTANCE.showToastWithStatus("Error deleting review")).start();
    }

    /**
     * Sends review_id and the trimmed review_text. Success is reported to the listener with the
     * position and the text as passed in, which openEditDialog has already trimmed.
     */
    private void editReview(Review review, int position, String updatedReview) {
        HashMap<String, String> params = new HashMap<>();
        params.put("review_id", String.valueOf(review.id));
        params.put("review_text", updatedReview.trim());

        new ReviewAPI.EditReview(params, review, response -> {
            if (mListener != null) {
                Utils.INSTANCE.showToastWithStatus("Success editing review");
                mListener.successEditReviewAtIndex(position, updatedReview);
            }

        }, error -> Utils.INSTANCE.showToastWithStatus("Error editing review")).start();
    }

    /**
     * Delete asks for confirmation before calling deleteReview, while Edit opens the edit dialog
     * directly. Every menu click is reported as handled by returning true.
     */
    private void openPopupMenu(View v, int position, Review review) {
        PopupMenu popup = new PopupMenu(mContext, v);
        popup.inflate(R.menu.menu_popup);

        //adding click listener
        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.item_delete) {
                new AlertDialog.Builder(mContext)
                        .setTitle("Delete review")
                        .setMessage("Delete this review?")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Delete", (dialog, which) -> deleteReview(review, position)).show();
            } else if (itemId == R.id.item_edit) {
                openEditDialog(review, position);
            }
            return true;
        });

        //display menu
        popup.show();
    }

    /**
     * Builds a non-cancelable dialog with a multi-line field. The field is prefilled with the
     * current text, with the cursor at its end, and the soft keyboard is forced open.
     */
    private void openEditDialog(Review review, int position) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(mContext)
                .setTitle("Edit review")
                .setCancelable(false);

        final String existingReviewText = review.text;

        final EditText editText = new EditText(mContext);
        editText.setSingleLine(false);
        editText.setMinLines(1);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);

        if (existingReviewText != null) {
            editText.setText(existingReviewText);
            editText.setSelection(editText.getText().length());
        }

        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        alert.setView(editText);

        alert.setNegativeButton("Cancel", (dialog, which) -> {
            // Cancel casts mContext to Activity, so this path needs the adapter to have been built
            // with an Activity context.
            Utils.INSTANCE.hideKeyboard((Activity) mContext);
            editText.clearFocus();
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        });

        // The Save listener is null here and is attached after show(), because getButton only
        // returns the button once the dialog is shown. A listener attached that way does not
        // auto-dismiss, so the dialog can stay open when validation fails.
        alert.setPositiveButton("Save", null);

        AlertDialog dialog = alert.create();

        dialog.show();

        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setOnClickListener(v -> {
            String updatedReviewText = editText.getText().toString().trim();
            boolean validatedComment = true;
            // Trimmed text under 20 characters keeps the dialog open with a toast. Valid text is
            // only sent when it differs from the current review text, and the dialog closes either
            // way, so saving unchanged text just dismisses it.
            if (updatedReviewText.length() < 20) {
                Utils.INSTANCE.showToastWithStatus(mContext, "Review must be more than 20 characters.");
                validatedComment = false;
            } else {
                if (!review.text.equals(updatedReviewText)) {
                    editReview(review, position, updatedReviewText);
                }
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                editText.clearFocus();
            }
            if (validatedComment) {
                dialog.dismiss();
            }
        });
    }
}
