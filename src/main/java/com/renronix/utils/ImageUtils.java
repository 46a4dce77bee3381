/*
 * Builds and converts images for the app: letter avatars drawn onto a canvas, scaled and
 * EXIF-rotated bitmaps from files, and Fresco-backed loading into drawee views. createLetterImage
 * draws the first character of a name on a colour chosen from a resource palette by the name's
 * hash, and uses the placeholder resource when the name or character is not usable. saveImage and
 * getBase64Image share one pattern: build a full-fetch request, fetch the decoded bitmap through
 * the pipeline, then hand the outcome to an ImageCallback on the delivering thread. The Base64
 * helpers and getByteFromBitmap convert between bitmaps, compressed bytes and strings.
 */
package com.renronix.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Base64;
import android.view.ViewTreeObserver;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.renronix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import timber.log.Timber;

public class ImageUtils {

    /**
     * Colour palette resource read by chooseRandomColor; its entries are indexed by the name's
     * hash.
     */
    private static final int COLORS_ARRAY = R.array.letter_image_bg_colors;
    /**
     * Only the first five palette entries can be picked, because the hash is reduced modulo this
     * count.
     */
    private static final int TOTAL_COLORS = 5;
    /**
     * One paint shared by every call; createLetterImage sets typeface, colour, alignment,
     * anti-aliasing and size again each time before drawing, so no earlier setting leaks into a
     * new image.
     */
    private static final TextPaint mPaint = new TextPaint();
    private static final Pattern ALPHABET = Pattern.compile("[A-Z0-9]");

    /**
     * Returns null when context or resources are missing, the default placeholder for an invalid
     * name or a first character outside A-Z/0-9, and otherwise a 120x120 bitmap with the
     * upper-cased first character centred on a hash-chosen colour.
     */
    public static Drawable createLetterImage(Context context, String username) {
        if (context == null) {
            return null;
        }

        Resources resources = context.getResources();
        if (null == resources){
            return null;
        }
        if (!StringUtils.isValid(username)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_user_default, options);
            return new BitmapDrawable(resources, bitmap);
        }

        // Locale.US keeps the upper-casing independent of the device language, so "a" always
        // becomes "A" before the pattern check.
        String currentName = username.substring(0, 1).toUpperCase(Locale.US);

        Bitmap bitmap;
        boolean isValidText = isValidText(currentName);

        // A first character such as "é" upper-cases to "É", which the pattern rejects, so it gets
        // the placeholder instead of a drawn glyph.
        if (isValidText) {
            mPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            mPaint.setColor(resources.getColor(R.color.white));
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setAntiAlias(true);

            Rect bounds = new Rect();
            bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The same username always yields the same hash, so a user keeps one background colour
            // across calls.
            canvas.drawColor(chooseRandomColor(resources, username));

            mPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.letter_image_view_size));
            mPaint.getTextBounds(currentName, 0, currentName.length(), bounds);
            // With centre alignment x=60 is the horizontal middle; the baseline is pushed down by
            // half the glyph height, e.g. bounds top -30 and bottom 0 give a baseline at 75, so
            // the glyph spans 45 to 75 around the vertical middle 60.
            canvas.drawText(currentName, 60, 60 + (bounds.bottom - bounds.top) / 2, mPaint);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_user_default, options);
        }

        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * Matches exactly one uppercase ASCII letter or digit, since matches() requires the whole
     * one-character string to fit the class.
     */
    private static boolean isValidText(String text) {
        return ALPHABET.matcher(text).matches();
    }

    /**
     * Picks a background color from the palette based on the hash of the key.
     */
    private static int chooseRandomColor(Resources resources, String keyValue) {
        // Example: a hash of -12 becomes 12, and 12 % 5 gives palette index 2; the primary colour
        // is the fallback if that entry holds no colour.
        int position = Math.abs(keyValue.hashCode()) % TOTAL_COLORS;
        TypedArray colors = resources.obtainTypedArray(COLORS_ARRAY);
        int color = colors.getColor(position, resources.getColor(R.color.primary));
        // TypedArray instances are pooled by the framework and must be recycled after reading.
        colors.recycle();
        return color;
    }

    /**
     * Decodes with FIT logic to roughly the requested box, then scales so the result fits a
     * destSize by destSize square; returns null only when no path is given.
     */
    public static Bitmap decodeFileAndResizeBitmap(String sourcePath, int destSize) {
        if (sourcePath != null) {
            Bitmap unscaledBitmap = ScalingUtilities.decodeFile(sourcePath, destSize, destSize, ScalingUtilities.ScalingLogic.FIT);

            Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, destSize, destSize, ScalingUtilities.ScalingLogic.FIT);
            // The decoded source bitmap is no longer needed once scaled
            unscaledBitmap.recycle();

            return scaledBitmap;
        }

        return null;
    }

    /**
     * Reads the EXIF orientation and rotates by 90, 180 or 270 degrees; any other tag value,
     * including mirrored ones, leaves the angle at 0. Any exception (unreadable file, null bitmap)
     * is logged and the input bitmap is returned as-is.
     */
    public static Bitmap correctPhotoRotation(String sourcePath, Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(sourcePath);
            int angle = 0;
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }

            Matrix mat = new Matrix();
            mat.postRotate(angle);

            // The filter flag smooths pixels while the matrix rotates; width and height swap for
            // 90 and 270 degree turns.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
        } catch (Exception e) {
            Timber.e(e, "Failed to rotate photo.");
        }

        return bitmap;
    }

    /**
     * The resize options ask the pipeline to decode the image at about size by size pixels rather
     * than at full resolution.
     */
    public static void setDraweeImage(SimpleDraweeView view, String url, int size) {
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(size, size))
                .build();

        DraweeController controller =
                Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .build();
        view.setController(controller);
    }

    /**
     * The CDN URL needs the view's real pixel size, which is known only after layout, so the
     * request waits for the first pre-draw pass.
     */
    public static void setCdnImage(SimpleDraweeView draweeImage, String urlPrefix, String urlPostfix) {

        // One-element arrays act as mutable holders, because the anonymous listener can capture
        // only effectively final locals.
        final int[] finalHeight = {0};
        final int[] finalWidth = {0};
        ViewTreeObserver vto = draweeImage.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes the URL get built once; otherwise every redraw
                // would set the image again.
                draweeImage.getViewTreeObserver().removeOnPreDrawListener(this);
                finalHeight[0] = draweeImage.getMeasuredHeight();
                finalWidth[0] = draweeImage.getMeasuredWidth();
                // Example: a 300x200 view gives urlPrefix + "300x200" + urlPostfix.
                Uri imageUrl = Uri.parse(urlPrefix + finalWidth[0] + "x" + finalHeight[0] + urlPostfix);
                draweeImage.setImageURI(imageUrl);
                // Returning true lets the current draw pass continue.
                return true;
            }
        });
    }

    public static byte[] getByteFromBitmap(Bitmap selectedImage){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 90 drops any alpha channel and is lossy.
        selectedImage.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    /**
     * Returns null on any failure, such as invalid Base64 or bytes the decoder cannot read;
     * decodeByteArray itself also returns null for undecodable data.
     */
    public static Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);

            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();

            return null;
        }
    }

    /**
     * Receives a result string, or null on failure; saveImage passes "success" rather than image
     * data.
     */
    public interface ImageCallback{
        void getEncodedImage(String imageStr);
    }

    /**
     * Fetches the image and writes it to the public Downloads directory. On an IOException the
     * callback receives null.
     */
    public static void saveImage(Context context, String imageUrl, ImageCallback imageCallback){
        // Requiring FULL_FETCH lets the pipeline go to the network when caches miss, and with
        // progressive rendering off only the final image reaches the subscriber.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(imageUrl))
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false)
                .build();
        ImagePipeline imagePipeline= Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, context);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {

            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                // The name holds the time to the second followed by an underscore, so two saves
                // within one second target the same path.
                String imageFileName = "HN_IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
                File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File fileJpg = new File(storageDir + File.separator + imageFileName + ".jpg");

                try {
                    // createNewFile returns false without error when the file exists, and the
                    // stream then overwrites it.
                    fileJpg.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(fileJpg)) {
                        fos.write(byteArray);
                    }
                    imageCallback.getEncodedImage("success");
                } catch (IOException e) {
                    e.printStackTrace();
                    imageCallback.getEncodedImage(null);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                imageCallback.getEncodedImage(null);
            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * Same fetch as saveImage, but the decoded bitmap is delivered to the callback as a Base64 PNG
     * string instead of being written to disk.
     */
    public static void getBase64Image(Context context, String imageUrl, ImageCallback imageCallback){
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(imageUrl))
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false)
                .build();
        ImagePipeline imagePipeline= Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, context);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {

            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value of 80 for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                byte[] byteArray = stream.toByteArray();
                // DEFAULT flags insert line breaks into the encoded output.
                String imageString = Base64.encodeToString(byteArray, Base64.DEFAULT);

                imageCallback.getEncodedImage(imageString);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                imageCallback.getEncodedImage(null);
            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * Unlike StringToBitMap this catches nothing: invalid Base64 throws, while undecodable image
     * bytes give null.
     */
    public static Bitmap getBitmapFromBase64(String imgStr){
        byte[] decodedBytes = Base64.decode(imgStr, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
