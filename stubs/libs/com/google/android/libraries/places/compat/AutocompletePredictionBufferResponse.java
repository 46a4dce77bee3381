// Stand-in for the Places compat library's AutocompletePredictionBufferResponse (not served).
package com.google.android.libraries.places.compat;

import java.util.Iterator;
import java.util.List;

/**
 * The predictions of one autocomplete query.
 */
public class AutocompletePredictionBufferResponse implements Iterable<AutocompletePrediction> {

    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    public int getCount() {
        return predictions.size();
    }

    public AutocompletePrediction get(int index) {
        return predictions.get(index);
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    /** Nothing is held outside the list. */
    public void release() {
    }
}
