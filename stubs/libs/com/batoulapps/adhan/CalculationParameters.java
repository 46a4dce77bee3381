// Stand-in for Adhan's CalculationParameters: the twilight angles of a method plus the madhab.
package com.batoulapps.adhan;

public class CalculationParameters {

    /** Sun depression below the horizon at Fajr and at Isha, in degrees. */
    final double fajrAngle;
    final double ishaAngle;
    /** When above zero, Isha is this many minutes after Maghrib instead of ishaAngle. */
    final int ishaInterval;
    public Madhab madhab = Madhab.SHAFI;

    CalculationParameters(double fajrAngle, double ishaAngle, int ishaInterval) {
        this.fajrAngle = fajrAngle;
        this.ishaAngle = ishaAngle;
        this.ishaInterval = ishaInterval;
    }
}
