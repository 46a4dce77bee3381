/*
 * Lets the user pick a single photo from their Instagram feed and returns its URI to the caller.
 * getInstagramPhotos fetches the first page, then follows the pagination URL when the scroll
 * listener finds the grid at its bottom and no request is running. A tap ends the selection: a
 * local URI is returned at once, while a remote one is downloaded first and the downloaded URI is
 * returned. The result is the "data_media_uri" extra with RESULT_OK.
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
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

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

public class InstagramPhotoSelectorActivity extends AppCompatActivity {

    private Adapter mAdapter;
    /**
     * Next-page URL from the last response. It is cleared whenever a request starts, so the scroll
     * listener fires only after a response has set it.
     */
    private String nextUrl;
    /**
     * Set while a request runs; it blocks overlapping requests from repeated scroll events.
     */
    private Boolean isLoading = false;

    /**
     * The context is cast to an Activity to start this screen for a result with request code 902,
     * so callers must pass one.
     */
    public static void openActivity(Context context, String accessToken) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, InstagramPhotoSelectorActivity.class);
        intent.putExtra("token", String.valueOf(accessToken));
        activity.startActivityForResult(intent, 902);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_selector);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Select Instagram Photo");
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        final String token = getIntent().getStringExtra("token");
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            if (mAdapter != null) {
                handleSelectedImage(mAdapter.getItem(position));
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (StringUtils.isValid(nextUrl)) {
                    // With 20 items and 8 visible, this becomes true once the first visible
                    // position reaches 12.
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
            // Closing from the menu finishes without a result, after calling
            // UserSettings.setClearSourceFrom.
            UserSettings.setClearSourceFrom();
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Any tap completes the screen; there is no selection state to toggle.
     */
    private void handleSelectedImage(final ImagePickerTile imagePickerTile) {
        finishedSelectMedia(imagePickerTile.getImageUri());
    }

    private void getInstagramPhotos(String accessToken) {
        isLoading = true;
        String url = nextUrl;
        // Without a pending next page, the first page of 20 recent items is requested with the
        // access token.
        if (!StringUtils.isValid(url)) {
            url = "https://api.instagram.com/v1/users/self/media/recent/?count=20&access_token=" + accessToken;
        }
        new CommonAPI.GetInstagramPhotos(url, response -> {
            if (response != null) {
                JSONArray jsonArray = response.optJSONArray("data");
                if (jsonArray != null && jsonArray.length() != 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject data = jsonArray.optJSONObject(i);
                        JSONObject images = data.optJSONObject("images");
                        JSONObject standard_resolution = images.optJSONObject("standard_resolution");
                        String imageUrl = standard_resolution.optString("url");
                        // Tiles keep the remote URL as parsed; any download waits until a photo is
                        // tapped.
                        mAdapter.addInstagramPhoto(imageUrl);
                        mAdapter.notifyDataSetChanged();
                    }
                }

                // With no pagination object, nextUrl stays null after the reset below, and loading
                // stops.
                JSONObject pagination = response.optJSONObject("pagination");
                if (pagination != null) {
                    nextUrl = pagination.optString("next_url");
                }
            }
            isLoading = false;
        }, error -> isLoading = false).start();

        // Clearing right after starting the request keeps the scroll listener from reusing the
        // page URL until the response provides the next one.
        this.nextUrl = null;
    }

    private void finishedSelectMedia(Uri uri) {
        // Local URIs finish the screen immediately. Others go through DownloadMediaTask, and the
        // activity stays open until it completes.
        if (MediaUtils.isInMediaStoreOrExternalStorage(uri)) {
            finishedUri(uri);
        } else {
            new DownloadMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        }
    }

    private void finishedUri(Uri uri) {
        Intent intent = new Intent();
        // The caller reads the chosen URI as a string from the "data_media_uri" extra.
        intent.putExtra("data_media_uri", uri.toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    public static class ImagePickerTile {

        final Uri imageUri;

        ImagePickerTile(Uri imageUri) {
            this.imageUri = imageUri;
        }

        Uri getImageUri() {
            return imageUri;
        }
    }

    /**
     * Grid adapter over a list of tiles that only grows; positions double as item IDs.
     */
    private class Adapter extends BaseAdapter {

        private List<ImagePickerTile> tiles = new ArrayList<>();
        final LayoutInflater inflater;

        Adapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        void addInstagramPhoto(String imageUrl) {
            tiles.add(new ImagePickerTile(Uri.parse(imageUrl)));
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
            // Inflated views are reused, with the ViewHolder kept as the tag to skip repeated
            // lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.media_selector_grid_item, parent, false);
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
            }
            return convertView;
        }

        class ViewHolder {
            SimpleDraweeView thumb;
            TextView title;

            ViewHolder(View convertView) {
                thumb = (SimpleDraweeView) convertView.findViewById(R.id.thumb);
                title = (TextView) convertView.findViewById(R.id.text_title);
            }
        }
    }

    /**
     * Runs MediaUtils.downloadExternalMedia off the main thread. A non-null result finishes the
     * screen with that URI; a null result leaves the screen open and shows a toast.
     */
    private class DownloadMediaTask extends AsyncTask<Uri, Integer, Uri> {

        protected Uri doInBackground(Uri... params) {
            Uri uri = params[0];
            return MediaUtils.downloadExternalMedia(InstagramPhotoSelectorActivity.this, uri);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (uri != null) {
                finishedUri(uri);
            } else {
                Utils.INSTANCE.showToastWithStatus("Sorry this photo can't be selected, please try again with other photo.");
            }
        }
    }
}
