/*
 * Shows a grid for choosing review photos and returns the chosen content as a list of URI strings
 * under the "data_media_uris" result extra. The grid starts with three action tiles (camera,
 * gallery picker, Instagram), followed by image tiles read from MediaStore, newest first. Tapping
 * an image tile toggles its selection and gives it a numbered badge, and the done button returns
 * the whole list. A camera capture, a gallery pick or a list returned from request 902 replaces
 * the selection and finishes the activity at once. The grid adapter exists only once camera and
 * storage permissions are granted, so every handler that touches it first checks that it is not
 * null.
 */
package com.renronix.widgets.mediaselector;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.MediaUtils;
import com.renronix.utils.PermissionUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.nikola.jakshic.instagramauth.AuthManager;
import com.nikola.jakshic.instagramauth.InstagramAuthAccessDeniedException;
import com.nikola.jakshic.instagramauth.InstagramAuthException;
import com.nikola.jakshic.instagramauth.InstagramAuthNetworkOperationException;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class MultipleMediaSelectorActivity extends AppCompatActivity {
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_LOAD_IMAGE = 2;
    /**
     * Request code for permission prompts. onRequestPermissionsResult builds the adapter only when
     * an answer comes back under this code.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 0;
    private static final int INSTAGRAM_LOGIN_PERMISSION = 140;
    /**
     * Caps how many MediaStore rows the adapter reads. With the three action tiles, the grid
     * therefore holds at most 103 tiles.
     */
    protected int maxItems = 100;
    /**
     * Set by createImageFile before the camera starts, and saved across recreation in
     * onSaveInstanceState, so the capture result can still find its file if the activity is
     * rebuilt while the camera app is in front.
     */
    private Uri cameraImageUri = null;
    /**
     * Selection in tap order. A URI's position plus one is the badge number updateCounter writes
     * onto its tile.
     */
    private ArrayList<String> selectedPhotoUris = new ArrayList<>();
    private GridView mGridView;
    private Adapter mAdapter;
    private TextView doneButton;
    private int mCurrentPhotoCount = 0;
    /**
     * Limit on the total photos for a review, counting those the caller already has.
     */
    private int maxPhotoCount = 20;
    private int noOfPhotosAllowed = maxPhotoCount;
    /**
     * Open for get image from multiple image to attach to the review
     *
     * @param context
     */
    public static void openActivity(Context context, int photoCount) {
        // The context must be an Activity or this cast throws. The result goes back to that
        // activity under request code 300.
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, MultipleMediaSelectorActivity.class);
        intent.putExtra("photo_count", photoCount);
        activity.startActivityForResult(intent, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_media_selector);
        // Restores the pending camera file's URI so a capture result that arrives after recreation
        // still resolves.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("camera_image_uri");
        }
        mCurrentPhotoCount = getIntent().getIntExtra("photo_count", 0);
        // Remaining allowance: with a "photo_count" extra of 15, noOfPhotosAllowed is 20 - 15 = 5.
        // A missing extra defaults to 0, which allows 20.
        noOfPhotosAllowed = maxPhotoCount - mCurrentPhotoCount;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_action_back);
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        doneButton = (TextView) findViewById(R.id.done_text);
        doneButton.setVisibility(View.GONE);
        // Returns whatever is selected. The button is shown only while selectedPhotoUris is
        // non-empty, so an empty list cannot normally reach finishedSelectMedia from here.
        doneButton.setOnClickListener(v -> {
            UserSettings.setFinishState(false);
            finishedSelectMedia(selectedPhotoUris);
        });

        mGridView = (GridView) findViewById(R.id.grid_view);
        // Clicks before the adapter exists (permissions not yet granted) are ignored by the null
        // check.
        mGridView.setOnItemClickListener((AdapterView<?> adapterView, View view, int i, long l) -> {
            if (mAdapter != null) {
                UserSettings.setFinishState(false);
                ImagePickerTile pickerTile = mAdapter.getItem(i);
                handleSelectedImage(pickerTile);
            }
        });

        checkPermissionAndUpdateView();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("camera_image_uri", cameraImageUri);
    }

    private void checkPermissionAndUpdateView() {
        // Builds the grid only when the helper reports that permissions are already granted.
        // Otherwise the grid stays empty until onRequestPermissionsResult sees a grant.
        if (PermissionUtils.checkAndRequestCameraAndStoragePermissions(this, REQUEST_STORAGE_PERMISSION)) {
            mAdapter = new Adapter(this);
            mGridView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to AuthManager first, whatever its request code, before this
        // activity's own handling.
        AuthManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Uri selectedImageUri = null;
            // Gallery pick: a single URI in the result data, with a generic error if the data
            // carries none.
            if (requestCode == REQUEST_LOAD_IMAGE && data != null) {
                selectedImageUri = data.getData();
                if (selectedImageUri == null) {
                    genericError();
                }

            } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // The camera wrote into the file behind cameraImageUri. Because that URI was built
                // with Uri.fromFile, getPath yields the file path handed to MediaUtils.
                selectedImageUri = cameraImageUri;
                if (selectedImageUri != null) {
                    MediaUtils.saveImageContentUri(this, new File(selectedImageUri.getPath()));
                }
            }

            if ((selectedImageUri != null)) {
                // A single camera or gallery result replaces any grid selection, so the returned
                // list holds exactly that one URI.
                selectedPhotoUris.clear();
                selectedPhotoUris.add(selectedImageUri.toString());
                finishedSelectMedia(selectedPhotoUris);
            } else {
                if (requestCode == 902) {
                    // A request 902 result already carries a list under the same extra key, and it
                    // is passed through as this activity's result.
                    selectedPhotoUris = data.getStringArrayListExtra("data_media_uris");
                    finishedSelectMedia(selectedPhotoUris);
                } else {
                    genericError();
                }
            }
        } else if (requestCode == INSTAGRAM_LOGIN_PERMISSION) {
            getInstagramPhotos(AuthManager.getInstance().getToken());
        }
    }

    /**
     * Both branches request write-external-storage under REQUEST_STORAGE_PERMISSION, so the answer
     * is handled in onRequestPermissionsResult like the combined request.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
        } else {
            // ask for permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * Routes a tapped tile by its type. The action tiles launch other screens, and image tiles
     * toggle selection.
     */
    private void handleSelectedImage(ImagePickerTile tile) {
        if (tile.isCameraTile()) {
            Timber.d("Select camera");
            dispatchTakePictureIntent();
        } else if (tile.isPickerTile()) {
            Timber.d("Select gallery");
            // The permission check is repeated here before the picker starts, since permissions
            // can change while the activity is open.
            if (PermissionUtils.checkAndRequestCameraAndStoragePermissions(this, REQUEST_STORAGE_PERMISSION)) {
                Intent pickIntent = createPickIntent();
                if (pickIntent != null) {
                    startActivityForResult(pickIntent, REQUEST_LOAD_IMAGE);
                } else {
                    genericError();
                }
            } else {
                requestStoragePermission();
            }
        } else if (tile.isInstagramTile()) {
            Timber.d("Select instagram");
            openInstagramLogin();
        } else if (tile.isImageTile()) {
            // A second tap on a selected image removes it from the list.
            if (tile.isSelected()) {

                tile.unSelect();
                imageUnselected(tile);
            } else {
                // The tile is marked selected before the limit check and unmarked again if the
                // limit is hit. For example, with noOfPhotosAllowed at 5 and five URIs already
                // selected, a sixth tap shows the toast and leaves the tile unselected without
                // redrawing.
                tile.select();
                if (selectedPhotoUris.size() >= noOfPhotosAllowed) {
                    Utils.INSTANCE.showToastWithStatus("You've exceeded the maximum number of " + maxPhotoCount + " photos for this review");
                    tile.unSelect();
                    return;
                }
                imageSelected(tile);
            }
            // Badge numbers are recomputed before notifyDataSetChanged, so getView draws the new
            // border and number on every visible tile.
            updateCounter();
            mAdapter.notifyDataSetChanged();
        } else {
            genericError();
        }
    }

    private void openInstagramLogin() {
        // A logged-in user goes straight to the Instagram photo screen with the stored token,
        // without a new login.
        if (!AuthManager.getInstance().isLoggedIn()) {
            AuthManager.getInstance().login(this, new AuthManager.LoginCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(@NonNull InstagramAuthException error) {
                    // The two checks are independent, so any other InstagramAuthException subtype
                    // shows no message.
                    if (error instanceof InstagramAuthAccessDeniedException) {
                        genericError("Permission denied, please login to proceed");
                    }
                    if (error instanceof InstagramAuthNetworkOperationException) {
                        genericError("Unexpected error, please try again later");
                    }
                }
            });
        } else {
            getInstagramPhotos(AuthManager.getInstance().getToken());
        }
    }

    private void getInstagramPhotos(String token) {
        Timber.d("Logged in");
        // Passes the count of photos the caller already has, not the remaining allowance.
        InstagramMultiplePhotoSelectorActivity.openActivity(this, token, mCurrentPhotoCount);

    }

    /**
     * Writes each image tile's selectedIndex as the 1-based position of its URI in
     * selectedPhotoUris. For example, with the list [a, b], the tile for b gets 2. Tiles whose URI
     * is absent keep their old value, but getView shows the number only on selected tiles. The
     * cost is tiles × selected comparisons.
     */
    private void updateCounter() {
        if (mAdapter != null && mAdapter.tiles.size() > 0) {
            for (ImagePickerTile tile : mAdapter.tiles) {
                for (int u = 0; u < selectedPhotoUris.size(); u++) {
                    String selectedPositionUri = selectedPhotoUris.get(u);
                    if (tile.getImageUri() != null && selectedPositionUri.equals(tile.getImageUri().toString())) {
                        tile.selectedIndex = u + 1;
                    }
                }
            }
        }
    }

    private void imageSelected(ImagePickerTile tile) {
        Uri uri = tile.getImageUri();

        // MediaStore or external-storage URIs are added at once. Any other URI is first copied by
        // DownloadMediaTask on the shared thread pool and added only when that finishes.
        if (MediaUtils.isInMediaStoreOrExternalStorage(uri)) {
            finishedUri(uri);
        } else {
            new DownloadMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        }
    }

    private void imageUnselected(ImagePickerTile tile) {
        Uri uri = tile.getImageUri();
        // Matches by string form, the same form finishedUri stored.
        for (int index = 0; index < selectedPhotoUris.size(); index++) {
            String selectedPositionUri = selectedPhotoUris.get(index);
            if (selectedPositionUri.equals(uri.toString())) {
                selectedPhotoUris.remove(selectedPositionUri);
            }
        }
        // The done button stays visible only while at least one URI remains selected.
        if (selectedPhotoUris.size() != 0) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * doInBackground runs on a pool thread, while onPostExecute runs on the main thread, so the
     * list and the done button are only touched on the UI thread.
     */
    private class DownloadMediaTask extends AsyncTask<Uri, Integer, Uri> {

        @Override
        protected Uri doInBackground(Uri... uris) {
            // Only the first URI passed to execute is handled.
            Uri mediaUri = uris[0];
            return MediaUtils.downloadExternalMedia(MultipleMediaSelectorActivity.this, mediaUri);
        }

        @Override
        protected void onPostExecute(Uri downloadedUri) {
            // A null result means the download failed: the user gets a toast and nothing is added
            // to the list.
            if (downloadedUri != null) {
                finishedUri(downloadedUri);
            } else {
                Utils.INSTANCE.showToastWithStatus("Sorry this photo can't be selected, please try again with other photo.");
            }
        }
    }

    private void finishedUri(Uri uri) {
        // Appends in completion order, which sets the badge number of this URI.
        selectedPhotoUris.add(uri.toString());
        if (selectedPhotoUris.size() != 0) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    private void dispatchTakePictureIntent() {
        // Does nothing when no camera app can handle the intent.
        Intent takePictureIntent = createCameraIntent();
        if (takePictureIntent != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // createImageFile also sets cameraImageUri, which onActivityResult reads when the
                // capture returns.
                photoFile = createImageFile();
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The camera app gets a FileProvider content URI whose authority is the
                    // package name plus ".provider". That authority must match a provider declared
                    // for this app, or getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            } catch (IOException e) {
                genericError("Could not create imageFile for camera");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Only the first grant result is checked. A denial, or an empty result from a
            // cancelled prompt, closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mAdapter = new Adapter(this);
                mGridView.setAdapter(mAdapter);
            } else {
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private Intent createPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Returns null when no installed app handles the pick, and the caller then shows the
        // generic error.
        if (intent.resolveActivity(getPackageManager()) != null) {
            return intent;
        }

        return null;
    }

    private void showOpenSettingsDialog() {
        PermissionUtils.showSettingsDialog(this, "Permission was denied.", "Please turn on storage & camera permission in app permissions.");
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "HN_IMG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // createTempFile inserts generated characters between prefix and suffix, so two captures
        // within the same second still get distinct files in the public DCIM directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file so the capture result can be read back
        cameraImageUri = Uri.fromFile(image);
        return image;
    }

    private Intent createCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            return intent;
        }

        return null;
    }

    private void genericError() {
        genericError(null);
    }

    private void genericError(String msg) {
        // A null message falls back to the default text.
        Toast.makeText(this, (msg == null) ? "Something went wrong." : msg, Toast.LENGTH_SHORT).show();
    }

    private void finishedSelectMedia(ArrayList<String> uriStrings) {
        // An empty list keeps the activity open and only shows a toast.
        if (uriStrings.size() != 0) {
            finishedUris(uriStrings);
        } else {
            Utils.INSTANCE.showToastWithStatus("Selected photos can't be selected, please try again with other photo.");
        }
    }

    private void finishedUris(ArrayList<String> uriStrings) {
        Intent intent = new Intent();
        // The same extra key that a request 902 result is read from.
        intent.putStringArrayListExtra("data_media_uris", uriStrings);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The tile list is fixed at construction and read by position in getView and by the click
     * listener. Action tiles come first at positions 0–2, and image tiles follow.
     */
    private class Adapter extends BaseAdapter {
        final LayoutInflater inflater;
        private List<ImagePickerTile> tiles = new ArrayList<>();
        private List<ViewHolder> imageTileViewHolders = new ArrayList<>();

        private Adapter(Context context) {
            this.inflater = LayoutInflater.from(context);

            // Add special tiles
            tiles.add(new ImagePickerTile(ImagePickerTile.CAMERA));
            tiles.add(new ImagePickerTile(ImagePickerTile.PICKER));
            tiles.add(new ImagePickerTile(ImagePickerTile.INSTAGRAM));
            // Search for all images on the SD card
            String[] projection = {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.MIME_TYPE
            };

            // Sorted by DATE_TAKEN descending, so the newest images fill the limited rows first.
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null,
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

            if (cursor != null) {
                int countdown = maxItems;

                // Only the first maxItems rows are looked at, whether or not their files exist
                while (cursor.moveToNext() && countdown > 0) {
                    // Column 1 is DATA, the file path, by its position in the projection.
                    // Reordering the projection changes what this reads.
                    String path = cursor.getString(1);

                    File file = new File(path);
                    // Rows whose file no longer exists get no tile but still use up one row of the
                    // limit.
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        tiles.add(new ImagePickerTile(uri));
                    }
                    countdown--;

                }

                cursor.close();
            }
        }

        public ViewHolder getImageTileViewHolders(int index) {
            return imageTileViewHolders.get(index);
        }

        @Override
        public int getCount() {
            return tiles.size();
        }

        @Override
        public ImagePickerTile getItem(int i) {
            return tiles.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are plain positions, which matches the fixed tile list.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled views carry their ViewHolder in the tag, so the child lookups happen only
            // once per inflated view.
            final ViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.multiple_media_selector_grid_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ImagePickerTile item = tiles.get(i);

            // Image tiles are recognised by a non-null URI. The action tiles are built without
            // one.
            if (item.imageUri != null) {
                holder.thumb.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                holder.thumb.setImageURI(item.imageUri);
                ImageUtils.setDraweeImage(holder.thumb, item.imageUri.toString(), 160);
                holder.title.setVisibility(View.GONE);
                // Each branch sets the border and badge visibility explicitly, so a recycled view
                // never keeps a previous tile's selection state.
                if (item.isSelected()) {
                    holder.borderLine.setVisibility(View.VISIBLE);
                    holder.textCount.setVisibility(View.VISIBLE);
                    holder.textCount.setText(String.valueOf(item.selectedIndex));
                } else {
                    holder.borderLine.setVisibility(View.GONE);
                    holder.textCount.setVisibility(View.GONE);
                    holder.textCount.setText(null);
                }
            } else if (item.isCameraTile()) {
                // Action tiles use CENTER scaling and an icon from a resource URI instead of a
                // cropped photo.
                holder.thumb.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
                holder.thumb.setImageURI(Utils.INSTANCE.getUriFromResource(R.drawable.ic_media_camera));
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText("Camera");
                holder.borderLine.setVisibility(View.GONE);
                holder.textCount.setVisibility(View.GONE);
            } else if (item.isPickerTile()) {
                holder.thumb.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
                holder.thumb.setImageURI(Utils.INSTANCE.getUriFromResource(R.drawable.ic_media_gallery));
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText("Gallery");
                holder.borderLine.setVisibility(View.GONE);
                holder.textCount.setVisibility(View.GONE);
            } else if (item.isInstagramTile()) {
                holder.thumb.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
                holder.thumb.setImageURI(Utils.INSTANCE.getUriFromResource(R.drawable.me_instagram));
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText("Instagram");
                holder.borderLine.setVisibility(View.GONE);
                holder.textCount.setVisibility(View.GONE);
            }

            return view;
        }

        private class ViewHolder {
            SimpleDraweeView thumb;
            TextView title;
            FrameLayout borderLine;
            TextView textCount;
            private ViewHolder(View view) {
                thumb = (SimpleDraweeView) view.findViewById(R.id.thumb);
                title = (TextView) view.findViewById(R.id.text_title);
                borderLine = (FrameLayout) view.findViewById(R.id.border_line);
                textCount = (TextView) view.findViewById(R.id.count_text_view);
            }
        }
    }

    /**
     * Tile model. The type and URI are fixed at construction, while the selection flag and badge
     * number change with taps.
     */
    public static class ImagePickerTile {
        public static final int IMAGE = 1;
        public static final int CAMERA = 2;
        public static final int INSTAGRAM = 3;
        public static final int PICKER = 4;

        @TileType
        private final int tileType;
        private final Uri imageUri;
        private boolean selected = false;
        /**
         * Written by updateCounter and read by getView only while the tile is selected.
         */
        public int selectedIndex = 0;


        protected ImagePickerTile(Uri imageUri, @TileType int tileType) {
            this.imageUri = imageUri;
            this.tileType = tileType;
        }

        /**
         * Action tiles have no URI. SpecialTileType lets lint reject IMAGE here.
         */
        ImagePickerTile(@SpecialTileType int tileType) {
            this(null, tileType);
        }

        /**
         * Every tile built from a URI is an image tile.
         */
        ImagePickerTile(Uri imageUri) {
            this(imageUri, IMAGE);
        }

        public boolean isSelected() {
            return selected;
        }

        public void select() {
            selected = true;
        }

        public void unSelect() {
            selected = false;
        }

        public Uri getImageUri() {
            return imageUri;
        }

        @TileType
        public int getTileType() {
            return tileType;
        }

        public boolean isImageTile() {
            return tileType == IMAGE;
        }

        public boolean isCameraTile() {
            return tileType == CAMERA;
        }

        public boolean isPickerTile() {
            return tileType == PICKER;
        }

        public boolean isInstagramTile() {
            return tileType == INSTAGRAM;
        }

        /**
         * Falls back to "Invalid item" for a type outside the four constants.
         */
        public String toString() {
            if (isImageTile()) {
                return "ImageTile: " + imageUri;
            } else if (isCameraTile()) {
                return "CameraTile";
            } else if (isPickerTile()) {
                return "PickerTile";
            } else if (isInstagramTile()) {
                return "InstagramTile";
            }

            return "Invalid item";
        }

        /**
         * Source-only retention: these annotations guide lint and have no effect at runtime, so
         * nothing stops an out-of-range int from being stored.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({IMAGE, CAMERA, PICKER, INSTAGRAM})
        public @interface TileType {
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({CAMERA, PICKER, INSTAGRAM})
        public @interface SpecialTileType {
        }
    }
}
