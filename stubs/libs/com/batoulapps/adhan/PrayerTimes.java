// Stand-in for Adhan's PrayerTimes: the day's prayer times computed from the sun's position.
package com.batoulapps.adhan;

import com.batoulapps.adhan.data.DateComponents;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Low-precision solar coordinates (declination, equation of time); times are rounded to the minute.
 */
public class PrayerTimes {

    /** Altitude of the sun's upper limb at sunrise and sunset, refraction included. */
    private static final double SUNRISE_ALTITUDE = -0.8333;

    public final Date fajr;
    public final Date sunrise;
    public final Date dhuhr;
    public final Date asr;
    public final Date maghrib;
    public final Date isha;

    private final double latitude;
    private final double longitude;
    /** Julian day at 0h UT of the date. */
    private final double julianDay;

    public PrayerTimes(Coordinates coordinates, DateComponents date, CalculationParameters parameters) {
        latitude = coordinates.latitude;
        longitude = coordinates.longitude;
        julianDay = julianDay(date.year, date.month, date.day);

        // Hours after 0h UT of the date.
        double transit = time(0, 0, 0);
        double sunriseTime = time(SUNRISE_ALTITUDE, 0, -1);
        double sunsetTime = time(SUNRISE_ALTITUDE, 0, 1);
        double asrTime = time(0, parameters.madhab.shadowLength, 1);
        double fajrTime = time(-parameters.fajrAngle, 0, -1);
        double ishaTime = parameters.ishaInterval > 0
                ? sunsetTime + parameters.ishaInterval / 60.0
                : time(-parameters.ishaAngle, 0, 1);

        // Where twilight never gets that deep (high latitudes in summer), Fajr and Isha are kept
        // within half of the night from sunrise and sunset.
        double halfNight = (24 - (sunsetTime - sunriseTime)) / 2;
        if (Double.isNaN(fajrTime) || fajrTime < sunriseTime - halfNight) {
            fajrTime = sunriseTime - halfNight;
        }
        if (parameters.ishaInterval <= 0 && (Double.isNaN(ishaTime) || ishaTime > sunsetTime + halfNight)) {
            ishaTime = sunsetTime + halfNight;
        }

        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        midnight.clear();
        midnight.set(date.year, date.month - 1, date.day);
        long start = midnight.getTimeInMillis();
        fajr = toDate(start, fajrTime);
        sunrise = toDate(start, sunriseTime);
        dhuhr = toDate(start, transit);
        asr = toDate(start, asrTime);
        maghrib = toDate(start, sunsetTime);
        isha = toDate(start, ishaTime);
    }

    /** The prayer whose time has begun and is the latest; NONE before today's Fajr. */
    public Prayer currentPrayer() {
        long now = System.currentTimeMillis();
        if (now >= isha.getTime()) return Prayer.ISHA;
        if (now >= maghrib.getTime()) return Prayer.MAGHRIB;
        if (now >= asr.getTime()) return Prayer.ASR;
        if (now >= dhuhr.getTime()) return Prayer.DHUHR;
        if (now >= sunrise.getTime()) return Prayer.SUNRISE;
        if (now >= fajr.getTime()) return Prayer.FAJR;
        return Prayer.NONE;
    }

    /** The first time still to come, Sunrise included; FAJR_TOMORROW once today's Isha has begun. */
    public Prayer nextPrayer() {
        long now = System.currentTimeMillis();
        if (now >= isha.getTime()) return Prayer.FAJR_TOMORROW;
        if (now >= maghrib.getTime()) return Prayer.ISHA;
        if (now >= asr.getTime()) return Prayer.MAGHRIB;
        if (now >= dhuhr.getTime()) return Prayer.ASR;
        if (now >= sunrise.getTime()) return Prayer.DHUHR;
        if (now >= fajr.getTime()) return Prayer.SUNRISE;
        return Prayer.FAJR;
    }

    /**
     * Hours after 0h UT at which the sun crosses the given altitude, before (direction -1) or
     * after (1) its transit, or the transit itself (0). With shadowLength above zero the altitude
     * is Asr's: where an object's shadow is shadowLength times its length plus its noon shadow.
     * Refined three times with the sun's position at the time found. NaN if never reached.
     */
    private double time(double altitude, int shadowLength, int direction) {
        double hours = 12 - longitude / 15;
        for (int i = 0; i < 3; i++) {
            double[] sun = sun(julianDay + hours / 24);
            double declination = sun[0];
            double noon = 12 - longitude / 15 - sun[1] / 60;
            if (shadowLength > 0) {
                altitude = Math.toDegrees(Math.atan(1 / (shadowLength
                        + Math.tan(Math.toRadians(Math.abs(latitude - declination))))));
            }
            double cosH = (sin(altitude) - sin(latitude) * sin(declination))
                    / (cos(latitude) * cos(declination));
            double hourAngle = direction == 0 ? 0 : Math.toDegrees(Math.acos(cosH)) / 15;
            hours = noon + direction * hourAngle;
        }
        return hours;
    }

    /** The sun's declination (degrees) and the equation of time (minutes) at a Julian day. */
    private static double[] sun(double jd) {
        double t = (jd - 2451545.0) / 36525;
        double meanLongitude = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double meanAnomaly = 357.52911 + 35999.05029 * t - 0.0001537 * t * t;
        double eccentricity = 0.016708634 - 0.000042037 * t - 0.0000001267 * t * t;
        double center = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(meanAnomaly)
                + (0.019993 - 0.000101 * t) * sin(2 * meanAnomaly)
                + 0.000289 * sin(3 * meanAnomaly);
        double omega = 125.04 - 1934.136 * t;
        double apparentLongitude = meanLongitude + center - 0.00569 - 0.00478 * sin(omega);
        double obliquity = 23.439291 - 0.0130042 * t + 0.00256 * cos(omega);

        double declination = Math.toDegrees(Math.asin(sin(obliquity) * sin(apparentLongitude)));

        double y = Math.pow(Math.tan(Math.toRadians(obliquity / 2)), 2);
        double equation = y * sin(2 * meanLongitude) - 2 * eccentricity * sin(meanAnomaly)
                + 4 * eccentricity * y * sin(meanAnomaly) * cos(2 * meanLongitude)
                - 0.5 * y * y * sin(4 * meanLongitude)
                - 1.25 * eccentricity * eccentricity * sin(2 * meanAnomaly);
        return new double[] {declination, Math.toDegrees(equation) * 4};
    }

    private static double julianDay(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        int a = year / 100;
        int b = 2 - a + a / 4;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    private static Date toDate(long utcMidnight, double hours) {
        return new Date(Math.round((utcMidnight + hours * 3600000) / 60000) * 60000);
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }
}
