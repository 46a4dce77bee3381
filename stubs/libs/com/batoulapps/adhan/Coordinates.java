// Stand-in for Adhan's Coordinates: the latitude and longitude prayer times are computed for.
package com.batoulapps.adhan;

public class Coordinates {

    public final double latitude;
    public final double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
