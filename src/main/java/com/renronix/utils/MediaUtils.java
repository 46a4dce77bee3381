/*
 * Helpers for getting images into the app: picking from the gallery, capturing with the camera,
 * copying external media to a local file, resolving URIs to file paths and cropping with UCrop.
 * The gallery and camera launchers start activities for a result under RESULT_PICTURE_LIBRARY or
 * RESULT_CAMERA, so the calling Activity must handle those codes in onActivityResult. launchCamera
 * first checks that external storage is mounted, then builds the capture intent. The output path
 * goes to the callback before the camera starts. Cropping writes its result into the Facebook SDK
 * cache directory and returns under UCrop.REQUEST_CROP.
 */
package com.renronix.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import com.facebook.FacebookSdk;
import com.renronix.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class MediaUtils {
    /**
     * Request codes passed to startActivityForResult; callers compare them against the code
     * received in onActivityResult.
     */
    public static final int RESULT_PICTURE_LIBRARY = 1001;
    public static final int RESULT_CAMERA = 1002;

    /**
     * Case-insensitive suffix test on the whole string, so "photo.JPG" passes but "photo.gif" or
     * "a.png?x=1" fails.
     */
    public static boolean isValidImage(String imageUrl) {
        if (imageUrl == null) return false;
        imageUrl = imageUrl.toLowerCase();
        return (imageUrl.endsWith(".png") || imageUrl.endsWith(".jpg") || imageUrl.endsWith(".jpeg"));
    }

    public static boolean isInMediaStore(Uri uri) {
        return uri != null && uri.toString().startsWith("content://media/");
    }

    /**
     * Widens isInMediaStore to also accept file URIs that point under /storage/.
     */
    public static boolean isInMediaStoreOrExternalStorage(Uri uri) {
        return uri != null && (uri.toString().startsWith("content://media/") || uri.toString().startsWith("file:///storage/"));
    }

    /**
     * Copies an external path to external storage and returns the uri of the
     * internal external storage path
     *
     * @param context Context
     * @param extUri  External URI of the media
     * @return Uri to the external storage location
     */
    public static Uri downloadExternalMedia(Context context, Uri extUri) {
        // Requires both arguments; returns null otherwise, and also for any MIME type containing
        // "video" or any failure below.
        if (context == null || extUri == null) return null;
        File mediaFolder;

        // A null MIME type, which is common for remote http URLs, is treated as not a video.
        String mimeType = context.getContentResolver().getType(extUri);
        boolean isVideo = mimeType != null && mimeType.contains("video");
        if (isVideo) return null;
        // Use the RenroNix/images folder on mounted external storage, otherwise the app cache
        // dir.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            mediaFolder = new File(Environment.getExternalStorageDirectory() + "/RenroNix/images");
        else
            mediaFolder = context.getApplicationContext() != null ? context.getApplicationContext().getCacheDir() : null;
        // Creates the whole folder chain when missing; if neither external storage nor an
        // application context is available, mediaFolder stays null and the file is resolved
        // against the current directory.
        if (mediaFolder != null && !mediaFolder.exists()) mediaFolder.mkdirs();

        try {
            InputStream is;
            // Can be a content uri or a remote url
            if (extUri.toString().startsWith("content://")) {
                is = context.getContentResolver().openInputStream(extUri);
                if (is == null) {
                    Timber.d("OpenInputStream returned null");
                    return null;
                }
            } else {
                is = new URL(extUri.toString()).openStream();
            }
            // The name is "hn-" followed by the current epoch milliseconds; because videos
            // returned earlier, isVideo is false here and no extension is appended.
            String timeStamp = String.valueOf(System.currentTimeMillis());
            String fileName = "hn-" + timeStamp + (!isVideo ? "" : ".") + (!isVideo ? "" : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType));
            File internalLocalFile = new File(mediaFolder, fileName);
            // Try-with-resources closes both the source stream and the output file even when the
            // copy throws; data moves in 1 KB chunks until read returns -1.
            try (InputStream in = is; OutputStream os = new FileOutputStream(internalLocalFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) os.write(buffer, 0, bytesRead);
                os.flush();
            }
            return Uri.fromFile(internalLocalFile);
        } catch (FileNotFoundException e) {
            Timber.d("FileNotFoundException %s", e.toString());
        } catch (MalformedURLException e) {
            Timber.d("MalformedURLException %s", e.toString());
        } catch (IOException e) {
            Timber.d("Error %s", e.toString());
        }
        return null;
    }

    /**
     * uri must be non-null. A content URI is resolved through the MediaStore DATA column, a file
     * URI yields its path, and anything else is returned as its full string, so an https URL comes
     * back unchanged.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        String result;
        if ("content".equals(uri.getScheme()))
            result = getRealPathFromContentURI(context, uri);
        else if ("file".equals(uri.getScheme()))
            result = uri.getPath();
        else
            result = uri.toString();
        return result;
    }

    /**
     * Returns null for a null URI, a null cursor, a cursor without the DATA column or an empty
     * result; only the first row is read.
     */
    private static String getRealPathFromContentURI(Context context, Uri contentUri) {
        String result = null;
        if (contentUri == null) return result;
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        // Calling loadInBackground directly runs the query synchronously on the calling thread.
        Cursor cursor = loader.loadInBackground();
        if (cursor == null) return result;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index == -1) {
            cursor.close();
            return null;
        }
        if (cursor.moveToFirst()) {
            result = cursor.getString(column_index);
        }
        cursor.close();
        return result;
    }

    public static void launchPhotoLibrary(Activity activity) {
        // Picks from the shared external images collection; the chosen item's URI comes back in
        // the result intent.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, RESULT_PICTURE_LIBRARY);
    }

    public static void launchCamera(Activity activity, final LaunchCameraCallback callback) {
        // Null means storage is not mounted; the dialog has then been shown and no activity is
        // started.
        Intent prepared = preparelaunchCamera(activity, callback);
        if (prepared != null) activity.startActivityForResult(prepared, RESULT_CAMERA);
    }

    // Launches the crop activity for the given image
    public static void launchCropPhotoActivity(Activity activity, Uri uri) {
        if (activity == null)
            return;
        // The name joins a timestamp with the last path segment of the URI string, e.g.
        // ".../photo.jpg" becomes "CROPPED_<timestamp>_photo.jpg".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "CROPPED_" + timeStamp + "_" + new File(FacebookSdk.getCacheDir(), uri.toString()).getName();
        Timber.d(imageFileName);

        UCrop.Options options = new UCrop.Options();
        options.setShowCropFrame(true);
        options.setStatusBarColor(ContextCompat.getColor(activity, R.color.accent));
        options.setToolbarColor(ContextCompat.getColor(activity, R.color.primary));
        options.setActiveWidgetColor(ContextCompat.getColor(activity, R.color.blue_500));
        options.setAllowedGestures(1, 1, 1);
        // This later call overrides the setShowCropFrame(true) above, so the crop frame ends up
        // hidden.
        options.setShowCropFrame(false);
        // The maximum output size comes from the source image bounds, which are read from
        // uri.getPath() as a local file, so the URI must point to a readable file on disk.
        UCrop.of(uri, Uri.fromFile(new File(FacebookSdk.getCacheDir(), imageFileName)))
                .withMaxResultSize(getImageWidth(uri), getImageHeight(uri))
                .withOptions(options)
                .start(activity, UCrop.REQUEST_CROP);
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated; the result is one
     * less than the stored height, e.g. 1080 gives 1079.
     */
    private static int getImageHeight(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(uri.getPath()).getAbsolutePath(), options);
        return options.outHeight - 1;
    }

    /**
     * Same bounds-only decode as getImageHeight, returning the stored width minus one.
     */
    private static int getImageWidth(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(uri.getPath()).getAbsolutePath(), options);
        return options.outWidth - 1;
    }

    /**
     * Fails early without storage because the capture intent writes to a public external
     * directory.
     */
    private static Intent preparelaunchCamera(Context context, final LaunchCameraCallback callback) {
        // Check that external storage is mounted
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showSDCardRequiredDialog(context);
            return null;
        }
        return getLaunchCameraIntent(callback);
    }

    /**
     * Registers an existing file with the MediaStore by its absolute path so gallery apps can list
     * it; does nothing when the file is missing.
     */
    public static void saveImageContentUri(Context context, File imageFile) {
        String photoPath = imageFile.getAbsolutePath();
        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, photoPath);
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    private static void showSDCardRequiredDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("SD Card Required");
        builder.setMessage("A mounted SD card is required to upload media");
        builder.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
        builder.setCancelable(true);
        builder.create().show();
    }

    // Builds an intent to launch the camera, saving the image under DCIM/Camera
    private static Intent getLaunchCameraIntent(LaunchCameraCallback callback) {
        // Target is DCIM/Camera/hn-<epoch millis>.jpg on public external storage; the camera app
        // writes the picture to the URI given as EXTRA_OUTPUT.
        String dataPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera" + File.separator + "hn-" + System.currentTimeMillis() + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dataPath)));
        // Report the output path to the caller
        if (callback != null) callback.onMediaCapturePath(dataPath);
        // Creates the Camera folder when needed; if that fails, the exception is caught and
        // discarded here and the intent is still returned.
        File intentPath = new File(dataPath).getParentFile();
        if (!intentPath.exists() && !intentPath.mkdirs())
            try {
                Timber.d("Path to file could not be created.");
                throw new IOException("Path to file could not be created.");
            } catch (IOException e) {
            }
        return intent;
    }

    /**
     * Implemented by callers of launchCamera that need to keep the capture path until the result
     * comes back.
     */
    public interface LaunchCameraCallback {
        // Receives the path where the captured image will be stored
        void onMediaCapturePath(String absolutePath);
    }

}
