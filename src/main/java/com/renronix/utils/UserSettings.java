/*
 * Keeps the app's per-user state in two private SharedPreferences files and exposes it through
 * static getters and setters. Covered state includes session identity, the chosen country, state
 * and city, notification and coupon counters, posting and ad preferences, points and one-time
 * tooltip flags. sharedPref holds the resettable state that clearSettings wipes, while
 * permanentPref holds only the current location, which survives that wipe. Coupon keys are
 * prefixed with the selected country code, so each country keeps its own list and counter. The
 * country, state and city setters write first and then post an EventBus event, so subscribers
 * reading back through this class see the new value.
 */
package com.renronix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.renronix.AppApplication;
import com.renronix.events.AppEvents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class UserSettings {

    /**
     * Both files are opened once, when the class is first used, so AppApplication.getContext()
     * must already return a usable context at that moment or class initialisation fails.
     */
    private static SharedPreferences sharedPref = AppApplication.getContext().getSharedPreferences("user-settings-prefs", Context.MODE_PRIVATE);
    private static SharedPreferences permanentPref = AppApplication.getContext().getSharedPreferences("parmanent-settings-prefs", Context.MODE_PRIVATE);

    /**
     * Private so the class is only used through its static members.
     */
    private UserSettings() {
    }

    public static void setUserCurrentLocation(String latlong) {
        SharedPreferences.Editor editor = permanentPref.edit();
        editor.putString("user_current_location", latlong);
        editor.apply();
    }

    /**
     * Builds a query-string fragment, not a bare value: a stored "35.6,139.7" yields
     * "&current_location=35.6,139.7&uuid=" followed by DeviceUtils.getUuid(). With nothing stored
     * it returns "", so callers can append the result unconditionally.
     */
    public static String getUserCurrentLocation() {
        String latlong = permanentPref.getString("user_current_location", "");
        if (!latlong.equals("")) {
            return "&current_location=" + latlong + "&uuid=" + DeviceUtils.getUuid();
        }
        return "";
    }


    /**
     * Clears only sharedPref; the location in permanentPref is kept.
     */
    public static void clearSettings() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Persists the enum's name field, which getRegisterMethod turns back into a value through
     * RegisterMethod.getByName.
     */
    public static void setRegisterMethod(RegisterMethod value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("registerMethod", value.name);
        editor.apply();
    }

    /**
     * A missing key returns null without consulting getByName.
     */
    public static RegisterMethod getRegisterMethod() {
        String value = sharedPref.getString("registerMethod", null);
        return value == null ? null : RegisterMethod.getByName(value);
    }

    public static void setReceiptDate(String date) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("selected_date", date);
        editor.apply();
    }

    /**
     * The default is today's date in the "yyyy-MM-dd" pattern, computed on every call, so until
     * setReceiptDate runs the result changes from day to day.
     */
    public static String getReceiptDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        String currDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        return sharedPref.getString("selected_date", currDate);
    }

    public static void setViewedCouponList(String list) {
        SharedPreferences.Editor editor = sharedPref.edit();
        // The key depends on the selected country: with "JP" selected it is
        // "JP_viewed_coupon_list", so changing the country switches which list is read and
        // written.
        editor.putString(getSelectedCountryCode() + ("_viewed_coupon_list"), list);
        editor.apply();
    }

    public static String getViewedCouponListString() {
        return sharedPref.getString(getSelectedCountryCode() + ("_viewed_coupon_list"), "");
    }

    /**
     * Parses the comma-separated id string, for example "3,7,12", into [3, 7, 12]. An empty or
     * absent value returns null rather than an empty list. Any item Integer.parseInt cannot read,
     * such as " 7" with a space, throws NumberFormatException.
     */
    public static ArrayList<Integer> getViewedCouponListCount() {
        ArrayList<Integer> idList = new ArrayList<>();

        String val = sharedPref.getString(getSelectedCountryCode() + ("_viewed_coupon_list"), "");

        if (!(val.isEmpty())) {
            String[] items = val.split(",");
            for (String item : items)
                idList.add(Integer.parseInt(item));
        } else {
            return null;
        }
        return idList;
    }

    /**
     * Clamps into 0 to 99 before storing: 150 is stored as 99 and -3 as 0.
     */
    public static void setUnseenInvitationCount(int value) {
        if (value > 99)
            value = 99;
        else if (value < 0)
            value = 0;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("unseen_invitation_count", value);
        editor.apply();
    }

    public static int getUnseenInvitationCount() {
        return sharedPref.getInt("unseen_invitation_count", 0);
    }

    /**
     * Only the upper bound is applied here: 120 becomes 99, while smaller values are stored as
     * given.
     */
    public static void setUnseenCouponCount(int count) {
        if (count > 99)
            count = 99;
        SharedPreferences.Editor editor = sharedPref.edit();
        // Uses the same per-country key prefix as the viewed coupon list.
        editor.putInt(getSelectedCountryCode() + ("_unseen_coupon_count"), count);
        editor.apply();
    }

    public static int getUnseenCouponCount() {
        return sharedPref.getInt(getSelectedCountryCode() + ("_unseen_coupon_count"), 0);
    }

    public static void setUserId(String id) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("user_id", id);
        editor.apply();
    }

    public static String getUserId() {
        //1 is anonymous user.
        return sharedPref.getString("user_id", "1");
    }

    public static void setUserToken(String token) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("user_token", token);
        editor.apply();
    }

    public static String getUserToken() {
        return sharedPref.getString("user_token", "");
    }

    /**
     * Stores the code read back by getMostContributedCountryCode, which returns "" when none has
     * been set.
     */
    public static void seMostContributedCountryCode(String code) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("most_contributed_country_code", code);
        editor.apply();
    }

    public static String getMostContributedCountryCode() {
        return sharedPref.getString("most_contributed_country_code", "");
    }

    public static boolean isLoggedIn() {
        return StringUtils.isValid(getUserId());
    }

    /**
     * True only when the stored id, or the "1" default when none is set, equals "1", so a fresh
     * install with no user_id counts as this user.
     */
    public static boolean isUserOne() {
        String userId = getUserId();
        return StringUtils.isValid(userId) && userId.equals("1");
    }

    /**
     * Same result as isUserOne.
     */
    public static boolean isAnonymousUser() {
        return isUserOne();
    }

    public static void setProfilePicture(String path) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("profile_picture", path);
        editor.apply();
    }

    public static String getProfilePicture() {
        return sharedPref.getString("profile_picture", "");
    }

    public static void setDisplayName(String displayName) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("display_name", displayName);
        editor.apply();
    }

    public static String getDisplayName() {
        return sharedPref.getString("display_name", "");
    }

    public static void setReviewPostToFacebook(boolean postToFB) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("review_post_to_fb", postToFB);
        editor.apply();
    }

    public static boolean getReviewPostToFacebook() {
        return sharedPref.getBoolean("review_post_to_fb", false);
    }

    public static void setPhotoPostToFacebook(boolean postToFB) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("photo_post_to_fb", postToFB);
        editor.apply();
    }

    public static boolean getPhotoPostToFacebook() {
        return sharedPref.getBoolean("photo_post_to_fb", false);
    }

    public static void setCheckInPostToFacebook(boolean postToFB) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("check_in_post_to_fb", postToFB);
        editor.apply();
    }

    public static boolean getCheckInPostToFacebook() {
        return sharedPref.getBoolean("check_in_post_to_fb", false);
    }


    /**
     * Only "pn_type_activity" and "pn_type_news" are written, each under a key equal to the type
     * string. Any other type still calls apply but changes nothing. A null type throws
     * NullPointerException from the String switch.
     */
    public static void setUnseenPNCount(String type, int count) {
        SharedPreferences.Editor editor = sharedPref.edit();

        switch (type) {
            case "pn_type_activity":
                editor.putInt("pn_type_activity", count);
                break;
            case "pn_type_news":
                editor.putInt("pn_type_news", count);
                break;
        }

        editor.apply();
    }

    /**
     * Unknown types fall through to the initial 0, the same value returned when a known counter
     * was never set.
     */
    public static int getUnseenPNCount(String type) {
        int count = 0;

        switch (type) {
            case "pn_type_activity":
                count = sharedPref.getInt("pn_type_activity", 0);
                break;
            case "pn_type_news":
                count = sharedPref.getInt("pn_type_news", 0);
                break;
        }

        return count;
    }

    public static void setFinishState(boolean state) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isFinished", state);
        editor.apply();
    }

    public static boolean getFinishState() {
        return sharedPref.getBoolean("isFinished", false);
    }

    /**
     * Stored independently of selected_country; changing this value does not affect the coupon key
     * prefix.
     */
    public static void setCurrentCountryCode(String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("current_country_code", value);
        editor.apply();
    }

    public static void setCurrentCountry(String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("current_country", value);
        editor.apply();
    }

    public static String getCurrentCountry() {
        return sharedPref.getString("current_country", "");
    }

    public static String getCurrentCountryCode() {
        return sharedPref.getString("current_country_code", "");
    }

    public static void setOriginalCountry(String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("original_country", value);
        editor.apply();
    }

    public static String getOriginalCountry() {
        return sharedPref.getString("original_country", "");
    }

    /**
     * apply updates the in-memory preferences before returning, so the SelectedCountryChanged
     * event is posted only after getSelectedCountryCode already returns countryCode.
     */
    public static void setSelectedCountryCode(String countryCode) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("selected_country", countryCode);
        editor.apply();
        EventBus.getDefault().post(new AppEvents.SelectedCountryChanged(countryCode));
    }

    public static String getSelectedCountryCode() {
        // With nothing chosen, "JP" is used, and the coupon keys fall back to that prefix as well.
        return sharedPref.getString("selected_country", "JP");
    }

    /**
     * Removes the "selected_state" key, so getSelectedState returns its "none" default afterwards.
     */
    public static void setRemoveCountry() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("selected_state").apply();
    }

    /**
     * Writes the name and then posts SelectedStateChanged; the numeric id is set separately
     * through setSelectedStateId, which posts no event.
     */
    public static void setSelectedState(String state) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("selected_state", state);
        editor.apply();
        EventBus.getDefault().post(new AppEvents.SelectedStateChanged(state));
    }

    public static String getSelectedState() {
        return sharedPref.getString("selected_state", "none");
    }

    /**
     * An unset id reads back as 0.
     */
    public static void setSelectedStateId(int stateId) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("selected_state_id", stateId);
        editor.apply();
    }

    public static int getSelectedStateId() {
        return sharedPref.getInt("selected_state_id", 0);
    }

    /**
     * Like setSelectedState, the name is written before SelectedCityChanged is posted, and
     * setSelectedCityId is a separate call that posts no event.
     */
    public static void setSelectedCity(String city) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("selected_city", city);
        editor.apply();
        EventBus.getDefault().post(new AppEvents.SelectedCityChanged(city));
    }

    public static String getSelectedCity() {
        return sharedPref.getString("selected_city", "none");
    }

    /**
     * An unset id reads back as 0.
     */
    public static void setSelectedCityId(int cityId) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("selected_city_id", cityId);
        editor.apply();
    }

    public static int getSelectedCityId() {
        return sharedPref.getInt("selected_city_id", 0);
    }


    /**
     * Returns the most specific place chosen, using "none" as the unset marker: the city if set,
     * otherwise the state, otherwise the country name looked up by LocationUtils from the stored
     * code. For example, city "none" and state "Osaka" gives "Osaka". The activity is passed only
     * to that lookup.
     */
    public static String getSelected(Activity activity) {
        if (!Objects.equals(sharedPref.getString("selected_city", "none"), "none")) {
            return sharedPref.getString("selected_city", "none");
        } else if (Objects.equals(sharedPref.getString("selected_city", "none"), "none")) {
            if (!Objects.equals(sharedPref.getString("selected_state", "none"), "none")) {
                return sharedPref.getString("selected_state", "none");
            } else if (Objects.equals(sharedPref.getString("selected_state", "none"), "none")) {
                return LocationUtils.getCountryNameByCode(activity, sharedPref.getString("selected_country", "JP"));
            }
        }
        return null;
    }


    /**
     * An unset or cleared value reads back as 0.
     */
    public static void setSourceFrom(int sourceFrom) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("source_from", sourceFrom);
        editor.apply();
    }

    public static int getSourceFrom() {
        return sharedPref.getInt("source_from", 0);
    }

    /**
     * After removal getSourceFrom returns its 0 default again.
     */
    public static void setClearSourceFrom() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("source_from").apply();
    }

    public static void setLastUpdateDialogShownVersion(String version) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("last_checked_version", version);
        editor.apply();
    }

    /**
     * Returns null, not "", when no version has been recorded, so callers can tell "never shown"
     * apart from any stored value.
     */
    public static String getLastUpdateDialogShownVersion() {
        return sharedPref.getString("last_checked_version", null);
    }

    public static void setAdmin(boolean admin) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("admin", admin);
        editor.apply();
    }

    public static boolean isAdmin() {
        return sharedPref.getBoolean("admin", false);
    }

    public static void setOfficial(boolean official) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("official", official);
        editor.apply();
    }

    public static boolean isOfficial() {
        return sharedPref.getBoolean("official", false);
    }

    /**
     * One-way flag: it is only ever set to true here, and clearSettings is the only way back to
     * false.
     */
    public static void setShowedOfflineFunctionTooltip() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("showed_offline_function_tooltip", true);
        editor.apply();
    }

    public static boolean showedOfflineFunctionTooltip() {
        return sharedPref.getBoolean("showed_offline_function_tooltip", false);
    }

    /**
     * One-way flag like the offline tooltip, read back through receiptFunctionTooltip.
     */
    public static void setReceiptFunctionTooltip() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("receipt_function_tooltip", true);
        editor.apply();
    }

    public static boolean receiptFunctionTooltip() {
        return sharedPref.getBoolean("receipt_function_tooltip", false);
    }

    public static boolean hideAllAds() {
        return sharedPref.getBoolean("hide_all_ads", false);
    }

    /**
     * The Boolean parameter is auto-unboxed by putBoolean, so passing null throws
     * NullPointerException.
     */
    public static void setShowNearbyAds(Boolean showNearbyAds) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("show_nearby_ads", showNearbyAds);
        editor.apply();
    }

    /**
     * Checks run in order: a true hideAllAds returns false, then a true AdsUtils.isActive(type)
     * returns false, and only otherwise is the stored preference used, which is true when never
     * set.
     */
    public static boolean showNearbyAds(String type) {
        if(hideAllAds()) return false;
        if (AdsUtils.isActive(type)) return false;
        return sharedPref.getBoolean("show_nearby_ads", true);
    }

    public static void setPointsCountryCode(String countryCode) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("points_country_code", countryCode);
        editor.apply();
    }

    public static String getPointsCountryCode() {
        return sharedPref.getString("points_country_code", "");
    }

    /**
     * Points values are kept as strings exactly as given; no numeric parsing happens in this
     * class.
     */
    public static void setPointsTotal(String pointsTotal) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("points_total", pointsTotal);
        editor.apply();
    }

    public static String getPointsTotal() {
        return sharedPref.getString("points_total", "");
    }

    public static void setPointsCurrentLevel(String pointsCurrentLevel) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("points_current_level", pointsCurrentLevel);
        editor.apply();
    }

    public static String getPointsCurrentLevel() {
        return sharedPref.getString("points_current_level", "");
    }

    public static void setPointsGained(String pointsGained) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("points_gained", pointsGained);
        editor.apply();
    }

    /**
     * Writes "0", the same value getPointsGained returns when the key was never set.
     */
    public static void resetPointsGained() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("points_gained", "0");
        editor.apply();
    }

    public static String getPointsGained() {
        return sharedPref.getString("points_gained", "0");
    }

    public static void setUnopenedConversationId(String conversationId) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("unopened_conversation_id", conversationId);
        editor.apply();
    }

    public static String getUnopenedConversationId() {
        return sharedPref.getString("unopened_conversation_id", "");
    }

    /**
     * Stores the outcome of a review submission, read back through getSuccessReview, which returns
     * false when nothing was stored.
     */
    public static void setSuccessReview(boolean isSuccess) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("submit_review_result", isSuccess);
        editor.apply();
    }

    public static boolean getSuccessReview() {
        return sharedPref.getBoolean("submit_review_result", false);
    }
}
