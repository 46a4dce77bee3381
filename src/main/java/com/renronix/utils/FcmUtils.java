/*
 * Manages the push token: it is cached in private preferences together with the app version code
 * and reused only while that version matches. Otherwise it is fetched anew from Firebase after a
 * Play Services check. handleFcmTokenRegistration drives the flow and ends by sending the token
 * with the user and device IDs to the API through DeviceAPI.UpdateToken.
 */
package com.renronix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.renronix.AppApplication;
import com.renronix.networking.DeviceAPI;

import timber.log.Timber;

public class FcmUtils {
	private static final String FCM_PREFS = "fcm_prefs";
	private static final String FCM_TOKEN = "fcm_token";
	private static final String APP_VERSION = "app_version";
	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static SharedPreferences getFCMPreferences() {
		return AppApplication.getContext().getSharedPreferences(FCM_PREFS, Context.MODE_PRIVATE);
	}

	public static void storeFcmToken(String fcmToken) {
		SharedPreferences fcmPreferences = getFCMPreferences();

		Timber.d("Saving FCM token on app version " + DeviceUtils.APP_VERSION_INT);
		SharedPreferences.Editor editor = fcmPreferences.edit();
		editor.putString(FCM_TOKEN, fcmToken);
		editor.putInt(APP_VERSION, DeviceUtils.APP_VERSION_INT);
		// commit writes synchronously, so the token is on disk before the caller continues.
		editor.commit();
	}

	public static String getFcmToken() {
		SharedPreferences fcmPreferences = getFCMPreferences();

		String fcmToken = fcmPreferences.getString(FCM_TOKEN, "");
		if (fcmToken.isEmpty()) {
			Timber.d("Registration not found.");
			return "";
		}

		// A token saved under another version code, or with no version stored, counts as missing,
		// which forces a fresh request after an app update.
		int registeredVersion = fcmPreferences.getInt(APP_VERSION, Integer.MIN_VALUE);
		if (registeredVersion != DeviceUtils.APP_VERSION_INT) {
			Timber.d("App version changed.");
			return "";
		}

		return fcmToken;
	}

	public static void sendFcmTokenToApiServer(String fcmToken, String deviceId) {
        // A device ID that StringUtils.isValid rejects is replaced by the generated device UUID.
        if (!StringUtils.isValid(deviceId)) {
            deviceId = DeviceUtils.getUuid();
        }
		storeFcmToken(fcmToken);

		String userId = UserSettings.getUserId();
		Timber.d("Storing FCM token in API server...");
	    (new DeviceAPI.UpdateToken(userId, deviceId, fcmToken)).start();
	}

	private static boolean checkPlayServices(Context mContext) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(mContext);
		if (result != ConnectionResult.SUCCESS) {
			if(googleAPI.isUserResolvableError(result)) {
				// Casts the context to Activity to show the dialog; the only caller here passes an
				// Activity.
				googleAPI.getErrorDialog((Activity)mContext, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Timber.e("Play service not available");
			}
			return false;
		}else{
			return true;
		}
	}

	public static void handleFcmTokenRegistration(Activity activity, String deviceId) {
		String fcmToken = FcmUtils.getFcmToken();
		Timber.d("Locally saved fcmToken found=" + !fcmToken.isEmpty());
		if (fcmToken.isEmpty()) {
			Timber.d("Requesting new FCM token..");
			if (checkPlayServices(activity)) {
				FirebaseInstanceId.getInstance().getInstanceId()
						.addOnSuccessListener(activity, instanceIdResult -> {
							String newToken = instanceIdResult.getToken();
							storeFcmToken(newToken);
							Timber.d("Received FCM token");
							AppEventsLogger.setPushNotificationsRegistrationId(newToken);

							sendFcmTokenToApiServer(newToken, deviceId);
						});
			}
		} else {
			// A cached token still valid for this version is sent to the API on every call without
			// contacting Firebase.
			Timber.d("Storing FCM token in API server...");
			(new DeviceAPI.UpdateToken(UserSettings.getUserId(), deviceId, fcmToken)).start();
		}	
	}
}
