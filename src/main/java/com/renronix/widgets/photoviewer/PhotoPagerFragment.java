/*
 * Shows a swipeable full-screen gallery of the photos held by the host PhotoViewerActivity, with a
 * toolbar and overlays for the shop, the poster, the caption and like, comment and edit actions.
 * onViewCreated binds the views, installs ImageAdapter and moves the pager to the activity's
 * mPosition. After that, onPageScrolled rebinds the overlays and click handlers and stores the
 * current photo, shop and user in fields, which the options menu, like, comment, edit and delete
 * handlers read. Each page loads its image through Fresco, and a tap on the image fades the
 * overlays in or out. An EventBus subscription, kept from onCreate to onDestroy, rebuilds the
 * pages when the photo grid changes.
 */
package com.renronix.widgets.photoviewer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.renronix.R;
import com.renronix.events.AppEvents;
import com.renronix.events.ReviewEvents;
import com.renronix.models.Photo;
import com.renronix.models.Shop;
import com.renronix.models.User;
import com.renronix.networking.PhotoAPI;
import com.renronix.screens.CommentListActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.UserListActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.AnimUtils;
import com.renronix.utils.FormatUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.ShareUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.widgets.MultiTouchViewPager;
import com.renronix.widgets.dialog.EditPhotoDialog;
import com.renronix.widgets.photodraweeview.PhotoDraweeView;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PhotoPagerFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Keys for the arguments bundle; TITLE, HIDE_MENU and OPEN_COMMENT are read back in
     * setArguments.
     */
    private static final String TITLE = "photo_viewer_title";
    private static final String HIDE_MENU = "photo_viewer_hide_menu";
    private static final String OPEN_COMMENT = "open_comment";
    private static final String EXTRA_POSITION = "extra_position";

    /**
     * Request code passed with the storage permission request on save; the request goes through
     * the host activity.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 0;

    private ActionBar actionBar;
    /**
     * Built in onViewCreated, shown just before saveImage starts and dismissed in its callback.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Flipped by toggleControls after each fade so the next tap reverses it; starting true means
     * the first tap fades the controls out.
     */
    private boolean controlsShowing = true;
    /**
     * When true, no options menu is requested and the shop, caption, user and social sections are
     * set GONE.
     */
    private boolean hideMenu = false;
    /**
     * When true, onViewCreated opens the comment list for the starting photo at once.
     */
    private boolean mOpenComment = false;

    private ImageAdapter mAdapter;
    private PhotoViewerActivity parentActivity;

    // Shop Info
    private View shopLayout;
    private SimpleDraweeView shopImageView;
    private TextView shopNameTextView;
    private TextView shopAddressTextView;

    // User Info
    private View userLayout;
    private TextView userDescriptionTextView;
    private TextView captionTextView;

    // Social Info
    private View socialLayout;
    private View likeLayout;
    private TextView likeTextView;
    private TextView likeCountTextView;
    private ImageView likeImageView;

    private View commentLayout;
    private TextView commentCountTextView;
    private View editLayout;

    /**
     * Photo, shop and poster last taken from onPageScrolled; the click handlers read these fields
     * when clicked, so they act on the latest scrolled photo, not on the one current when the
     * listener was attached.
     */
    private Photo photo;
    private Shop shop;
    private User user;

    /**
     * Read once in onCreate and sent with every like and unlike request.
     */
    private String mAppUserId;
    /**
     * If this fails StringUtils.isValid, onPageScrolled shows a position counter in the toolbar
     * instead.
     */
    private String title = "";

    private ViewGroup mTopContainer;
    private ViewGroup mBottomContainer;

    /**
     * Menu shown, comments not opened automatically.
     */
    public static PhotoPagerFragment newInstance(String title) {
        return newInstance(title, false, false);
    }

    /**
     * The title is stored under both TITLE and EXTRA_POSITION; since setArguments is overridden,
     * the flags land in fields as soon as this returns, before onCreate runs.
     */
    public static PhotoPagerFragment newInstance(String title, boolean hideMenu, boolean openComment) {
        PhotoPagerFragment fragment = new PhotoPagerFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putBoolean(HIDE_MENU, hideMenu);
        args.putBoolean(OPEN_COMMENT, openComment);
        args.putString(EXTRA_POSITION, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The cast ties this fragment to PhotoViewerActivity, whose mPhotos and mPosition drive
        // the adapter and the overlays; any other host fails here with a ClassCastException.
        parentActivity = (PhotoViewerActivity) getActivity();
        mAppUserId = UserSettings.getUserId();

        // Registered for the fragment's whole lifetime, even while no view exists, which is why
        // the event handler checks mAdapter for null.
        EventBus.getDefault().register(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached here; the framework adds the returned view to the container.
        return inflater.inflate(R.layout.fragment_photo_pager, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MultiTouchViewPager viewPager = view.findViewById(R.id.view_pager);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        // Shop Info
        shopLayout = view.findViewById(R.id.layout_shop_info);
        shopImageView = view.findViewById(R.id.image_shop);
        shopNameTextView = view.findViewById(R.id.text_shop_name);
        shopAddressTextView = view.findViewById(R.id.text_shop_address);

        // User Info
        SimpleDraweeView userImageView = view.findViewById(R.id.image_user);
        TextView userNameTextView = view.findViewById(R.id.text_user_name);
        userDescriptionTextView = view.findViewById(R.id.text_description);
        userLayout = view.findViewById(R.id.layout_user);

        mTopContainer = view.findViewById(R.id.container_top);
        mBottomContainer = view.findViewById(R.id.container_bottom);
        captionTextView = view.findViewById(R.id.text_caption);

        // Social Info
        commentLayout = view.findViewById(R.id.layout_comment);
        editLayout = view.findViewById(R.id.layout_edit);
        likeLayout = view.findViewById(R.id.layout_like);
        commentCountTextView = view.findViewById(R.id.text_comment_count);
        likeImageView = view.findViewById(R.id.image_like);
        likeTextView = view.findViewById(R.id.text_like);
        likeCountTextView = view.findViewById(R.id.text_like_count);
        socialLayout = view.findViewById(R.id.layout_action);

        // Opens the comments of the photo at mPosition at once. Both shop and user are needed
        // because the comment screen takes the shop id and name and the user id; if either is
        // missing nothing opens. The shop field set here is also what onCreateOptionsMenu sees if
        // it runs before any scroll callback.
        if (mOpenComment && parentActivity.mPhotos.size() != 0) {
            Photo photo = parentActivity.mPhotos.get(parentActivity.mPosition);
            if (photo != null) {
                shop = photo.shop;
                user = photo.user;
                if (shop != null && user != null) {
                    CommentListActivity.Companion.openActivityForResult(getActivity(), photo.id, shop.getId(), shop.getName(), user.getId());
                }
            }
        }

        // Configure the view pager
        mAdapter = new ImageAdapter();
        viewPager.setAdapter(mAdapter);
        parentActivity.mAdapter = mAdapter;

        // Configure the toolbar
        parentActivity.setSupportActionBar(toolbar);
        actionBar = parentActivity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }

        // Which menu gets inflated depends on whether shop is non-null at the moment the menu is
        // built.
        setHasOptionsMenu(!hideMenu);

        // Registered before setCurrentItem so that the scroll callbacks from the jump to the
        // starting position are not missed.
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(parentActivity.mPosition);

        shopLayout.setVisibility(hideMenu ? View.GONE : View.VISIBLE);
        captionTextView.setVisibility(hideMenu ? View.GONE : View.VISIBLE);
        userLayout.setVisibility(hideMenu ? View.GONE : View.VISIBLE);
        socialLayout.setVisibility(hideMenu ? View.GONE : View.VISIBLE);

        // Not cancellable, so the user cannot close it while a save runs; only the saveImage
        // callback dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Saving photo...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);

        // Only read the user of the current photo when the position is inside the photo list.
        if (parentActivity.mPosition < parentActivity.mPhotos.size()) {
            Photo photo = parentActivity.mPhotos.get(parentActivity.mPosition);
            if (photo != null) {
                user = photo.user;
                if (user != null) {
                    String userName = user.getDisplayName();
                    // The letter image built from the display name shows until the profile photo
                    // loads, and stays when the photo URL is not valid.
                    userImageView.getHierarchy().setPlaceholderImage(ImageUtils.createLetterImage(getActivity(), userName));
                    if (StringUtils.isValid(user.getProfilePhotoUrl())) {
                        userImageView.setImageURI(Uri.parse(user.getProfilePhotoUrl()));
                    }
                    // The official badge wins over the top-user badge; the trailing space keeps
                    // the name apart from the badge drawn on the right, and the last branch clears
                    // any badge.
                    if (user.isOfficial()) {
                        userNameTextView.setText(userName + " ");
                        userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
                    } else if (user.isTopUser()) {
                        userNameTextView.setText(userName + " ");
                        userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0);
                    } else {
                        userNameTextView.setText(userName);
                        userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        title = bundle.getString(TITLE, "");
        hideMenu = bundle.getBoolean(HIDE_MENU, false);
        mOpenComment = bundle.getBoolean(OPEN_COMMENT, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (shop != null) {
            inflater.inflate(R.menu.menu_photo_pager, menu);
        } else {
            inflater.inflate(R.menu.menu_photo_details, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items return true even when nothing happens, such as a null photo; other
        // items go to super.
        switch(item.getItemId()) {
            case R.id.save:
                // Anonymous users get nothing on save, while share shows them the login snackbar.
                if (photo != null && !UserSettings.isAnonymousUser()) {
                    // A save only starts once the permission is granted. Until then, this tap only
                    // asks for the permission, and the user has to tap save again.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                    } else {
                        mProgressDialog.show();
                        // The callback gets the saved file or null, and the dialog is dismissed in
                        // both cases.
                        ImageUtils.saveImage(getActivity(), photo.url, savedFile -> {
                            if (savedFile != null) {
                                mProgressDialog.dismiss();
                            } else {
                                mProgressDialog.dismiss();
                            }
                        });
                    }
                }
                return true;
            case R.id.share:
                if (photo != null && shop != null && !UserSettings.isAnonymousUser()) {
                    // The share link is built from publicId; if it is null no share sheet opens,
                    // but a Japanese shop still logs the tap.
                    String deepLink = ShareUtils.buildNewSharePhotoURL(photo.publicId);
                    if (deepLink != null) {
                        ShareUtils.shareReview(getActivity(), shop.getName(), photo.caption, deepLink);
                    }
                    if (shop.getCountry().equals("JP")) {
                        AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Photo Share Button Tapped");
                    }
                } else if (UserSettings.isAnonymousUser()) {
                    Utils.INSTANCE.showLoginSnackbar(getActivity());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Subscribe
    public void onEventMainThread(AppEvents.PhotoGridUpdated event) {
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Counts from 1: position 2 in a list of 5 photos shows "3/5".
     */
    private void updateTitle(int position) {
        int length = parentActivity.mPhotos.size();
        if (actionBar != null) {
            actionBar.setTitle(String.format("%s/%s", position + 1, length));
        }
    }

    /**
     * Called from the tap listener of each page image.
     */
    private void toggleControls() {
        if (controlsShowing) {
            AnimUtils.fadeOut(mTopContainer);
            AnimUtils.fadeOut(mBottomContainer);
        } else {
            AnimUtils.fadeIn(mTopContainer);
            AnimUtils.fadeIn(mBottomContainer);
        }
        controlsShowing = !controlsShowing;
    }

    /**
     * Reads the photo field, so it only works after onPageScrolled has set it; it shows the
     * formatted count and its plural label.
     */
    private void updateLikeLayout() {
        likeTextView.setText(FormatUtils.formatInt(photo.likeCount));
        likeCountTextView.setText(StringUtils.pluralFromCount("Like", photo.likeCount, true));
    }

    // OnPageChangeListener callbacks
    @Override public void onPageSelected(int position) { }
    @Override public void onPageScrollStateChanged(int state) { }

    /**
     * ViewPager calls this again and again during a swipe, with position set to the leftmost
     * visible page, so while swiping from page 3 to 4 the overlays show photo 3 until the swipe
     * settles. Each call sets the fields again and attaches fresh listeners.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        photo = parentActivity.mPhotos.get(position);
        if (photo != null) {
            shop = photo.shop;
            user = photo.user;

            // Hidden first so that a photo without a shop does not keep showing the previous
            // shop's image.
            shopImageView.setVisibility(View.GONE);
            if (shop != null) {
                shopImageView.setVisibility(View.VISIBLE);
                ImageUtils.setDraweeImage(shopImageView, shop.photoUrl, 80);
                shopNameTextView.setText(shop.getName());
                shopAddressTextView.setText(shop.getFormattedAddress());
            }

            if (user != null) {
                // The shop click reads photo.shop when clicked and does nothing if it is null.
                shopLayout.setOnClickListener(v -> {
                    if (photo.shop != null) {
                        ShopDetailsActivity.Companion.open(getActivity(), photo.shop);
                    }
                });
                userDescriptionTextView.setText(photo.postedDate);
                // Shown here for photos with a poster (unless hideMenu is set); the else branch
                // hides it when there is none.
                userLayout.setVisibility(hideMenu ? View.GONE : View.VISIBLE);
                userLayout.setOnClickListener(v -> {
                    if (!UserSettings.isAnonymousUser()) {
                        UserDetailsActivity.Companion.openActivity(getActivity(), String.valueOf(user.getId()));
                    } else {
                        Utils.INSTANCE.showLoginSnackbar(getActivity());
                    }
                    AnalyticsUtils.logUserProfileViewedGeneral(user);
                });

                captionTextView.setText(photo.caption);

                // Social Buttons
                if (photo.liked) {
                    likeImageView.setImageResource(R.drawable.social_bar_like_on);
                } else {
                    likeImageView.setImageResource(R.drawable.social_bar_like);
                }
                // The UI changes at once: the request starts, then the icon, the liked flag and
                // the count change without waiting for a result. Example: liked with 4 likes, a
                // tap sends an unlike and shows a gray icon with 3. The bounce runs even for
                // anonymous users.
                likeLayout.setOnClickListener(v -> {
                    AnimUtils.addBounceAnimation(getActivity(), likeImageView);
                    if (UserSettings.isAnonymousUser()) {
                        Utils.INSTANCE.showLoginSnackbar(getActivity());
                    } else {
                        if (photo.liked) {
                            new PhotoAPI.UnlikePhoto(mAppUserId, photo).start();
                            likeImageView.setImageResource(R.drawable.social_bar_like);
                            // Gray tint for the off state; the on state clears the tint so the
                            // drawable's own colors show.
                            likeImageView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray_light)));
                            photo.liked = false;
                            photo.likeCount -= 1;
                            AnalyticsUtils.logExploreRPhotoUnliked(photo);
                        } else {
                            new PhotoAPI.LikePhoto(mAppUserId, photo).start();
                            likeImageView.setImageResource(R.drawable.social_bar_like_on);
                            likeImageView.setImageTintList(null);
                            photo.liked = true;
                            photo.likeCount += 1;
                            AnalyticsUtils.logExploreRPhotoLiked(photo);
                        }
                        updateLikeLayout();
                    }
                });

                updateLikeLayout();
                commentCountTextView.setText(FormatUtils.formatInt(photo.commentCount));
            } else {
                userLayout.setVisibility(View.GONE);
            }
            // Set again for each photo: visible only when photoType is valid and the menu is not
            // hidden.
            socialLayout.setVisibility(StringUtils.isValid(photo.photoType) && !hideMenu ? View.VISIBLE : View.GONE);

            // Opens comments only when the current photo has both a shop and a poster.
            commentLayout.setOnClickListener(v -> {
                if (!UserSettings.isAnonymousUser()) {
                    if (shop != null && user != null) {
                        CommentListActivity.Companion.openActivityForResult(getActivity(), photo.id, shop.getId(), shop.getName(), user.getId());
                    }
                } else {
                    Utils.INSTANCE.showLoginSnackbar(getActivity());
                }
            });

            // Shown only for photos with a poster, since the popup below reads photo.user.getId().
            if (photo.user != null) {
                editLayout.setVisibility(View.VISIBLE);
            } else {
                editLayout.setVisibility(View.GONE);
            }

            editLayout.setOnClickListener(v -> {
                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(getActivity(), v);
                //Inflating the Popup using xml file
                popup.inflate(R.menu.menu_popup);

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.item_delete:
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Delete photo")
                                    .setMessage("Delete this photo?")
                                    .setNegativeButton("Cancel", null)
                                    .setPositiveButton("Delete", (dialogInterface, i) -> deletePhoto(photo)).show();



                            break;
                        case R.id.item_edit:
                            // The edited type, caption and angle are written into the photo object
                            // taken from mPosition's list, so the rebuilt page reads the new
                            // rotationAngle in instantiateItem; rotateImage also turns the view
                            // the adapter created last.
                            EditPhotoDialog.openDialog(getActivity(), photo, (updatedPhoto, rotationAngle) -> {
                                photo.photoType = updatedPhoto.photoType;
                                photo.caption = updatedPhoto.caption;
                                photo.rotationAngle = rotationAngle;
                                captionTextView.setText(updatedPhoto.caption);
                                mAdapter.rotateImage(rotationAngle);
                                mAdapter.notifyDataSetChanged();

                                AnalyticsUtils.logPhotoEdited(photo);
                            });
                            break;
                    }
                    return true;
                });

                // Delete appears only when the poster's id as a string equals the signed-in user's
                // id; edit stays for everyone.
                if (String.valueOf(photo.user.getId()).equals(UserSettings.getUserId())) {
                    popup.getMenu().findItem(R.id.item_delete).setVisible(true);
                } else {
                    popup.getMenu().findItem(R.id.item_delete).setVisible(false);
                }
                popup.show(); //showing popup menu
            });

            // The likers list opens only when the count is above zero.
            likeCountTextView.setOnClickListener(v -> {
                if (UserSettings.isAnonymousUser()) {
                    Utils.INSTANCE.showLoginSnackbar(getActivity());
                } else {
                    if (photo.likeCount > 0) {
                        UserListActivity.openActivity(getActivity(), String.valueOf(photo.id), UserListActivity.UserListTypes.PHOTO_LIKES);
                    }
                }
            });
        }

        // The counter is used only when no title was given, and is worked out again on every
        // scroll callback.
        if (!StringUtils.isValid(title)) {
            updateTitle(position);
        }
    }

    /**
     * Sends shop_photo_id; on success it shows a toast, finishes the host activity and posts
     * ReviewPhotoDeleted for other subscribers. The delete is logged as soon as the request
     * starts, whatever its outcome.
     */
    private void deletePhoto(Photo photo) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("shop_photo_id", String.valueOf(photo.id));
        new PhotoAPI.RemovePhoto(postParams, (response) -> {
            Utils.INSTANCE.showToastWithStatus("Success deleting photo");
            getActivity().finish();
            EventBus.getDefault().post(new ReviewEvents.ReviewPhotoDeleted(photo));
        }, (error) -> {
            Utils.INSTANCE.showToastWithStatus("Error deleting photo");
        }).start();
        AnalyticsUtils.logPhotoDeleted(photo);
    }

    /**
     * One page per entry of parentActivity.mPhotos; no state is saved, and every page is rebuilt
     * on each notifyDataSetChanged.
     */
    public class ImageAdapter extends PagerAdapter {

        /**
         * Points to the image view made by the latest instantiateItem call; rotateImage acts on
         * that view.
         */
        PhotoDraweeView photoDraweeView;
        private LayoutInflater mInflater;

        public ImageAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        void rotateImage(int rotationAngle) {
            if (photoDraweeView != null) photoDraweeView.setRotation(rotationAngle);
        }

        @Override public int getCount() { return parentActivity.mPhotos.size(); }
        /**
         * The page view itself is the key object that instantiateItem returns.
         */
        @Override public boolean isViewFromObject(View view, Object o) { return view.equals(o); }
        @Override public void restoreState(Parcelable arg0, ClassLoader arg1) { }
        @Override public Parcelable saveState() { return null; }
        /**
         * POSITION_NONE makes each notifyDataSetChanged drop and rebuild all live pages, which is
         * how grid updates and photo edits get redrawn.
         */
        @Override public int getItemPosition(Object object) { return POSITION_NONE; }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching; it is added at index 0 just before returning.
            View view = mInflater.inflate(R.layout.item_photo_pager, container, false);

            final Photo info = parentActivity.mPhotos.get(position);

            final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
            photoDraweeView = view.findViewById(R.id.image_view);
            // A final local copy for the listener, because the field may point to another page by
            // the time the image arrives.
            final PhotoDraweeView pageDraweeView = photoDraweeView;

            // The listener hides the spinner on success and on failure; on success it passes the
            // image's size to update, and skips that step when imageInfo is null.
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder
                    .setUri(Uri.parse(info.url))
                    .setOldController(photoDraweeView.getController())
                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                            super.onFinalImageSet(id, imageInfo, animatable);
                            progressBar.setVisibility(View.GONE);

                            if (imageInfo == null) { return; }

                            pageDraweeView.update(imageInfo.getWidth(), imageInfo.getHeight());
                        }

                        @Override public void onFailure(String id, Throwable throwable) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
            // Applies the photo's stored angle so an edited rotation survives page rebuilds.
            photoDraweeView.setRotation(info.rotationAngle);
            photoDraweeView.setController(controllerBuilder.build());

            // Tapping the image shows or hides the overlays.
            photoDraweeView.setOnViewTapListener((view1, x, y) -> toggleControls());

            container.addView(view, 0);
            return view;
        }
    }

}
