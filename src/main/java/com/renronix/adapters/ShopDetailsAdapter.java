/*
 * Builds the scrollable shop details screen as an Epoxy model list for one shop. The constructor
 * lays out a fixed skeleton of section header rows, most of them hidden at first, plus info rows
 * and two ad rows. The add methods, called later as data arrives, insert content models next to
 * those headers and reveal them, so the headers act as position anchors. Several sections keep
 * their inserted models in lists so that a later call can remove them before adding fresh ones.
 * Halal tips share state with the clickedViewMore toggle, which the tip rows call back through
 * HalalTipsViewListener to expand or collapse the hidden tips.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.epoxy.EpoxyAdapter;
import com.renronix.Constants;
import com.renronix.R;
import com.renronix.listeners.HalalTipsViewListener;
import com.renronix.models.Ads;
import com.renronix.models.Bento;
import com.renronix.models.Coupon;
import com.renronix.models.HalalTip;
import com.renronix.models.Highlights;
import com.renronix.models.HighlightsType;
import com.renronix.models.Photo;
import com.renronix.models.Review;
import com.renronix.models.Shop;
import com.renronix.models.Tour;
import com.renronix.utils.StringUtils;
import com.renronix.viewmodels.AddressViewModel;
import com.renronix.viewmodels.AdsViewModel;
import com.renronix.viewmodels.ButtonViewModel;
import com.renronix.viewmodels.CarouselViewModel;
import com.renronix.viewmodels.ClaimViewModel;
import com.renronix.viewmodels.CoordinateViewModel;
import com.renronix.viewmodels.EmptyShopReviewViewModel;
import com.renronix.viewmodels.ExtraInfoViewModel;
import com.renronix.viewmodels.HalalStoryViewModel;
import com.renronix.viewmodels.HalalTipViewModel;
import com.renronix.viewmodels.HeaderTitleViewModel;
import com.renronix.viewmodels.HighlightsViewModel;
import com.renronix.viewmodels.PhoneNumberViewModel;
import com.renronix.viewmodels.RelatedTourViewModel;
import com.renronix.viewmodels.ReserveButtonViewModel;
import com.renronix.viewmodels.ShopCouponViewModel;
import com.renronix.viewmodels.ShopDetailsBottomViewModel;
import com.renronix.viewmodels.ShopReviewViewModel;
import com.renronix.viewmodels.SimilarShopViewModel;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.ArrayList;

public class ShopDetailsAdapter extends EpoxyAdapter implements HalalTipsViewListener {

    private Activity mActivity;
    private Shop mShop;

    /**
     * Header rows double as anchors: content is inserted before or after them, so each must
     * already be in the model list when its section's add method runs. couponSectionTitle stays
     * null until addCoupons gets a non-empty list.
     */
    private HeaderTitleViewModel couponSectionTitle;
    private HeaderTitleViewModel infoSectionTitle;
    private HeaderTitleViewModel halalTipsSectionTitle;
    private HeaderTitleViewModel bentosSectionTitle;
    private ButtonViewModel bentosButton;
    private HeaderTitleViewModel photosSectionTitle;
    private HeaderTitleViewModel menusSectionTitle;
    private HeaderTitleViewModel reviewsSectionTitle;
    private HeaderTitleViewModel similarRestaurantsSectionTitle;

    private HighlightsViewModel highlightsViewModel;
    private HighlightsViewModel unverifiedViewModel;
    private RelatedTourViewModel relatedTourViewModel;
    private CarouselViewModel shopPhotosViewModel;
    private CarouselViewModel menuPhotosViewModel;
    private ClaimViewModel claimViewModel;
    private ExtraInfoViewModel halalStatus;
    private EmptyShopReviewViewModel emptyShopReviewViewModel;
    /**
     * Model for index 0 of the latest tip list. Each tip is inserted directly under the header, so
     * this one sits lowest in the section. It carries the view-more button and is the anchor for
     * the related tour row.
     */
    private HalalTipViewModel lastHTViewModel;
    /**
     * Models currently in the list for each section, kept so the next call can remove exactly
     * these before adding replacements.
     */
    private ArrayList<ShopCouponViewModel> mCouponsView = new ArrayList<>();
    private ArrayList<HalalTipViewModel> mHalalTipsView = new ArrayList<>();
    /**
     * Subset of mHalalTipsView that stays hidden until view more is clicked.
     */
    private ArrayList<HalalTipViewModel> mHiddenHalalTipsView = new ArrayList<>();
    private ArrayList<ShopReviewViewModel> mReviewsView = new ArrayList<>();
    private ArrayList<SimilarShopViewModel> mShopsView = new ArrayList<>();
    /**
     * True when the next view-more click should expand. It flips on every click and is reset to
     * true when a new tip list of more than three arrives.
     */
    private boolean clickedViewMore = true;
    private ShopDetailsBottomViewModel detailsBottomViewModel;

    /**
     * Models are appended in display order, so this sequence sets the page layout: highlights, the
     * info section, the bottom row, an ad, the section headers (only Reviews visible), then a last
     * ad. addHalalData runs last because it anchors on detailsBottomViewModel.
     */
    public ShopDetailsAdapter(Activity activity, Shop shop, Bundle savedInstanceState) {
        this.infoSectionTitle = new HeaderTitleViewModel("Info", false, true);
        this.halalTipsSectionTitle = new HeaderTitleViewModel("Halal Tips", false, true);
        this.bentosSectionTitle = new HeaderTitleViewModel("Bentos", false, false);
        this.bentosButton = new ButtonViewModel("Order Bento now", view -> clickBentosButton());
        this.photosSectionTitle = new HeaderTitleViewModel("Photos", false, true);
        this.menusSectionTitle = new HeaderTitleViewModel("Menu", true, true);
        this.reviewsSectionTitle = new HeaderTitleViewModel("Reviews", true, true);
        this.similarRestaurantsSectionTitle = new HeaderTitleViewModel("Similar Restaurants", true, true);

        this.mShop = shop;
        this.mActivity = activity;

        addHighlights();

        String address = mShop.getCoordinate().getDisplayString();
        String backUpAdress = mShop.getFormattedAddress();
        Double latitude = mShop.getCoordinate().getLatitude();
        Double longitude = mShop.getCoordinate().getLongitude();
        String phone = mShop.getPhone();
        String genres = mShop.getGenres();

        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        AddressViewModel addressViewModel = new AddressViewModel(activity, savedInstanceState, mShop, backUpAdress, location);
        CoordinateViewModel coordinateViewModel = new CoordinateViewModel(address, location);


        detailsBottomViewModel = new ShopDetailsBottomViewModel(mActivity, mShop);

        // Genres and phone rows appear only when their strings pass StringUtils.isValid. The
        // address row is always added, and the coordinate row only with a valid display string.
        addModel(infoSectionTitle);
        if (StringUtils.isValid(genres)) {
            addModel(new ExtraInfoViewModel("Genres", genres));
        }
        if (StringUtils.isValid(phone)) {
            addModel(new PhoneNumberViewModel(mActivity, mShop, "Phone", phone));
        }
        addModel(addressViewModel);
        if (StringUtils.isValid(address)) {
            addModel(coordinateViewModel);
        }

        addModel(detailsBottomViewModel);

        Ads popularGreenBannerAds = new Ads("shop_details", Ads.Package.POPULAR);
        addModel(new AdsViewModel(mActivity, popularGreenBannerAds, AdsViewModel.Size.SMALL, true, false));


        // Each later section starts hidden and is shown by its add method once it receives
        // non-empty data.
        addModel(halalTipsSectionTitle);
        showModel(halalTipsSectionTitle, false);

        addModel(bentosSectionTitle);
        showModel(bentosSectionTitle, false);

        addModel(bentosButton);
        showModel(bentosButton, false);

        addModel(photosSectionTitle);
        showModel(photosSectionTitle, false);

        addModel(menusSectionTitle);
        showModel(menusSectionTitle, false);

        addModel(reviewsSectionTitle);
        addModel(similarRestaurantsSectionTitle);
        showModel(similarRestaurantsSectionTitle, false);

        Ads basicGreenBannerAds = new Ads("shop_details", Ads.Package.BASIC);
        addModel(new AdsViewModel(mActivity, basicGreenBannerAds, AdsViewModel.Size.SMALL, true, false));

        addHalalData();
    }

    /**
     * Updates rows that depend on mutable shop data. halalStatus is set by addHalalData in the
     * constructor, so it is non-null here. Scrolling only happens when a RecyclerView is passed.
     */
    public void refreshData(Shop shop, RecyclerView recyclerView) {
        mShop = shop;
        detailsBottomViewModel.updateShop(mShop);
        notifyModelChanged(detailsBottomViewModel);

        halalStatus.updateHalalStatus(mShop);
        notifyModelChanged(halalStatus);

        if (mShop.getReservationEnabled()) {
            ReserveButtonViewModel reserveButtonViewModel = new ReserveButtonViewModel(mActivity, mShop);
            // Lands just above the Info header, below any coupon rows already inserted there.
            insertModelBefore(reserveButtonViewModel, infoSectionTitle);
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(getModelPosition(reserveButtonViewModel));
            }
        }

        if (mShop.getHalalStory() != null) {
            // Goes directly below the bottom row.
            insertModelAfter(new HalalStoryViewModel(mActivity, mShop), detailsBottomViewModel);
        }
    }

    /**
     * Maps the shop's halal status to a label. A missing info object or status gives "-", and an
     * unlisted status gives "Others". The row is clickable and opens a dialog that renders the
     * HTML from R.string.halal_info_text in a WebView.
     */
    private void addHalalData() {
        String value;
        Shop.HalalInfo halalInfo = mShop.getHalalInfo();
        if (halalInfo != null && halalInfo.getStatus() != null) {
            switch (halalInfo.getStatus()) {
                case HALAL_CERTIFIED:
                    value = "Halal Certified";
                    break;
                case HALAL:
                    value = "Halal";
                    break;
                case HALAL_FRIENDLY:
                    value = "Halal Friendly";
                    break;
                case VEGETARIAN:
                    value = "Vegetarian";
                    break;
                case VEGAN:
                    value = "Vegan";
                    break;
                case VEGAN_FRIENDLY:
                    value = "Vegan Friendly";
                    break;
                default:
                    value = "Others";
            }
        } else {
            value = "-";
        }
        halalStatus = new ExtraInfoViewModel("Halal status", value, view -> {
            String about = mActivity.getString(R.string.halal_info_text);
            WebView wv = new WebView(mActivity);
            wv.loadDataWithBaseURL(null, about, "text/html", "utf-8", null);

            new AlertDialog.Builder(mActivity)
                    .setTitle("Halal Info")
                    .setView(wv)
                    .setPositiveButton("Close", null)
                    .show();
        });
        // Inserted before the bottom row, so it becomes the last info row after address and
        // coordinate.
        insertModelBefore(halalStatus, detailsBottomViewModel);
    }

    public int getCouponTitlePosition() {
        return getModelPosition(couponSectionTitle);
    }

    /**
     * Runs only once: if coupon rows already exist the call is ignored. Each coupon is inserted
     * before the Info header, so coupons keep list order. With a non-empty list, a Coupons header
     * goes in first and the Info header gains a top separator line.
     */
    public void addCoupons(ArrayList<Coupon> coupons) {
        if (mCouponsView.size() == 0) {
            if (coupons.size() != 0) {
                couponSectionTitle = new HeaderTitleViewModel("Coupons", false, true);
                insertModelBefore(couponSectionTitle, infoSectionTitle);
                infoSectionTitle.updateTopLineSeparator(true);
                notifyModelChanged(infoSectionTitle);
            }
            for (Coupon coupon : coupons) {
                ShopCouponViewModel couponViewModel = new ShopCouponViewModel(mActivity, coupon);
                insertModelBefore(couponViewModel, infoSectionTitle);
                mCouponsView.add(couponViewModel);
            }
        }
    }

    /**
     * Replaces any previous tips. Each tip is inserted right under the header, so the screen shows
     * the list in reverse and index 0 ends at the bottom. From the fourth tip on (i > 2), the tip
     * at i - 2 is hidden. Example with five tips: i = 3 hides index 1 and i = 4 hides index 2, so
     * the screen shows 4, 3, 0.
     */
    public void addHalalTips(ArrayList<HalalTip> halalTips, boolean hasMoreHalalTips) {
        removeHalalTips();

        showModel(halalTipsSectionTitle, true);
        for (int i = 0; i < halalTips.size(); i++) {
            HalalTip tip = halalTips.get(i);
            HalalTipViewModel tipViewModel = new HalalTipViewModel(mActivity, mShop, tip.formattedText, hasMoreHalalTips, this);
            insertModelAfter(tipViewModel, halalTipsSectionTitle);
            mHalalTipsView.add(tipViewModel);
            if (halalTips.size() > 2 && i > 2) {
                HalalTipViewModel hiddenTipViewModel = mHalalTipsView.get(i - 2);
                showModel(hiddenTipViewModel, false);
                mHiddenHalalTipsView.add(hiddenTipViewModel);
            }

            // True only on the final loop pass, since the view list was cleared and grows by one
            // each pass. The top space goes on the last entry, which is top on screen. The button
            // goes on index 0, which is bottom on screen, with view more only when there are more
            // than three tips.
            if (halalTips.size() == mHalalTipsView.size() && mHalalTipsView.size() != 0) {
                mHalalTipsView.get(mHalalTipsView.size() - 1).showTopSpace();
                lastHTViewModel = mHalalTipsView.get(0);
                lastHTViewModel.setShowButton();
                if (halalTips.size() > 3) {
                    lastHTViewModel.showViewMore();
                    clickedViewMore = true;
                } else {
                    lastHTViewModel.hideViewMore();
                }

            }
        }
    }

    /**
     * Both toggles notify lastHTViewModel so that its button redraws in the new expanded or
     * collapsed state.
     */
    private void showHiddenHalalTips() {
        for (HalalTipViewModel hiddenHalalTip : mHiddenHalalTipsView) {
            showModel(hiddenHalalTip, true);
        }
        lastHTViewModel.isExpended();
        notifyModelChanged(lastHTViewModel);
    }

    private void hideHiddenHalalTips() {

        for (HalalTipViewModel hiddenHalalTip : mHiddenHalalTipsView) {
            showModel(hiddenHalalTip, false);
        }
        lastHTViewModel.isCollapes();
        notifyModelChanged(lastHTViewModel);

    }

    /**
     * Takes out every tip model and forgets the hidden subset, so a fresh list starts clean.
     */
    private void removeHalalTips() {
        for (HalalTipViewModel halalTipViewModel : mHalalTipsView) {
            removeModel(halalTipViewModel);
        }

        mHalalTipsView.clear();
        mHiddenHalalTipsView.clear();
    }

    /**
     * Anchors on lastHTViewModel, so addHalalTips must already have run with a non-empty list. An
     * empty tour list adds nothing.
     */
    public void addRelatedTour(ArrayList<Tour> tourArrayList, int position) {
        if (!tourArrayList.isEmpty()) {
            relatedTourViewModel = new RelatedTourViewModel(mActivity, tourArrayList, position, String.valueOf(mShop.getId()), mShop.getName());
            insertModelAfter(relatedTourViewModel, lastHTViewModel);
        }
    }

    /**
     * Replaces the previous shop photo carousel, first detaching its item decoration. hasMore
     * compares the shop's total photo count, not the list size, with five: a count of 8 gives true
     * and 5 gives false. An empty list hides the Photos header.
     */
    public void addShopPhotos(ArrayList<Photo> photos) {
        if (shopPhotosViewModel != null) {
            shopPhotosViewModel.removeRecycleViewItemDecoration();
        }
        removeModel(shopPhotosViewModel);

        if (photos.size() != 0) {
            showModel(photosSectionTitle, true);
            boolean hasMore = mShop.getShopPhotoCount() > 5;
            shopPhotosViewModel = new CarouselViewModel(mActivity, mShop, photos, PhotoViewerActivity.ALL, hasMore);
            insertModelAfter(shopPhotosViewModel, photosSectionTitle);
        } else {
            showModel(photosSectionTitle, false);
        }
    }

    /**
     * Same flow as addShopPhotos, but for menu photos under the Menu header, using the menu photo
     * count.
     */
    public void addMenuPhotos(ArrayList<Photo> photos) {
        if (menuPhotosViewModel != null) {
            menuPhotosViewModel.removeRecycleViewItemDecoration();
        }
        removeModel(menuPhotosViewModel);

        if (photos.size() != 0) {
            showModel(menusSectionTitle, true);
            boolean hasMore = mShop.getShopMenuPhotoCount() > 5;
            menuPhotosViewModel = new CarouselViewModel(mActivity, mShop, photos, PhotoViewerActivity.MENU, hasMore);
            insertModelAfter(menuPhotosViewModel, menusSectionTitle);
        } else {
            showModel(menusSectionTitle, false);
        }
    }


    /**
     * Replaces previous reviews and any empty-state row. With fewer than five total reviews, a row
     * built with false goes right after the header first. The reviews then chain between the
     * header and that row, keeping list order. Example: a count of 3 with 3 reviews gives header,
     * r0, r1, r2, then that row. An empty list gets the row built with true.
     */
    public void addReviews(ArrayList<Review> reviews) {
        removeReviews();
        removeModel(emptyShopReviewViewModel);

        if (!reviews.isEmpty()) {

            if (mShop.getReviewCount() < 5) {
                emptyShopReviewViewModel = new EmptyShopReviewViewModel(mActivity, mShop, false);
                insertModelAfter(emptyShopReviewViewModel, reviewsSectionTitle);
            }
            for (int i = 0; i < reviews.size(); ++i) {
                Review review = reviews.get(i);
                review.shop = mShop;
                ShopReviewViewModel reviewViewModel = new ShopReviewViewModel(mActivity, review);
                if (mReviewsView.size() == 0) {
                    insertModelAfter(reviewViewModel, reviewsSectionTitle);
                } else {
                    // mReviewsView was cleared above, so its size equals i here and index i - 1 is
                    // the previous review.
                    insertModelAfter(reviewViewModel, mReviewsView.get(i - 1));
                }
                mReviewsView.add(reviewViewModel);

                // True only on the last pass. A view-all button shows when the count exceeds five;
                // a count of exactly five gets neither it nor the row added above.
                if (reviews.size() == mReviewsView.size() && !mReviewsView.isEmpty()) {
                    ShopReviewViewModel lastReviewViewModel = mReviewsView.get(mReviewsView.size() - 1);
                    if (mShop.getReviewCount() > 5) {
                        lastReviewViewModel.showViewAllButton();
                    }
                }
            }
        } else {
            emptyShopReviewViewModel = new EmptyShopReviewViewModel(mActivity, mShop, true);
            insertModelAfter(emptyShopReviewViewModel, reviewsSectionTitle);
        }
    }


    private void removeReviews() {
        for (ShopReviewViewModel shopReviewViewModel : mReviewsView) {
            removeModel(shopReviewViewModel);
        }
        mReviewsView.clear();
    }

    /**
     * Inserts a bento carousel right after the Bentos header and shows the header and the order
     * button. No reference to the carousel is kept.
     */
    public void addBentos(ArrayList<Bento> bentos, boolean hasMore) {
        if (bentos.size() != 0) {
            showModel(bentosSectionTitle, true);
            showModel(bentosButton, true);
            insertModelAfter(new CarouselViewModel(mActivity, bentos, mShop, hasMore), bentosSectionTitle);
        } else {
            showModel(bentosSectionTitle, false);
            showModel(bentosButton, false);
        }
    }

    /**
     * Opens the shop's bento page through ACTION_VIEW, with a URL built from BENTO_WEB_URL, the
     * shop slug and the public id.
     */
    private void clickBentosButton() {
        String url = Constants.BENTO_WEB_URL + "/restaurant/" + mShop.getSlug() + "/" + mShop.getPublicId();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        mActivity.startActivity(i);
    }

    /**
     * Replaces earlier similar shop rows. Each row is inserted right under the header, so screen
     * order is the reverse of the list: [A, B, C] shows C, B, A.
     */
    public void addSimilarsShop(ArrayList<Shop> shops, Location userLocation) {
        removeShops();
        if (!shops.isEmpty()) {
            showModel(similarRestaurantsSectionTitle, true);
            for (int i = 0; i < shops.size(); i++) {
                Shop shop = shops.get(i);
                SimilarShopViewModel similarShopViewModel = new SimilarShopViewModel(mActivity, shop, userLocation);
                insertModelAfter(similarShopViewModel, similarRestaurantsSectionTitle);
                mShopsView.add(similarShopViewModel);
            }
        } else {
            showModel(similarRestaurantsSectionTitle, false);
        }
    }

    private void removeShops() {
        for (SimilarShopViewModel similarShopViewModel : mShopsView) {
            removeModel(similarShopViewModel);
        }
        mShopsView.clear();
    }

    /**
     * Replaces any earlier claim row and appends the new one at the very end, below the last ad.
     */
    public void addClaim() {
        removeModel(claimViewModel);

        if (mActivity != null && mShop != null) {
            claimViewModel = new ClaimViewModel(mActivity, mShop);
            addModel(claimViewModel);
        }
    }

    /**
     * Runs first in the constructor, so addModel places these rows at the top. A verified shop
     * without highlights gets none. ALERT highlights are shown together with a WARNING row built
     * from the shop's highlight text when that text is valid.
     */
    private void addHighlights() {
        removeModel(highlightsViewModel);
        removeModel(unverifiedViewModel);

        if (mShop.getHighlights() == null && mShop.getVerified()) {
            return;
        }

        Highlights highlights = mShop.getHighlights();

        if (highlights != null && highlights.getType() == HighlightsType.ALERT) {
            highlightsViewModel = new HighlightsViewModel(mActivity, highlights, mShop);
            addModel(highlightsViewModel);

            if (StringUtils.isValid(mShop.getHighlightText())) {
                highlights = new Highlights(HighlightsType.WARNING, mShop.getHighlightText());
                HighlightsViewModel warningViewModel = new HighlightsViewModel(mActivity, highlights, mShop);
                addModel(warningViewModel);
            }
        } else if (!mShop.getVerified() && mShop.getCountry().equals("JP")) {
            // Highlights whose lowercased text contains "download apps " are skipped, here and in
            // the last branch.
            if (highlights != null && !highlights.getText().toLowerCase().contains("download apps ")) {
                // The shop's own highlight goes before the unverified notice
                highlightsViewModel = new HighlightsViewModel(mActivity, highlights, mShop);
                addModel(highlightsViewModel);
            }

            String text = "Restaurant information might be wrong as it is unverified.\n"
                    + "オーナーが未確認のため、掲載情報が正しくない可能性があります。";
            highlights = new Highlights(HighlightsType.UNOFFICIAL, text);
            unverifiedViewModel = new HighlightsViewModel(mActivity, highlights, mShop);
            addModel(unverifiedViewModel);
        } else if (highlights != null && !highlights.getText().toLowerCase().contains("download apps ")) {
            highlightsViewModel = new HighlightsViewModel(mActivity, highlights, mShop);
            addModel(highlightsViewModel);
        }
    }

    /**
     * Called by tip rows through HalalTipsViewListener; alternates between expanding and
     * collapsing the hidden tips.
     */
    @Override
    public void clickedViewMore() {
        if (clickedViewMore) {
            showHiddenHalalTips();
        } else {
            hideHiddenHalalTips();
        }
        clickedViewMore = !clickedViewMore;
    }
}
