/*
 * Binds a shop photo feed item into a card with a shop header and bookmark button, the poster's
 * section with a follow button, a caption, the photo, a date, and like, comment, share and edit
 * controls. configure takes its listener from the adapter only when that adapter is a FeedAdapter.
 * Like, follow, edit and delete results go through that listener with the item's index so the list
 * owner can update its data. Bookmarking flips the shop's flag and sends the request right here.
 * Anonymous users get a login prompt from the bookmark, share, comment and profile taps. The edit
 * area is shown to the photo's owner or an admin, and its popup shows delete only to the owner.
 */
package com.renronix.adapters.viewholders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.adapters.FeedAdapter;
import com.renronix.listeners.PhotoListener;
import com.renronix.models.IFeed;
import com.renronix.models.Photo;
import com.renronix.models.Shop;
import com.renronix.models.User;
import com.renronix.networking.PhotoAPI;
import com.renronix.networking.UserAPI;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.AnimUtils;
import com.renronix.utils.FormatUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.ShareUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.widgets.dialog.EditPhotoDialog;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.HashMap;

public class PhotoViewHolder extends FeedViewHolder {
    /**
     * Set in configure only from a FeedAdapter, otherwise it keeps its earlier value or stays
     * null. Every use checks for null first.
     */
    private PhotoListener mListener;
    private SimpleDraweeView shopImageView;
    private TextView shopNameTextView;
    private TextView shopAddressTextView;
    private SimpleDraweeView photoImageView;
    private TextView captionTextView;
    private SimpleDraweeView userImageView;
    private TextView userNameTextView;
    private TextView dateTextView;
    private View shopSection;
    private View userSection;
    private ImageView followImageView;
    private ImageView bookmarkButton;
    private LinearLayout shareLayout;
    private LinearLayout likeLayout;
    private LinearLayout commentLayout;
    private LinearLayout editLayout;
    private TextView likeCountTextView;
    private ImageView likeImageView;
    private TextView commentCountTextView;
    private View backgroundView;

    private Context mContext;
    /**
     * When true, the user section is hidden at the end of binding, whatever photo.user set
     * earlier.
     */
    private boolean hideUser;

    public PhotoViewHolder(View itemView, boolean hideUser) {
        backgroundView = itemView;
        this.hideUser = hideUser;
        shopImageView = (SimpleDraweeView) itemView.findViewById(R.id.image_shop);
        shopNameTextView = (TextView) itemView.findViewById(R.id.text_shop_name);
        shopAddressTextView = (TextView) itemView.findViewById(R.id.text_address);
        bookmarkButton = (ImageView) itemView.findViewById(R.id.bookmarkButton);
        captionTextView = (TextView) itemView.findViewById(R.id.text_caption);
        photoImageView = (SimpleDraweeView) itemView.findViewById(R.id.image_review);
        userImageView = (SimpleDraweeView) itemView.findViewById(R.id.image_user);
        userNameTextView = (TextView) itemView.findViewById(R.id.text_user_name);
        dateTextView = (TextView) itemView.findViewById(R.id.text_date);
        shopSection = itemView.findViewById(R.id.section_shop);
        userSection = itemView.findViewById(R.id.section_user);
        followImageView = (ImageView) itemView.findViewById(R.id.image_follow);
        shareLayout = (LinearLayout) itemView.findViewById(R.id.layout_share);
        likeLayout = (LinearLayout) itemView.findViewById(R.id.layout_like);
        commentLayout = (LinearLayout) itemView.findViewById(R.id.layout_comment);
        editLayout = (LinearLayout) itemView.findViewById(R.id.layout_edit);
        likeCountTextView = (TextView) itemView.findViewById(R.id.text_like);
        likeImageView = (ImageView) itemView.findViewById(R.id.image_like);
        commentCountTextView = (TextView) itemView.findViewById(R.id.text_comment_count);
    }

    @Override
    public void configure(Context context, IFeed feed, int index, BaseAdapter baseAdapter) {
        mContext = context;
        if (baseAdapter instanceof FeedAdapter) {
            mListener = ((FeedAdapter) baseAdapter).photoListener;
        }
        final Photo photo = (Photo) feed;
        ImageUtils.setDraweeImage(shopImageView, photo.shop.photoUrl, 80);
        shopNameTextView.setText(photo.shop.getName());
        shopAddressTextView.setText(photo.shop.getFormattedAddress());

        // Always visible; its icon is set from the shop's state only when a shop exists.
        bookmarkButton.setVisibility(View.VISIBLE);

        if (photo.shop != null) {
            shopSection.setVisibility(View.VISIBLE);
            shopSection.setOnClickListener((v) -> {
                ShopDetailsActivity.Companion.open(context, photo.shop);
            });
            int bookmarkIconId = R.drawable.card_bookmark;
            if (photo.shop.isBookmarked()) {
                bookmarkIconId = R.drawable.card_bookmarked;
            }
            bookmarkButton.setImageResource(bookmarkIconId);
        }
        // Flips the shop's flag first, then sends the request, logs it and tells the listener,
        // then redraws the icon from the new flag; e.g. a bookmarked shop becomes unbookmarked and
        // shows card_bookmark. A photo with no shop also gets the login prompt.
        bookmarkButton.setOnClickListener((v) -> {
            if (UserSettings.isAnonymousUser() || photo.shop == null) {
                Utils.INSTANCE.showLoginSnackbar(mContext);
                return;
            }
            Shop shop = photo.shop;
            if (shop.isBookmarked()) {
                shop.setBookmarked(false);
                new UserAPI.Unbookmark(UserSettings.getUserId(), shop).start();
                AnalyticsUtils.logShopUnbookmark(shop, "User Profile");
                if (mListener != null) {
                    mListener.didPushUnBookMarkButtonAtIndex(shop, index);
                }
            } else {
                shop.setBookmarked(true);
                new UserAPI.Bookmark(UserSettings.getUserId(), shop).start();
                AnalyticsUtils.logShopBookmark(shop, "User Profile");
                if (mListener != null) {
                    mListener.didPushBookMarkButtonAtIndex(shop, index);
                }
            }
            int bookmarkIconId = R.drawable.card_bookmark;
            if (shop.isBookmarked()) {
                bookmarkIconId = R.drawable.card_bookmarked;
            }
            bookmarkButton.setImageResource(bookmarkIconId);
        });

        if (photo.user != null) {
            User user = photo.user;
            // No follow button on the viewer's own photo, for anonymous viewers, or for the user
            // whose id is 1.
            if (String.valueOf(user.getId()).equals(UserSettings.getUserId()) || UserSettings.isAnonymousUser() || user.getId() == 1) {
                followImageView.setVisibility(View.GONE);
            } else {
                if (photo.user.getIsFollowing()) {
                    followImageView.setImageResource(R.drawable.card_followed);
                } else {
                    followImageView.setImageResource(R.drawable.card_follow);
                }
                followImageView.setVisibility(View.VISIBLE);
                // The follow state is changed by the listener, not here; with no listener the tap
                // does nothing.
                followImageView.setOnClickListener((v) -> {
                    if (mListener != null) {
                        mListener.didPushFollowUserButtonAtIndex(user, index);
                    }
                });
            }
        } else {
            followImageView.setVisibility(View.GONE);
        }

        dateTextView.setText(photo.postedDate);

        // Captions that StringUtils.isValid rejects are hidden rather than shown empty.
        if (StringUtils.isValid(photo.caption)) {
            captionTextView.setVisibility(View.VISIBLE);
            captionTextView.setText(photo.caption);
        } else {
            captionTextView.setVisibility(View.GONE);
        }

        String photoUrl = photo.url;
        if (StringUtils.isValid(photoUrl)) {
            ImageUtils.setDraweeImage(photoImageView, photoUrl, 600);
            photoImageView.setVisibility(View.VISIBLE);
            // The stored rotation is applied to the view, and the edit dialog callback later sets
            // a new angle the same way.
            photoImageView.setRotation(photo.rotationAngle);
        } else {
            photoImageView.setVisibility(View.GONE);
        }
        // Opens the viewer with false; the comment tap passes true to the same call.
        photoImageView.setOnClickListener((v) -> {
            PhotoViewerActivity.openPagerActivity(mContext, photo, false);
        });

        if (photo.user != null) {
            String username = photo.user.getDisplayName();
            userNameTextView.setText(username);
            String userUrl = photo.user.getProfilePhotoUrl();
            ImageUtils.setDraweeImage(userImageView, userUrl, 80);
            Drawable placeholder = ImageUtils.createLetterImage(context, username);
            userImageView.getHierarchy().setPlaceholderImage(placeholder);
            userSection.setVisibility(View.VISIBLE);
            userSection.setOnClickListener((v) -> {
                if (!UserSettings.isAnonymousUser()) {
                    UserDetailsActivity.Companion.openActivity(context, String.valueOf(photo.user.getId()));
                } else {
                    Utils.INSTANCE.showLoginSnackbar(mContext);
                }
                // Logged on every tap, whether or not the profile opened.
                AnalyticsUtils.logUserProfilePhoto(photo);
            });
        } else {
            userSection.setVisibility(View.GONE);
        }
        // Does nothing when the photo has no user.
        dateTextView.setOnClickListener((v) -> {
            if (photo.user == null) {
                return;
            }
            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.Companion.openActivity(context, String.valueOf(photo.user.getId()));
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }
            AnalyticsUtils.logUserProfilePhoto(photo);
        });
        shareLayout.setOnClickListener((v) -> {
            if (!UserSettings.isAnonymousUser()) {
                // The link is built from the shop slug, the shop public id and the photo public
                // id. A null URL skips sharing without any message.
                String url = ShareUtils.buildSharePhotoURL(photo.shop.getSlug(), photo.shop.getPublicId(), photo.publicId);
                if (url != null) {
                    ShareUtils.shareReview(mContext, photo.shop.getName(), photo.caption, url);
                }
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }
            AnalyticsUtils.logPhotoShareButtonTapped(photo);
            // Runs for anonymous users too. Shops with country "JP" also log an extra country
            // event.
            if (photo.shop.getCountry().equals("JP")) {
                AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Photo Share Button Tapped");
            }
        });
        likeLayout.setOnClickListener((v) -> {
            if (mListener != null) {
                // The bounce plays only when a listener exists; the like state itself changes
                // through the listener.
                mListener.didPushPhotoLikeButtonAtIndex(index);
                AnimUtils.addBounceAnimation(context, likeImageView);
            }
        });
        commentLayout.setOnClickListener((v) -> {
            if (!UserSettings.isAnonymousUser()) {
                PhotoViewerActivity.openPagerActivity(mContext, photo, true);
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }

        });
        // Edit is shown to the photo's owner and to admins. With no user, it is hidden.
        if(photo.user != null){
            if (String.valueOf(photo.user.getId()).equals( UserSettings.getUserId())){
                editLayout.setVisibility(View.VISIBLE);
            }else{
                editLayout.setVisibility(UserSettings.isAdmin() ? View.VISIBLE : View.GONE);
            }
        } else {
            editLayout.setVisibility(View.GONE);
        }
        if (hideUser) {
            userSection.setVisibility(View.GONE);
        }
        // The popup offers delete behind a confirm dialog and edit through EditPhotoDialog, and
        // both report results by this item's index.
        editLayout.setOnClickListener((v) -> {
            PopupMenu popup = new PopupMenu(context, v);
            popup.inflate(R.menu.menu_popup);
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.item_delete:
                        new AlertDialog.Builder(context)
                                .setTitle("Delete photo")
                                .setMessage("Delete this photo?")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Delete", (dialog, which) -> {
                                    deletePhoto(photo, index);
                                }).show();
                        break;
                    case R.id.item_edit:
                        // The context is cast to Activity, so editing needs this holder to be
                        // bound with an Activity context.
                        EditPhotoDialog.openDialog((Activity) context, photo, (editedPhoto, rotationAngle) -> {
                            if (mListener != null) {
                                // The toast, the listener call and the new rotation happen only
                                // when a listener exists; the edit is logged either way.
                                Utils.INSTANCE.showToastWithStatus("Success editing photo");
                                mListener.successEditPhotoAtIndex(editedPhoto, index, rotationAngle);
                                photoImageView.setRotation(rotationAngle);
                            }
                            AnalyticsUtils.logPhotoEdited(editedPhoto);
                        });
                }
                return true;
            });
            // Delete is visible only to the owner, so an admin viewing another user's photo sees
            // only edit.
            if (String.valueOf(photo.user.getId()).equals(UserSettings.getUserId())){
                popup.getMenu().findItem(R.id.item_delete).setVisible(true);
            }else{
                popup.getMenu().findItem(R.id.item_delete).setVisible(false);
            }
            popup.show();
            AnalyticsUtils.logPhotoPopUpMenuTapped(photo);
        });

        if (photo.liked) {
            likeImageView.setImageResource(R.drawable.social_bar_like_on);
        } else {
            likeImageView.setImageResource(R.drawable.social_bar_like);
        }
        likeCountTextView.setText(FormatUtils.formatInt(photo.likeCount));
        commentCountTextView.setText(FormatUtils.formatInt(photo.commentCount));

        backgroundView.setOnClickListener((v) -> {
            PhotoViewerActivity.openPagerActivity(mContext, photo, false);
        });
    }

    /**
     * Sends shop_photo_id as a string. On success the listener removes the row by index; on error
     * only a toast shows. The deletion is logged when the request starts, before any reply.
     */
    private void deletePhoto(Photo photo, int index) {
        HashMap params = new HashMap<>();
        params.put("shop_photo_id", String.valueOf(photo.id));
        new PhotoAPI.RemovePhoto(params, response -> {
            if (mListener != null) {
                Utils.INSTANCE.showToastWithStatus("Success deleting photo");
                mListener.successDeletePhotoAtIndex(index);
            }
        }, error -> {
            Utils.INSTANCE.showToastWithStatus("Error deleting photo");
        }).start();

        AnalyticsUtils.logPhotoDeleted(photo);
    }
}
