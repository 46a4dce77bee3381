// Stand-in for Adhan's Prayer, with the display name in type.
package com.batoulapps.adhan;

/**
 * FAJR_TOMORROW is the next prayer once today's Isha has begun.
 */
public enum Prayer {
    NONE("None"),
    FAJR("Fajr"),
    SUNRISE("Sunrise"),
    DHUHR("Dhuhr"),
    ASR("Asr"),
    MAGHRIB("Maghrib"),
    ISHA("Isha"),
    FAJR_TOMORROW("Fajr");

    public final String type;

    Prayer(String type) {
        this.type = type;
    }
}
