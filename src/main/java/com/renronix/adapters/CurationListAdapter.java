/*
 * Epoxy adapter that mixes several row kinds in one list: curation items, shops, tours, tour
 * reviews, reservations, bookings, concierges and section titles. Each add method appends a model
 * and records it in a list for its kind, so the matching remove method clears only that kind and
 * leaves the other rows and the filter header in place. The Activity constructor looks up the
 * selected country's name for curation rows and puts a filter model at the top; the Context
 * constructor casts to Activity and adds nothing.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.content.Context;

import com.airbnb.epoxy.EpoxyAdapter;
import com.renronix.models.Booking;
import com.renronix.models.Concierge;
import com.renronix.models.Shop;
import com.renronix.models.Tour;
import com.renronix.models.TourReview;
import com.renronix.utils.LocationUtils;
import com.renronix.utils.UserSettings;
import com.renronix.viewmodels.BookHeaderTitleViewModel;
import com.renronix.viewmodels.BookingResultViewModel;
import com.renronix.viewmodels.CurationItemViewModel;
import com.renronix.viewmodels.CurationListFilterViewModel;
import com.renronix.viewmodels.ListConciergeViewModel;
import com.renronix.viewmodels.ReservationViewModel;
import com.renronix.viewmodels.SpinnerViewModel;
import com.renronix.viewmodels.TourReviewViewModel;
import com.renronix.viewmodels.TourViewModel;

import java.util.ArrayList;

public class CurationListAdapter extends EpoxyAdapter {

    private Activity mActivity;

    private ArrayList<CurationItemViewModel> curationItemViewModels = new ArrayList<>();
    private CurationListFilterViewModel curationListFilterViewModel;
    private SpinnerViewModel spinnerViewModel;
    /**
     * Holds the most recently added curation or shop model; each new add overwrites it.
     */
    private CurationItemViewModel curationItemViewModel;
    private ArrayList<TourViewModel> tourItemViewModels = new ArrayList<>();
    private ArrayList<TourReviewViewModel> tourReviewItemViewModels = new ArrayList<>();
    private ArrayList<BookingResultViewModel> bookingResultItemViewModels = new ArrayList<>();
    private ArrayList<ReservationViewModel> reservationItemViewModel = new ArrayList<>();
    private ArrayList<ListConciergeViewModel> conciergeItemViewModels = new ArrayList<>();
    /**
     * Resolved once from the country code saved in UserSettings when the Activity constructor
     * runs, and passed to every row built by addCurationItem.
     */
    private String countryName;


    public CurationListAdapter(Activity activity) {
        super();
        mActivity = activity;

        countryName = LocationUtils.getCountryNameByCode(this.mActivity, UserSettings.getSelectedCountryCode());
        curationListFilterViewModel = new CurationListFilterViewModel();
        // The filter model goes in before any item, so it stays first until removeFilterViewModel
        // takes it out.
        addModel(curationListFilterViewModel);
    }

    /**
     * Skips both the country lookup and the filter model; the context must be an Activity or the
     * cast throws.
     */
    public CurationListAdapter(Context context) {
        mActivity = (Activity) context;
    }


    public void addSpinnerViewModel() {
        // A new spinner is built on every call, and hideSpinnerViewModel removes only the one
        // built most recently.
        spinnerViewModel = new SpinnerViewModel();
        addModel(spinnerViewModel);
    }

    public void hideSpinnerViewModel() {
        removeModel(spinnerViewModel);
    }

    public void removeAllCurationItems() {

        // Only models recorded by the add methods are removed, then the record is cleared so they
        // are not removed twice.
        for (CurationItemViewModel itemViewModel : curationItemViewModels) {
            removeModel(itemViewModel);
        }
        curationItemViewModels.clear();
    }

    public void removeAllTourItems() {

        for (TourViewModel itemViewModel : tourItemViewModels) {
            removeModel(itemViewModel);
        }
        tourItemViewModels.clear();
    }

    public void removeAllReviewItems() {

        for (TourReviewViewModel itemViewModel : tourReviewItemViewModels) {
            removeModel(itemViewModel);
        }
        tourReviewItemViewModels.clear();
    }

    public void removeFilterViewModel() {

        removeModel(curationListFilterViewModel);
    }

    /**
     * Takes any object along with the country name; addShopItem builds the same model type from a
     * Shop and true, and both land in the same list.
     */
    public void addCurationItem(Object curationObject) {

        curationItemViewModel = new CurationItemViewModel(mActivity, curationObject, countryName);
        addModel(curationItemViewModel);
        curationItemViewModels.add(curationItemViewModel);
    }

    public void addShopItem(Shop shop) {

        curationItemViewModel = new CurationItemViewModel(mActivity, shop, true);
        addModel(curationItemViewModel);
        curationItemViewModels.add(curationItemViewModel);
    }

    public void addTourItem(Tour tour) {

        TourViewModel tourViewModel = new TourViewModel(mActivity, tour);
        addModel(tourViewModel);
        tourItemViewModels.add(tourViewModel);
    }

    public void addReview(TourReview review) {

        TourReviewViewModel tourReviewViewModel = new TourReviewViewModel(mActivity, review);
        addModel(tourReviewViewModel);
        tourReviewItemViewModels.add(tourReviewViewModel);
    }

    public void addReservation(Shop shop) {

        ReservationViewModel reservationViewModel = new ReservationViewModel(mActivity, shop);
        addModel(reservationViewModel);
        // Reservations are tracked in their own list so removeAllReservations can take them out
        // without touching other rows.
        reservationItemViewModel.add(reservationViewModel);
    }

    public void removeAllReservations() {

        for (ReservationViewModel itemViewModel : reservationItemViewModel) {
            removeModel(itemViewModel);
        }
        reservationItemViewModel.clear();
    }

    public void addBook(Booking booking) {

        BookingResultViewModel bookingResultViewModel = new BookingResultViewModel(mActivity, booking);
        addModel(bookingResultViewModel);
        bookingResultItemViewModels.add(bookingResultViewModel);
    }

    public void removeAllBookItems() {

        for (BookingResultViewModel itemViewModel : bookingResultItemViewModels) {
            removeModel(itemViewModel);
        }
        bookingResultItemViewModels.clear();
    }

    /**
     * Counts booking rows added since removeAllBookItems last ran, not every row in the adapter.
     */
    public int checkBookItemsTotal() {
        return bookingResultItemViewModels.size();
    }

    public void addTitle(String section) {
        // Title models are not tracked, so only removeAllModel takes them out.
        addModel(new BookHeaderTitleViewModel(section));
    }

    public void addConcierge(Concierge concierge) {

        ListConciergeViewModel lcvm = new ListConciergeViewModel(mActivity, concierge);
        addModel(lcvm);
        conciergeItemViewModels.add(lcvm);
    }

    public void removeConcierge() {
        for (ListConciergeViewModel itemViewModel : conciergeItemViewModels) {
            removeModel(itemViewModel);
        }
        conciergeItemViewModels.clear();
    }

    public void removeAllModel() {
        // Clears every model from the adapter, but the per-kind lists keep their entries.
        removeAllModels();
    }


}
