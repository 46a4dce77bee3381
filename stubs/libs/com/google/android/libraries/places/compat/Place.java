// Stand-in for the Places compat library's Place (not served): a place's name and position. It
// has the legacy Place's members and extends it, so one object serves both PlaceAutocomplete
// stand-ins.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public interface Place extends com.google.android.gms.location.places.Place {

    /** The place the stand-ins hand out. */
    static Place of(CharSequence name, LatLng latLng) {
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }

            @Override
            public CharSequence getName() {
                return name;
            }
        };
    }
}
