/*
 * Renders one tour review as an Epoxy list item: Epoxy creates a TourReviewViewHolder whose
 * bindView caches the views of viewmodel_tour_review, then bind fills them from the TourReview
 * passed to the constructor. bind works top-down through a follow toggle for the author, the
 * posted date and text, a grid of up to four photo slots with a "+N" overlay for further photos,
 * and the author's name, badge and avatar. Click listeners open the photo pager, the author's
 * details screen or a login snackbar. The follow toggle starts follow or unfollow requests and
 * flips the author's following flag in place.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.TourReview;
import com.renronix.models.User;
import com.renronix.networking.UserAPI;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

public class TourReviewViewModel extends EpoxyModelWithHolder<TourReviewViewModel.TourReviewViewHolder> {

  /**
   * Activity used to build the confirm dialog and letter placeholder and to launch the photo pager
   * and user details screens; every click listener set in bind captures it.
   */
  private Activity mActivity;
  /**
   * Review drawn by bind; its user may be null, but photos is read without a null check, so it
   * must be non-null.
   */
  private TourReview mReview;

  public TourReviewViewModel(Activity activity, TourReview review) {
    mActivity = activity;
    mReview = review;
  }

  @Override protected TourReviewViewHolder createNewHolder() {
    return new TourReviewViewHolder();
  }

  @Override protected int getDefaultLayout() {
    return R.layout.viewmodel_tour_review;
  }

  @Override public void bind(TourReviewViewHolder holder) {
    super.bind(holder);

    if (mReview.user != null) {
      User user = mReview.user;

      // The follow toggle appears only when the author is not the signed-in user, the viewer is
      // not anonymous and the author's id is not 1; the id is turned into a string for the
      // comparison with UserSettings.getUserId().
      if (!String.valueOf(user.getId()).equals(UserSettings.getUserId()) &&
          !UserSettings.isAnonymousUser() && user.getId() != 1) {
        holder.followImageView.setVisibility(View.VISIBLE);

        int imageResourceId =
            user.getIsFollowing() ? R.drawable.card_followed : R.drawable.card_follow;
        holder.followImageView.setImageResource(imageResourceId);
        // With the toggle shown, the user section drops its padding; the hidden branch sets 8
        // pixels top and bottom, so a recycled view gets the right spacing either way.
        holder.userSection.setPadding(0, 0, 0, 0);

        // The listener reads user.getIsFollowing() at click time, not at bind time, so after a
        // follow the next tap goes to the unfollow branch without a rebind.
        holder.followImageView.setOnClickListener(view -> {
          if (user.getIsFollowing()) {
            // Unfollowing needs confirmation; Cancel has a null listener, so it only dismisses the
            // dialog and leaves the flag and icon as they were.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            builder.setMessage("Are you sure you want to unfollow user?");

            builder.setPositiveButton("Unfollow", (dialog, which) -> {
              // The request is started without waiting for its result, and the flag and icon
              // change at once; the flag is stored on the review's own User object, so later binds
              // of this review show the new state.
              new UserAPI.Unfollow(user).start();
              user.setIsFollowing(false);

              holder.followImageView.setImageResource(R.drawable.card_follow);

              if (mReview.user.getIsFollowing()) {
                if (mReview.user != null && mReview.user.getId() == user.getId()) {
                  mReview.user.setIsFollowing(true);
                }
              } else {
                if (mReview.user != null && mReview.user.getId() == user.getId()) {
                  mReview.user.setIsFollowing(false);
                }
              }
            });
            builder.setNegativeButton("Cancel", null);

            builder.show();
          } else {
            // Following needs no confirmation: the request, flag and icon change together,
            // mirroring the unfollow branch.
            new UserAPI.Follow(user).start();
            user.setIsFollowing(true);

            holder.followImageView.setImageResource(R.drawable.card_followed);

            if (mReview.user.getIsFollowing()) {
              if (mReview.user != null && mReview.user.getId() == user.getId()) {
                mReview.user.setIsFollowing(true);
              }
            } else {
              if (mReview.user != null && mReview.user.getId() == user.getId()) {
                mReview.user.setIsFollowing(false);
              }
            }
          }
        });
      } else {
        holder.followImageView.setVisibility(View.GONE);
        holder.userSection.setPadding(0, 8, 0, 8);
      }
    } else {
      // Without an author there is no one to follow.
      holder.followImageView.setVisibility(View.GONE);
    }

    //
    // Date
    //
    holder.dateTextView.setText(mReview.postedDate);

    //
    // Review Text
    //
    holder.reviewTextView.setText(mReview.text);

    //
    // Review Photos
    //
    if (mReview.photos.size() > 0) {
      // Slot 1 always shows the first photo, and the layouts for slots 2 to 4 are shown by photo
      // count; with five or more photos the third slot carries a "+N" overlay for the rest, so 7
      // photos give "+3".
      holder.reviewImagesContainer.setVisibility(View.VISIBLE);
      // The count is captured once, so the click listeners below branch on the count at bind time.
      int size = mReview.photos.size();
      // populateImage needs each photoUrlN to be non-null, and a non-empty one needs photos to
      // hold that index, because its rotation is read from photos.
      populateImage(mReview.photoUrl1, holder.reviewImageView1, 0);
      populateImage(mReview.photoUrl2, holder.reviewImageView2, 1);

      holder.reviewImageView2Layout.setVisibility(size >= 2 ? View.VISIBLE : View.GONE);
      holder.reviewImageView3Layout.setVisibility(size >= 3 ? View.VISIBLE : View.GONE);
      holder.reviewImageView4Layout.setVisibility(size >= 4 ? View.VISIBLE : View.GONE);

      // With five or more photos, the third and fourth photos trade views: index 3 goes under the
      // overlay in reviewImageView3 and index 2 into reviewImageView4.
      if (size >= 5) {
        holder.reviewImageView3Text.setText("+" + (size - 4));
        holder.reviewImageView3Text.setVisibility(View.VISIBLE);
        holder.reviewImageView3OverLay.setVisibility(View.VISIBLE);

        populateImage(mReview.photoUrl3, holder.reviewImageView4, 2);
        populateImage(mReview.photoUrl4, holder.reviewImageView3, 3);
      } else {
        holder.reviewImageView3Text.setVisibility(View.GONE);
        holder.reviewImageView3OverLay.setVisibility(View.GONE);

        populateImage(mReview.photoUrl3, holder.reviewImageView3, 2);
        populateImage(mReview.photoUrl4, holder.reviewImageView4, 3);
      }

      // Each slot opens the pager at the index of the photo it shows, and setFinishState(false) is
      // set before each launch.
      holder.reviewImageView1.setOnClickListener(view -> {
        UserSettings.setFinishState(false);
        PhotoViewerActivity.openPagerActivity(mActivity, mReview.photos, 0);
      });

      holder.reviewImageView2.setOnClickListener(view -> {
        UserSettings.setFinishState(false);
        PhotoViewerActivity.openPagerActivity(mActivity, mReview.photos, 1);
      });

      // These indices follow the trade above: with five or more photos reviewImageView3 shows
      // index 3 and reviewImageView4 shows index 2; otherwise they show 2 and 3.
      holder.reviewImageView3.setOnClickListener(view -> {
        if (size >= 5) {
          UserSettings.setFinishState(false);
          PhotoViewerActivity.openPagerActivity(mActivity, mReview.photos, 3);
        } else {
          UserSettings.setFinishState(false);
          PhotoViewerActivity.openPagerActivity(mActivity, mReview.photos, 2);
        }
      });

      holder.reviewImageView4.setOnClickListener(view -> {
        if (size >= 5) {
          UserSettings.setFinishState(false);
          PhotoViewerActivity.openPagerActivity(mActivity, mReview.photos, 2);
        } else {
          UserSettings.setFinishState(false);
          PhotoViewerActivity.openPagerActivity(mActivity, mReview.photos, 3);
        }
      });
    } else {
      holder.reviewImagesContainer.setVisibility(View.GONE);
    }

    //
    // User
    //
    if (mReview.user != null) {
      String userName = mReview.user.getDisplayName();

      // Official status takes precedence over top-user status. Both add a trailing space so the
      // badge drawn at the right end stays apart from the name, and the else branch clears any
      // badge left on a recycled view.
      if (mReview.user.isOfficial()) {
        holder.userNameTextView.setText(userName + " ");
        holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
      } else if (mReview.user.isTopUser()) {
        holder.userNameTextView.setText(userName + " ");
        holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0);
      } else {
        holder.userNameTextView.setText(userName);
        holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      }
      // The avatar loads from the profile URL at size 80, and the placeholder is a letter image
      // built from the display name, shown while the photo loads.
      ImageUtils.setDraweeImage(holder.userImageView, mReview.user.getProfilePhotoUrl(), 80);
      holder.userImageView.getHierarchy()
          .setPlaceholderImage(ImageUtils.createLetterImage(mActivity, userName));

      // Anonymous viewers get a login snackbar instead of the user details screen.
      holder.userSection.setOnClickListener(view -> {
        if (!UserSettings.isAnonymousUser()) {
          UserSettings.setFinishState(false);
          UserDetailsActivity.Companion.openActivity(mActivity,
              String.valueOf(mReview.user.getId()));
        } else {
          Utils.INSTANCE.showLoginSnackbar(mActivity);
        }
      });
    } else {
      holder.userSection.setVisibility(View.GONE);
    }

    // The date also opens the author's details screen, with the same anonymous-viewer check as the
    // user section.
    holder.dateTextView.setOnClickListener(view -> {
      // Reviews without a user have no details screen to open
      if (mReview.user == null) {
        return;
      }
      if (!UserSettings.isAnonymousUser()) {
        UserDetailsActivity.Companion.openActivity(mActivity, String.valueOf(mReview.user.getId()));
      } else {
        Utils.INSTANCE.showLoginSnackbar(mActivity);
      }
    });
  }

  /**
   * Shows url in the view, turned by the rotation stored on the photo at position, or hides the
   * view when url is empty; an empty URL collapses the slot even when its layout is visible.
   */
  private void populateImage(String url, SimpleDraweeView view, int position) {
    if (!url.isEmpty()) {
      view.setVisibility(View.VISIBLE);
      view.setImageURI(Uri.parse(url));
      view.setRotation(mReview.getPhotos().get(position).rotationAngle);
    } else {
      view.setVisibility(View.GONE);
    }
  }

  /**
   * Holds views looked up once in bindView, so each bind sets them without repeated findViewById
   * calls.
   */
  class TourReviewViewHolder extends EpoxyHolder {

    View backgroundView;
    TextView reviewTextView;
    SimpleDraweeView reviewImageView1;
    SimpleDraweeView reviewImageView2;
    SimpleDraweeView reviewImageView3;
    SimpleDraweeView reviewImageView4;
    SimpleDraweeView reviewImageView5;
    View reviewImagesContainer;
    View shopSection;
    SimpleDraweeView userImageView;
    TextView userNameTextView;
    TextView dateTextView;
    View userSection;
    LinearLayout reviewImageView2Layout;
    FrameLayout reviewImageView3Layout;
    FrameLayout reviewImageView4Layout;
    ImageView followImageView;
    TextView reviewImageView3Text;
    View reviewImageView3OverLay;

    @Override protected void bindView(View itemView) {
      backgroundView = itemView.findViewById(R.id.background_view);
      reviewTextView = itemView.findViewById(R.id.text_review);
      reviewImageView1 = itemView.findViewById(R.id.image_review_1);
      reviewImageView2 = itemView.findViewById(R.id.image_review_2);
      reviewImageView2Layout = itemView.findViewById(R.id.image_review_2_layout);
      reviewImageView3Layout = itemView.findViewById(R.id.image_review_3_layout);
      reviewImageView3 = itemView.findViewById(R.id.image_review_3);
      reviewImageView3OverLay = itemView.findViewById(R.id.image_review_3_overlay);
      reviewImageView3Text = itemView.findViewById(R.id.image_review_3_text);
      reviewImageView4 = itemView.findViewById(R.id.image_review_4);
      reviewImageView4Layout = itemView.findViewById(R.id.image_review_4_layout);
      reviewImageView5 = itemView.findViewById(R.id.image_review_5);
      reviewImagesContainer = itemView.findViewById(R.id.container_review_images);
      userImageView = itemView.findViewById(R.id.image_user);
      userNameTextView = itemView.findViewById(R.id.text_user_name);
      dateTextView = itemView.findViewById(R.id.text_date);
      userSection = itemView.findViewById(R.id.section_user);
      followImageView = itemView.findViewById(R.id.image_follow);
    }
  }
}
