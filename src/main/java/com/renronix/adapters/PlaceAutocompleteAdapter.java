/*
 * Suggestions flow from the filter: performFiltering runs on a worker thread and blocks in
 * getAutocomplete on a Places request, then publishResults on the main thread swaps in the new
 * list, refreshes the rows and tells the listener whether any came back. getCount, getItem and
 * getView all read mResultList instead of the superclass's own list, which stays empty.
 */
package com.renronix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.android.libraries.places.compat.Places;
import com.renronix.listeners.PlaceAutocompleteListener;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Place suggestions for the typed text, from the Places geo data client, as two-line rows: the
 * place name over its region. The listener hears after each query whether it found anything.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    /**
     * Replaced as a whole on each published result rather than edited, and read only on the main
     * thread by the adapter methods.
     */
    private ArrayList<AutocompletePrediction> mResultList = new ArrayList<>();
    private GeoDataClient mGeoDataClient;
    /**
     * Biases the predictions toward this area; it is passed unchanged to every request.
     */
    private LatLngBounds mBounds;
    private PlaceAutocompleteListener mListener;

    /**
     * The predictions come from the geo data client, so the api client is not needed for them.
     */
    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds,
                                    PlaceAutocompleteListener listener) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        mGeoDataClient = Places.getGeoDataClient(context, null);
        mBounds = bounds;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses a simple_list_item_2 row and writes the item's string
        // into text1, which the next lines overwrite.
        View row = super.getView(position, convertView, parent);

        AutocompletePrediction item = getItem(position);
        TextView primaryTextView = row.findViewById(android.R.id.text1);
        TextView secondaryTextView = row.findViewById(android.R.id.text2);
        // A null style returns the text without highlighting the matched characters.
        primaryTextView.setText(item.getPrimaryText(null));
        secondaryTextView.setText(item.getSecondaryText(null));

        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            /**
             * Runs on the filter's worker thread, so it may wait for the request.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<AutocompletePrediction> predictions = new ArrayList<>();
                // A cleared text field arrives as a null constraint and yields an empty list
                // without a request.
                if (constraint != null) {
                    predictions = getAutocomplete(constraint);
                }
                results.values = predictions;
                results.count = predictions.size();
                return results;
            }

            /**
             * Runs on the main thread.
             */
            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mResultList = (ArrayList<AutocompletePrediction>) results.values;
                // An empty result invalidates the list so attached views drop their rows; the
                // listener is called only after mResultList is replaced, so it sees the new count.
                if (results.count > 0) {
                    notifyDataSetChanged();
                    mListener.successGettingPlaceAutoCompleteResults();
                } else {
                    notifyDataSetInvalidated();
                    mListener.placeAutoCompleteResultIsEmpty();
                }
            }
        };
    }

    /**
     * Any country. A failed or timed-out request gives no predictions.
     */
    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        ArrayList<AutocompletePrediction> predictions = new ArrayList<>();
        Task<AutocompletePredictionBufferResponse> task =
                mGeoDataClient.getAutocompletePredictions(constraint.toString(), mBounds, null);
        try {
            // Blocks this worker thread for at most 60 seconds; a timeout, interruption or failed
            // task throws before the loop and lands in the catch below, leaving the list empty.
            AutocompletePredictionBufferResponse response = Tasks.await(task, 60, TimeUnit.SECONDS);
            for (AutocompletePrediction prediction : response) {
                predictions.add(prediction);
            }
            response.release();
        } catch (Exception e) {
            Timber.e(e, "Error getting autocomplete predictions");
        }
        return predictions;
    }
}
