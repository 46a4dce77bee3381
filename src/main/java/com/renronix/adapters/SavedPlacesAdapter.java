/*
 * Shows saved places as Epoxy models, with one shared empty-state model as the fallback when the
 * list is empty. Adding places removes that placeholder. Deleting a place through the model's
 * listener removes the model, then calls updateView to restore the placeholder when nothing
 * remains. showNoDataView clears all models and leaves the placeholder alone.
 */
package com.renronix.adapters;

import android.content.Context;
import android.view.View;

import com.airbnb.epoxy.EpoxyAdapter;
import com.renronix.R;
import com.renronix.models.Place;
import com.renronix.screens.search.SearchActivity;
import com.renronix.utils.SearchType;
import com.renronix.viewmodels.EmptyDataViewModel;
import com.renronix.viewmodels.SavedPlaceViewModel;

import java.util.List;

public class SavedPlacesAdapter extends EpoxyAdapter implements SavedPlaceViewModel.Listener {
    private Context mContext;
    private String mType;
    private EmptyDataViewModel noDataView;

    public SavedPlacesAdapter(Context context, String type) {
        mContext = context;
        mType = type;

        // The empty-state button opens search for shops when the type is "Restaurant" and for
        // mosques when it is "Mosque". Any other type falls through, and the tap does nothing.
        View.OnClickListener onClickListener = v -> {
            if (mType.equals("Restaurant")) {
                SearchActivity.Companion.openActivity(mContext, SearchType.SHOP.type);
            } else if (mType.equals("Mosque")) {
                SearchActivity.Companion.openActivity(mContext, SearchType.MOSQUE.type);
            }
        };

        // For Hotel and Supermarket, a null listener is passed to the empty-state model.
        if (mType.equals("Hotel") || mType.equals("Supermarket")) {
            // no listener for hotel and supermarket
            onClickListener = null;
        }

        noDataView = new EmptyDataViewModel(
                "You don't have any offline places right now.",
                R.drawable.empty_save_offline,
                "Find place to save",
                onClickListener);
    }

    public void addPlaces(Context context, List<Place> places) {
        // The placeholder is removed first so it never sits alongside real places. addPlace below
        // removes it too.
        removeModel(noDataView);

        for (Place place : places) {
            SavedPlaceViewModel model = new SavedPlaceViewModel(context, place);
            model.setListener(this);
            addModel(model);
        }
    }

    public void addPlace(Context context, Place place) {
        removeModel(noDataView);
        SavedPlaceViewModel model = new SavedPlaceViewModel(context, place);
        model.setListener(this);
        addModel(model);
    }

    public void showNoDataView() {
        removeAllModels();
        addModel(noDataView);
    }

    /**
     * Adds the placeholder only when no models remain; nothing is added while places exist.
     */
    public void updateView() {
        if (models.isEmpty()) {
            addModel(noDataView);
        }
    }

    @Override
    public void onDeleted(SavedPlaceViewModel viewModel) {
        removeModel(viewModel);
        updateView();
    }

    public void clearAll() {
        removeAllModels();
    }

    /**
     * Counts every model, including the placeholder when it is shown, so an empty list reports 1
     * after updateView.
     */
    public int getModelsCount() {
        return models.size();
    }
}
