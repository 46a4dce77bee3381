/*
 * Grid cell showing one photo that opens the full photo viewer when tapped. getPhoto exposes the
 * model's photo to callers.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.view.View;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Photo;
import com.renronix.utils.ImageUtils;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

public class PhotoGridViewModel extends EpoxyModelWithHolder<PhotoGridViewModel.PhotoGridViewHolder> {

    private Activity mActivity;
    private Photo mPhoto;

    public PhotoGridViewModel(Activity activity, Photo photo) {

        mActivity = activity;
        mPhoto = photo;
    }

    public Photo getPhoto() {
        return mPhoto;
    }

    @Override
    protected PhotoGridViewHolder createNewHolder() {
        return new PhotoGridViewHolder();
    }

    @Override
    public void bind(PhotoGridViewHolder holder) {

        // With a null url no image is requested for this bind.
        if (mPhoto.url != null) {
            ImageUtils.setDraweeImage(holder.postImage, mPhoto.url, 160);
        }

        // A tap opens the viewer for this one photo, passing false as the third argument.
        holder.postImage.setOnClickListener((View v) ->
                PhotoViewerActivity.openPagerActivity(mActivity, mPhoto, false));
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_photo_grid;
    }

    class PhotoGridViewHolder extends EpoxyHolder {

        private SimpleDraweeView postImage;

        @Override
        protected void bindView(View itemView) {
            postImage = itemView.findViewById(R.id.post_image);
        }
    }
}
