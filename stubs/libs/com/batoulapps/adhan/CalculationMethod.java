// Stand-in for Adhan's CalculationMethod: the published Fajr/Isha angles of each authority.
package com.batoulapps.adhan;

/**
 * getName() gives the names the settings screen shows and stores.
 */
public enum CalculationMethod {
    MUSLIM_WORLD_LEAGUE("Muslim World League", 18, 17, 0),
    EGYPTIAN("Egyptian General Authority of Survey", 19.5, 17.5, 0),
    KARACHI("University of Islamic Sciences, Karachi", 18, 18, 0),
    UMM_AL_QURA("Umm al-Qura University, Makkah", 18.5, 0, 90),
    GULF("Gulf Region", 19.5, 0, 90),
    MOON_SIGHTING_COMMITTEE("Moonsighting Committee", 18, 18, 0),
    NORTH_AMERICA("Islamic Society of North America", 15, 15, 0),
    KUWAIT("Kuwait", 18, 17.5, 0),
    QATAR("Qatar", 18, 0, 90),
    OTHER("Other", 0, 0, 0);

    private final String label;
    private final double fajrAngle;
    private final double ishaAngle;
    private final int ishaInterval;

    CalculationMethod(String label, double fajrAngle, double ishaAngle, int ishaInterval) {
        this.label = label;
        this.fajrAngle = fajrAngle;
        this.ishaAngle = ishaAngle;
        this.ishaInterval = ishaInterval;
    }

    public String getName() {
        return label;
    }

    /** A new object each call, since callers set its madhab. */
    public CalculationParameters getParameters() {
        return new CalculationParameters(fajrAngle, ishaAngle, ishaInterval);
    }
}
