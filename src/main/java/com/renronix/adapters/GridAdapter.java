/*
 * Backs a three-column photo grid in which each cell shows one Photo from the shared list through
 * the CDN image helper. Each cell is square, with a side computed once from the display width.
 * Tapping a cell opens the photo pager at that position over the same list. It then either
 * re-posts the hosting viewer's shop as a sticky EventBus event or logs an explore-photo view.
 */
package com.renronix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Photo;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.DisplayUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.UserSettings;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class GridAdapter extends BaseAdapter {

  private Context mContext;
  private ArrayList<Photo> mPhotos;
  private PhotoViewerActivity mParentActivity;
  /**
   * Cell side in pixels, fixed at construction. With a 1080 px display and dpToPx returning 24, it
   * is (1080 - 24) / 3 = 352.
   */
  private int sectionPhotosSinglePhotoSize;

  public GridAdapter(Context context, ArrayList<Photo> photos) {
    mContext = context;
    mPhotos = photos;
    // Only a PhotoViewerActivity context gives a parent whose shop can be forwarded on click.
    // Otherwise the field stays null and clicks fall through to the analytics branch.
    if (mContext instanceof PhotoViewerActivity) {
      mParentActivity = (PhotoViewerActivity) mContext;
    }
    sectionPhotosSinglePhotoSize = (DisplayUtils.getDisplayPixelWidth(mContext) - DisplayUtils.dpToPx(mContext, 8)) / 3;
  }



  @Override
  public int getCount() {
    return mPhotos.size();
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final Photo photo = mPhotos.get(position);

    ViewHolder viewHolder;
    if (convertView == null) {
      convertView = LayoutInflater.from(mContext).inflate(R.layout.item_grid, parent, false);
      // The size is forced only on freshly inflated views. Recycled views already carry it, so
      // both paths end up with the same square cell.
      convertView.getLayoutParams().height = sectionPhotosSinglePhotoSize;
      convertView.getLayoutParams().width = sectionPhotosSinglePhotoSize;
      convertView.requestLayout();
      viewHolder = new ViewHolder(convertView);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    ImageUtils.setCdnImage(viewHolder.photoImageView, photo.prefix, photo.suffix);
    // The listener is replaced on every bind so that it captures this row's position rather than
    // the one the view had before it was recycled.
    viewHolder.backgroundView.setOnClickListener((view) -> {
      UserSettings.setFinishState(false);
      PhotoViewerActivity.openPagerActivity(mContext,mPhotos, position);
      if (mParentActivity != null && mParentActivity.mShop != null) {
        // postSticky keeps the shop on the bus, so the pager opened just above can still receive
        // it after it subscribes.
        EventBus.getDefault().postSticky(mParentActivity.mShop);
      } else {
        AnalyticsUtils.logExplorePhotoViewed(mPhotos.get(position));
      }
    });
    return convertView;
  }

  public static class ViewHolder {
    private SimpleDraweeView photoImageView;
    View backgroundView;
    public ViewHolder(View v) {
      backgroundView = v;
      photoImageView = v.findViewById(R.id.image_view);
    }
  }

}
