/*
 * Lets the user pick several photos from their Instagram feed and returns the chosen URIs to the
 * calling activity. getInstagramPhotos loads one page at a time: first the first-page URL, then
 * the pagination URL whenever the scroll listener finds the grid at its bottom. Each image becomes
 * an adapter tile directly when its URI is already local, otherwise after a background download.
 * Taps toggle a tile's selection, kept in selectedPhotoUris, within a limit of 20 minus the count
 * passed by the caller, and updateCounter numbers selected tiles by their order in that list. The
 * done button returns the list as the "data_media_uris" extra with RESULT_OK.
 */
package com.renronix.widgets.mediaselector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.networking.CommonAPI;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.MediaUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstagramMultiplePhotoSelectorActivity extends AppCompatActivity {

    /**
     * Total photo budget; onCreate subtracts the caller's count of already uploaded photos from
     * it.
     */
    private int maxPhotoCount = 20;
    private Adapter mAdapter;
    /**
     * URL of the next page from the last response. It is cleared as soon as a request starts, so
     * it holds a value only after a response has supplied one that has not been requested yet.
     */
    private String nextUrl;
    /**
     * True while a page request is in flight; the scroll listener checks it so that repeated
     * scroll events do not start overlapping requests.
     */
    private Boolean isLoading = false;
    /**
     * URI strings of the selected tiles, in the order they were picked; this order gives the
     * numbers shown on the tiles.
     */
    private ArrayList<String> selectedPhotoUris = new ArrayList<>();
    private TextView doneButton;
    /**
     * Recomputed in onCreate; with 5 photos already uploaded it becomes 20 - 5 = 15.
     */
    private int noOfPhotosAllowed = maxPhotoCount;

    /**
     * The context is cast to an Activity to start this screen for a result with request code 902,
     * so callers must pass one.
     */
    public static void openActivity(Context context, String accessToken, int uploadedImageFileCount) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, InstagramMultiplePhotoSelectorActivity.class);
        intent.putExtra("token", String.valueOf(accessToken));
        intent.putExtra("photo_count", uploadedImageFileCount);
        activity.startActivityForResult(intent, 902);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_media_selector);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_back));
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        doneButton = (TextView) findViewById(R.id.done_text);
        doneButton.setVisibility(View.GONE);
        doneButton.setOnClickListener(v -> finishedSelectMedia(selectedPhotoUris));

        final String token = getIntent().getStringExtra("token");
        int uploadedImageFileCount = getIntent().getIntExtra("photo_count", 0);
        noOfPhotosAllowed = maxPhotoCount - uploadedImageFileCount;

        GridView gridView = findViewById(R.id.grid_view);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            if (mAdapter != null) {
                handleSelectedImage(mAdapter.getItem(position));
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (StringUtils.isValid(nextUrl)) {
                    // True when the last visible row reaches the end of the list. With 20 items
                    // and 8 visible, this holds once the first visible position is 12 or more.
                    boolean isAtBottom = firstVisibleItem >= totalItemCount - visibleItemCount;
                    if (isAtBottom && !isLoading) {
                        getInstagramPhotos(token);
                    }
                }
            }
        });
        mAdapter = new Adapter(this);
        gridView.setAdapter(mAdapter);
        getInstagramPhotos(token);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_media_selector, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_close) {
            // Closing from the menu finishes without setting a result, after calling
            // UserSettings.setClearSourceFrom.
            UserSettings.setClearSourceFrom();
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void handleSelectedImage(ImagePickerTile imagePickerTile) {
        if (imagePickerTile.isSelected()) {
            imagePickerTile.unSelect();
            imageUnselected(imagePickerTile);
        } else {
            // The tile is marked first and reverted if the limit is already reached. With 15
            // allowed and 15 selected, a 16th tap shows the toast and leaves the selection
            // unchanged, returning before the counter and grid are refreshed.
            imagePickerTile.select();
            if (selectedPhotoUris.size() >= noOfPhotosAllowed) {
                Utils.INSTANCE.showToastWithStatus("You've exceeded the maximum number of " + maxPhotoCount + " photos for this review");
                imagePickerTile.unSelect();
                return;
            }
            imageSelected(imagePickerTile);
        }
        // Renumbering and redrawing run after every successful toggle, so the numbers of the
        // remaining tiles shift when one is removed.
        updateCounter();
        mAdapter.notifyDataSetChanged();
    }

    private void getInstagramPhotos(String accessToken) {
        isLoading = true;
        // A pending next-page URL is used when present; otherwise the first page of 20 recent
        // items is requested with the access token.
        String url = nextUrl;
        if (!StringUtils.isValid(url)) {
            url = "https://api.instagram.com/v1/users/self/media/recent/?count=20&access_token=" + accessToken;
        }
        new CommonAPI.GetInstagramPhotos(url, response -> {
            if (response != null) {
                JSONArray jsonArray = response.optJSONArray("data");
                if (jsonArray != null && jsonArray.length() != 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject data = jsonArray.optJSONObject(i);
                        // Each item's image URL is read from images.standard_resolution.url;
                        // optString yields an empty string when the url key is absent.
                        JSONObject images = data.optJSONObject("images");
                        JSONObject standard_resolution = images.optJSONObject("standard_resolution");
                        String imageUrl = standard_resolution.optString("url");
                        addInstagramPhoto(imageUrl);
                    }
                }

                // When the response has no pagination object, nextUrl stays null from the reset
                // below, so the scroll listener stops requesting pages.
                JSONObject pagination = response.optJSONObject("pagination");
                if (pagination != null) {
                    nextUrl = pagination.optString("next_url");
                }
            }
            isLoading = false;
        }, error -> isLoading = false).start();

        // This runs right after the request is started, so the scroll listener sees no next page
        // until the response sets one.
        this.nextUrl = null;
    }

    private void addInstagramPhoto(String imageUrl) {
        Uri imageUri = Uri.parse(imageUrl);
        // Local URIs become tiles at once. Remote ones are downloaded on the thread pool, and
        // because those tasks finish independently, tiles can appear in a different order than the
        // response listed them.
        if (MediaUtils.isInMediaStoreOrExternalStorage(imageUri)) {
            mAdapter.addInstagramPhoto(imageUri);
            mAdapter.notifyDataSetChanged();
        } else {
            new DownloadMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUri);
        }
    }

    private void finishedUri(Uri uri) {
        selectedPhotoUris.add(uri.toString());
        if (selectedPhotoUris.size() != 0) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Gives each tile whose URI is in selectedPhotoUris its 1-based position there. With [a, b]
     * selected, tile a shows 1 and b shows 2; after a is removed, b shows 1. Tiles not in the list
     * keep their old index, which getView does not display because they are unselected.
     */
    private void updateCounter() {
        if (mAdapter != null) {
            if (mAdapter.tiles.size() > 0) {
                {
                    for (ImagePickerTile imagePickerTile : mAdapter.tiles) {
                        for (int index = 0; index < selectedPhotoUris.size(); index++) {
                            String s = selectedPhotoUris.get(index);
                            if (imagePickerTile.getImageUri() != null && s.equals(imagePickerTile.getImageUri().toString())) {
                                imagePickerTile.selectedIndex = index + 1;
                            }
                        }
                    }
                }
            }
        }
    }

    private void imageSelected(final ImagePickerTile imagePickerTile) {
        finishedUri(imagePickerTile.getImageUri());
    }


    /**
     * Removes the entry equal to the tile's URI string, then hides the done button when nothing
     * remains selected.
     */
    private void imageUnselected(final ImagePickerTile imagePickerTile) {
        final Uri uri = imagePickerTile.getImageUri();
        for (int i = 0; i < selectedPhotoUris.size(); i++) {
            String currentPhoto = selectedPhotoUris.get(i);
            if (currentPhoto.equals(uri.toString())) {
                selectedPhotoUris.remove(currentPhoto);
            }
        }
        if (selectedPhotoUris.size() != 0) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * The done button is visible only with a selection; if the list is nonetheless empty, a toast
     * is shown instead of returning an empty result.
     */
    private void finishedSelectMedia(ArrayList<String> selectedPhotos) {
        if (selectedPhotos.size() != 0) {
            finishedUris(selectedPhotos);
        } else {
            Utils.INSTANCE.showToastWithStatus("Selected photos can't be selected, please try again with other photo.");
        }
    }

    private void finishedUris(ArrayList<String> selectedPhotoUris) {
        Intent intent = new Intent();
        // The caller reads the selected URI strings from the "data_media_uris" extra.
        intent.putStringArrayListExtra("data_media_uris", selectedPhotoUris);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * Holds a photo's URI and its selection state. selectedIndex is the number shown on the tile
     * and is set only by updateCounter.
     */
    public static class ImagePickerTile {

        protected final Uri imageUri;
        private boolean selected = false;
        public int selectedIndex = 0;

        ImagePickerTile(final Uri imageUri) {
            this.imageUri = imageUri;
        }

        public boolean isSelected() {
            return selected;
        }

        public void select() {
            this.selected = true;
        }

        public void unSelect() {
            this.selected = false;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }

    private class Adapter extends BaseAdapter {

        final LayoutInflater inflater;
        private List<ImagePickerTile> tiles = new ArrayList<>();

        public Adapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public void addInstagramPhoto(Uri uri) {
            tiles.add(new ImagePickerTile(uri));
        }

        @Override
        public int getCount() {
            return tiles.size();
        }

        @Override
        public ImagePickerTile getItem(int position) {
            return tiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Views are reused, and the ViewHolder stored as the tag keeps the child lookups from
            // running again on each redraw.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.multiple_media_selector_grid_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ImagePickerTile tile = tiles.get(position);

            if (tile.imageUri != null) {
                viewHolder.thumb.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                viewHolder.thumb.setImageURI(tile.imageUri);
                ImageUtils.setDraweeImage(viewHolder.thumb, tile.imageUri.toString(), 160);
                viewHolder.title.setVisibility(View.GONE);

                // Both the border and the number are set in each branch because a reused view may
                // still show a previous tile's selection.
                if (tile.isSelected()) {
                    viewHolder.borderLine.setVisibility(View.VISIBLE);
                    viewHolder.textCount.setVisibility(View.VISIBLE);
                    viewHolder.textCount.setText(String.valueOf(tile.selectedIndex));
                } else {
                    viewHolder.borderLine.setVisibility(View.GONE);
                    viewHolder.textCount.setVisibility(View.GONE);
                    viewHolder.textCount.setText(null);
                }

            }
            return convertView;
        }

        public class ViewHolder {
            SimpleDraweeView thumb;
            TextView title;
            FrameLayout borderLine;
            TextView textCount;

            public ViewHolder(View convertView) {
                thumb = (SimpleDraweeView) convertView.findViewById(R.id.thumb);
                title = (TextView) convertView.findViewById(R.id.text_title);
                borderLine = (FrameLayout) convertView.findViewById(R.id.border_line);
                textCount = (TextView) convertView.findViewById(R.id.count_text_view);
            }
        }
    }

    /**
     * Downloads a remote image through MediaUtils.downloadExternalMedia off the main thread, then
     * adds a tile for the returned URI on the main thread. A null result adds nothing, so that
     * photo is left out without a message.
     */
    private class DownloadMediaTask extends AsyncTask<Uri, Integer, Uri> {

        protected Uri doInBackground(Uri... params) {
            Uri uri = params[0];
            return MediaUtils.downloadExternalMedia(InstagramMultiplePhotoSelectorActivity.this, uri);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (uri != null) {
                mAdapter.addInstagramPhoto(uri);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
