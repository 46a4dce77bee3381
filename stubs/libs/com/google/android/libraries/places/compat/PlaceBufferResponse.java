// Stand-in for the Places compat library's PlaceBufferResponse (not served).
package com.google.android.libraries.places.compat;

import java.util.List;

/**
 * The places a getPlaceById lookup found, in the order asked.
 */
public class PlaceBufferResponse {

    private final List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = places;
    }

    public Place get(int index) {
        return places.get(index);
    }

    /** Nothing is held outside the list. */
    public void release() {
    }
}
