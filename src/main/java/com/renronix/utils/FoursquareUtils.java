/*
 * Holds venue URL pieces for Foursquare requests and shows an error toast matching the action the
 * user started from.
 */
package com.renronix.utils;

public class FoursquareUtils {
	public static String imgBaseURL = com.renronix.Constants.FOURSQUARE_API_URL + "/venues/";
	public static String extraParameter = "?client_id=YOUR_FOURSQUARE_CLIENT_ID&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET&v=20150701&locale=en";

	public static int getErrStatus() {
		int whichButton = UserSettings.getSourceFrom();
		String errString = "Can't write review for this restaurant, please choose other restaurant";
		
		// Source 1 is review, 2 check-in and 3 photo; any other value keeps the review message.
		switch (whichButton) {
		case 1:
			errString = "Can't write review for this restaurant, please choose other restaurant";
			break;
		case 2:
			errString = "Can't check in for this restaurant, please choose other restaurant";
			break;
		case 3:
			errString = "Can't attach photo for this restaurant, please choose other restaurant";
			break;
		}
		
		Utils.INSTANCE.showToastWithStatus(errString);
		
		// Always returns 0 after showing the toast.
		return 0;
	}
}
