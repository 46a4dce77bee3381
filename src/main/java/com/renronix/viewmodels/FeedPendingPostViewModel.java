/*
 * An Epoxy model for a full-width feed card that shows the review returned by PendingReview.get()
 * and lets the user preview, delete or resubmit it. bind wires the card's buttons, each of which
 * re-reads the stored review before acting. Resubmitting first creates the review, or fetches it
 * if it already has an id. It then uploads the photos one at a time through chained callbacks,
 * tracks successes and failures in shared fields, and ends in finishSubmitProcess or a
 * partial-failure branch. Progress and results reach a snackbar only through EventBus events, and
 * whichever adapter was supplied is asked to recheck whether the card should stay.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.adapters.NewRecycleFeedAdapter;
import com.renronix.adapters.RecycleFeedAdapter;
import com.renronix.events.SubmissionEvents;
import com.renronix.events.WorkerEvents;
import com.renronix.models.PendingReview;
import com.renronix.models.Review;
import com.renronix.models.UserPoint;
import com.renronix.networking.PhotoAPI;
import com.renronix.networking.ReviewAPI;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.ScalingUtilities;
import com.renronix.utils.ShareUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import timber.log.Timber;

public class FeedPendingPostViewModel extends EpoxyModelWithHolder<FeedPendingPostViewModel.FeedPendingPostViewHolder> {
    /**
     * Each constructor sets only one of these two adapters and leaves the other null;
     * checkPendingPostIsAvailable picks whichever is non-null.
     */
    private RecycleFeedAdapter mAdapter;
    private NewRecycleFeedAdapter mNewAdapter;

    private Activity mActivity;
    private PendingReview mPendingReview;
    /**
     * Card views copied from the holder in bind so that the asynchronous network callbacks can
     * restore button and progress state; they point at the most recently bound holder.
     */
    private ImageView mButtonRePost, mButtonDelete;
    private FrameLayout mBackgroundLayout;
    private ProgressBar mProgressBar;

    /**
     * userPoint holds the last UserPoint parsed from a server response. showCelebration latches to
     * true once any response reports a level-up and is never set back to false in this class.
     */
    private UserPoint userPoint;
    /**
     * Per-submission bookkeeping, cleared at the start of post(): the stored URIs of photos that
     * uploaded and the positions of photos that failed.
     */
    private ArrayList<String> mSucceededPhotoUris = new ArrayList<>();
    private ArrayList<Integer> mFailedPhotosIndex = new ArrayList<>();
    /**
     * Snapshot of the photo count taken in post(), used only for the "Uploading photo N of M"
     * text.
     */
    private int totalPhotosCount = 0;
    private boolean showCelebration = false;

    public FeedPendingPostViewModel(Activity activity, RecycleFeedAdapter adapter) {
        mActivity = activity;
        mAdapter = adapter;
    }

    /**
     * The card in Home's feed, whose adapter is a NewRecycleFeedAdapter.
     */
    public FeedPendingPostViewModel(Activity activity, NewRecycleFeedAdapter adapter) {
        mActivity = activity;
        mNewAdapter = adapter;
    }

    /**
     * Falls back to mNewAdapter whenever mAdapter is null, so one of the two must have been
     * supplied.
     */
    private void checkPendingPostIsAvailable() {
        if (mAdapter != null) mAdapter.checkPendingPostIsAvailable();
        else mNewAdapter.checkPendingPostIsAvailable();
    }

    /**
     * These four helpers only post WorkerEvents; showing, updating and dismissing the snackbar is
     * left to whatever subscribes to them.
     */
    private void updateText(String text) {
        EventBus.getDefault().post(new WorkerEvents.UpdateSnackbar(text));
    }

    private void dismissDuration() {
        EventBus.getDefault().post(new WorkerEvents.DismissDuration());
    }

    private void showSB() {
        EventBus.getDefault().post(new WorkerEvents.ShowSnackbar());
    }

    private void dismiss() {
        EventBus.getDefault().post(new WorkerEvents.DismissSnackbar());
    }

    @Override
    public void bind(FeedPendingPostViewHolder holder) {
        // The views are cached before the null check, so they are refreshed even when nothing is
        // pending and the method returns early.
        mProgressBar = holder.progressBar;
        mButtonRePost = holder.buttonRePost;
        mButtonDelete = holder.buttonDelete;
        mBackgroundLayout = holder.backgroundLayout;

        PendingReview pendingReview = PendingReview.get();
        // With no pending review the holder keeps whatever text and listeners it had before.
        if (pendingReview == null) {
            return;
        }
        mPendingReview = pendingReview;

        holder.descriptionTextView.setText("Review for " + mPendingReview.shopName);
        holder.buttonRePost.setOnClickListener(v -> {
            // The review is read again at click time because it may have been deleted or replaced
            // since bind ran.
            PendingReview pr = PendingReview.get();
            if (pr != null) {
                mPendingReview = pr;
                post();
            } else {
                Utils.INSTANCE.showToastWithStatus("This review is no longer available");
                checkPendingPostIsAvailable();
            }
        });

        holder.buttonDelete.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("Are you sure you want to delete this post?");

            builder.setPositiveButton("Delete", (dialog, which) -> {
                // After deletion the adapter rechecks availability, and UpdatePendingReview tells
                // other subscribers the stored review changed.
                PendingReview.delete();
                checkPendingPostIsAvailable();
                EventBus.getDefault().post(new SubmissionEvents.UpdatePendingReview());
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        });

        // The card is re-enabled on every bind; it is disabled while the preview dialog is open so
        // repeated taps cannot stack dialogs.
        holder.backgroundLayout.setEnabled(true);
        holder.backgroundLayout.setOnClickListener(v -> {
            PendingReview pr = PendingReview.get();
            if (pr != null) {
                mPendingReview = pr;
                mBackgroundLayout.setEnabled(false);
                showPendingReviewPopUp();
            } else {
                Utils.INSTANCE.showToastWithStatus("This review is no longer available");
                checkPendingPostIsAvailable();
            }
        });
    }

    @Override
    protected FeedPendingPostViewHolder createNewHolder() {
        return new FeedPendingPostViewHolder();
    }

    private void showPendingReviewPopUp() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mActivity);
        // Re-enabling happens on any dismissal, whether from the close button or a tap outside the
        // dialog.
        builder.setOnDismissListener(dialog -> mBackgroundLayout.setEnabled(true));

        View customView = mActivity.getLayoutInflater().inflate(R.layout.dialog_pending_review, null);
        LinearLayout layoutClose = customView.findViewById(R.id.button_close);
        TextView textShopName = customView.findViewById(R.id.shop_name);
        TextView textReviewText = customView.findViewById(R.id.text_review);

        SimpleDraweeView imageReview1 = customView.findViewById(R.id.image_review_1);
        SimpleDraweeView imageReview2 = customView.findViewById(R.id.image_review_2);
        LinearLayout imageReview2Layout = customView.findViewById(R.id.image_review_2_layout);
        SimpleDraweeView imageReview3 = customView.findViewById(R.id.image_review_3);
        FrameLayout imageReview3Layout = customView.findViewById(R.id.image_review_3_layout);
        View imageReview3Overlay = customView.findViewById(R.id.image_review_3_overlay);
        TextView imageReview3Text = customView.findViewById(R.id.image_review_3_text);
        SimpleDraweeView imageReview4 = customView.findViewById(R.id.image_review_4);
        View imagesContainer = customView.findViewById(R.id.container_review_images);

        textShopName.setText("Pending review of " + mPendingReview.shopName);
        textReviewText.setText(mPendingReview.reviewText);

        // The grid has four image slots and the third slot can carry a "+N" overlay. For example,
        // with 2 photos only slots 1 and 2 are shown. With 7 photos the overlay reads "+3".
        ArrayList<Map<String, String>> photosArray = mPendingReview.getPhotosArray();
        if (photosArray != null) {
            if (photosArray.size() == 0) {
                imagesContainer.setVisibility(View.GONE);
            } else {
                imagesContainer.setVisibility(View.VISIBLE);

                int photosCount = photosArray.size();
                populateImage(photosArray.get(0).get("data_media_uri"), imageReview1);
                // The second slot's image is set only when a second photo exists; its layout is
                // hidden otherwise.
                if (photosCount >= 2) populateImage(photosArray.get(1).get("data_media_uri"), imageReview2);
                imageReview2Layout.setVisibility(photosCount >= 2 ? View.VISIBLE : View.GONE);
                imageReview3Layout.setVisibility(photosCount >= 3 ? View.VISIBLE : View.GONE);

                // With five or more photos, photo index 3 goes into the overlaid third slot and
                // index 2 moves to the fourth slot, so the "+N" badge sits on the last visible
                // image.
                if (photosCount >= 5) {
                    imageReview3Text.setText("+" + (photosCount - 4));
                    imageReview3Text.setVisibility(View.VISIBLE);
                    imageReview3Overlay.setVisibility(View.VISIBLE);
                    if (photosCount >= 3) populateImage(photosArray.get(2).get("data_media_uri"), imageReview4);
                    if (photosCount >= 4) populateImage(photosArray.get(3).get("data_media_uri"), imageReview3);
                } else {
                    imageReview3Text.setVisibility(View.GONE);
                    imageReview3Overlay.setVisibility(View.GONE);
                    if (photosCount >= 3) populateImage(photosArray.get(2).get("data_media_uri"), imageReview3);
                    if (photosCount >= 4) populateImage(photosArray.get(3).get("data_media_uri"), imageReview4);
                }
            }
        }

        builder.setView(customView);

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        // A transparent window background lets the custom layout's own shape show. requireNonNull
        // throws if the created dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        layoutClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The stored value is decoded through getBitmapFromBase64, scaled to fit within 960×960, and
     * the unscaled bitmap is recycled. A null URI hides the view, while a failed decode leaves it
     * visible with its previous content.
     */
    private void populateImage(String uri, SimpleDraweeView image) {
        if (uri != null) {
            image.setVisibility(View.VISIBLE);
            Bitmap originalBitmap = ImageUtils.getBitmapFromBase64(uri);
            if (originalBitmap != null) {
                Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(originalBitmap, 960,
                        960, ScalingUtilities.ScalingLogic.FIT);
                originalBitmap.recycle();

                if (scaledBitmap != null) {
                    image.setImageBitmap(scaledBitmap);
                }
            }
        } else {
            image.setVisibility(View.GONE);
        }
    }

    private void post() {
        // Resets the gained-points counter that finishSubmitProcess later reads for the success
        // message.
        UserSettings.resetPointsGained();

        totalPhotosCount = mPendingReview.getPhotosArray().size();
        mSucceededPhotoUris.clear();
        mFailedPhotosIndex.clear();

        showSB();
        mProgressBar.setVisibility(View.VISIBLE);
        mButtonRePost.setVisibility(View.GONE);
        mButtonDelete.setEnabled(false);

        // A non-negative reviewId means an earlier attempt already created the review (see
        // setPendingReviewId below), so it is only fetched and the photos are uploaded again. A
        // negative id means the review is created first.
        if (mPendingReview.reviewId >= 0) {
            new ReviewAPI.Show(String.valueOf(mPendingReview.reviewId), UserSettings.getUserId(),
                response -> {
                    uploadPhotos(new Review(response), 0); },
                error -> {
                    // A failed request restores the controls directly rather than going through
                    // finishSubmitProcess.
                    updateText("Error submitting review, please try again.");
                    mButtonRePost.setVisibility(View.VISIBLE);
                    mButtonDelete.setEnabled(true);
                    mProgressBar.setVisibility(View.GONE);
                    dismissDuration();
                }).start();
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", UserSettings.getUserId());
            params.put("shop_id", String.valueOf(mPendingReview.shopId));
            params.put("review_text", mPendingReview.reviewText);

            new ReviewAPI.AddReview(params, response -> {
                JSONObject jsonReview = response.optJSONObject("review");
                JSONObject jsonUserPoint = response.optJSONObject("user_points");
                userPoint = new UserPoint(jsonUserPoint);
                // The level-up flag is only ever raised here, so one level-up during text or photo
                // submission is enough to keep it true.
                if (!showCelebration) showCelebration = userPoint.isLevelUp();

                boolean hasError = false;
                if (jsonReview != null) {
                    Review review = new Review(jsonReview);

                    // The server id is stored before the photos upload, so a retry after photo
                    // failures takes the fetch branch instead of creating a second review.
                    mPendingReview.setPendingReviewId(review.id);

                    uploadPhotos(review, 0);
                } else {
                    hasError = true;
                }
                // A response without a "review" object is reported through finishSubmitProcess as
                // a failure.
                if (hasError) finishSubmitProcess(false, null);
            }, error -> {
                updateText("Error submitting review, please try again.");
                mButtonRePost.setVisibility(View.VISIBLE);
                mButtonDelete.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                dismissDuration();
            }).start();
        }
    }

    /**
     * Uploads run sequentially because each callback starts the next position, so the final branch
     * runs once, after the last photo. With zero photos it runs immediately. Example: with 3
     * photos where the second fails, the failed list is [1] and two URIs succeed. At position 3
     * those two are removed from the pending review, leaving only the failed photo for a retry.
     */
    private void uploadPhotos(Review review, int position) {
        if (position == mPendingReview.getPhotosArray().size()) {
            if (mFailedPhotosIndex.isEmpty()) {
                finishSubmitProcess(true, review);
            } else {
                // The loop iterates mSucceededPhotoUris, not the photos array being shrunk.
                for (String mediaUri : mSucceededPhotoUris) {
                    mPendingReview.deletePendingReviewPhoto(mediaUri);
                }
                mButtonRePost.setVisibility(View.VISIBLE);
                mButtonDelete.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                updateText("Failed to upload " + StringUtils.pluralFromCount("photo", mFailedPhotosIndex.size())
                        + ". Continue later");
                dismissDuration();
            }

        } else {
            // The counter is 1-based while position is 0-based, so position 0 shows "Uploading
            // photo 1 of 3".
            updateText("Uploading photo " + (position + 1) + " of " + totalPhotosCount);

            Map<String, String> photoMap = mPendingReview.getPhotosArray().get(position);
            String mediaUri = photoMap.get("data_media_uri");
            String photoCaption = photoMap.get("data_photo_caption");
            String photoType = photoMap.get("data_photo_type");

            Bitmap originalBitmap = ImageUtils.StringToBitMap(mediaUri);
            Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(originalBitmap, 960,
                    960, ScalingUtilities.ScalingLogic.FIT);
            originalBitmap.recycle();

            byte[] byteArray = ImageUtils.getByteFromBitmap(scaledBitmap);

            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", UserSettings.getUserId());
            params.put("shop_id", String.valueOf(mPendingReview.shopId));
            params.put("review_id", String.valueOf(review.id));
            // A caption is sent trimmed, and only when StringUtils.isValid accepts the trimmed
            // text.
            if (photoCaption != null && StringUtils.isValid(photoCaption.trim())) {
                params.put("caption", photoCaption.trim());
            }
            params.put("type", photoType);

            new PhotoAPI.AddPhotoMultipart(params, byteArray, response -> {
                Timber.d("Response %s", response);
                JSONObject jsonUserPoint = response.optJSONObject("user_points");
                userPoint = new UserPoint(jsonUserPoint);
                if (!showCelebration) showCelebration = userPoint.isLevelUp();

                mSucceededPhotoUris.add(mediaUri);
                uploadPhotos(review, position + 1);
            }, error -> {
                // The error body is parsed only for logging, and parse failures are ignored; the
                // photo counts as failed either way.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        JSONObject jsonError = new JSONObject(new String(error.networkResponse.data));
                        Timber.d("Error %s", jsonError);
                    } catch (Exception e) { }
                }
                // A failure does not stop the chain, so the remaining photos are still attempted.
                mFailedPhotosIndex.add(position);
                uploadPhotos(review, position + 1);
            }).start();
        }
    }

    private void finishSubmitProcess(boolean success, Review review) {
        // The controls are restored on both outcomes. review is null only on the failure path, and
        // it is not used there.
        mButtonRePost.setVisibility(View.VISIBLE);
        mButtonDelete.setEnabled(true);
        mProgressBar.setVisibility(View.GONE);

        if (success) {
            // hasPhotos is read before PendingReview.delete(). On the success path no photo
            // failed, so no photos were removed from the array.
            boolean hasPhotos = mPendingReview.getPhotosArray().size() > 0;
            boolean isShare = mPendingReview.shareToFacebook;
            if (isShare) ShareUtils.postToFacebook("post_type_review", review, hasPhotos);

            PendingReview.delete();
            checkPendingPostIsAvailable();
            EventBus.getDefault().post(new SubmissionEvents.UpdatePendingReview());
            EventBus.getDefault().post(new SubmissionEvents.ReviewSubmitted());
            // For example, if the counter reads 15, the text is "Success! 15 points earned."
            updateText("Success! " + UserSettings.getPointsGained() + " points earned.");
            dismissDuration();
        } else {
            updateText("Error submitting review, please try again.");
            dismissDuration();
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_feed_pending_post;
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    /**
     * The holder looks up the card views once in bindView, and bind copies them into the model's
     * fields.
     */
    static class FeedPendingPostViewHolder extends EpoxyHolder {
        TextView descriptionTextView;
        ImageView buttonDelete, buttonRePost;
        FrameLayout backgroundLayout;
        ProgressBar progressBar;

        @Override
        protected void bindView(View itemView) {
            descriptionTextView = itemView.findViewById(R.id.text_description);
            buttonDelete = itemView.findViewById(R.id.button_delete);
            buttonRePost = itemView.findViewById(R.id.button_re_post);
            backgroundLayout = itemView.findViewById(R.id.layout_background);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }
}
