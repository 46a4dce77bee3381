/*
 * Builds a fixed Epoxy list of three models: a feed-style prayer time card, a detailed prayer time
 * view and a settings view. Location, calculation method and madhab changes are routed to the
 * right model. Each change to time data then calls notifyModelChanged so the list rebinds only
 * that model. The three settings text updates (method name, madhab name, place) make no notify
 * call. The settings model is given this adapter.
 */
package com.renronix.adapters;

import android.app.Activity;

import com.airbnb.epoxy.EpoxyAdapter;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.google.android.libraries.places.compat.Place;
import com.renronix.viewmodels.DetailsPrayerSettingsViewModel;
import com.renronix.viewmodels.DetailsPrayerTimeViewModel;
import com.renronix.viewmodels.FeedTimePrayerViewModel;

public class TimePrayerAdapter extends EpoxyAdapter {

    private DetailsPrayerTimeViewModel detailsPrayerTimeViewModel;
    private FeedTimePrayerViewModel feedTimePrayerViewModel;
    private DetailsPrayerSettingsViewModel detailsPrayerSettingsViewModel;

    public TimePrayerAdapter(Activity activity) {

        feedTimePrayerViewModel = new FeedTimePrayerViewModel(activity, false);
        addModel(feedTimePrayerViewModel);

        detailsPrayerTimeViewModel = new DetailsPrayerTimeViewModel(activity);
        addModel(detailsPrayerTimeViewModel);

        // Added last, so it sits below the two time models in the list.
        detailsPrayerSettingsViewModel = new DetailsPrayerSettingsViewModel(activity, this);
        addModel(detailsPrayerSettingsViewModel);

    }

    /**
     * Wraps the raw latitude and longitude in Coordinates, e.g. (21.42, 39.83), and changes only
     * the detailed model; the feed card has its own update method.
     */
    public void updateLocationTimePrayer(double lat, double lon){
        Coordinates coordinates =new Coordinates(lat, lon);
        detailsPrayerTimeViewModel.updateLocation(coordinates);
        notifyModelChanged(detailsPrayerTimeViewModel);
    }

    public void updateFeedTimePrayerLocation(double lat, double lon){
        Coordinates coordinates =new Coordinates(lat, lon);
        feedTimePrayerViewModel.updateFeedTimePrayerLocation(coordinates);
        notifyModelChanged(feedTimePrayerViewModel);
    }

    public void updateMethod(CalculationParameters params) {
        detailsPrayerTimeViewModel.updateMethod(params);
        notifyModelChanged(detailsPrayerTimeViewModel);
    }

    public void updateFeedTimePrayerMethod(CalculationParameters params) {
        feedTimePrayerViewModel.updateFeedTimePrayerMethod(params);
        notifyModelChanged(feedTimePrayerViewModel);
    }

    public void updateMadhab(Madhab madhab){
        detailsPrayerTimeViewModel.updateMadhab(madhab);
        notifyModelChanged(detailsPrayerTimeViewModel);
    }

    public void updateFeedTimePrayerMadhab(Madhab madhab){
        feedTimePrayerViewModel.updateFeedTimePrayerMadhab(madhab);
        notifyModelChanged(feedTimePrayerViewModel);
    }



    /**
     * Changes only the settings model's label; unlike the calculation updates, no rebind follows
     * here.
     */
    public void updateMethodName(String newMethodName) {
        detailsPrayerSettingsViewModel.updateMethod(newMethodName);
    }

    public void updateMadhabName(String text) {
        detailsPrayerSettingsViewModel.updateMadhab(text);
    }

    public void updatePlaceData(Place place) {
        detailsPrayerSettingsViewModel.updateLocation(place);
    }

    /**
     * Recomputes the feed card and rebinds it, leaving the detailed model unchanged.
     */
    public void updateTimePrayerModel(){
        if (feedTimePrayerViewModel!=null){
            feedTimePrayerViewModel.update();
            notifyModelChanged(feedTimePrayerViewModel);
        }

    }
}
