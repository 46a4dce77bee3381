/*
 * Gathers device and app facts for requests: version constants, a device UUID, two user-agent
 * formats, time zone, country code and model name, and compares dotted version strings.
 * getCountryCode tries telephony first. It falls back to a cached location and reverse geocoding
 * through getCountryCodeFromLocation only when telephony yields nothing.
 */
package com.renronix.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.renronix.AppApplication;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceUtils {
	public static final String APP_VERSION = "3.3.0";
	public static final int APP_VERSION_INT = 110;
	public static final String OS_VERSION = Build.VERSION.RELEASE;
	/**
	 * MODEL holds the manufacturer and TYPE the model name, and getUserAgent uses them in that
	 * sense.
	 */
	public static final String MODEL = Build.MANUFACTURER;
	public static final String TYPE = Build.MODEL;

	public static String getUuid() {
		Context context = AppApplication.getContext();
		DeviceUuidFactory uuidFactory = new DeviceUuidFactory(context);
		// Upper-cased string form of the UUID from DeviceUuidFactory, which is created afresh on
		// each call.
		return uuidFactory.getDeviceUuid().toString().toUpperCase();
	}

	// Create User-Agent String
	public static String getUserAgent() {
		// TYPE is URI-encoded because model names can contain spaces; e.g. a model name "X 1" ends
		// the string as t_X%201.
		return String.format("model_%s__os_%s__v_%s__t_%s", MODEL, OS_VERSION,
				APP_VERSION, Uri.encode(TYPE));
	}

	public static String getUserAgent(Context context) {
		PackageInfo packageInfo;
		try {
			PackageManager packageManager = AppApplication.getContext().getPackageManager();
			packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
		} catch (Exception e) {
			// Any lookup failure becomes an unchecked exception, so callers never get a partial
			// string.
			throw new IllegalStateException ("getPackageInfo failed");
		}

		// Package/version, then brand/device/model/build ID, then SDK level/release/incremental
		// build.
		return String
				.format("%s/%s; %s/%s/%s/%s; %s/%s/%s", packageInfo.packageName,
						packageInfo.versionName, android.os.Build.BRAND,
						android.os.Build.DEVICE, android.os.Build.MODEL,
						android.os.Build.ID, android.os.Build.VERSION.SDK_INT,
						android.os.Build.VERSION.RELEASE,
						android.os.Build.VERSION.INCREMENTAL);
	}

	public static String getTimeZone() {
		String timezone = TimeZone.getDefault().getID();
		if (timezone == null) {
			timezone = "";
		}
		return timezone;
	}

	public static String getTimeZoneCountry() {
        return TimeZone.getDefault().getDisplayName();
	}

	public static String getCountryCode(Context myContext) {
		TelephonyManager tm = (TelephonyManager) myContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = null;

		if (tm != null) {
			// Use the Location tag from SIM Card Network
			countryCode = tm.getNetworkCountryIso();
			// A null or empty value falls back to the SIM country, then to the location fallback
			// below.
			if (!StringUtils.hasLength(countryCode))
				// Use the Location tag from SIM Card
				countryCode = tm.getSimCountryIso();
		}

		// Making sure no null pointer
		if (!StringUtils.hasLength(countryCode)) {
			// Reached only when neither the network nor the SIM gave a code.
			LocationManager lm = (LocationManager) myContext
					.getSystemService(Context.LOCATION_SERVICE);
			// Check permission
			if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				// Without fine or coarse location permission the method gives up with an empty
				// string rather than query location.
				return "";
			}

			// Uses cached fixes only, network provider first and then GPS; no new location is
			// requested.
			Location lc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lc == null) {
				lc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (lc != null) {
				// Use the Location Tag from Network and GPS
				countryCode = getCountryCodeFromLocation(myContext, lc);
			}
		}

		// Codes from any source are upper-cased; no result at all becomes an empty string.
		return countryCode != null ? countryCode.toUpperCase() : "";
	}

	public static String getCountryCodeFromLocation(Context context, Location location) {
		Geocoder gcd = new Geocoder(context, Locale.getDefault());
		List<Address> addresses;
		try {
			addresses = gcd.getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			// Only the first geocoder match is used; no match or an IOException gives null.
			if (addresses.size() == 0) {
				return null;
			}
			return addresses.get(0).getCountryCode();
		} catch (IOException ignored) {
		}

		return null;
	}


	public static String getManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	public static String getModel() {
		String model = android.os.Build.MODEL;

		if (model != null) {
			// Removes all whitespace, not just the ends; e.g. "Model 4 XL" becomes "Model4XL".
			model = model.trim().replaceAll("\\s", "");
		}
		else {
			model = "";
		}

		return model;
	}

	// Return true if version 1 is newer than version 2
	public static boolean isNewerVersionAvailable(String versionNumberFromServer, String versionNumberFromDevice) {
        String[] versionNumberPartsFromServer = versionNumberFromServer.split("\\.");
        String[] versionNumberPartsFromDevice = versionNumberFromDevice.split("\\.");
        // Compares dot-separated parts pairwise up to the shorter length; the first part that
        // differs as text decides by integer value, e.g. 3.10 against 3.9 returns true since 10
        // exceeds 9.
        for (int i = 0; i < versionNumberPartsFromServer.length && i < versionNumberPartsFromDevice.length; i++) {
            if (!versionNumberPartsFromServer[i].equals(versionNumberPartsFromDevice[i])) {

            	// A differing part that is not a number throws NumberFormatException.
            	if (Integer.valueOf(versionNumberPartsFromServer[i]) > Integer.valueOf(versionNumberPartsFromDevice[i])) {
	               return true;
            	} else {
                   return false;
            	}
            }
        }
        // When all shared parts are equal, the server string is newer only if it has more parts,
        // so 3.3.1 beats 3.3 but 3.3 against 3.3.0 is false.
        if (versionNumberPartsFromServer.length > versionNumberPartsFromDevice.length) {
           return true;
        }
        return false;
    }
}
