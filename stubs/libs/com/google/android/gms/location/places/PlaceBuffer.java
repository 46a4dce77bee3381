// Stand-in for Play services' legacy PlaceBuffer (play-services-places, not served).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * The result of a place lookup with its status.
 */
public class PlaceBuffer implements Result {

    private final Status status;

    public PlaceBuffer(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** Nothing is held beyond the status. */
    public void release() {
    }
}
