/*
 * Event types posted within the app. Most are empty classes whose type alone is the signal, while
 * the push and location-selection classes also carry a value.
 */
package com.renronix.events;

public class AppEvents
{
    public static class UserLoggedIn {}
    public static class UserLoggedOut {}
    public static class UserProfileEdited {}
    public static class PhotoGridUpdated {}
    public static class UserProfilePhotoUploaded {}
    public static class SignUpShareScreen {}
    public static class PlaceSavedOffline {}
    public static class InvitationReceived {}
    public static class InvitationDeleted {}

    /**
     * Holds the unseen news and activity counts in package-private fields. Its constructor takes
     * no arguments, so both counts start at zero unless code in this package sets them.
     */
    public static class PushNotificationReceived
    {
        int unseenNews;
        int unseenActivities;
    }

    /**
     * Each selection-changed event keeps the chosen code or name in a private field set only by
     * its constructor.
     */
    public static class SelectedCountryChanged
    {
        private String mCountryCode;

        public SelectedCountryChanged(String countryCode)
        {
            mCountryCode = countryCode;
        }
    }

    public static class SelectedStateChanged
    {
        private String mStateName;

        public SelectedStateChanged(String stateName)
        {
            mStateName = stateName;
        }
    }

    public static class SelectedCityChanged
    {
        private String mCityName;

        public SelectedCityChanged(String cityName)
        {
            mCityName = cityName;
        }
    }

}
