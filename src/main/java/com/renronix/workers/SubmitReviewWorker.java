/*
 * Runs a review submission as a WorkManager job, reading the review text, photo URIs, captions,
 * types, a share flag, a serialized shop and a category from the input data. For the submit
 * category the photos are first base64-encoded into an AutoReview saved locally, then the review
 * is posted and each photo is uploaded one at a time, each upload's callback starting the next.
 * Photos whose upload failed are collected and offered again through a dialog, which repeats until
 * none remain or the user cancels. For the pending category the review and its encoded photos are
 * saved as a PendingReview instead of being posted. Progress and completion are reported by
 * posting snackbar and submission events on the default EventBus.
 */
package com.renronix.workers;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renronix.events.SubmissionEvents;
import com.renronix.events.WorkerEvents;
import com.renronix.models.AutoReview;
import com.renronix.models.PendingReview;
import com.renronix.models.Review;
import com.renronix.models.Shop;
import com.renronix.models.UserPoint;
import com.renronix.networking.PhotoAPI;
import com.renronix.networking.ReviewAPI;
import com.renronix.screens.MainActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.MediaUtils;
import com.renronix.utils.ShareUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.WorkerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import timber.log.Timber;

public class SubmitReviewWorker extends Worker {

    /**
     * One map per input photo, keyed data_media_uri, data_photo_caption and data_photo_type, built
     * in doWork in input order; currentPhotoUploadCount indexes into this list.
     */
    private ArrayList<Map<String, String>> mPhotosArray = new ArrayList<>();
    /**
     * Photos whose first upload reported an error; reUploadPhotos walks this list by
     * currentPhotoReUploadCount and removes the ones that later succeed.
     */
    private ArrayList<Map<String, String>> mFailedPhotosArray = new ArrayList<>();
    /**
     * Photos that succeeded during a re-upload pass, used to prune mFailedPhotosArray once that
     * pass has tried every failed photo.
     */
    private ArrayList<Map<String, String>> mSucceededPhotosArray = new ArrayList<>();
    private ArrayList<String> mSucceededPhotosIndex = new ArrayList<>();

    /**
     * Each encoding callback appends one entry here and, when the caption and type arrays are
     * non-null, the matching entries to stringCaptions and stringTypes, so index i of the three
     * lists refers to the same photo.
     */
    private ArrayList<String> encodedPhotos = new ArrayList<>();
    private ArrayList<String> stringCaptions = new ArrayList<>();
    private ArrayList<String> stringTypes = new ArrayList<>();

    /**
     * Position in mFailedPhotosArray of the next photo reUploadPhotos sends; reset to 0 whenever
     * the resend dialog is shown.
     */
    private int currentPhotoReUploadCount = 0;

    /**
     * When set and its text equals reviewText, submitReview restarts photo uploading for it and
     * savePendingReview reuses its id.
     */
    private Review reSubmitPhotosReview = null;

    /**
     * Index into mPhotosArray of the next photo uploadPhotos sends; incremented on both success
     * and error so the walk always advances.
     */
    private int currentPhotoUploadCount = 0;
    /**
     * Number of encoding callbacks finished in the submit path, used only to build the progress
     * text.
     */
    private int currentEncodingCount = 0;

    private String reviewText = "";
    private String[] imageUrl;
    private String[] caption;
    private String[] type;
    private boolean fbSwitch = false;

    private String mAppUserId = UserSettings.getUserId();

    /**
     * Assigned both directly and inside network and encoding callbacks. doWork returns the value
     * it holds when doWork exits, or success while it is still null.
     */
    private Result result;

    /**
     * Set once any server response reports a level-up and not cleared afterwards; passed on to the
     * tips screen in finishSubmitProcess.
     */
    private boolean showCelebration = false;
    private boolean pointsEarned = false;

    private Shop mShop;

    private PendingReview pendingReview;
    /**
     * Local copy of the review with encoded photos, created in the submit path before posting;
     * each uploaded photo's encoded copy is removed from it, and it is deleted when all uploads
     * succeed.
     */
    private AutoReview autoReview;

    private Context context;

    /**
     * Keeps the context for finishSubmitProcess, which hands it to killNotifications.
     */
    public SubmitReviewWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
    }

    /**
     * Each snackbar helper posts one WorkerEvents message on the default EventBus for the
     * subscriber that owns the snackbar; the worker itself touches no view.
     */
    private void updateText(String text) {
        WorkerEvents.UpdateSnackbar event = new WorkerEvents.UpdateSnackbar(text);
        EventBus.getDefault().post(event);
    }

    private void dismiss() {
        WorkerEvents.DismissSnackbar event = new WorkerEvents.DismissSnackbar();
        EventBus.getDefault().post(event);
    }

    private void show() {
        WorkerEvents.ShowSnackbar event = new WorkerEvents.ShowSnackbar();
        EventBus.getDefault().post(event);
    }

    private void dismissDuration() {
        WorkerEvents.DismissDuration event = new WorkerEvents.DismissDuration();
        EventBus.getDefault().post(event);
    }

    /**
     * Copies input data into fields, builds mPhotosArray, then branches on category. The caption
     * and type arrays are read with the same index as imageUrl, so both must hold at least
     * imageUrl.length entries, and imageUrl and category must be present. A category other than
     * submit or pending starts nothing and the job reports success.
     */
    @NonNull
    @Override
    public Result doWork() {
        reviewText = getInputData().getString("review_text");
        String id = getInputData().getString("id");
        imageUrl = getInputData().getStringArray("image_url");
        caption = getInputData().getStringArray("caption");
        type = getInputData().getStringArray("type");
        fbSwitch = getInputData().getBoolean("fb_switch", false);
        String category = getInputData().getString("category");

        mShop = Shop.toObject(getInputData().getString("object_shop"));

        for(int i = 0; i < imageUrl.length; i++) {
            Map<String, String> photo = new HashMap<>();

            photo.put("data_media_uri", imageUrl[i]);
            photo.put("data_photo_caption", caption[i]);
            photo.put("data_photo_type", type[i]);

            mPhotosArray.add(photo);
        }

        if(category.equals("submit")) {
            if(imageUrl.length > 0) {
                encodedPhotos.clear();
                stringCaptions.clear();
                stringTypes.clear();
                // Example: with three photos this first shows "Encoding review's photo 1 of 3";
                // each callback raises currentEncodingCount and shows the next number until the
                // third one completes.
                updateText("Encoding review's photo " + (currentEncodingCount + 1) + " of " + imageUrl.length);
                show();
                for (int i = 0; i < imageUrl.length; i++) {
                    int finalI = i;
                    // Completion is decided by list size, not by i, so whichever callback finishes
                    // last builds the AutoReview; finalI exists because the lambda can only
                    // capture an effectively final copy of the loop index.
                    ImageUtils.getBase64Image(getApplicationContext(), imageUrl[i], r -> {
                        encodedPhotos.add(r);
                        if(caption != null) {
                            stringCaptions.add(caption[finalI]);
                        }
                        if(type != null) {
                            stringTypes.add(type[finalI]);
                        }

                        currentEncodingCount++;
                        if(encodedPhotos.size() == imageUrl.length) {
                            // -1 marks the AutoReview as not yet linked to a server review; the
                            // AddReview response replaces it with the new review id.
                            autoReview = new AutoReview(
                                    -1,
                                    mShop.getId(),
                                    mShop.getName(),
                                    mShop.getCountry(),
                                    reviewText,
                                    encodedPhotos,
                                    stringCaptions,
                                    stringTypes,
                                    fbSwitch
                            );

                            autoReview.save();

                            updateText("Continue for Upload...");
                            // Only the callback that fills the last slot reaches this branch, so
                            // the review is posted once per run.
                            result = submitReview(mShop);
                        } else {
                            updateText("Encoding review's photo " + (currentEncodingCount + 1) + " of " + imageUrl.length);
                        }
                    });
                }
            } else {
                result = submitReview(mShop);
            }
        } else if(category.equals("pending")) {
            result = savePendingReview();
        }

        return result != null ? result : Result.success();
    }

    /**
     * Posts the review text for the shop through ReviewAPI.AddReview; the response handler either
     * starts the photo upload chain, when an AutoReview exists, or finishes directly. Counters and
     * lists are reset first so the upload walk begins from photo 0. Returns failure when shop is
     * null or an exception is thrown, otherwise whatever result holds after call.start().
     */
    private Result submitReview(Shop shop) {
        try {
            UserSettings.resetPointsGained();

            mSucceededPhotosIndex.clear();
            mFailedPhotosArray.clear();
            currentPhotoUploadCount = 0;
            encodedPhotos.clear();
            stringCaptions.clear();
            stringTypes.clear();

            // Photos are resent only for a review whose text matches the current one;
            // mFailedPhotosArray was cleared just above, so this branch goes to uploadPhotos.
            if(reSubmitPhotosReview != null && reSubmitPhotosReview.text.equals(reviewText)){
                if(mFailedPhotosArray.isEmpty()) {
                    updateText("Uploading Photos...");
                    uploadPhotos(reSubmitPhotosReview);
                } else {
                    updateText("Reuploading Photos...");
                    reUploadPhotos(reSubmitPhotosReview);
                }
            }

            // submit review
            if (shop != null) {
                AnalyticsUtils.logReviewPostButtonTapped(shop, reviewText);

                Map<String, String> params = new HashMap<>();
                params.put("user_id", mAppUserId);
                params.put("shop_id", String.valueOf(shop.getId()));
                params.put("review_text", reviewText);
                ReviewAPI.AddReview call = new ReviewAPI.AddReview(
                        params,
                        response -> {
                            // Starts as failure and is cleared only when the response carries a
                            // review object, so a response without one falls through to the error
                            // finish below.
                            boolean fail = true;
                            JSONObject reviewJson = response.optJSONObject("review");
                            JSONObject userPointsJson = response.optJSONObject("user_points");

                            Review review = null;

                            UserPoint userPoints = new UserPoint(userPointsJson);

                            // Keeps a level-up once seen, so a later response without one cannot
                            // reset it.
                            if(!showCelebration){
                                showCelebration = userPoints.isLevelUp();
                            }

                            if(reviewJson != null){
                                review = new Review(reviewJson);

                                if(String.valueOf(review.id) != null){
                                    fail = false;

                                    updateText("Uploading Photos...");

                                    // An AutoReview exists only when the submit path encoded
                                    // photos; without one there is nothing to upload and the
                                    // submission finishes here.
                                    if (autoReview != null) {
                                        // Records the new server id on the local copy only while
                                        // it still holds the -1 placeholder set in doWork.
                                        if (autoReview.reviewId == -1) {
                                            autoReview.setPendingReviewId(review.id);
                                        }

                                        result = uploadPhotos(review);
                                    } else {
                                        updateText("Submitting Review...");
                                        dismissDuration();
                                        finishSubmitProcess(true, review);
                                    }
                                }
                            }

                            if(fail){
                                updateText("Submitting Error...");
                                dismissDuration();
                                finishSubmitProcess(false, null);
                            }
                        },
                        error -> {

                            // A network error only updates the snackbar; finishSubmitProcess is
                            // not called, so no toast or navigation follows.
                            updateText("Error submitting review, please try again");
                            dismissDuration();
                        });

                call.start();

                return result;
            } else {
                updateText("No restaurant data. Please try again");
                dismissDuration();

                return Result.failure();
            }
        } catch (Exception e){
            Timber.d("Error %s", e.getMessage());
            return Result.failure();
        }
    }

    /**
     * Saves the review with base64 photos as a PendingReview instead of posting it. The review id
     * stays -1 unless a resend review with the same text exists, in which case its id is reused;
     * in every other case the failed-photo list is dropped so all photos are encoded. Returns
     * success once encoding has been started.
     */
    private Result savePendingReview(){
        show();

        int reviewId = -1;

        if (reSubmitPhotosReview != null) {
            if (reSubmitPhotosReview.text.equals(reviewText)) {
                Review review = reSubmitPhotosReview;
                if (review != null) {
                    reviewId = review.id;
                }
            } else {
                mFailedPhotosArray.clear();
            }
        } else {
            mFailedPhotosArray.clear();
        }

        // Copied into an effectively final local so the encoding lambdas below can capture it.
        int finalReviewId = reviewId;

        encodedPhotos.clear();
        stringCaptions.clear();
        stringTypes.clear();

        // With no photos the review is saved at once with empty photo lists, and the snackbar is
        // dismissed rather than timed out.
        if (mPhotosArray.size() == 0){
            pendingReview = new PendingReview(
                    reviewId,
                    mShop.getId(),
                    mShop.getName(),
                    mShop.getCountry(),
                    reviewText,
                    encodedPhotos,
                    stringCaptions,
                    stringTypes,
                    fbSwitch
            );

            if(pendingReview != null){
                updateText("Success! Review saved.");

                pendingReview.save();

                dismiss();

                EventBus.getDefault().post(new SubmissionEvents.UpdatePendingReview());
                EventBus.getDefault().post(new SubmissionEvents.ReviewSubmitted());
            }
        } else {
            // Progress in this branch is counted against the number of failed photos rather than
            // the full photo list.
            if(!mFailedPhotosArray.isEmpty()){
                updateText("Encoding review's photo " + (currentPhotoUploadCount + 1) + " of " + (mFailedPhotosArray.size()));
                for(int i = 0; i < imageUrl.length; i++){
                    int finalI = i;
                    ImageUtils.getBase64Image(getApplicationContext(), imageUrl[i], r -> {
                        encodedPhotos.add(r);
                        if(caption != null) {
                            stringCaptions.add(caption[finalI]);
                        }
                        if(type != null) {
                            stringTypes.add(type[finalI]);
                        }

                        if(encodedPhotos.size() == mFailedPhotosArray.size()){
                            pendingReview = new PendingReview(
                                    finalReviewId,
                                    mShop.getId(),
                                    mShop.getName(),
                                    mShop.getCountry(),
                                    reviewText,
                                    encodedPhotos,
                                    stringCaptions,
                                    stringTypes,
                                    fbSwitch
                            );

                            if(pendingReview != null){
                                updateText("Success! Review saved.");

                                pendingReview.save();

                                dismissDuration();
                                EventBus.getDefault().post(new SubmissionEvents.UpdatePendingReview());
                                EventBus.getDefault().post(new SubmissionEvents.ReviewSubmitted());
                            }
                        } else {
                            updateText("Encoding review's photo " + (encodedPhotos.size() + 1) + " of " + (mFailedPhotosArray.size()));
                        }
                    });
                }
            } else {
                // Encodes every photo; the callback that brings encodedPhotos to
                // mPhotosArray.size() saves the PendingReview. Example: with two photos the first
                // callback shows "photo 2 of 2" and the second saves.
                updateText("Encoding review's photo 1 of " + (mPhotosArray.size()));
                for(int i = 0; i < imageUrl.length; i++){
                    int finalI = i;
                    ImageUtils.getBase64Image(getApplicationContext(), imageUrl[i], r -> {
                        encodedPhotos.add(r);
                        if(caption != null) {
                            stringCaptions.add(caption[finalI]);
                        }
                        if(type != null) {
                            stringTypes.add(type[finalI]);
                        }

                        if(encodedPhotos.size() == mPhotosArray.size()){
                            pendingReview = new PendingReview(
                                    finalReviewId,
                                    mShop.getId(),
                                    mShop.getName(),
                                    mShop.getCountry(),
                                    reviewText,
                                    encodedPhotos,
                                    stringCaptions,
                                    stringTypes,
                                    fbSwitch
                            );
                            if(pendingReview != null){
                                updateText("Success! Review saved.");

                                pendingReview.save();

                                EventBus.getDefault().post(new SubmissionEvents.UpdatePendingReview());
                                EventBus.getDefault().post(new SubmissionEvents.ReviewSubmitted());
                                dismissDuration();
                            }
                        } else {
                            updateText("Encoding review's photo " + (encodedPhotos.size() + 1) + " of " + (mPhotosArray.size()));
                        }
                    });
                }
            }
        }
        return Result.success();
    }

    /**
     * Uploads mPhotosArray[currentPhotoUploadCount] and, from the response or error callback,
     * advances the counter and calls itself again, so photos go up strictly one after another.
     * When the counter reaches the list size it either finishes the submission and deletes the
     * stored AutoReview, or opens the resend dialog if any photo failed. Example: with three
     * photos and the second failing, the walk ends at 3 with one failed entry, so reSubmitPhotos
     * runs.
     */
    private Result uploadPhotos(Review review){
        if(review == null){
            updateText("Review Canceled...");

            dismiss();

            return Result.failure();
        } else {
            if (currentPhotoUploadCount == mPhotosArray.size()) {
                if (mFailedPhotosArray.isEmpty()) {
                    finishSubmitProcess(true, review);
                    updateText("Finish Submit Process...");

                    dismissDuration();
                    AutoReview.delete();
                } else {
                    updateText("Resubmitting Photos...");
                    reSubmitPhotos(review);
                }

                return Result.success();
            } else {
                updateText("Uploading photo " + (currentPhotoUploadCount + 1) + " of " + (mPhotosArray.size()));
                Map<String, String> photo = mPhotosArray.get(currentPhotoUploadCount);

                // The media URI is resolved through MediaUtils and then through the content
                // resolver to get a file path the bitmap decoder can read.
                Uri uri = Uri.parse(MediaUtils.getRealPathFromURI(getApplicationContext(), Uri.parse(photo.get("data_media_uri"))));

                String path = getRealPathFromURIPath(uri);
                // Decoded with the size argument 960, rotation-corrected using the file at the
                // same path, then converted to bytes for the multipart body.
                Bitmap photoBitmap = ImageUtils.decodeFileAndResizeBitmap(path, 960);
                photoBitmap = ImageUtils.correctPhotoRotation(path, photoBitmap);
                byte[] photoByte = ImageUtils.getByteFromBitmap(photoBitmap);

                Map<String, String> params = new HashMap<>();
                params.put("user_id", mAppUserId);
                params.put("shop_id", String.valueOf(mShop.getId()));
                params.put("review_id", String.valueOf(review.id));

                String caption = photo.get("data_photo_caption");

                // A blank or whitespace-only caption is still sent, as an empty string, so the
                // caption parameter is always present; the type is sent only when the map holds
                // one.
                if (caption != null && StringUtils.isValid(caption.trim())) {
                    params.put("caption", caption.trim());
                } else {
                    params.put("caption", "");
                }

                String type = photo.get("data_photo_type");

                if (type != null) {
                    params.put("type", type.trim());
                }

                PhotoAPI.AddPhotoMultipart call = new PhotoAPI.AddPhotoMultipart(
                        params,
                        photoByte,
                        response -> {
                            Timber.d("Response %s", response);

                            if(encodedPhotos.contains(photoByte)) {
                                int index = encodedPhotos.indexOf(photoByte);
                                encodedPhotos.remove(index);
                                stringCaptions.remove(index);
                                stringTypes.remove(index);
                            }

                            JSONObject userPointsJson = response.optJSONObject("user_points");

                            UserPoint userPoints = new UserPoint(userPointsJson);

                            if(!showCelebration){
                                showCelebration = userPoints.isLevelUp();
                            }

                            // Drops the stored encoded copy of the photo that uploaded.
                            ImageUtils.getBase64Image(getApplicationContext(), photo.get("data_media_uri"), r -> autoReview.deletePendingReviewPhoto(r));

                            // Advancing before the recursive call is what moves the walk toward
                            // the size check; without it the same photo would be sent again.
                            currentPhotoUploadCount++;

                            uploadPhotos(review);
                        },
                        error -> {
                            // Failed photos are only collected here; they are offered again after
                            // the whole list has been tried.
                            mFailedPhotosArray.add(photo);

                            currentPhotoUploadCount++;

                            uploadPhotos(review);
                        });

                call.start();

                return Result.success();
            }
        }
    }

    /**
     * Shows a dialog on MainActivity's context naming how many photos failed, with plural wording
     * from pluralFromCount; Upload starts reUploadPhotos for the same review and Cancel just
     * closes the dialog, leaving the failed photos unsent.
     */
    private void reSubmitPhotos(Review review){
        reSubmitPhotosReview = review;
        // Restarts the resend walk at the first failed photo each time the dialog is shown.
        currentPhotoReUploadCount = 0;
        reSubmitPhotosReview = null;

        String title = "Failed to upload " + StringUtils.pluralFromCount("photo", mFailedPhotosArray.size()) + ". Please Try Again";

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getContext());

        builder.setTitle(title);
        builder.setMessage("Continue to upload remaining " + StringUtils.pluralFromCount("photo", mFailedPhotosArray.size()));
        builder.setCancelable(true);
        builder.setPositiveButton("Upload", (dialog, which) -> {
            reUploadPhotos(review);
            dialog.cancel();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Walks mFailedPhotosArray with currentPhotoReUploadCount the same way uploadPhotos walks the
     * full list, one request at a time with each callback advancing and recursing. Successes are
     * collected in mSucceededPhotosArray and removed from the failed list only after the pass
     * ends, because removing during the walk would shift the indices still being read. If anything
     * is left the dialog is shown again; otherwise the submission finishes and the AutoReview is
     * deleted.
     */
    private void reUploadPhotos(Review review){
        if(review == null){
            return;
        } else {
            if (currentPhotoReUploadCount == mFailedPhotosArray.size()) {
                // Example: with failed photos A and B where only A succeeds this pass, A is
                // removed here, B remains, and the dialog offers one photo.
                for (Map<String, String> photo : mSucceededPhotosArray) {
                    mFailedPhotosArray.remove(photo);
                }

                if (mFailedPhotosArray.isEmpty()) {
                    finishSubmitProcess(true, review);

                    AutoReview.delete();
                } else {
                    reSubmitPhotos(review);
                }
            } else {
                updateText("Uploading photo " + (currentPhotoReUploadCount + 1) + " of " + (mFailedPhotosArray.size()));
                Map<String, String> photo = mFailedPhotosArray.get(currentPhotoReUploadCount);

                Uri uri = Uri.parse(MediaUtils.getRealPathFromURI(getApplicationContext(), Uri.parse(photo.get("data_media_uri"))));

                String path = getRealPathFromURIPath(uri);
                Bitmap photoBitmap = ImageUtils.decodeFileAndResizeBitmap(path, 960);
                photoBitmap = ImageUtils.correctPhotoRotation(path, photoBitmap);
                byte[] photoByte = ImageUtils.getByteFromBitmap(photoBitmap);

                Map<String, String> params = new HashMap<>();
                params.put("user_id", mAppUserId);
                params.put("shop_id", String.valueOf(mShop.getId()));
                params.put("review_id", String.valueOf(review.id));

                String caption = photo.get("data_photo_caption");

                if (caption != null && StringUtils.isValid(caption.trim())) {
                    params.put("caption", caption.trim());
                } else {
                    params.put("caption", "");
                }

                String type = photo.get("data_photo_type");

                if (type != null) {
                    params.put("type", type);
                }

                PhotoAPI.AddPhotoMultipart call = new PhotoAPI.AddPhotoMultipart(
                        params,
                        photoByte,
                        response -> {
                            Timber.d("Response %s", response);

                            JSONObject userPointsJson = response.optJSONObject("user_points");

                            UserPoint userPoints = new UserPoint(userPointsJson);

                            if(!showCelebration){
                                showCelebration = userPoints.isLevelUp();
                            }

                            // Drops the stored encoded copy of the photo that uploaded, so the
                            // local AutoReview only holds photos still unsent.
                            ImageUtils.getBase64Image(getApplicationContext(), photo.get("data_media_uri"), r -> autoReview.deletePendingReviewPhoto(r));

                            mSucceededPhotosArray.add(photo);

                            currentPhotoReUploadCount++;

                            reUploadPhotos(review);
                        },
                        error -> {
                            // An error leaves the photo in the failed list so the next dialog
                            // offers it again.
                            currentPhotoReUploadCount++;

                            reUploadPhotos(review);
                        });

                call.start();
            }
        }
    }

    /**
     * Clears notifications, then on success shares to Facebook when requested, logs analytics,
     * posts ReviewSubmitted and opens the tips list screen with the celebration flags and shop and
     * review ids; on failure it shows a toast. review must be non-null when success is true, since
     * its text and id are read.
     */
    private void finishSubmitProcess(boolean success, Review review) {
        WorkerUtils.INSTANCE.killNotifications(context);

        if(success){
            // Tells the share call whether photos were part of the review.
            boolean uploaded = mPhotosArray.size() > 0;

            // Stays empty unless the review was shared, and is logged as the post location.
            String postLocation = "";

            if(fbSwitch){
                ShareUtils.postToFacebook("post_type_review", review, uploaded);

                postLocation = "facebook";
            }

            AnalyticsUtils.logReviewPosted(mShop, review.text, postLocation);

            // Reviews for shops in the JP country code also log a country-specific behaviour
            // event.
            if(mShop.getCountry().equals("JP")) AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Review Posted");

            EventBus.getDefault().post(new SubmissionEvents.ReviewSubmitted());

            // Points are flagged only when no level-up was seen, so the tips screen shows one of
            // the two outcomes.
            if(!showCelebration){
                pointsEarned = true;
            }

            UserDetailsActivity.openHalalTipListActivity(
                    MainActivity.getContext(),
                    UserSettings.getUserId(),
                    true,
                    showCelebration,
                    pointsEarned,
                    String.valueOf(mShop.getId()),
                    mShop.getName(),
                    mShop.getCountry(),
                    String.valueOf(review.id),
                    "review"
            );
        } else {
            Toast.makeText(getApplicationContext(), "Failed! Unexpected error.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queries the content resolver for the URI; with no cursor it falls back to the URI's own
     * path, otherwise it reads the DATA column of the first row and closes the cursor before
     * returning.
     */
    private String getRealPathFromURIPath(Uri contentUri) {
        Cursor cursor = getApplicationContext().getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }
}
