/*
 * Binds one photo card in an Epoxy feed. The model holds a Photo, a listener and the host
 * Activity, and bind() fills the holder's views from the photo's shop, user, caption, image and
 * counts, then wires every tappable region. Taps on bookmark, follow and like change the shared
 * Shop, User and Photo objects in place, start the matching network request, log analytics and
 * swap the icon without waiting for the server. They then report this model to the
 * PhotoViewListener. Deletion goes through the popup menu and deletePhoto, which reports only
 * after the server answers.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.listeners.PhotoViewListener;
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

/**
 * The model keeps no view references of its own, so every view change goes through the holder
 * passed to bind. The same model can be bound to different recycled holders over time.
 */
public class FeedPhotoViewModel extends EpoxyModelWithHolder<FeedPhotoViewModel.FeedPhotoViewHolder> {
    private Photo mPhoto;
    private PhotoViewListener mListener;
    private Activity mActivity;
    /**
     * Self-reference set in bind. Click lambdas and deletePhoto hand it to the listener so the
     * host can tell which card fired the event.
     */
    private FeedPhotoViewModel feedPhotoViewModel;
    /**
     * Computed once in the constructor. bind applies it after the user block, so it decides the
     * user section's final visibility.
     */
    private boolean hideUser;

    /**
     * Stores references without copying. The Photo given here is the object later changed by like,
     * bookmark and follow taps, so any other holder of it sees those changes.
     */
    public FeedPhotoViewModel(Activity activity, Photo photo, PhotoViewListener listener, int sourceType) {
        this.mActivity = activity;
        this.mPhoto = photo;
        this.mListener = listener;
        // source type 2 hides the user section
        this.hideUser = (sourceType == 2);
    }

    public Photo getPhoto() {
        return mPhoto;
    }

    @Override
    protected FeedPhotoViewHolder createNewHolder() {
        return new FeedPhotoViewHolder();
    }

    /**
     * Runs each time Epoxy attaches this model to a holder. Because holders are reused, most
     * branches set both the shown and hidden state, padding, icons and drawables, so values from a
     * previously bound photo do not carry over.
     */
    @Override
    public void bind(FeedPhotoViewHolder holder) {
        // Assigned here rather than in the constructor. Every click callback fires after a bind,
        // so the field is set by the time a listener receives it.
        feedPhotoViewModel = this;
        ImageUtils.setCdnImage(holder.shopImageView, mPhoto.shop.photoPrefix, mPhoto.shop.photoSuffix);
        holder.shopNameTextView.setText(mPhoto.shop.getName());
        holder.shopAddressTextView.setText(mPhoto.shop.getFormattedAddress());
        // The bookmark button is always shown, but its icon is refreshed only when a shop exists.
        // Its click handler shows the login prompt when there is none.
        holder.bookmarkButton.setVisibility(View.VISIBLE);

        if (mPhoto.shop != null) {
            holder.shopSection.setVisibility(View.VISIBLE);
            holder.shopSection.setOnClickListener(view -> {
                UserSettings.setFinishState(false);
                ShopDetailsActivity.Companion.open(mActivity, mPhoto.shop);
            });

            // The icon mirrors the Shop's local bookmark flag, which the click handler flips
            // before the server request completes.
            int drawableResourceId = mPhoto.shop.isBookmarked() ?
                    R.drawable.card_bookmarked : R.drawable.card_bookmark;
            holder.bookmarkButton.setImageResource(drawableResourceId);
        }

        // Optimistic toggle: the flag is flipped first, then the request starts, analytics is
        // logged with the source "Feed", and the listener is told. The icon is recomputed from the
        // new flag, so tapping a bookmarked shop ends on card_bookmark.
        holder.bookmarkButton.setOnClickListener(view -> {
            if (UserSettings.isAnonymousUser() || mPhoto.shop == null) {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
                return;
            }

            Shop shop = mPhoto.shop;
            if (shop.isBookmarked()) {
                shop.setBookmarked(false);
                new UserAPI.Unbookmark(UserSettings.getUserId(), shop).start();
                AnalyticsUtils.logShopUnbookmark(shop, "Feed");
                if (mListener != null) {
                    mListener.didPushUnBookMarkButtonAtIndex(feedPhotoViewModel);
                }
            } else {
                shop.setBookmarked(true);
                new UserAPI.Bookmark(UserSettings.getUserId(), shop).start();
                AnalyticsUtils.logShopBookmark(shop, "Feed");
                if (mListener != null) {
                    mListener.didPushBookMarkButtonAtIndex(feedPhotoViewModel);
                }
            }

            int drawableResourceId = shop.isBookmarked() ?
                    R.drawable.card_bookmarked : R.drawable.card_bookmark;

            holder.bookmarkButton.setImageResource(drawableResourceId);
        });

        if (mPhoto.user != null) {
            final User user = mPhoto.user;

            // Follow is hidden for the signed-in user's own photos (ids compared as text via
            // String.valueOf), for anonymous users, and for user id 1. That branch adds 10 px top
            // and bottom padding, which the other branch resets to 0 for reused holders.
            if (String.valueOf(user.getId()).equals(UserSettings.getUserId()) ||
                    UserSettings.isAnonymousUser() || user.getId() == 1) {
                holder.followImageView.setVisibility(View.GONE);
                holder.userSection.setPadding(0, 10, 0, 10);
            }
            else {
                holder.followImageView.setVisibility(View.VISIBLE);
                holder.userSection.setPadding(0, 0, 0, 0);

                if (mPhoto.user.getIsFollowing()) {
                    holder.followImageView.setImageResource(R.drawable.card_followed);
                }
                else {
                    holder.followImageView.setImageResource(R.drawable.card_follow);
                }

                // Unfollow asks for confirmation and changes nothing until the positive button is
                // pressed, while follow applies at once. Both paths use the same
                // didPushFollowUserButtonAtIndex callback, so the direction shows only in the
                // user's updated isFollowing flag.
                holder.followImageView.setOnClickListener(view -> {
                    if (user.getIsFollowing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage("Are you sure you want to unfollow user?");

                        // The lambda captures the final local user, which is the same object as
                        // mPhoto.user, so later binds of this model read the new flag.
                        builder.setPositiveButton("Unfollow", (dialog, which) -> {
                            new UserAPI.Unfollow(user).start();
                            user.setIsFollowing(false);
                            holder.followImageView.setImageResource(R.drawable.card_follow);
                            if (mListener != null) {
                                mListener.didPushFollowUserButtonAtIndex(feedPhotoViewModel);
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.show();
                    }
                    else {
                        new UserAPI.Follow(user).start();
                        user.setIsFollowing(true);
                        holder.followImageView.setImageResource(R.drawable.card_followed);
                        if (mListener != null) {
                            mListener.didPushFollowUserButtonAtIndex(feedPhotoViewModel);
                        }
                    }
                });
            }
        }
        else {
            holder.followImageView.setVisibility(View.GONE);
        }

        holder.dateTextView.setText(mPhoto.postedDate);

        // When StringUtils.isValid rejects the caption, GONE is set explicitly so a caption from a
        // previously bound photo does not linger.
        if (StringUtils.isValid(mPhoto.caption)) {
            holder.captionTextView.setVisibility(View.VISIBLE);

            holder.captionTextView.setText(mPhoto.caption);
        } else {
            holder.captionTextView.setVisibility(View.GONE);
        }

        // The image loads from prefix and suffix but is shown only when url is valid.
        // rotationAngle is applied as a view rotation, not baked into the bitmap, which is why an
        // edit later needs only setRotation.
        if (StringUtils.isValid(mPhoto.url)) {
            ImageUtils.setCdnImage(holder.photoImageView, mPhoto.prefix, mPhoto.suffix);
            holder.photoImageView.setVisibility(View.VISIBLE);
            holder.photoImageView.setRotation(mPhoto.rotationAngle);
        } else {
            holder.photoImageView.setVisibility(View.GONE);
        }

        // Opens the viewer with false as the third argument. The comment layout opens the same
        // activity with true.
        holder.photoImageView.setOnClickListener(view -> {
            UserSettings.setFinishState(false);
            PhotoViewerActivity.openPagerActivity(mActivity, mPhoto, false);
        });

        // Official status takes precedence: an official top user gets only the official badge. The
        // trailing space separates the name from the end drawable, and the last branch clears any
        // badge left on a reused holder.
        if (mPhoto.user != null) {
            String displayName = mPhoto.user.getDisplayName();
            if (mPhoto.user.isOfficial()) {
                holder.userNameTextView.setText(displayName + " ");
                holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
            } else if (mPhoto.user.isTopUser()) {
                holder.userNameTextView.setText(displayName + " ");
                holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0);
            } else {
                holder.userNameTextView.setText(displayName);
                holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            ImageUtils.setDraweeImage(holder.userImageView, mPhoto.user.getProfilePhotoUrl(), 80);
            // Fresco shows this letter image, generated from the display name, while the profile
            // photo is absent or still loading.
            holder.userImageView.getHierarchy().setPlaceholderImage(ImageUtils.createLetterImage(mActivity, displayName));

            holder.userSection.setVisibility(View.VISIBLE);
            // Anonymous users get the login snackbar instead of the profile screen, and the
            // analytics event is logged in both cases.
            holder.userSection.setOnClickListener(view -> {
                if (UserSettings.isAnonymousUser()) {
                    Utils.INSTANCE.showLoginSnackbar(mActivity);
                } else {
                    UserSettings.setFinishState(false);
                    UserDetailsActivity.Companion.openActivity(mActivity, String.valueOf(mPhoto.user.getId()));
                }
                AnalyticsUtils.logUserProfilePhoto(mPhoto);
            });
        } else {
            holder.userSection.setVisibility(View.GONE);
        }

        // Tapping the date behaves the same as tapping the user section.
        holder.dateTextView.setOnClickListener(view -> {
            if (UserSettings.isAnonymousUser()) {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
            } else {
                UserSettings.setFinishState(false);
                UserDetailsActivity.Companion.openActivity(mActivity, String.valueOf(mPhoto.user.getId()));
            }
            AnalyticsUtils.logUserProfilePhoto(mPhoto);
        });

        // Sharing is attempted only for signed-in users, and only when buildNewSharePhotoURL
        // returns a URL. The tap is logged either way, with an extra country event when the shop's
        // country is "JP".
        holder.shareLayout.setOnClickListener(view -> {
            if (UserSettings.isAnonymousUser()) {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
            } else {
                String url = ShareUtils.buildNewSharePhotoURL(mPhoto.publicId);
                if (url != null) {
                    ShareUtils.shareReview(mActivity, mPhoto.shop.getName(), mPhoto.caption, url);
                }
            }
            AnalyticsUtils.logPhotoShareButtonTapped(mPhoto);
            if(mPhoto.shop.getCountry().equals("JP")){
                AnalyticsUtils.logCountryEventForUserBehaviour("JP","Photo Share Button Tapped");
            }
        });

        // The like toggle runs only when a listener is attached; without one, a signed-in tap does
        // nothing. Counts change locally by one: a liked photo with 12 likes becomes unliked with
        // 11. The bounce animation starts before the icon swaps.
        holder.likeLayout.setOnClickListener(view -> {
            if (UserSettings.isAnonymousUser()) {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
                return;
            }

            if (mListener != null) {
                AnimUtils.addBounceAnimation(mActivity, holder.likeImageView);

                if (mPhoto.liked) {
                    new PhotoAPI.UnlikePhoto(UserSettings.getUserId(), mPhoto).start();
                    mPhoto.liked = false;
                    mPhoto.likeCount--;
                    AnalyticsUtils.logExploreRPhotoUnliked(mPhoto);
                    holder.likeImageView.setImageResource(R.drawable.social_bar_like);
                } else {
                    new PhotoAPI.LikePhoto(UserSettings.getUserId(), mPhoto).start();
                    mPhoto.liked = true;
                    mPhoto.likeCount++;
                    AnalyticsUtils.logExploreRPhotoLiked(mPhoto);
                    holder.likeImageView.setImageResource(R.drawable.social_bar_like_on);
                }
                holder.likeCountTextView.setText(FormatUtils.formatInt(mPhoto.likeCount));
                // The comment count is rewritten unchanged so both counters show mPhoto's current
                // values after the tap.
                holder.commentCountTextView.setText(FormatUtils.formatInt(mPhoto.commentCount));
            }
        });

        holder.commentLayout.setOnClickListener(view -> {
            if (UserSettings.isAnonymousUser()) {
                Utils.INSTANCE.showLoginSnackbar(mActivity);
            } else {
                UserSettings.setFinishState(false);
                PhotoViewerActivity.openPagerActivity(mActivity, mPhoto, true);
            }
        });

        // editLayout visibility changes only when the photo has a user. With no user, it keeps
        // whatever state the holder had before.
        if (mPhoto.user != null) {
            if (UserSettings.isAnonymousUser()) {
                holder.editLayout.setVisibility(View.GONE);
            } else {
                holder.editLayout.setVisibility(View.VISIBLE);
            }
        }

        // Runs after the user block above, so this is the final visibility decision for the user
        // section.
        if (hideUser) {
            holder.userSection.setVisibility(View.GONE);
        }
        else {
            holder.userSection.setVisibility(View.VISIBLE);
        }

        // The popup is rebuilt on every tap. Edit is always offered, and Delete is shown only when
        // the photo's user id matches the signed-in id.
        holder.editLayout.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(mActivity, view);
            popupMenu.inflate(R.menu.menu_popup);

            popupMenu.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                if (itemId == R.id.item_edit) {
                    // The dialog callback receives the edited photo and the new angle. The card
                    // rotates its image immediately and passes the model, photo and angle to the
                    // listener. The analytics call runs even when no listener is set.
                    EditPhotoDialog.openDialog(mActivity, mPhoto, (photo, rotationAngle) -> {
                        if (mListener != null) {
                            Utils.INSTANCE.showToastWithStatus("Success editing photo");
                            mListener.successEditPhotoAtIndex(feedPhotoViewModel, photo, rotationAngle);
                            holder.photoImageView.setRotation(rotationAngle);
                        }
                        AnalyticsUtils.logPhotoEdited(photo);
                    });
                } else if (itemId == R.id.item_delete) {
                    // Deletion needs confirmation, and only the Delete button reaches deletePhoto.
                    new AlertDialog.Builder(mActivity)
                            .setTitle("Delete photo")
                            .setMessage("Delete this photo?")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Delete", (dialog, which) -> deletePhoto(mPhoto, feedPhotoViewModel))
                            .show();
                }
                // Returning true marks every menu click as handled, including ids matched by
                // neither branch.
                return true;
            });

            if (String.valueOf(mPhoto.user.getId()).equals(UserSettings.getUserId())) {
                popupMenu.getMenu().findItem(R.id.item_delete).setVisible(true);
            } else {
                popupMenu.getMenu().findItem(R.id.item_delete).setVisible(false);
            }

            popupMenu.show();
            AnalyticsUtils.logPhotoPopUpMenuTapped(mPhoto);
        });

        // The initial like icon and counters come from the photo's current state. The like handler
        // later updates these same views in place.
        if (mPhoto.liked) {
            holder.likeImageView.setImageResource(R.drawable.social_bar_like_on);
        } else {
            holder.likeImageView.setImageResource(R.drawable.social_bar_like);
        }
        holder.likeCountTextView.setText(FormatUtils.formatInt(mPhoto.likeCount));
        holder.commentCountTextView.setText(FormatUtils.formatInt(mPhoto.commentCount));

        // A tap on the card background opens the viewer exactly like a tap on the photo.
        holder.backgroundView.setOnClickListener(view -> {
            UserSettings.setFinishState(false);
            PhotoViewerActivity.openPagerActivity(mActivity, mPhoto, false);
        });
    }

    /**
     * Sends the photo id under "shop_photo_id". On success it shows a toast and notifies the
     * listener, but only when one is set; on failure it shows an error toast. The analytics event
     * is logged as soon as the request starts, before any answer, so it is recorded even if
     * deletion fails.
     */
    private void deletePhoto(Photo photo, FeedPhotoViewModel feedPhotoViewModel) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("shop_photo_id", String.valueOf(photo.id));
        new PhotoAPI.RemovePhoto(parameters, response -> {
            if (mListener != null) {
                Utils.INSTANCE.showToastWithStatus("Success deleting photo");
                mListener.successDeletePhotoAtIndex(feedPhotoViewModel);
            }
        }, error -> Utils.INSTANCE.showToastWithStatus("Error deleting photo")).start();
        AnalyticsUtils.logPhotoDeleted(photo);
    }

    @Override
    protected int getDefaultLayout() {
        // bindView in FeedPhotoViewHolder looks up its view ids in this layout.
        return R.layout.viewmodel_feed_photo;
    }

    /**
     * Caches the card's views once per inflated layout so bind does not search the view tree on
     * every rebind.
     */
    class FeedPhotoViewHolder extends EpoxyHolder {
        SimpleDraweeView shopImageView;

        TextView shopNameTextView;

        TextView shopAddressTextView;

        ImageView bookmarkButton;

        TextView captionTextView;

        SimpleDraweeView photoImageView;

        SimpleDraweeView userImageView;

        TextView userNameTextView;

        TextView dateTextView;

        View shopSection;

        View userSection;

        ImageView followImageView;

        LinearLayout shareLayout;

        LinearLayout likeLayout;

        LinearLayout commentLayout;

        LinearLayout editLayout;

        TextView likeCountTextView;

        ImageView likeImageView;

        TextView commentCountTextView;

        View backgroundView;

        /**
         * Epoxy calls this with the inflated layout before the first bind. Some ids differ from
         * field names (photoImageView maps to image_review), so this list is what ties each field
         * to the layout.
         */
        @Override
        protected void bindView(View itemView) {
            shopImageView = itemView.findViewById(R.id.image_shop);
            shopNameTextView = itemView.findViewById(R.id.text_shop_name);
            shopAddressTextView = itemView.findViewById(R.id.text_shop_address);
            bookmarkButton = itemView.findViewById(R.id.bookmarkButton);

            captionTextView = itemView.findViewById(R.id.text_caption);
            photoImageView = itemView.findViewById(R.id.image_review);

            userImageView = itemView.findViewById(R.id.image_user);
            userNameTextView = itemView.findViewById(R.id.text_user_name);
            dateTextView = itemView.findViewById(R.id.text_date);

            shopSection = itemView.findViewById(R.id.section_shop);
            userSection = itemView.findViewById(R.id.section_user);

            followImageView = itemView.findViewById(R.id.image_follow);

            shareLayout = itemView.findViewById(R.id.layout_share);
            likeLayout = itemView.findViewById(R.id.layout_like);
            commentLayout = itemView.findViewById(R.id.layout_comment);
            editLayout = itemView.findViewById(R.id.layout_edit);

            likeCountTextView = itemView.findViewById(R.id.text_like);
            likeImageView = itemView.findViewById(R.id.image_like);
            commentCountTextView = itemView.findViewById(R.id.text_comment_count);

            backgroundView = itemView.findViewById(R.id.background_view);
        }
    }
}
