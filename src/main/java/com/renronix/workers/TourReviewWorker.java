/*
 * Runs a background job that posts a tour review and then uploads its photos one at a time,
 * reporting progress by posting snackbar events on the default EventBus. doWork reads the input
 * data and pairs each image URI with its caption. For the submit category with photos, it first
 * base64-encodes every photo into a locally saved TourAutoReview, then calls submitReview.
 * submitReview sends the review text; when the response holds a review, uploadPhotos walks the
 * photo list from each upload callback and collects failures. Failures go to reSubmitPhotos, which
 * asks the user through a dialog and then drives reUploadPhotos over the failed list the same way;
 * each phase resets its shared counter before walking its list.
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
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renronix.events.SubmissionEvents;
import com.renronix.events.WorkerEvents;
import com.renronix.models.TourAutoReview;
import com.renronix.models.TourReview;
import com.renronix.networking.TourAPI;
import com.renronix.screens.MainActivity;
import com.renronix.screens.home.experience.review.TourReviewActivity;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.MediaUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.WorkerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import timber.log.Timber;

public class TourReviewWorker extends Worker {
    /**
     * Each entry maps "data_media_uri" to an image URI and "data_photo_caption" to its caption, in
     * input order; uploadPhotos walks it by currentPhotoUploadCount.
     */
    private ArrayList<Map<String, String>> mPhotosArray = new ArrayList<>();
    /**
     * Photos whose upload callback reported an error; reUploadPhotos walks this list and then
     * removes the entries collected in mSucceededPhotosArray.
     */
    private ArrayList<Map<String, String>> mFailedPhotosArray = new ArrayList<>();
    /**
     * Failed photos that uploaded during a retry pass; reSubmitPhotos clears it before each new
     * pass.
     */
    private ArrayList<Map<String, String>> mSucceededPhotosArray = new ArrayList<>();
    private ArrayList<String> mSucceededPhotosIndex = new ArrayList<>();

    /**
     * Pending review holding the encoded photos; it is built only on the submit path with at least
     * one image, so submitReview uses its presence to decide whether photo uploads follow the
     * review.
     */
    private TourAutoReview autoReview;
    /**
     * Filled by the encoding callbacks; its size reaching imageUrl.length is the signal that every
     * photo is encoded.
     */
    private ArrayList<String> encodedPhotos = new ArrayList<>();
    private ArrayList<String> stringCaptions = new ArrayList<>();

    /**
     * Index into mFailedPhotosArray for the current retry pass.
     */
    private int currentPhotoReUploadCount = 0;
    private TourReview reSubmitPhotosReview = null;
    /**
     * Index into mPhotosArray of the next photo to upload; it advances on both success and error,
     * so the walk reaches the end of the list either way.
     */
    private int currentPhotoUploadCount = 0;
    /**
     * Used only in the progress text; completion is judged by the size of encodedPhotos, not by
     * this count.
     */
    private int currentEncodingCount = 0;
    private String[] imageUrl;
    private String reviewText = "";
    private String tourId = "";
    private String[] caption;

    /**
     * Set inside submitReview and its response callback; doWork falls back to success while it is
     * still null.
     */
    private Result result;
    private String mAppUserId = UserSettings.getUserId();
    private Context context;

    public TourReviewWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * These helpers only post events, so whichever subscriber listens on the default EventBus
     * decides how the snackbar changes.
     */
    private void updateText(String message) {
        EventBus.getDefault().post(new WorkerEvents.UpdateSnackbar(message));
    }

    private void dismiss() {
        EventBus.getDefault().post(new WorkerEvents.DismissSnackbar());
    }

    private void show() {
        EventBus.getDefault().post(new WorkerEvents.ShowSnackbar());
    }

    private void dismissDuration() {
        EventBus.getDefault().post(new WorkerEvents.DismissDuration());
    }

    @NonNull
    @Override
    public Result doWork() {
        // tour_id is later passed to Integer.parseInt, so a non-numeric value throws from doWork;
        // that parse runs outside submitReview's try block.
        reviewText = getInputData().getString("review_text");
        tourId = getInputData().getString("tour_id");
        imageUrl = getInputData().getStringArray("image_url");
        caption = getInputData().getStringArray("caption");
        String category = getInputData().getString("category");

        // Captions are read by the same index as image URIs, so the caption array must be non-null
        // and at least as long as image_url; for example, two URIs with one caption throw
        // ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < imageUrl.length; i++) {
            HashMap<String, String> uriMap = new HashMap<>();
            uriMap.put("data_media_uri", imageUrl[i]);
            uriMap.put("data_photo_caption", caption[i]);
            mPhotosArray.add(uriMap);
        }

        // Only "submit" is handled; any other category skips encoding and submission and returns
        // success, and a null category throws from the String switch.
        switch (category) {
            case "submit": {
                if (imageUrl.length > 0) {
                    encodedPhotos.clear();
                    stringCaptions.clear();
                    // The first message reads photo 1 because currentEncodingCount is still 0.
                    updateText("Encoding tour review's photo " + (currentEncodingCount + 1) + " of " + imageUrl.length);
                    show();

                    for (int i = 0; i < imageUrl.length; i++) {
                        int finalI = i;
                        // finalI is a copy of i because the lambda can only capture an effectively
                        // final variable.
                        ImageUtils.getBase64Image(getApplicationContext(), imageUrl[i], base64Image -> {
                            encodedPhotos.add(base64Image);
                            if (caption != null)
                                stringCaptions.add(caption[finalI]);
                            currentEncodingCount++;
                            // With three images, the third callback brings the size to 3; that
                            // callback builds the TourAutoReview with review id -1, saves it and
                            // submits, while the earlier callbacks only update the progress text.
                            if (encodedPhotos.size() == imageUrl.length) {
                                autoReview = new TourAutoReview(-1, Integer.parseInt(tourId), reviewText, encodedPhotos, stringCaptions);
                                autoReview.save();
                                updateText("Continue for Upload...");
                                result = submitReview(Integer.parseInt(tourId));
                            } else
                                updateText("Encoding tour review's photo " + (currentEncodingCount + 1) + " of " + imageUrl.length);
                        });
                    }
                } else
                    result = submitReview(Integer.parseInt(tourId));

            }
        }
        // A null result means nothing assigned it by the time doWork returns, and the job then
        // reports success.
        return result != null ? result : Result.success();
    }

    private Result submitReview(int parsedTourId) {
        try {
            // Counters and lists are reset so each submission starts its photo walk at index 0.
            mSucceededPhotosIndex.clear();
            mFailedPhotosArray.clear();
            currentPhotoUploadCount = 0;
            encodedPhotos.clear();
            stringCaptions.clear();
            //Continue photo upload for a review that was already resubmitted with the same text
            if (reSubmitPhotosReview != null && reSubmitPhotosReview.text.equals(reviewText)) {
                if (mFailedPhotosArray.isEmpty()) {
                    updateText("Uploading Photos...");
                    uploadPhotos(reSubmitPhotosReview);
                } else {
                    updateText("Reuploading Photos...");
                    reUploadPhotos(reSubmitPhotosReview);
                }
            }

            // A tour id of 0 ends with failure before any network request is made.
            if (parsedTourId != 0) {
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", mAppUserId);
                params.put("tour_id", String.valueOf(parsedTourId));
                params.put("review_text", reviewText);
                // The response callback decides the outcome: a "review" object means the review
                // exists on the server. Photos are then uploaded against its id when autoReview
                // exists; otherwise the process finishes straight away with no photos.
                new TourAPI.AddReview(params, response -> {
                    boolean submissionFailed = true;
                    JSONObject review = response.optJSONObject("review");
                    if (review != null) {
                        TourReview newTourReview = new TourReview(review);
                        if (String.valueOf(newTourReview.id) != null) {
                            updateText("Uploading Photos...");
                            if (autoReview != null) {
                                // Only an auto review still marked -1 takes the new id, so an id
                                // that is already set is left as it is.
                                if (autoReview.reviewId == -1) {
                                    autoReview.setPendingReviewId(newTourReview.id);
                                }

                                result = uploadPhotos(newTourReview);
                                submissionFailed = false;
                            } else {
                                updateText("Submitting Review...");
                                dismissDuration();
                                finishSubmitProcess(true, newTourReview);
                                submissionFailed = false;
                            }
                        }
                    }

                    // A response without a "review" object ends here with the failure toast.
                    if (submissionFailed) {
                        updateText("Submitting Error...");
                        dismissDuration();
                        finishSubmitProcess(false, null);
                    }
                }, error -> {
                    // This error path only updates the text; finishSubmitProcess is not called, so
                    // neither toast is shown.
                    updateText("Error submitting review, please try again");
                    dismissDuration();
                }).start();
            } else {
                updateText("No restaurant data. Please try again");
                dismissDuration();
                return Result.failure();
            }
        } catch (Exception e) {
            Timber.d("Error %s", e.getMessage());
            return Result.failure();
        }
        // Returns whatever the response callback has stored in result by this point, which may
        // still be null.
        return result;
    }

    private Result uploadPhotos(TourReview newTourReview) {
        // A null review stops the upload chain and dismisses the snackbar.
        if (newTourReview == null) {
            updateText("Review Canceled...");
            dismiss();
            return Result.failure();
        }

        // End of the walk: if nothing failed, the process finishes and the saved auto review is
        // deleted; otherwise the failures go to the retry dialog. For example, with 3 photos and
        // one error, the index reaches 3 with one failed entry, so the dialog is shown.
        if (currentPhotoUploadCount == mPhotosArray.size()) {
            if (mFailedPhotosArray.isEmpty()) {
                finishSubmitProcess(true, newTourReview);
                updateText("Finish Submit Process...");
                dismissDuration();
                TourAutoReview.delete();
            } else {
                updateText("Resubmitting Photos...");
                reSubmitPhotos(newTourReview);
            }

            return Result.success();
        }
        updateText("Uploading photo " + (currentPhotoUploadCount + 1) + " of " + mPhotosArray.size());
        Map<String, String> photosValues = mPhotosArray.get(currentPhotoUploadCount);
        // The stored URI becomes a path string, is parsed back into a Uri, and is queried through
        // the content resolver for the file path that the bitmap decoder reads.
        String realImageUri = MediaUtils.getRealPathFromURI(getApplicationContext(), Uri.parse(photosValues.get("data_media_uri")));
        Uri imageURI = Uri.parse(realImageUri);
        String realImagePath = getRealPathFromURIPath(imageURI);
        Bitmap originalImageBitmap = ImageUtils.decodeFileAndResizeBitmap(realImagePath, 960);

        //Correct photo orientation if by mistake auto-rotated
        originalImageBitmap = ImageUtils.correctPhotoRotation(realImagePath, originalImageBitmap);
        byte[] photoByteArray = ImageUtils.getByteFromBitmap(originalImageBitmap);

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", mAppUserId);
        params.put("tour_id", String.valueOf(tourId));
        params.put("review_id", String.valueOf(newTourReview.id));
        params.put("type", "activity");
        String caption = photosValues.get("data_photo_caption");

        // A null or blank caption is sent as an empty string, so the "caption" key is always
        // present.
        if (caption != null && StringUtils.isValid(caption.trim())) {
            params.put("caption", caption.trim());
        } else {
            params.put("caption", "");
        }

        // Each callback advances the index and calls uploadPhotos again, so the next photo's
        // request starts only after the previous one has answered.
        new TourAPI.AddMultiplePhotos(params, photoByteArray, response -> {
            Timber.d("Response %s", response);

            if (encodedPhotos.contains(photoByteArray)) {
                int index = encodedPhotos.indexOf(photoByteArray);
                encodedPhotos.remove(index);
                stringCaptions.remove(index);
            }

            // Removes the locally saved copy of the photo that uploaded, matched by its base64 form.
            ImageUtils.getBase64Image(getApplicationContext(), photosValues.get("data_media_uri"), base64Image -> autoReview.deletePendingReviewPhoto(base64Image));

            currentPhotoUploadCount++;
            uploadPhotos(newTourReview);
        }, error -> {
            // The photo's map is kept for the retry pass, and the walk still moves on to the next
            // photo.
            mFailedPhotosArray.add(photosValues);
            currentPhotoUploadCount++;
            uploadPhotos(newTourReview);
        }).start();

        return Result.success();
    }

    private void reSubmitPhotos(TourReview newTourReview) {
        // Counters and the succeeded list are reset so the retry pass starts from the first failed
        // photo.
        reSubmitPhotosReview = newTourReview;
        currentPhotoUploadCount = 0;
        currentPhotoReUploadCount = 0;
        mSucceededPhotosArray.clear();
        reSubmitPhotosReview = null;

        String title = "Failed to upload " + StringUtils.pluralFromCount("photo", mFailedPhotosArray.size()) + ". Please Try Again";
        // The dialog is built on MainActivity.getContext() rather than the worker's context; its
        // counts come from the size of mFailedPhotosArray.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getContext());
        builder.setTitle(title);
        builder.setMessage("Continue to upload remaining " + StringUtils.pluralFromCount("photo", mFailedPhotosArray.size()));
        builder.setCancelable(true);
        // Upload starts a retry pass over the failed photos; Cancel only closes the dialog, so
        // those photos are not sent.
        builder.setPositiveButton("Upload", (dialog, id) -> {
            reUploadPhotos(newTourReview);
            dialog.cancel();
        });
        builder.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void reUploadPhotos(TourReview newTourReview) {
        Timber.d("Photos : " + mPhotosArray.size() + "/" + currentPhotoReUploadCount);
        if (newTourReview == null)
            return;

        // End of a retry pass: succeeded entries are removed from the failed list by map equality.
        // For example, with 2 failed photos and 1 retry succeeding, 1 remains and the dialog is
        // shown again, repeating until none remain or the user cancels.
        if (currentPhotoReUploadCount == mFailedPhotosArray.size()) {
            //Remove succeeded photos
            for (Map<String, String> photo : mSucceededPhotosArray) {
                mFailedPhotosArray.remove(photo);
            }

            if (mFailedPhotosArray.isEmpty()) {
                finishSubmitProcess(true, newTourReview);
                TourAutoReview.delete();
            } else
                reSubmitPhotos(newTourReview);

            return;
        }
        updateText("Uploading photo " + (currentPhotoReUploadCount + 1) + " of " + mFailedPhotosArray.size());
        Map<String, String> photosValues = mFailedPhotosArray.get(currentPhotoReUploadCount);
        String realImageUri = MediaUtils.getRealPathFromURI(getApplicationContext(), Uri.parse(photosValues.get("data_media_uri")));
        Uri imageURI = Uri.parse(realImageUri);
        String realImagePath = getRealPathFromURIPath(imageURI);
        Bitmap originalImageBitmap = ImageUtils.decodeFileAndResizeBitmap(realImagePath, 960);

        //Correct photo orientation if by mistake auto-rotated
        originalImageBitmap = ImageUtils.correctPhotoRotation(realImagePath, originalImageBitmap);
        byte[] photoByteArray = ImageUtils.getByteFromBitmap(originalImageBitmap);

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", mAppUserId);
        params.put("tour_id", tourId);
        params.put("review_id", String.valueOf(newTourReview.id));
        params.put("type", "activity");
        String caption = photosValues.get("data_photo_caption");

        if (caption != null && StringUtils.isValid(caption.trim())) {
            params.put("caption", caption.trim());
        } else {
            params.put("caption", "");
        }

        new TourAPI.AddMultiplePhotos(params, photoByteArray, response -> {
            Timber.d("Response %s", response);
            // This uses autoReview, which is set only on the path where photos were encoded.
            ImageUtils.getBase64Image(getApplicationContext(), photosValues.get("data_media_uri"), base64Image -> autoReview.deletePendingReviewPhoto(base64Image));

            mSucceededPhotosArray.add(photosValues);

            currentPhotoReUploadCount++;
            reUploadPhotos(newTourReview);
        }, error -> {
            // On error the photo stays in mFailedPhotosArray because it is not added to the
            // succeeded list.
            currentPhotoReUploadCount++;
            reUploadPhotos(newTourReview);
        }).start();
    }

    private void finishSubmitProcess(boolean isSuccessful, TourReview newTourReview) {
        // Notifications are cleared for both outcomes before the toast is shown.
        WorkerUtils.INSTANCE.killNotifications(context);
        if (isSuccessful) {
            EventBus.getDefault().post(new SubmissionEvents.ReviewSubmitted());
            Toast.makeText(getApplicationContext(), "Success! Upload Review.", Toast.LENGTH_SHORT).show();
            // Opens the review screen with the server review id and tour id; every success call
            // here passes a non-null review.
            TourReviewActivity.Companion.open(MainActivity.getContext(), String.valueOf(newTourReview.id), tourId);
        } else {
            Toast.makeText(getApplicationContext(), "Failed! Unexpected error.", Toast.LENGTH_SHORT).show();
        }
    }

    private String getRealPathFromURIPath(Uri contentURI) {
        // When the query returns null, the Uri's own path is used; otherwise the DATA column of
        // the first row gives the file path.
        Cursor cursor = getApplicationContext().getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null)
            return contentURI.getPath();

        cursor.moveToFirst();
        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(index);
        cursor.close();
        return path;
    }
}
