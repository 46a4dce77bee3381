/*
 * Builds a scrolling feed as an ordered list of Epoxy models: single review and photo cards,
 * titled carousel sections, a pending-post card, a prayer-time card, a spinner and ads. Each
 * section method shows its header title model and puts a fresh carousel model directly after it.
 * As the list grows, addItemCount reserves hidden headers at fixed list sizes and appends ads once
 * the item count passes set thresholds. The adapter is its own review and photo listener, so a
 * bookmark or follow change on one card is copied to every other card that shows the same shop or
 * user. clearAllModels resets the flags that record which headers are already in the list.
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
import com.renronix.models.Mosque;
import com.renronix.models.PendingReview;
import com.renronix.models.Photo;
import com.renronix.models.Review;
import com.renronix.models.Shop;
import com.renronix.models.Tour;
import com.renronix.models.User;
import com.renronix.screens.home.HomeFragment;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.LocationUtils;
import com.renronix.utils.TimePrayerUtils;
import com.renronix.utils.UserSettings;
import com.renronix.viewmodels.AdsViewModel;
import com.renronix.viewmodels.CouponCarouselViewModel;
import com.renronix.viewmodels.FeedCarouselViewModel;
import com.renronix.viewmodels.FeedHeaderTitleViewModel;
import com.renronix.viewmodels.FeedMessageViewModel;
import com.renronix.viewmodels.FeedPendingPostViewModel;
import com.renronix.viewmodels.FeedPhotoViewModel;
import com.renronix.viewmodels.FeedReviewViewModel;
import com.renronix.viewmodels.FeedTimePrayerViewModel;
import com.renronix.viewmodels.NoInformationViewModel;
import com.renronix.viewmodels.PhotoGridViewModel;
import com.renronix.viewmodels.SpinnerViewModel;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * The adapter passes itself to every review and photo card as their listener, so the callbacks
 * below handle actions from those cards.
 */
public class NewRecycleFeedAdapter extends EpoxyAdapter implements ReviewViewListener, PhotoViewListener {

  /**
   * Integer codes callers pass in as the feed type or section type; within this class only
   * USER_FEED and ALL_FEED are compared against feedType.
   */
  public static final int TOUR_POSITION = 1;
  public static final int COUPONS_POSITION = 2;
  public static final int ALL_SHOP = 3;
  public static final int RECOMMEND_SHOP = 4;
  public static final int RECENT_FEED = 5;
  public static final int SUGGESTIONS_POSITION = 6;
  public static final int MOSQUE_POSITION = 7;
  public static final int USER_FEED = 8;
  public static final int ALL_FEED = 9;
  public static final int MY_FEED = 10;

  /**
   * Ad thresholds on getItemCount(): once the list reaches 16, 21 or 28 models, the premium,
   * popular or basic ad is appended.
   */
  public static final int PREMIUM_ADS_POSITION = 16;
  public static final int POPULAR_ADS_POSITION = 21;
  public static final int BASIC_ADS_POSITION = 28;



  /**
   * Each carousel field holds the carousel currently in the list for its section, so that the next
   * update can remove it before inserting a replacement.
   */
  private FeedCarouselViewModel tourViewModel;
  private FeedCarouselViewModel couponsCarouselViewModel;
  private FeedCarouselViewModel newShopViewModel;
  private FeedCarouselViewModel shopsCarouselViewModel;
  private FeedCarouselViewModel allShopViewModel;
  private FeedCarouselViewModel mosquesCarouselViewModel;
  private FeedCarouselViewModel recentReviewCarouselViewModel;
  private FeedCarouselViewModel suggestedUserCarouselViewModel;
  private FeedTimePrayerViewModel feedTimePrayerViewModel;

  private CouponCarouselViewModel couponCarouselViewModel;
  private NoInformationViewModel noInformationViewModel;
  private FeedPendingPostViewModel pendingPostViewModel;

  /**
   * Set only by addCoupons, and only when the list was empty at the time;
   * checkPendingPostIsAvailable inserts the pending-post card before it.
   */
  private EpoxyModel<?> firstModel;

  /**
   * Snapshots taken in each listener callback, with the card that raised the event taken out; the
   * bookmark and follow helpers loop over these instead of the live lists.
   */
  private ArrayList<FeedReviewViewModel> tmpReviewViewModels;
  private ArrayList<FeedPhotoViewModel> tmpPhotoViewModels;

  /**
   * Every review and photo card added through addReview and addPhoto, kept so that shop, user and
   * photo changes can reach all of them.
   */
  private ArrayList<FeedReviewViewModel> reviewViewModels = new ArrayList<>();
  private ArrayList<FeedPhotoViewModel> photoViewModels = new ArrayList<>();

  private SpinnerViewModel spinnerViewModel = new SpinnerViewModel();

  /**
   * Each flag is true once its header model is in the list, whether shown or hidden, so that the
   * header is never added a second time.
   */
  private boolean recentAdded = false;
  private boolean userAdded = false;
  private boolean couponsAdded = false;
  private boolean premiumAdsAdded = false;
  private boolean popularAdsAdded = false;
  private boolean basicAdsAdded = false;
  private boolean mosquesAdded = false;
  private boolean shopsAdded = false;
  private boolean newShopsAdded = false;
  private boolean tourAdded = false;
  private boolean allShopAdded = false;

  private Activity mActivity;
  private ReviewViewListener reviewListener;
  private PhotoViewListener photoListener;
  private HomeFragment.Listener mListener;

  /**
   * Handed to every review and photo card; it also picks the ad entry tag and limits the
   * pending-post and prayer-time cards to ALL_FEED.
   */
  private int feedType;


  private FeedHeaderTitleViewModel suggestedUsersSectionTitle;
  private FeedHeaderTitleViewModel couponsSectionTitle;
  private FeedHeaderTitleViewModel feedHeaderTitleViewModel;
  private FeedHeaderTitleViewModel recentHeaderTitleViewModel;
  private FeedHeaderTitleViewModel mosqueHeaderTitleViewModel;
  private FeedHeaderTitleViewModel shopHeaderTitleViewModel;
  private FeedHeaderTitleViewModel newRestaurantHeaderTitleViewModel;
  private FeedHeaderTitleViewModel allShopSectionTitle;
  private FeedHeaderTitleViewModel tourHeaderTitleViewModel;



  public NewRecycleFeedAdapter(Activity activity, int feedType, HomeFragment.Listener listener) {
    this.mActivity = activity;
    this.feedType = feedType;
    // Both listener fields point at this adapter, so every callback below comes back here.
    this.reviewListener = this;
    this.photoListener = this;
    this.mListener = listener;

    suggestedUsersSectionTitle = new FeedHeaderTitleViewModel("Top users", true,  false);
    couponsSectionTitle = new FeedHeaderTitleViewModel("Coupons", true,  false);
    feedHeaderTitleViewModel = new FeedHeaderTitleViewModel(mActivity, "Feed", null);
    recentHeaderTitleViewModel = new FeedHeaderTitleViewModel("Recents", true,  false);
    mosqueHeaderTitleViewModel = new FeedHeaderTitleViewModel("Mosques", true,  false);
    shopHeaderTitleViewModel = new FeedHeaderTitleViewModel("Recommended restaurants", true,  false);
    newRestaurantHeaderTitleViewModel = new FeedHeaderTitleViewModel("New restaurants", true,  false);
    allShopSectionTitle = new FeedHeaderTitleViewModel("Restaurants in", true,  false);
    feedTimePrayerViewModel = new FeedTimePrayerViewModel(mActivity, true);



    // "none" marks an unset choice. The title uses the city if one is chosen, otherwise the state,
    // otherwise the country name looked up from the saved country code.
    if (!UserSettings.getSelectedCity().equals("none")) {
      updateAllShopText("Restaurants in " + UserSettings.getSelectedCity());

    } else if (!UserSettings.getSelectedState().equals("none") && UserSettings.getSelectedCity().equals("none")) {
      updateAllShopText("Restaurants in " + UserSettings.getSelectedState());

    } else if (UserSettings.getSelectedCity().equals("none") && UserSettings.getSelectedState().equals("none")) {
      updateAllShopText("Restaurants in "
              + LocationUtils.getCountryNameByCode(mActivity, UserSettings.getSelectedCountryCode()));

    }

    // Tapping "see more" on the Experiences header clears the finish-state flag and asks the host
    // to show locations; it does nothing when no listener was given.
    View.OnClickListener tourListener = view -> {
      if (mListener != null) {
        UserSettings.setFinishState(false);
        mListener.onViewLocations();
      }
    };

    // Created last, after the click listener it needs; updateTourText does nothing if it is called
    // before this line runs.
    tourHeaderTitleViewModel = new FeedHeaderTitleViewModel("Experiences", true, false, tourListener);


  }

  /**
   * Changes only the "see more" label of the Experiences header, not its title.
   */
  public void updateTourText(String title) {
    if (tourHeaderTitleViewModel != null) {
      tourHeaderTitleViewModel.updateSeeMoreText(title);
    }

  }

  /**
   * Called from the constructor with the location-based text; callers can overwrite the title
   * later.
   */
  public void updateAllShopText(String title) {
    if (allShopSectionTitle != null) {
      allShopSectionTitle.updateTitleText(title);
    }

  }

  /**
   * Appends the card at the end of the list and records it for propagation. addItemCount then may
   * append hidden headers or an ad after it.
   */
  public void addReview(Review review) {
    FeedReviewViewModel viewModel = new FeedReviewViewModel(mActivity, review, reviewListener, feedType);
    addModel(viewModel);
    reviewViewModels.add(viewModel);
    addItemCount();
  }

  /**
   * Same flow as addReview; the card is tracked in photoViewModels.
   */
  public void addPhoto(Photo photo) {
    FeedPhotoViewModel viewModel = new FeedPhotoViewModel(mActivity, photo, photoListener, feedType);
    addModel(viewModel);
    photoViewModels.add(viewModel);
    addItemCount();
  }

  /**
   * Adds the message card at the end and shows it; hideNoInfo acts only on the model most recently
   * created here.
   */
  public void pushNoInfo(Activity activity, String msg) {
    noInformationViewModel = new NoInformationViewModel(activity, msg);
    addModel(noInformationViewModel);
    showModel(noInformationViewModel, true);
  }

  public void hideNoInfo() {
    if (noInformationViewModel != null) {
      showModel(noInformationViewModel, false);
      removeModel(noInformationViewModel);
    }
  }

  /**
   * Same remove, show and insert pattern as the other sections. Unlike them, it never calls
   * addItemCount, and the first call appends its header at the end because no hidden Recents
   * header is ever reserved.
   */
  public void addRecent(ArrayList<Review> reviews, int sectionType) {
    if (recentReviewCarouselViewModel != null) {
      removeModel(recentReviewCarouselViewModel);
    }

    if (!recentAdded) {
      addModel(recentHeaderTitleViewModel);
      recentAdded = true;
    }
    // The header may already exist as a hidden placeholder, so it is shown on every call.
    showModel(recentHeaderTitleViewModel, true);
    recentReviewCarouselViewModel = new FeedCarouselViewModel(mActivity, reviews, sectionType);
    // The carousel goes right after its header wherever that header sits. For example, a header
    // reserved at index 5 puts the carousel at index 6.
    insertModelAfter(recentReviewCarouselViewModel, recentHeaderTitleViewModel);
  }

  /**
   * The only section carousel built without a section type.
   */
  public void addNewShop(ArrayList<Shop> shops) {
    if (newShopViewModel != null) {
      removeModel(newShopViewModel);
    }

    if (!newShopsAdded) {
      addModel(newRestaurantHeaderTitleViewModel);
      newShopsAdded = true;
    }

    showModel(newRestaurantHeaderTitleViewModel, true);
    newShopViewModel = new FeedCarouselViewModel(mActivity, shops);
    insertModelAfter(newShopViewModel, newRestaurantHeaderTitleViewModel);

    addItemCount();
  }

  /**
   * Replaces the Recommended restaurants carousel; the previous one is removed first, so the
   * section never holds two carousels.
   */
  public void addRecommendShop(ArrayList<Shop> shops, int sectionType) {
    if (shopsCarouselViewModel != null) {
      removeModel(shopsCarouselViewModel);
    }

    if (!shopsAdded) {
      addModel(shopHeaderTitleViewModel);
      shopsAdded = true;
    }
    showModel(shopHeaderTitleViewModel, true);
    shopsCarouselViewModel = new FeedCarouselViewModel(mActivity, shops, sectionType, false);
    insertModelAfter(shopsCarouselViewModel, shopHeaderTitleViewModel);

    addItemCount();
  }

  /**
   * Replaces the carousel under the location-titled header; the title text itself is set
   * separately through updateAllShopText.
   */
  public void addAllShop(ArrayList<Shop> shops, int sectionType) {
    if (allShopViewModel != null) {
      removeModel(allShopViewModel);
    }

    if (!allShopAdded) {
      addModel(allShopSectionTitle);
      allShopAdded = true;
    }

    showModel(allShopSectionTitle, true);
    allShopViewModel = new FeedCarouselViewModel(mActivity, shops, sectionType, true);
    insertModelAfter(allShopViewModel, allShopSectionTitle);

    addItemCount();
  }

  /**
   * Same pattern for mosques; note that this carousel constructor takes the section type before
   * the list.
   */
  public void addMosque(ArrayList<Mosque> mosques, int sectionType) {
    if (mosquesCarouselViewModel != null) {
      removeModel(mosquesCarouselViewModel);
    }

    if (!mosquesAdded) {
      addModel(mosqueHeaderTitleViewModel);
      mosquesAdded = true;
    }
    showModel(mosqueHeaderTitleViewModel, true);
    mosquesCarouselViewModel = new FeedCarouselViewModel(mActivity, sectionType, mosques);
    insertModelAfter(mosquesCarouselViewModel, mosqueHeaderTitleViewModel);

    addItemCount();
  }

  /**
   * Same pattern for the Experiences section, whose header carries the click listener set up in
   * the constructor.
   */
  public void addTour(ArrayList<Tour> tours, int sectionType) {
    if (tourViewModel != null) {
      removeModel(tourViewModel);
    }

    if (!tourAdded) {
      addModel(tourHeaderTitleViewModel);
      tourAdded = true;
    }

    showModel(tourHeaderTitleViewModel, true);
    tourViewModel = new FeedCarouselViewModel(mActivity, tours, sectionType);
    insertModelAfter(tourViewModel, tourHeaderTitleViewModel);

    addItemCount();
  }


  /**
   * Appends at the end without tracking and without calling addItemCount, so these cards take no
   * part in propagation or in reserving headers.
   */
  public void addPhotoGrid(Photo photo) {
    addModel(new PhotoGridViewModel(mActivity, photo));
  }

  public void addMessage(Message message) {
    addModel(new FeedMessageViewModel(mActivity, message));
  }

  // Reserves hidden section headers and inserts ads depending on the current item count.
  private void addItemCount() {


    // Each check reads the count again, so one call can cascade. After a first addReview on an
    // empty list, the count of 1 adds the tour header (2), then coupons (3), all-shop (4),
    // recommended (5), new restaurants (6), users (7) and mosques (8). The checks match exact
    // counts, so a header is reserved only when the list passes through that size at this point.
    if (getItemCount() == 1 && !tourAdded) {
      addModel(tourHeaderTitleViewModel);
      showModel(tourHeaderTitleViewModel, false);
      tourAdded = true;
    }

    if (getItemCount() == 2 && !couponsAdded) {
      addModel(couponsSectionTitle);
      showModel(couponsSectionTitle, false);
      couponsAdded = true;
    }

    if (getItemCount() == 3 && !allShopAdded) {
      addModel(allShopSectionTitle);
      showModel(allShopSectionTitle, false);
      allShopAdded = true;
    }

    if (getItemCount() == 4 && !shopsAdded) {
      addModel(shopHeaderTitleViewModel);
      showModel(shopHeaderTitleViewModel, false);
      shopsAdded = true;
    }

    if (getItemCount() == 5 && !newShopsAdded) {
      addModel(newRestaurantHeaderTitleViewModel);
      showModel(newRestaurantHeaderTitleViewModel, false);
      newShopsAdded = true;
    }

    if (getItemCount() == 6 && !userAdded) {
      addModel(suggestedUsersSectionTitle);
      showModel(suggestedUsersSectionTitle, false);
      userAdded = true;
    }




    if (getItemCount() == 7 && !mosquesAdded) {
      addModel(mosqueHeaderTitleViewModel);
      showModel(mosqueHeaderTitleViewModel, false);
      mosquesAdded = true;
    }

    // The entry string tags each ad with the feed it appears in.
    String entry;
    if (feedType == USER_FEED) {
      entry = "user_feed";
    } else {
      entry = "home_feed";
    }

    // ">=" lets an ad be placed even when the count has jumped past the threshold. The flag limits
    // each package to one ad until clearAllModels, and the ad goes at the end of the list.
    if (getItemCount() >= PREMIUM_ADS_POSITION && !premiumAdsAdded) {
      Ads ads = new Ads(entry, Ads.Package.PREMIUM);
      addModel(new AdsViewModel(mActivity, ads, AdsViewModel.Size.MEDIUM, false, true));
      premiumAdsAdded = true;
    }

    if (getItemCount() >= POPULAR_ADS_POSITION && !popularAdsAdded) {
      Ads ads = new Ads(entry, Ads.Package.POPULAR);
      addModel(new AdsViewModel(mActivity, ads, AdsViewModel.Size.MEDIUM, false, true));
      popularAdsAdded = true;
    }

    if (getItemCount() >= BASIC_ADS_POSITION && !basicAdsAdded) {
      Ads ads = new Ads(entry, Ads.Package.BASIC);
      addModel(new AdsViewModel(mActivity, ads, AdsViewModel.Size.MEDIUM, false, true));
      basicAdsAdded = true;
    }
  }


  /**
   * Replaces the Top users carousel under its header; the header is added at the end only if
   * addItemCount has not already reserved it.
   */
  public void addSuggestedUsers(ArrayList<User> users, boolean hasPagination) {
    if (suggestedUserCarouselViewModel != null) {
      removeModel(suggestedUserCarouselViewModel);
    }
    if (!userAdded) {
      addModel(suggestedUsersSectionTitle);
      userAdded = true;
    }
    showModel(suggestedUsersSectionTitle, true);
    suggestedUserCarouselViewModel = new FeedCarouselViewModel(mActivity, users, hasPagination);
    insertModelAfter(suggestedUserCarouselViewModel, suggestedUsersSectionTitle);
    addItemCount();
  }

  /**
   * Replaces the coupon carousel; the second argument tells the carousel how many coupons it
   * holds.
   */
  public void addCoupons(ArrayList<Coupon> coupons, boolean hasPagination) {
    if (couponCarouselViewModel != null) {
      removeModel(couponCarouselViewModel);
    }

    // This check runs before the header is added, so firstModel is set only when the coupons
    // header becomes the very first model.
    if (getItemCount() == 0) {
      firstModel = couponsSectionTitle;
    }

    if (!couponsAdded) {
      addModel(couponsSectionTitle);
      couponsAdded = true;
    }

    showModel(couponsSectionTitle, true);
    // The coupon count is read from the list, so coupons must not be null.
    couponCarouselViewModel = new CouponCarouselViewModel(mActivity, coupons, coupons.size());
    insertModelAfter(couponCarouselViewModel, couponsSectionTitle);
    addItemCount();
  }

  /**
   * A single spinner instance is shared, so removeSpinnerViewModel removes the same model that was
   * added here.
   */
  public void addSpinnerViewModel() {
    addModel(spinnerViewModel);
  }

  public void removeSpinnerViewModel() {
    removeModel(spinnerViewModel);
  }

  /**
   * Clearing the flags lets the next items reserve headers and place ads again from an empty list.
   * Afterwards the pending-post card may come back as the first model.
   */
  public void clearAllModels() {
    removeAllModels();

    firstModel = null;
    pendingPostViewModel = null;

    recentAdded = false;
    userAdded = false;
    couponsAdded = false;
    premiumAdsAdded = false;
    popularAdsAdded = false;
    basicAdsAdded = false;
    mosquesAdded = false;
    shopsAdded = false;
    newShopsAdded = false;
    tourAdded = false;
    allShopAdded = false;

    reviewViewModels.clear();
    photoViewModels.clear();

    checkPendingPostIsAvailable();
  }

  /**
   * Works only for the ALL_FEED feed type. A pending review adds the card once; no pending review
   * removes it.
   */
  public void checkPendingPostIsAvailable() {
    if(feedType != ALL_FEED){
      return;
    }
    PendingReview review = PendingReview.get();
    if (review != null) {
      if (pendingPostViewModel == null) {
        pendingPostViewModel = new FeedPendingPostViewModel(mActivity, this);
        // Placement order: before the first coupons header; else right after the prayer-time card
        // if it is in the list; else at the top.
        if (firstModel != null) {
          insertModelBefore(pendingPostViewModel, firstModel);
        } else if (feedTimePrayerViewModel != null && getModelPosition(feedTimePrayerViewModel) != -1) {
          insertModelAfter(pendingPostViewModel, feedTimePrayerViewModel);
        } else {
          // insertModelBefore needs an anchor model, so the top position is set directly on the
          // list and reported by hand. An empty list simply takes an append.
          if(getItemCount() != 0){
            models.add(0,pendingPostViewModel);
            notifyItemInserted(0);
          }else {
            addModel(pendingPostViewModel);
          }
        }
      }
    }

    // Reached when nothing is pending; the whole list is refreshed after the card is dropped.
    if (review == null) {
      removeModel(pendingPostViewModel);
      pendingPostViewModel = null;
      notifyDataSetChanged();
    }
  }

  /**
   * Changes the backing list directly with no change notification, so the view updates only on a
   * later notify.
   */
  public void feedHeader() {
    models.add(feedHeaderTitleViewModel);
  }

  public void removeFeedHeader() {
    models.remove(feedHeaderTitleViewModel);
  }

  /**
   * Puts the prayer-time card at index 0 only when the prayer-time switch is on, and only in
   * ALL_FEED.
   */
  public void showTimePrayer() {
    if(feedType != ALL_FEED){
      return;
    }
    if (TimePrayerUtils.INSTANCE.getSwitchTimePrayer()) {
      models.add(0, feedTimePrayerViewModel);
      notifyItemInserted(0);
    }
  }

  /**
   * Removes the card only once the switch is off. removeModel reports the removal at the card's
   * index, and reports nothing when the card is not shown.
   */
  public void removeTimePrayer() {
    if (!TimePrayerUtils.INSTANCE.getSwitchTimePrayer() && feedTimePrayerViewModel != null) {
      removeModel(feedTimePrayerViewModel);
    }
  }


  /**
   * Refreshes the card's own data, then rebinds it; this does nothing if the card was never
   * created.
   */
  public void updateTimePrayerModel() {
    if (feedTimePrayerViewModel != null) {
      feedTimePrayerViewModel.update();
      notifyModelChanged(feedTimePrayerViewModel);
    }
  }

  /**
   * The triggering card is left out of the snapshot, so only the other cards with the same shop
   * are changed.
   */
  @Override
  public void didPushBookMarkButtonAtIndex(FeedPhotoViewModel viewModel) {
    tmpReviewViewModels = new ArrayList<>(reviewViewModels);
    tmpPhotoViewModels = new ArrayList<>(photoViewModels);
    tmpPhotoViewModels.remove(viewModel);

    Shop shop = viewModel.getPhoto().shop;
    bookmarkAllShops(shop);
  }

  @Override
  public void didPushUnBookMarkButtonAtIndex(FeedPhotoViewModel viewModel) {
    tmpReviewViewModels = new ArrayList<>(reviewViewModels);
    tmpPhotoViewModels = new ArrayList<>(photoViewModels);
    tmpPhotoViewModels.remove(viewModel);

    Shop shop = viewModel.getPhoto().shop;
    unBookmarkAllShops(shop);
  }

  /**
   * The triggering card's user state decides the direction: true copies "following" to every other
   * card with that user id, false clears it.
   */
  @Override
  public void didPushFollowUserButtonAtIndex(FeedPhotoViewModel viewModel) {
    tmpReviewViewModels = new ArrayList<>(reviewViewModels);
    tmpPhotoViewModels = new ArrayList<>(photoViewModels);
    tmpPhotoViewModels.remove(viewModel);

    User user = viewModel.getPhoto().user;
    if (user.getIsFollowing()) {
      followAllUsers(user);
    } else {
      unFollowAllUsers(user);
    }
  }

  /**
   * Dropping the card from photoViewModels as well keeps later propagation from reaching a removed
   * card.
   */
  @Override
  public void successDeletePhotoAtIndex(FeedPhotoViewModel viewModel) {
    Timber.d("Success deleting photo");

    removeModel(viewModel);
    photoViewModels.remove(viewModel);
  }

  @Override
  public void successEditPhotoAtIndex(FeedPhotoViewModel viewModel, Photo photo, int currentRotationAngle) {
    Timber.d("Success editing photo");
    Photo localPhoto = viewModel.getPhoto();
    localPhoto.photoType = photo.photoType;
    localPhoto.caption = photo.caption;
    localPhoto.rotationAngle = currentRotationAngle;
    notifyModelChanged(viewModel);
  }

  /**
   * Review-card version of the bookmark flow; snapshots are taken in the reverse order, which does
   * not change the result.
   */
  @Override
  public void didPushBookMarkButtonAtIndex(FeedReviewViewModel viewModel) {
    tmpPhotoViewModels = new ArrayList<>(photoViewModels);
    tmpReviewViewModels = new ArrayList<>(reviewViewModels);
    tmpReviewViewModels.remove(viewModel);

    Shop shop = viewModel.getReview().shop;
    bookmarkAllShops(shop);
  }

  @Override
  public void didPushUnBookMarkButtonAtIndex(FeedReviewViewModel viewModel) {
    tmpPhotoViewModels = new ArrayList<>(photoViewModels);
    tmpReviewViewModels = new ArrayList<>(reviewViewModels);
    tmpReviewViewModels.remove(viewModel);

    Shop shop = viewModel.getReview().shop;
    unBookmarkAllShops(shop);
  }

  /**
   * Same follow logic as for photo cards, with the review's user as the source.
   */
  @Override
  public void didPushFollowUserButtonAtIndex(FeedReviewViewModel viewModel) {
    tmpPhotoViewModels = new ArrayList<>(photoViewModels);
    tmpReviewViewModels = new ArrayList<>(reviewViewModels);
    tmpReviewViewModels.remove(viewModel);

    User user = viewModel.getReview().user;
    if (user.getIsFollowing()) {
      followAllUsers(user);
    } else {
      unFollowAllUsers(user);
    }
  }

  /**
   * Removes the card from the adapter and from the tracking list.
   */
  @Override
  public void successDeleteReviewAtIndex(FeedReviewViewModel viewModel) {
    Timber.d("Success deleting review");

    removeModel(viewModel);
    reviewViewModels.remove(viewModel);
  }

  @Override
  public void successEditReviewAtIndex(FeedReviewViewModel viewModel, String text) {
    viewModel.getReview().text = text;
    notifyModelChanged(viewModel);
  }

  /**
   * Matches on shop id and flips the bookmark on each card's own Shop object. Cards with no shop
   * are skipped, and only changed cards are rebound.
   */
  private void bookmarkAllShops(Shop shop) {
    for (FeedReviewViewModel viewModel : tmpReviewViewModels) {
      Review review = viewModel.getReview();
      if (review.shop != null && review.shop.getId() == shop.getId()) {
        review.shop.setBookmarked(true);
        notifyModelChanged(viewModel);
      }
    }

    for (FeedPhotoViewModel viewModel : tmpPhotoViewModels) {
      Photo photo = viewModel.getPhoto();
      if (photo.shop != null && photo.shop.getId() == shop.getId()) {
        photo.shop.setBookmarked(true);
        notifyModelChanged(viewModel);
      }
    }
  }

  /**
   * Mirror of bookmarkAllShops that sets the bookmark to false.
   */
  private void unBookmarkAllShops(Shop shop) {
    for (FeedReviewViewModel viewModel : tmpReviewViewModels) {
      Review review = viewModel.getReview();
      if (review.shop != null && review.shop.getId() == shop.getId()) {
        review.shop.setBookmarked(false);
        notifyModelChanged(viewModel);
      }
    }

    for (FeedPhotoViewModel viewModel : tmpPhotoViewModels) {
      Photo photo = viewModel.getPhoto();
      if (photo.shop != null && photo.shop.getId() == shop.getId()) {
        photo.shop.setBookmarked(false);
        notifyModelChanged(viewModel);
      }
    }
  }

  /**
   * Sets following on every other card by the same user id. The analytics event is logged once per
   * action, tagged "Feed".
   */
  private void followAllUsers(User user) {
    for (FeedReviewViewModel viewModel : tmpReviewViewModels) {
      Review review = viewModel.getReview();
      if (review.user != null && review.user.getId() == user.getId()) {
        review.user.setIsFollowing(true);
        notifyModelChanged(viewModel);
      }
    }

    for (FeedPhotoViewModel viewModel : tmpPhotoViewModels) {
      Photo photo = viewModel.getPhoto();
      if (photo.user != null && photo.user.getId() == user.getId()) {
        photo.user.setIsFollowing(true);
        notifyModelChanged(viewModel);
      }
    }

    AnalyticsUtils.logUserFollowed(user, "Feed");
  }

  /**
   * Mirror of followAllUsers, logging an unfollow event instead.
   */
  private void unFollowAllUsers(User user) {
    for (FeedReviewViewModel viewModel : tmpReviewViewModels) {
      Review review = viewModel.getReview();
      if (review.user != null && review.user.getId() == user.getId()) {
        review.user.setIsFollowing(false);
        notifyModelChanged(viewModel);
      }
    }

    for (FeedPhotoViewModel viewModel : tmpPhotoViewModels) {
      Photo photo = viewModel.getPhoto();
      if (photo.user != null && photo.user.getId() == user.getId()) {
        photo.user.setIsFollowing(false);
        notifyModelChanged(viewModel);
      }
    }

    AnalyticsUtils.logUserUnfollowed(user, "Feed");
  }

  /**
   * Adds the photo to each review whose id equals the given id, rebuilds that review's photo URLs
   * and rebinds its card.
   */
  public void insertPhoto(Photo photo, int id) {
    for (FeedReviewViewModel viewModel : reviewViewModels) {
      Review review = viewModel.getReview();
      if (review.id == id) {
        review.photos.add(photo);
        review.updatePhotoUrls(review.photos);
        notifyModelChanged(viewModel);
      }
    }
  }

  /**
   * For each review, removes at most one photo with a matching id; afterwards the photo card
   * showing that photo is removed from the adapter.
   */
  public void removeAllPhoto(Photo photo) {
    for (FeedReviewViewModel viewModel : reviewViewModels) {
      Review review = viewModel.getReview();
      if (review.photos != null && review.photos.size() != 0) {
        for (Photo p : review.photos) {
          if (photo.id == p.id) {
            review.photos.remove(p);
            review.updatePhotoUrls(review.photos);
            notifyModelChanged(viewModel);
            // the list was modified, so iteration must stop here
            break;
          }
        }
      }
    }

    // Photo cards with a null photo are skipped; matching cards are removed from the adapter view.
    for (FeedPhotoViewModel viewModel : photoViewModels) {
      Photo p = viewModel.getPhoto();
      if (p != null && photo.id == p.id) {
        removeModel(viewModel);
      }
    }
  }

}
