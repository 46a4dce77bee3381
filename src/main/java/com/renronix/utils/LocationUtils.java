/*
 * Obtains one device location per request and maps country codes and names to fixed coordinates
 * and display names. getLocation stores a LocationResult and calls checkLocation, which registers
 * listeners for each enabled provider and schedules a 30-second fallback task. Whichever comes
 * first, a GPS fix, a network fix or the fallback, claims the single delivery through claimResult,
 * so the callback receives one result per request; the fallback delivers the newer last-known fix
 * or null. The static helpers need no instance and read the selected country from UserSettings or
 * an encoded country-name resource.
 */
package com.renronix.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.renronix.R;

import java.util.Iterator;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.text.Charsets;

import org.json.JSONObject;

public class LocationUtils {
    /**
     * Fallback timer; a new one replaces it on each checkLocation call, and a fix cancels it.
     */
    Timer mTimer;
    LocationManager mLocationManager;
    LocationResult mLocationResult;
    /**
     * Provider states remembered by checkLocation so the fallback task only queries providers that
     * were enabled.
     */
    boolean mGpsEnabled = false;
    boolean mNetworkEnabled = false;
    private Location mUserLocation;
    private String provider;
    /**
     * Volatile because listeners run on a looper thread while the fallback runs on the timer's own
     * thread.
     */
    private volatile boolean mResultDelivered = false;

    /**
     * Synchronized test-and-set: the first caller gets true and every later caller gets false
     * until checkLocation resets the flag, which keeps a fix and the timeout from both delivering.
     */
    private synchronized boolean claimResult() {
        if (mResultDelivered)
            return false;
        mResultDelivered = true;
        return true;
    }

    /**
     * Returns false when no provider is enabled; then no listener or timer is started and the
     * callback is never called.
     */
    public boolean getLocation(Activity activity, LocationResult mLocationResult) {
        //the LocationResult callback passes the location value back to the caller.
        this.mLocationResult = mLocationResult;
        return checkLocation(activity);
    }

    /**
     * Must run on a thread with a Looper, since the location requests are registered without one
     * and callbacks go to the calling thread's looper.
     */
    public boolean checkLocation(Activity activity) {
        if (mLocationManager == null)
            mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        //exceptions will be thrown if provider is not permitted.
        try {
            mGpsEnabled = Objects.requireNonNull(mLocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        try {
            mNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        //don't start listeners if no provider is enabled
        if (!mGpsEnabled && !mNetworkEnabled)
            return false;

        // Zero minimum time and distance ask for the first available update; these calls sit
        // outside any try, so a permission exception here reaches the caller.
        if (mGpsEnabled)
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        if (mNetworkEnabled)
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);

        // Cancelling the previous timer keeps an older fallback from firing for this new request.
        if (mTimer != null)
            mTimer.cancel();
        // Reset before scheduling so the new request can deliver even if an earlier one already
        // claimed a result.
        mResultDelivered = false;
        mTimer = new Timer();
        mTimer.schedule(new GetLastLocation(), 30000);
        return true;
    }


    /**
     * Formats as "latitude,longitude", the same shape getDefaultSelectedCountryCoordinate
     * produces; null location gives null.
     */
    public static String getLocationString(Location location) {
        if (location != null)
            return location.getLatitude() + "," + location.getLongitude();

        return null;
    }

    /**
     * Coordinates for the country code stored in UserSettings, using the same table as
     * getCountryLocationByCountryCode.
     */
    public static Location getDefaultSelectedCountryLocation() {
        Location defaultLocation = new Location("");
        switch (UserSettings.getSelectedCountryCode()) {
            case "AU":
                defaultLocation.setLatitude(-37.813611);
                defaultLocation.setLongitude( 	144.963056);
                break;
            case "DE":
                defaultLocation.setLatitude(52.525081);
                defaultLocation.setLongitude(13.369399);
                break;
            case "HK":
                defaultLocation.setLatitude(22.284679);
                defaultLocation.setLongitude(114.158176);
                break;
            case "JP":
                defaultLocation.setLatitude(35.680411);
                defaultLocation.setLongitude(139.766662);
                break;
            case "KR":
                defaultLocation.setLatitude(37.555823);
                defaultLocation.setLongitude(126.969693);
                break;
            case "MY":
                defaultLocation.setLatitude(3.132351);
                defaultLocation.setLongitude(101.686642);
                break;
            case "NZ":
                defaultLocation.setLatitude(-41.279312);
                defaultLocation.setLongitude(174.780163);
                break;
            case "RU":
                //Moscow
                defaultLocation.setLatitude(55.776479);
                defaultLocation.setLongitude(37.657419);
                break;
            case "SG":
                defaultLocation.setLatitude(1.272819);
                defaultLocation.setLongitude(103.836887);
                break;
            case "TH":
                defaultLocation.setLatitude(13.739480);
                defaultLocation.setLongitude(100.516775);
                break;
            case "TW":
                defaultLocation.setLatitude(25.047878);
                defaultLocation.setLongitude(121.517263);
                break;
            case "GB":
                defaultLocation.setLatitude(51.5073509);
                defaultLocation.setLongitude(-0.1277583);
                break;
            case "US":
                defaultLocation.setLatitude(38.897185);
                // The US case has no break, so execution continues into default and sets the JP
                // coordinates; the check after the switch sets the US values again.
                defaultLocation.setLongitude(-77.006412);
            default:
                defaultLocation.setLatitude(35.680411);
                defaultLocation.setLongitude(139.766662);
                break;
        }

        if (UserSettings.getSelectedCountryCode().equals("US")) {
            defaultLocation.setLatitude(38.897185);
            defaultLocation.setLongitude(-77.006412);
        }

        return defaultLocation;
    }

    /**
     * Same table keyed by the given code; unknown codes get the JP coordinates, and a null code
     * throws because a string switch calls hashCode.
     */
    public static Location getCountryLocationByCountryCode(String countryCode) {
        Location defaultLocation = new Location("");
        switch (countryCode) {
            case "AU":
                defaultLocation.setLatitude(-37.813611);
                defaultLocation.setLongitude( 	144.963056);
                break;
            case "DE":
                defaultLocation.setLatitude(52.525081);
                defaultLocation.setLongitude(13.369399);
                break;
            case "HK":
                defaultLocation.setLatitude(22.284679);
                defaultLocation.setLongitude(114.158176);
                break;
            case "JP":
                defaultLocation.setLatitude(35.680411);
                defaultLocation.setLongitude(139.766662);
                break;
            case "KR":
                defaultLocation.setLatitude(37.555823);
                defaultLocation.setLongitude(126.969693);
                break;
            case "MY":
                defaultLocation.setLatitude(3.132351);
                defaultLocation.setLongitude(101.686642);
                break;
            case "NZ":
                defaultLocation.setLatitude(-41.279312);
                defaultLocation.setLongitude(174.780163);
                break;
            case "RU":
                //Moscow
                defaultLocation.setLatitude(55.776479);
                defaultLocation.setLongitude(37.657419);
                break;
            case "SG":
                defaultLocation.setLatitude(1.272819);
                defaultLocation.setLongitude(103.836887);
                break;
            case "TH":
                defaultLocation.setLatitude(13.739480);
                defaultLocation.setLongitude(100.516775);
                break;
            case "TW":
                defaultLocation.setLatitude(25.047878);
                defaultLocation.setLongitude(121.517263);
                break;
            case "GB":
                defaultLocation.setLatitude(51.5073509);
                defaultLocation.setLongitude(-0.1277583);
                break;
            case "US":
                defaultLocation.setLatitude(38.897185);
                defaultLocation.setLongitude(-77.006412);
            default:
                defaultLocation.setLatitude(35.680411);
                defaultLocation.setLongitude(139.766662);
                break;
        }

        // Without this check a "US" code would end with the JP coordinates reached through the
        // fall-through.
        if (countryCode.equals("US")) {
            defaultLocation.setLatitude(38.897185);
            defaultLocation.setLongitude(-77.006412);
        }

        return defaultLocation;
    }

    /**
     * Example: a stored "AU" code yields "-37.813611,144.963056".
     */
    public static String getDefaultSelectedCountryCoordinate() {
        Location defaultLocation = getDefaultSelectedCountryLocation();

        return defaultLocation.getLatitude() + "," + defaultLocation.getLongitude();
    }

    public static LatLng convertToLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * On the first GPS fix: stop the fallback timer, deliver if no result was claimed yet, then
     * unregister both listeners so later updates are ignored.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            mTimer.cancel();
            if (claimResult())
                mLocationResult.gotLocation(location);
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Mirror of the GPS listener, so whichever provider reports first wins and shuts down the
     * other.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            mTimer.cancel();
            if (claimResult())
                mLocationResult.gotLocation(location);
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Timeout path run on the Timer thread after 30 seconds, so gotLocation is called off the main
     * thread here.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // If a listener already delivered, the task exits without touching the listeners or
            // the callback.
            if (!claimResult())
                return;
            mLocationManager.removeUpdates(locationListenerGps);
            mLocationManager.removeUpdates(locationListenerNetwork);

            Location gpsLocation = null;
            if (mGpsEnabled)
                gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            Location networkLocation = null;
            if (mNetworkEnabled)
                networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if (gpsLocation != null && networkLocation != null) {
                // Newer timestamp wins; on equal times the network fix is used.
                if (gpsLocation.getTime() > networkLocation.getTime())
                    mLocationResult.gotLocation(gpsLocation);
                else
                    mLocationResult.gotLocation(networkLocation);
                return;
            }

            if (gpsLocation != null) {
                mLocationResult.gotLocation(gpsLocation);
                return;
            }
            if (networkLocation != null) {
                mLocationResult.gotLocation(networkLocation);
                return;
            }
            // Neither provider has a stored fix, so the caller gets null and must handle it.
            mLocationResult.gotLocation(null);
        }
    }

    /**
     * Callback receiving the chosen location, or null from the timeout when nothing is known.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    /**
     * Stops the pending fallback and both listeners; does nothing before a timer exists, such as
     * when no provider was enabled.
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mLocationManager.removeUpdates(locationListenerGps);
            mLocationManager.removeUpdates(locationListenerNetwork);
        }
    }

    public static String getCountryNameByCode(Activity activity, String code){
        if (activity == null) {
            return null;
        }

        // The resource is Base64 text decoded to UTF-8 JSON mapping codes to names; decoding
        // happens before the try, so invalid Base64 throws to the caller.
        byte[] data = Base64.decode(activity.getResources().getString(R.string.countries), Base64.DEFAULT);
        try {
            String text = new String(data, Charsets.UTF_8);
            JSONObject countryNames = new JSONObject(text);
            Iterator<String> keys = countryNames.keys();
            // Scanning the keys gives the same result as a direct lookup: the name for an exact,
            // case-sensitive code match, or null when absent or when the JSON fails to parse.
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals(code)) {
                    return countryNames.optString(key);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Several spellings map to "US" and "RU", and any unlisted name gets "JP"; a null name throws
     * because a string switch calls hashCode.
     */
    public static String getCodeByCountryName(String countryName) {
        switch (countryName) {
            case "Japan":
                return "JP";
            case "Singapore":
                return "SG";
            case "South Korea":
                return "KR";
            case "Thailand":
                return "TH";
            case "Taiwan":
                return "TW";
            case "Hong Kong":
                return "HK";
            case "Malaysia":
                return "MY";
            case "United Kingdom":
                return "GB";
            case "United States":
            case "United States (USA)":
                return "US";
            case "Australia":
                return "AU";
            case "New Zealand":
                return "NZ";
            case "Germany":
                return "DE";
            case "Russia":
            case "Russian Federation":
            case "Russian":
                return "RU";
            default:
                return "JP";
        }
    }

}
