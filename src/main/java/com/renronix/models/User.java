/*
 * Models a user profile read from two JSON shapes: the server's snake_case payload, which the
 * one-argument constructor parses in full, and a smaller camelCase shape that getJSONObject writes
 * and the two-argument constructor reads back. The full parse also builds a thumbnail URL, a
 * top-user flag and one Point per entry in a fixed list of country codes. From those points it
 * derives a summed total and the code with the highest all-time points, plus two display strings:
 * info (followers and reviews) and description (origin, residence, religion). Most setters only
 * store a value, but setFollowerCount rebuilds info. setCurrentCountryCode also sends a profile
 * edit through UserAPI.Edit when the current user is not anonymous.
 */
package com.renronix.models;

import com.renronix.events.AppEvents;
import com.renronix.networking.UserAPI;
import com.renronix.utils.RegisterMethod;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class User {

    private int id;
    private String displayName;
    private String profilePhotoUrl;
    /**
     * Comes from RegisterMethod.getByName on the registered_by text, which is "" rather than
     * "null" when the key is missing or JSON null.
     */
    private RegisterMethod registeredBy;
    private String facebookId;
    private String firstName;
    private String lastName;
    private String email;
    private String state;
    private String gender;
    /**
     * Null when birthday is missing, empty or not in yyyy/MM/dd form.
     */
    private Date birthday;
    private String originCountry;
    private String originCountryCode;
    private String currentCountry;
    private String currentCountryCode;
    private String selfIntroduction;
    /**
     * The full constructor fills these counts with optInt, so an absent key gives 0. The
     * two-argument constructor leaves them null, and updateInfo checks for that.
     */
    private Integer friendCount;
    private Integer followerCount;
    private Integer checkInCount;
    private Integer reviewCount;
    private Integer shopPhotoCount;
    private Boolean isFollowing;
    private Boolean isFbFriends;
    private Boolean hasPassword;
    private String suggestType;
    private Integer mutualCount;
    private String religion;
    private String stayPeriod;
    /**
     * Read from the same "country" key as originCountry.
     */
    private String country;
    /**
     * Stays "" unless at least one Point has more than zero all-time points.
     */
    private String mostContributedCountryCode;
    /**
     * description is built only by the full constructor. info is rebuilt by updateInfo or restored
     * from the compact JSON. profilePhotoThumbnail stays null unless profile_picture_cdn has a
     * valid ssl_prefix.
     */
    private String description, info, profilePhotoThumbnail;

    /**
     * A single Point held apart from mPoints and set only through setPoint.
     */
    private Point point;

    public void setPoint(Point point) {
        this.point = point;
    }

    public Point getPoint() {
        return point;
    }


    /**
     * Set to true by the full constructor when the flags array contains "top_user".
     */
    private Boolean isTopUser = false;
    /**
     * Empty unless the full JSON had a "points" object, in which case it holds 13 entries, one per
     * listed country code.
     */
    private ArrayList<Point> mPoints = new ArrayList<>();

    private Boolean isOfficial = false;
    private Integer officialShopId = 0;

    /**
     * Starts as total_points, but is replaced by the sum of all-time points whenever mPoints is
     * filled.
     */
    private Integer totalPoints;

    public User() {

    }

    /**
     * Parses the full snake_case payload. Counts must be assigned before updateInfo runs, and
     * points before the total and top-country pass.
     */
    public User(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        displayName = jsonObject.optString("display_name");
        profilePhotoUrl = jsonObject.optString("profile_picture_ssl","");
        JSONObject profilePictureCdn = jsonObject.optJSONObject("profile_picture_cdn");
        if (profilePictureCdn != null) {
            String sslPrefix = profilePictureCdn.optString("ssl_prefix");
            String suffix = profilePictureCdn.optString("suffix");
            if (StringUtils.isValid(sslPrefix)) {
                // The thumbnail is the prefix, then "80x80", then the suffix. For example, prefix
                // "p/" and suffix ".jpg" give "p/80x80.jpg".
                profilePhotoThumbnail = sslPrefix + "80x80" + suffix;
            }
        }

        isOfficial = jsonObject.optBoolean("official", false);
        officialShopId = jsonObject.optInt("official_shop_id", 0);

        registeredBy = RegisterMethod.getByName(optString(jsonObject, "registered_by"));
        facebookId = optString(jsonObject, "facebook_id");
        firstName = optString(jsonObject, "first_name");
        lastName = optString(jsonObject, "last_name");
        email = optString(jsonObject, "email");
        state = optString(jsonObject, "state");
        gender = optString(jsonObject, "gender");

        totalPoints = jsonObject.optInt("total_points");

        SimpleDateFormat birthdayFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        // Parsing in GMT makes "1990/05/17" midnight UTC of that day on any device, so the day
        // does not shift with the local zone. An empty string throws ParseException and leaves
        // birthday null.
        birthdayFormat.setTimeZone(TimeZone.getTimeZone("GMT")); // set GMT=0 timezone offset
        try {
            birthday = birthdayFormat.parse(optString(jsonObject, "birthday"));
        } catch (ParseException e) {
            birthday = null;
        }

        originCountry = optString(jsonObject, "country");
        originCountryCode = optString(jsonObject, "country_code");
        currentCountry = optString(jsonObject, "current_country");
        currentCountryCode = optString(jsonObject, "current_country_code");
        selfIntroduction = optString(jsonObject, "self_introduction");
        friendCount = jsonObject.optInt("friend_count");
        followerCount = jsonObject.optInt("follower_count");
        checkInCount = jsonObject.optInt("check_in_count");
        reviewCount = jsonObject.optInt("review_count");
        shopPhotoCount = jsonObject.optInt("shop_photo_count");
        isFollowing = jsonObject.optBoolean("is_following");
        isFbFriends = jsonObject.optBoolean("is_fb_friend");
        hasPassword = jsonObject.optBoolean("password_set");
        suggestType = optString(jsonObject, "suggest_type");
        mutualCount = jsonObject.optInt("mutual_count");
        religion = optString(jsonObject, "religion");
        stayPeriod = optString(jsonObject, "stay_period");
        country = optString(jsonObject, "country");
        religion = optString(jsonObject, "religion");
        JSONArray flags = jsonObject.optJSONArray("flags");
        // Any flag entry equal to "top_user" sets the flag; other flags are ignored.
        if (flags != null && flags.length() != 0) {
            for (int i = 0; i < flags.length(); i++) {
                if (flags.optString(i).equals("top_user")) {
                    isTopUser = true;
                }
            }
        }

        // Must run after followerCount and reviewCount are assigned above, since it reads them to
        // build info.
        updateInfo();

        JSONObject jsonPoints = jsonObject.optJSONObject("points");
        // Each code gets its own Point from the same points object, so the order of mPoints
        // follows this list until getPoints re-sorts it.
        if (jsonPoints != null) {
            mPoints.add(new Point(jsonPoints, "RU"));

            mPoints.add(new Point(jsonPoints, "KR"));

            mPoints.add(new Point(jsonPoints, "TW"));

            mPoints.add(new Point(jsonPoints, "DE"));

            mPoints.add(new Point(jsonPoints, "JP"));

            mPoints.add(new Point(jsonPoints, "US"));

            mPoints.add(new Point(jsonPoints, "HK"));

            mPoints.add(new Point(jsonPoints, "NZ"));

            mPoints.add(new Point(jsonPoints, "AU"));

            mPoints.add(new Point(jsonPoints, "GB"));

            mPoints.add(new Point(jsonPoints, "TH"));

            mPoints.add(new Point(jsonPoints, "SG"));

            mPoints.add(new Point(jsonPoints, "MY"));

        }

        mostContributedCountryCode = "";
        // One pass sums every all-time value into totalPoints and keeps the first code with the
        // strictly highest value. For example, KR 30, JP 30 and US 50 give a total of 110 and
        // "US". With only KR and JP at 30, KR wins because it comes first. If every value is 0,
        // the total becomes 0 and the code stays "".
        if (mPoints.size() != 0) {
            int mostContributedPoints = 0;
            totalPoints = 0;
            for (Point point : mPoints) {
                totalPoints += point.getPointsAllTime();
                if (point.getPointsAllTime() > mostContributedPoints) {
                    mostContributedPoints = point.getPointsAllTime();
                    mostContributedCountryCode = point.getCountryCode();
                }
            }
        }

        // Each present part is a bullet plus text plus a trailing space. Origin "Japan", current
        // "Germany" and no religion give "• From Japan • Live in Germany ".
        StringBuilder stringBuilder = new StringBuilder();
        if (StringUtils.isValid(originCountry)) {
            stringBuilder.append("\u2022 ").append("From ").append(originCountry).append(" ");
        }
        if (StringUtils.isValid(currentCountry)) {
            stringBuilder.append("\u2022 ").append("Live in ").append(currentCountry).append(" ");
        }
        if (StringUtils.isValid(religion)) {
            stringBuilder.append("\u2022 ").append(religion).append(" ");
        }
        description = stringBuilder.toString();
    }

    /**
     * Reads the camelCase keys that getJSONObject writes. The boolean value is never read and only
     * selects this overload. Counts, points, email, birthday and description stay null, and info
     * is taken as stored rather than rebuilt.
     */
    public User(JSONObject jsonObject, boolean flag) {
        id = jsonObject.optInt("id");
        displayName = jsonObject.optString("displayName", "");
        profilePhotoUrl = jsonObject.optString("profilePhotoUrl", "");

        firstName = jsonObject.optString("firstName", "");
        lastName = jsonObject.optString("lastName", "");
        originCountry = jsonObject.optString("originCountry", "");
        currentCountry = jsonObject.optString("currentCountry", "");
        info = jsonObject.optString("info", "");
        isFollowing = jsonObject.optBoolean("isFollowing", false);
        isOfficial = jsonObject.optBoolean("isOfficial", false);
        isTopUser = jsonObject.optBoolean("isTopUser", false);
        officialShopId = jsonObject.optInt("officialShopId", 0);
    }

    /**
     * Writes only the compact fields the two-argument constructor reads back, and returns null if
     * a put fails. JSONObject.put with a null value removes the key, so a null name or isFollowing
     * is read back as "" or false.
     */
    public JSONObject getJSONObject() {
        JSONObject object = new JSONObject();

        try {
            object.put("id", id);
            object.put("displayName", displayName);
            object.put("profilePhotoUrl", profilePhotoUrl);
            object.put("firstName", firstName);
            object.put("lastName", lastName);
            object.put("isFollowing", isFollowing);

            object.put("isOfficial", isOfficial);
            object.put("isTopUser", isTopUser);
            object.put("officialShopId", officialShopId);

            object.put("originCountry", originCountry);
            object.put("currentCountry", currentCountry);
            object.put("info", info);

            return object;
        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * Maps a missing or JSON-null key to "". Plain optString would turn JSON null into the text
     * "null".
     */
    private String optString(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the decimal text of id; for example, 42 gives "42".
     */
    public String getIdString() {
        try {
            return String.valueOf(id);
        } catch (Exception e) {
            return "0";
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
    }

    public String getProfilePhotoThumbnail() {
        return profilePhotoThumbnail;
    }

    public void setProfilePhotoThumbnail(String profilePhotoThumbnail) {
        this.profilePhotoThumbnail = profilePhotoThumbnail;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getState() {
        return state;
    }

    public RegisterMethod getRegisteredBy() {
        return registeredBy;
    }

    public void setRegisteredBy(RegisterMethod registeredBy) {
        this.registeredBy = registeredBy;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Sorts mPoints in place by all-time points, highest first, because the lambda parameters are
     * swapped. For example, 10, 50, 30 become 50, 30, 10. It returns the live list, so caller
     * changes and later calls see this order.
     */
    public ArrayList<Point> getPoints() {
        Collections.sort(mPoints, (o2, o1) -> o1.getPointsAllTime() - o2.getPointsAllTime());
        return mPoints;
    }

    public boolean isOfficial() {
        return isOfficial;
    }

    public Integer getOfficialShopId() {
        return officialShopId;
    }

    public Integer getTotalPoints() {
        return totalPoints;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getSelfIntroduction() {
        return selfIntroduction;
    }

    public void setSelfIntroduction(String selfIntroduction) {
        this.selfIntroduction = selfIntroduction;
    }

    public Integer getFriendCount() {
        return friendCount;
    }

    public void setFriendCount(Integer friendCount) {
        this.friendCount = friendCount;
    }

    public Integer getFollowerCount() {
        return followerCount;
    }

    /**
     * Rebuilds info so it shows the new follower count. setReviewCount does not rebuild it.
     */
    public void setFollowerCount(Integer followerCount) {
        this.followerCount = followerCount;
        updateInfo();
    }

    public Integer getReviewCount() {
        return reviewCount;
    }

    public Integer getShopPhotoCount() {
        return shopPhotoCount;
    }

    public void setReviewCount(Integer reviewCount) {
        this.reviewCount = reviewCount;
    }

    public Integer getMutualCount() {
        return mutualCount;
    }

    public void setMutualCount(Integer mutualCount) {
        this.mutualCount = mutualCount;
    }

    public Boolean getIsFollowing() {
        return isFollowing;
    }

    public void setIsFollowing(Boolean following) {
        isFollowing = following;
    }

    public Boolean getHasPassword() {
        return hasPassword;
    }

    public Boolean isTopUser() {
        return isTopUser;
    }

    public void setHasPassword(Boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public Boolean getIsFbFriends() {
        return isFbFriends;
    }

    public void setIsFbFriends(Boolean fbFriends) {
        isFbFriends = fbFriends;
    }

    public String getOriginCountry() {
        return originCountry;
    }

    public void setOriginCountry(String originCountry) {
        this.originCountry = originCountry;
    }

    public String getOriginCountryCode() {
        return originCountryCode;
    }

    public void setOriginCountryCode(String originCountryCode) {
        this.originCountryCode = originCountryCode;
    }

    public String getCurrentCountry() {
        return currentCountry;
    }

    public void setCurrentCountry(String currentCountry) {
        this.currentCountry = currentCountry;
    }

    public String getCurrentCountryCode() {
        return currentCountryCode;
    }

    /**
     * Storing the code also triggers saveEditedProfile. For non-anonymous users the code must be
     * non-null, since length() is called on it there.
     */
    public void setCurrentCountryCode(String currentCountryCode) {
        this.currentCountryCode = currentCountryCode;
        saveEditedProfile();
    }

    public String getSuggestType() {
        return suggestType;
    }

    public void setSuggestType(String suggestType) {
        this.suggestType = suggestType;
    }

    public String getStayPeriod() {
        return stayPeriod;
    }

    public void setStayPeriod(String stayPeriod) {
        this.stayPeriod = stayPeriod;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    public String getReligion() {
        return religion;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Builds info as the follower text plus a space, then a bullet, the review text and a space. A
     * part is left out when its count is null or when StringUtils.isValid rejects the plural text.
     */
    private void updateInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        if (followerCount != null) {
            String followers = StringUtils.pluralFromCount("follower", followerCount);
            if (StringUtils.isValid(followers)) {
                stringBuilder.append(followers).append(" ");
            }
        }

        if (reviewCount != null) {
            String reviews = StringUtils.pluralFromCount("review", reviewCount);
            if (StringUtils.isValid(reviews)) {
                stringBuilder.append("\u2022 ").append(reviews).append(" ");
            }
        }

        info = stringBuilder.toString();
    }

    public Integer getCheckInCount() {
        return checkInCount;
    }

    public void setCheckInCount(Integer checkInCount) {
        this.checkInCount = checkInCount;
    }

    public String getDescription() {
        return description;
    }

    // Return a string like "From USA, Lives in Northern California"
    public String getCountryDescription() {
        // A part is dropped when its country fails StringUtils.isValid, so with only
        // currentCountry set the result is the single "Lives in" part.
        List<String> substrings = new ArrayList<>();
        if (StringUtils.isValid(originCountry)) {
            substrings.add("From " + originCountry);
        }
        if (StringUtils.isValid(currentCountry)) {
            substrings.add("Lives in " + currentCountry);
        }
        return StringUtils.join(substrings.toArray(new String[substrings.size()]), ", ");
    }


    /**
     * Linear search for an exact country-code match. Returns null when mPoints is empty or no
     * entry has that code, and the order set by getPoints does not affect the result.
     */
    public Point getPoint(String countryCode) {
        if (mPoints.size() != 0) {
            for (Point point : mPoints) {
                if (point.getCountryCode().equals(countryCode)) {
                    return point;
                }
            }
        }
        return null;
    }

    public String getMostContributedCountryCode() {
        return mostContributedCountryCode;
    }

    //region update country code if need to
    private void saveEditedProfile() {
        // Anonymous users send nothing, and the new code is only kept locally.
        if (!UserSettings.isAnonymousUser()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(id));
            // An empty code is left out, so the edit then carries only the id.
            if (currentCountryCode.length() != 0) {
                params.put("current_country_code", currentCountryCode);
            }

            // On success it shows a toast and posts UserProfileEdited on the default EventBus so
            // listeners can refresh. On failure it logs the response and shows a retry toast.
            new UserAPI.Edit(params,
                    successResponse -> {
                        Utils.INSTANCE.showToastWithStatus("Success editing profile");
                        EventBus.getDefault().post(new AppEvents.UserProfileEdited());
                    },
                    errorResponse -> {
                        Timber.d("Error %s", errorResponse.toString());
                        Utils.INSTANCE.showToastWithStatus("Error editing profile, please try again.");
                    }
            ).start();
        }


    }

}
