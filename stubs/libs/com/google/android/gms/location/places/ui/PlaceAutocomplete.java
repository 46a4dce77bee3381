// Stand-in for Play services' legacy PlaceAutocomplete (play-services-places, not served).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

/**
 * The compat library's stand-in under its own ACTION: build() gives an Intent with ACTION and the
 * mode, and the result Intent a picker returns carries the place or a status in the compat
 * stand-in's EXTRA_ keys, which reads them.
 */
public class PlaceAutocomplete {

    public static final String ACTION = "com.google.android.gms.location.places.ui.PLACE_AUTOCOMPLETE";

    public static class IntentBuilder {

        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION).putExtra(com.google.android.libraries.places.compat.ui.PlaceAutocomplete.EXTRA_MODE, mode);
        }
    }

    /** The picked place, or null when the result carries none. */
    public static Place getPlace(Context context, Intent intent) {
        return com.google.android.libraries.places.compat.ui.PlaceAutocomplete.getPlace(context, intent);
    }

    public static Status getStatus(Context context, Intent intent) {
        return com.google.android.libraries.places.compat.ui.PlaceAutocomplete.getStatus(context, intent);
    }
}
