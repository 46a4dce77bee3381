/*
 * Builds a mixed feed of reviews, photos, photo grids, messages and a loading spinner on an Epoxy
 * adapter, and adds extra rows as the feed grows. Each review or photo append runs addItemCount.
 * Once the total model count passes fixed thresholds, that method adds a hidden deals or
 * suggestions title and one ad per tier, and flags allow each of these only once until
 * clearAllModels. addSuggestedUsers and addCoupons later reveal those titles and place a carousel
 * right after them. Review and photo callbacks copy bookmark and follow changes to other items
 * with the same shop or user.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.view.View;

import com.airbnb.epoxy.EpoxyAdapter;
import com.airbnb.epoxy.EpoxyModel;
import com.renronix.listeners.PhotoViewListener;
import com.renronix.listeners.ReviewViewListener;
import com.renronix.models.Ads;
import com.renronix.models.Coupon;
import com.renronix.models.Message;
import com.renronix.models.PendingReview;
import com.renronix.models.Photo;
import com.renronix.models.Review;
import com.renronix.models.Shop;
import com.renronix.models.User;
import com.renronix.screens.home.FeedFragment;
import com.renronix.screens.me.FindAndFollowFriendActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.TimePrayerUtils;
import com.renronix.utils.UserSettings;
import com.renronix.viewmodels.AdsViewModel;
import com.renronix.viewmodels.FeedCarouselViewModel;
import com.renronix.viewmodels.FeedHeaderTitleViewModel;
import com.renronix.viewmodels.FeedMessageViewModel;
import com.renronix.viewmodels.FeedPendingPostViewModel;
import com.renronix.viewmodels.FeedPhotoViewModel;
import com.renronix.viewmodels.FeedReviewViewModel;
import com.renronix.viewmodels.FeedTimePrayerViewModel;
import com.renronix.viewmodels.PhotoGridViewModel;
import com.renronix.viewmodels.SpinnerViewModel;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Acts as its own review and photo listener, so every feed model it creates reports taps and edit
 * or delete results back here.
 */
public class RecycleFeedAdapter extends EpoxyAdapter implements ReviewViewListener, PhotoViewListener {

    /**
     * Every review and photo model currently in the feed, in add order; the bulk bookmark, follow
     * and photo updates walk these lists rather than the full model list.
     */
    private ArrayList<FeedReviewViewModel> reviewViewModels = new ArrayList<>();
    private ArrayList<FeedPhotoViewModel> photoViewModels = new ArrayList<>();
    private SpinnerViewModel spinnerViewModel = new SpinnerViewModel();

    /**
     * Snapshots of the two lists without the tapped model, filled by each listener callback just
     * before a bookmark or follow helper reads them; a helper run before any callback has filled
     * them would iterate null.
     */
    private ArrayList<FeedPhotoViewModel> tmpPhotoViewModels;
    private ArrayList<FeedReviewViewModel> tmpReviewViewModels;

    private FeedTimePrayerViewModel feedTimePrayerViewModel;
    private FeedPendingPostViewModel pendingPostViewModel;
    private FeedCarouselViewModel suggestedUserCarouselViewModel;
    private FeedCarouselViewModel couponsCarouselViewModel;
    private FeedHeaderTitleViewModel couponsSectionTitle;
    private FeedHeaderTitleViewModel suggestedUsersSectionTitle;

    private Activity mActivity;
    /**
     * The first review or photo added while the adapter held no models at all; the pending-post
     * row is inserted before it.
     */
    private EpoxyModel<?> firstModel;
    private ReviewViewListener reviewListener;
    private PhotoViewListener photoListener;

    /**
     * One-shot flags for the rows added by addItemCount; each stays true until clearAllModels.
     */
    private boolean userAdded = false;
    private boolean couponsAdded = false;
    private boolean premiumAdsAdded = false;
    private boolean popularAdsAdded = false;
    private boolean basicAdsAdded = false;

    private int feedType;
    private FeedFragment.Listener mListener;

    public static final int ALL_FEED = 0;
    public static final int MY_FEED = 1;
    public static final int USER_FEED = 2;

    /**
     * Thresholds are compared with getItemCount() after an append, so they count every model
     * already present (titles, ads, spinner, time prayer), not only reviews and photos.
     */
    public static final int COUPONS_POSITION = 3;
    public static final int PREMIUM_ADS_POSITION = 6;
    public static final int SUGGESTIONS_POSITION = 10;
    public static final int POPULAR_ADS_POSITION = 18;
    public static final int BASIC_ADS_POSITION = 28;


    public RecycleFeedAdapter(Activity activity, int feedType, FeedFragment.Listener mListener) {
        mActivity = activity;
        this.feedType = feedType;
        reviewListener = this;
        photoListener = this;
        this.mListener = mListener;
        // Both titles are added hidden and are shown only when their carousel arrives; the
        // suggestions title opens the find-friends screen, and the deals title defers to the
        // fragment listener when one was given.
        suggestedUsersSectionTitle = new FeedHeaderTitleViewModel("Suggestions for you", view -> {
            UserSettings.setFinishState(false);
            FindAndFollowFriendActivity.Companion.openActivity(mActivity);
        });
        couponsSectionTitle = new FeedHeaderTitleViewModel("Deals", view -> {
            if (mListener == null) return;
            UserSettings.setFinishState(false);
            mListener.onViewAllCoupon();
        });
        // Created once and reused, so showTimePrayer, removeTimePrayer and updateTimePrayerModel
        // all act on this same instance.
        feedTimePrayerViewModel = new FeedTimePrayerViewModel(mActivity, true);
    }

    public void addReview(Review review) {
        FeedReviewViewModel viewModel = new FeedReviewViewModel(mActivity, review, reviewListener, feedType);
        // Set only when no model at all is present; after clearAllModels re-adds a pending-post or
        // time-prayer row, the count is already non-zero and firstModel stays null.
        if (getItemCount() == 0) {
            firstModel = viewModel;
        }
        addModel(viewModel);
        reviewViewModels.add(viewModel);
        // Runs after the add so the new row counts toward the thresholds.
        addItemCount();
    }

    public void addPhoto(Photo photo) {
        FeedPhotoViewModel viewModel = new FeedPhotoViewModel(mActivity, photo, photoListener, feedType);
        if (getItemCount() == 0) {
            firstModel = viewModel;
        }
        addModel(viewModel);
        photoViewModels.add(viewModel);
        addItemCount();
    }

    /**
     * Photo grid and message rows are not tracked and do not call addItemCount, so they never
     * bring in titles or ads themselves.
     */
    public void addPhotoGrid(Photo photo) {
        addModel(new PhotoGridViewModel(mActivity, photo));
    }

    public void addMessage(Message message) {
        addModel(new FeedMessageViewModel(mActivity, message));
    }

    /**
     * Example from an empty adapter with reviews only: the third review makes three models, so the
     * hidden deals title becomes the fourth; the fifth review makes six, so a premium ad follows
     * it. Later appends are checked the same way against the growing count.
     */
    private void addItemCount() {
        if (getItemCount() >= SUGGESTIONS_POSITION && userAdded == false) {
            addModel(suggestedUsersSectionTitle);
            // Kept hidden until addSuggestedUsers shows it.
            showModel(suggestedUsersSectionTitle, false);
            userAdded = true;
        }
        if (getItemCount() >= COUPONS_POSITION && couponsAdded == false) {
            addModel(couponsSectionTitle);
            showModel(couponsSectionTitle, false);
            couponsAdded = true;
        }

        // Ads get the user-feed placement tag only in USER_FEED; both other feed types use the
        // home-feed tag.
        String placeType = "home_feed";
        if (feedType ==USER_FEED )
            placeType="user_feed";

        if (getItemCount() >= PREMIUM_ADS_POSITION && premiumAdsAdded == false) {
            Ads ads = new Ads(placeType, Ads.Package.PREMIUM);
            addModel(new AdsViewModel(mActivity, ads, AdsViewModel.Size.MEDIUM, false, true));
            premiumAdsAdded = true;
        }
        if (getItemCount() >= POPULAR_ADS_POSITION && popularAdsAdded == false) {
            Ads ads = new Ads(placeType, Ads.Package.POPULAR);
            addModel(new AdsViewModel(mActivity, ads, AdsViewModel.Size.MEDIUM, false, true));
            popularAdsAdded = true;
        }

        if (getItemCount() >= BASIC_ADS_POSITION && basicAdsAdded == false) {
            Ads ads = new Ads(placeType, Ads.Package.BASIC);
            addModel(new AdsViewModel(mActivity, ads, AdsViewModel.Size.MEDIUM, false, true));
            basicAdsAdded = true;
        }
    }


    /**
     * Replaces any earlier carousel by removing its item decoration before the model leaves the
     * list, then inserts a new carousel directly after the title. If users arrive before the feed
     * reaches ten models, the title is appended at the current end first, and the flag stops
     * addItemCount from adding it again.
     */
    public void addSuggestedUsers(ArrayList<User> users, boolean showFollow) {
        if (suggestedUserCarouselViewModel != null) {
            suggestedUserCarouselViewModel.removeRecycleViewItemDecoration();
            removeModel(suggestedUserCarouselViewModel);
        }
        if (userAdded == false) {
            addModel(suggestedUsersSectionTitle);
            userAdded = true;
        }
        showModel(suggestedUsersSectionTitle, true);
        suggestedUserCarouselViewModel = new FeedCarouselViewModel(mActivity, users, showFollow);
        insertModelAfter(suggestedUserCarouselViewModel, suggestedUsersSectionTitle);
    }


    /**
     * Replaces any earlier deals carousel the same way and shows the deals title; the carousel is
     * placed after that title, which addItemCount puts in the list.
     */
    public void addCoupons(ArrayList<Coupon> feedCoupons, boolean showAll) {
        if (couponsCarouselViewModel != null) {
            couponsCarouselViewModel.removeRecycleViewItemDecoration();
            removeModel(couponsCarouselViewModel);
        }
        showModel(couponsSectionTitle, true);
        couponsCarouselViewModel = new FeedCarouselViewModel(mActivity, feedCoupons, "feed");
        insertModelAfter(couponsCarouselViewModel, couponsSectionTitle);
    }

    /**
     * Appended at the current end; later appends land below it until removeSpinnerViewModel is
     * called.
     */
    public void addSpinnerViewModel() {
        addModel(spinnerViewModel);
    }

    public void removeSpinnerViewModel() {
        removeModel(spinnerViewModel);
    }

    /**
     * Empties the feed and clears every one-shot flag so titles and ads are placed again for new
     * data. The pending post is added first and the time prayer is then inserted at index 0,
     * giving the order time prayer, pending post.
     */
    public void clearAllModels() {
        removeAllModels();
        firstModel = null;
        pendingPostViewModel = null;
        userAdded = false;
        couponsAdded = false;
        premiumAdsAdded = false;
        popularAdsAdded = false;
        basicAdsAdded = false;
        reviewViewModels.clear();
        photoViewModels.clear();
        checkPendingPostIsAvailable();
        showTimePrayer();
    }

    /**
     * Only the all-users feed shows a pending post. With a pending review and no row yet, the row
     * goes before the first review or photo, else right after the time prayer, else at index 0, or
     * is appended when the list is empty. When no pending review remains, the row is removed and
     * the whole list redrawn.
     */
    public void checkPendingPostIsAvailable() {

        if (feedType != ALL_FEED) return;

        PendingReview pendingReview = PendingReview.get();
        if (pendingReview != null && pendingPostViewModel == null) {
            pendingPostViewModel = new FeedPendingPostViewModel(mActivity, this);
            if(firstModel!= null && getModelPosition(firstModel) != -1){
                insertModelBefore(pendingPostViewModel,firstModel);
            } else if(feedTimePrayerViewModel != null && getModelPosition(feedTimePrayerViewModel) !=-1){
                insertModelAfter(pendingPostViewModel,feedTimePrayerViewModel);
            } else {
                if(getItemCount() !=0){
                    // Inserting straight into the backing models list bypasses the adapter's own
                    // notification, so this manual notify keeps RecyclerView in step.
                    models.add(0,pendingPostViewModel);
                    notifyItemInserted(0);
                } else {
                    addModel(pendingPostViewModel);
                }
            }
        } else if (pendingReview == null) {
            removeModel(pendingPostViewModel);
            pendingPostViewModel = null;
            notifyDataSetChanged();
        }

    }

    /**
     * Inserts the shared time-prayer model at index 0 when the setting is on, in the all-users
     * feed only.
     */
    public void showTimePrayer() {
        if (feedType != ALL_FEED) return;
        if(TimePrayerUtils.INSTANCE.getSwitchTimePrayer()){
            models.add(0,feedTimePrayerViewModel);
            notifyItemInserted(0);
        }
    }

    /**
     * Removes the row only once the setting has been switched off.
     */
    public void removeTimePrayer() {
        if(!TimePrayerUtils.INSTANCE.getSwitchTimePrayer()){
            if(feedTimePrayerViewModel !=null){
                removeModel(feedTimePrayerViewModel);
            }
        }
    }

    /**
     * Lets the model recompute its content, then rebinds its row.
     */
    public void updateTimePrayerModel() {
        if(feedTimePrayerViewModel !=null){
            feedTimePrayerViewModel.update();
            notifyModelChanged(feedTimePrayerViewModel);
        }

    }

    /**
     * The tapped model is dropped from the snapshot, so only the other items for the same shop are
     * marked here.
     */
    @Override
    public void didPushBookMarkButtonAtIndex(FeedPhotoViewModel viewModel) {

        tmpReviewViewModels = new ArrayList<>(reviewViewModels);
        tmpPhotoViewModels = new ArrayList<>(photoViewModels);
        tmpPhotoViewModels.remove(viewModel);
        bookmarkAllShops(viewModel.getPhoto().shop);

    }

    @Override
    public void didPushUnBookMarkButtonAtIndex(FeedPhotoViewModel viewModel) {
        tmpReviewViewModels = new ArrayList<>(reviewViewModels);
        tmpPhotoViewModels = new ArrayList<>(photoViewModels);
        tmpPhotoViewModels.remove(viewModel);
        unBookmarkAllShops(viewModel.getPhoto().shop);
    }

    /**
     * The tapped user's current following flag picks the direction: true marks every other item by
     * that user as followed, false as not followed, and the matching analytics event is logged.
     */
    @Override
    public void didPushFollowUserButtonAtIndex(FeedPhotoViewModel viewModel) {
        tmpReviewViewModels = new ArrayList<>(reviewViewModels);
        tmpPhotoViewModels = new ArrayList<>(photoViewModels);
        tmpPhotoViewModels.remove(viewModel);
        User user = viewModel.getPhoto().user;
        if (user.getIsFollowing())
            followAllUsers(user);
        else
            unFollowAllUsers(user);
    }

    /**
     * Also dropped from photoViewModels so later bulk updates no longer touch it.
     */
    @Override
    public void successDeletePhotoAtIndex(FeedPhotoViewModel photoViewModel) {
        Timber.d("Success deleting photo");
        removeModel(photoViewModel);
        photoViewModels.remove(photoViewModel);
    }

    /**
     * Edits the shown Photo in place instead of swapping in the new object; only type and caption
     * are copied, and the rotation comes from the separate angle argument.
     */
    @Override
    public void successEditPhotoAtIndex(FeedPhotoViewModel photoViewModel, Photo photo, int angleValue) {
        Timber.d("Success editing photo");
        Photo currentPhoto = photoViewModel.getPhoto();
        currentPhoto.photoType = photo.photoType;
        currentPhoto.caption = photo.caption;
        currentPhoto.rotationAngle = angleValue;
        notifyModelChanged(photoViewModel);
    }

    @Override
    public void didPushBookMarkButtonAtIndex(FeedReviewViewModel viewModel) {
        tmpPhotoViewModels = new ArrayList<>(photoViewModels);
        tmpReviewViewModels = new ArrayList<>(reviewViewModels);
        tmpReviewViewModels.remove(viewModel);
        bookmarkAllShops(viewModel.getReview().shop);
    }

    @Override
    public void didPushUnBookMarkButtonAtIndex(FeedReviewViewModel viewModel) {
        tmpPhotoViewModels = new ArrayList<>(photoViewModels);
        tmpReviewViewModels = new ArrayList<>(reviewViewModels);
        tmpReviewViewModels.remove(viewModel);
        unBookmarkAllShops(viewModel.getReview().shop);
    }

    @Override
    public void didPushFollowUserButtonAtIndex(FeedReviewViewModel viewModel) {
        tmpPhotoViewModels = new ArrayList<>(photoViewModels);
        tmpReviewViewModels = new ArrayList<>(reviewViewModels);
        tmpReviewViewModels.remove(viewModel);
        User user = viewModel.getReview().user;
        if (user.getIsFollowing())
            followAllUsers(user);
        else
            unFollowAllUsers(user);
    }

    /**
     * Also dropped from reviewViewModels so later bulk updates skip it.
     */
    @Override
    public void successDeleteReviewAtIndex(FeedReviewViewModel reviewViewModel) {
        Timber.d("Success deleting review");
        removeModel(reviewViewModel);
        reviewViewModels.remove(reviewViewModel);
    }

    /**
     * Only the review text changes; the row is rebound to show it.
     */
    @Override
    public void successEditReviewAtIndex(FeedReviewViewModel reviewViewModel, String newContent) {
        Review currentReview = reviewViewModel.getReview();
        currentReview.text = newContent;
        notifyModelChanged(reviewViewModel);
    }

    /**
     * Matches by shop id, skips items with no shop, and rebinds each changed row.
     */
    private void bookmarkAllShops(Shop shopBookmark) {
        for (FeedReviewViewModel model : tmpReviewViewModels) {
            Review review = model.getReview();
            if (review.shop != null && review.shop.getId() == shopBookmark.getId()) {
                review.shop.setBookmarked(true);
                notifyModelChanged(model);
            }
        }

        for (FeedPhotoViewModel model : tmpPhotoViewModels) {
            Photo photo = model.getPhoto();
            if (photo.shop != null && photo.shop.getId() == shopBookmark.getId()) {
                photo.shop.setBookmarked(true);
                notifyModelChanged(model);
            }
        }

    }

    /**
     * Same walk as bookmarkAllShops, clearing the flag instead.
     */
    private void unBookmarkAllShops(Shop shop) {
        for (FeedReviewViewModel model : tmpReviewViewModels) {
            Review review = model.getReview();
            if (review.shop != null && review.shop.getId() == shop.getId()) {
                review.shop.setBookmarked(false);
                notifyModelChanged(model);
            }
        }

        for (FeedPhotoViewModel model : tmpPhotoViewModels) {
            Photo photo = model.getPhoto();
            if (photo.shop != null && photo.shop.getId() == shop.getId()) {
                photo.shop.setBookmarked(false);
                notifyModelChanged(model);
            }
        }

    }

    /**
     * Logs one follow event for the user with the "Feed" source, however many rows matched.
     */
    private void followAllUsers(User user) {
        for (FeedReviewViewModel model : tmpReviewViewModels) {
            Review review = model.getReview();
            if (review.user != null && review.user.getId() == user.getId()) {
                review.user.setIsFollowing(true);
                notifyModelChanged(model);
            }
        }
        for (FeedPhotoViewModel model : tmpPhotoViewModels) {
            Photo photo = model.getPhoto();
            if (photo.user != null && photo.user.getId() == user.getId()) {
                photo.user.setIsFollowing(true);
                notifyModelChanged(model);
            }
        }
        AnalyticsUtils.logUserFollowed(user, "Feed");
    }

    /**
     * Mirrors followAllUsers and logs an unfollow event.
     */
    private void unFollowAllUsers(User user) {
        for (FeedReviewViewModel model : tmpReviewViewModels) {
            Review review = model.getReview();
            if (review.user != null && review.user.getId() == user.getId()) {
                review.user.setIsFollowing(false);
                notifyModelChanged(model);
            }
        }
        for (FeedPhotoViewModel model : tmpPhotoViewModels) {
            Photo photo = model.getPhoto();
            if (photo.user != null && photo.user.getId() == user.getId()) {
                photo.user.setIsFollowing(false);
                notifyModelChanged(model);
            }
        }
        AnalyticsUtils.logUserUnfollowed(user, "Feed");
    }

    /**
     * Appends the photo to every review with a matching id, then rebuilds that review's photo URLs
     * from the updated list before rebinding.
     */
    public void insertPhoto(Photo photo, int reviewId) {
        for (FeedReviewViewModel model : reviewViewModels) {
            Review review = model.getReview();
            if (review.id == reviewId) {
                review.photos.add(photo);
                review.updatePhotoUrls(review.photos);
                notifyModelChanged(model);
            }
        }
    }

    /**
     * Removes at most one matching photo from each review, then removes every standalone photo
     * model with the same id from the adapter.
     */
    public void removeAllPhoto(Photo photoRemove) {
        for (FeedReviewViewModel model : reviewViewModels) {
            Review review = model.getReview();
            if (review.photos != null && review.photos.size() != 0) {
                for (Photo photo : review.photos) {
                    if (photoRemove.id == photo.id) {
                        review.photos.remove(photo);
                        review.updatePhotoUrls(review.photos);
                        notifyModelChanged(model);
                        // the list was modified, so iteration cannot continue
                        break;
                    }
                }
            }
        }

        for (FeedPhotoViewModel model : photoViewModels) {
            Photo photo = model.getPhoto();
            if (photo != null && photoRemove.id == photo.id) {
                removeModel(model);
            }
        }
    }

}
