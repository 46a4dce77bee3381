// Stand-in for Play services' legacy Places API entry point (play-services-places, not served).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationServices;

/**
 * The geo data API is only added to a GoogleApiClient; the location API stands in for it.
 */
public class Places {

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = LocationServices.API;
}
