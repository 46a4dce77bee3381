/*
 * Models a shop and builds it from JSON in one of two shapes. The short form uses camelCase keys
 * at the top level, and the details form uses snake_case keys with nested cover photo, location,
 * info and social objects. getJSONObject writes the short-form keys back out, so a shop can be
 * saved and re-read through the two-argument constructor, while toString and toObject round-trip
 * every field through Gson. The private opt helpers turn a missing key or JSON null into "" or
 * null, and the inner MenuPhoto and HalalInfo classes reach them through Shop.this. The
 * constructors fill most state once; only a few setters change it afterwards.
 */
package com.renronix.models;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renronix.utils.StringUtils;
import com.renronix.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields declared further down with initializers are assigned before any constructor body runs. A
 * constructor assignment therefore always replaces those defaults, even when it assigns null.
 */
public class Shop {
    private int id;
    private String publicId;
    private String slug;
    private String name;
    private String formattedAddress;
    private Coordinate coordinate;
    private String coverPhotoUrl;
    private String country;

    /**
     * Only the details constructor fills this list, adding at most one entry each for Genres,
     * Phone and Address, in that order. The getter returns this same mutable list.
     */
    public ArrayList<ShopInfo> infos = new ArrayList<>();

    /**
     * These stay "" unless the details constructor finds a cover_photo object. photoUrl then holds
     * the ssl_url, or the CDN prefix plus suffix when the prefix is valid.
     */
    public String photoUrl = "";
    public String photoPrefix = "";
    public String photoSuffix = "";

    /**
     * publicId, slug, placeId and latLngCoordinate stay null here, and every detail field keeps
     * its declared default or null.
     */
    public Shop(int id, String name, String formattedAddress, Coordinate coordinate, String coverPhotoUrl,
            String country) {
        this.id = id;
        this.name = name;
        this.formattedAddress = formattedAddress;
        this.coordinate = coordinate;
        this.coverPhotoUrl = coverPhotoUrl;
        this.country = country;
    }

    /**
     * Gson serializes every field it can reach by reflection, private ones included, so the output
     * carries the detail fields as well as the short-form keys.
     */
    public static String toString(Shop shop) {
        Gson gson = new Gson();
        return gson.toJson(shop);
    }

    /**
     * The TypeToken tells Gson the target type. Shop has no no-argument constructor, so Gson
     * builds it without running field initializers, and any field absent from the JSON stays null
     * or zero instead of taking its declared default.
     */
    public static Shop toObject(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<Shop>(){}.getType());
    }

    /**
     * Writes only the keys the (JSONObject, boolean) constructor reads, so all detail data is
     * dropped. coordinate must be non-null because its getters are called unconditionally. A null
     * field makes put remove that key, so a re-read falls back to its defaults. If any put throws,
     * the partial object is discarded and null is returned.
     */
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id);
            json.put("publicId", this.publicId);
            json.put("slug", this.slug);
            json.put("name", this.name);
            json.put("formattedAddress", this.formattedAddress);
            json.put("coverPhotoUrl", this.coverPhotoUrl);
            json.put("country", this.country);
            json.put("info_verified", this.verified);
            json.put("place_id", this.placeId);
            JSONObject coordinate = new JSONObject();
            coordinate.put("latitude", this.coordinate.getLatitude());
            coordinate.put("longitude", this.coordinate.getLongitude());
            coordinate.put("string", this.coordinate.getString());
            coordinate.put("display_string", this.coordinate.getDisplayString());
            json.put("coordinate", coordinate);
            return json;
        } catch (JSONException e) {}
        return null;
    }

    /**
     * Reads the short form written by getJSONObject. optString with a default gives "" for a
     * missing key. latLngCoordinate is built only when a coordinate object is present and
     * otherwise stays null.
     */
    public Shop(JSONObject jsonObject, boolean isNearby) {
        id = jsonObject.optInt("id");
        publicId = jsonObject.optString("publicId", "");
        slug = jsonObject.optString("slug", "");
        name = jsonObject.optString("name", "");
        verified = jsonObject.optBoolean("info_verified", false);
        formattedAddress = jsonObject.optString("formattedAddress", "");
        JSONObject jsonCoordinate = jsonObject.optJSONObject("coordinate");
        if (jsonCoordinate != null) {
            this.coordinate = new Coordinate(jsonCoordinate);
            this.latLngCoordinate = new LatLng(coordinate.getLatitude(),coordinate.getLongitude());
        }
        // With no fallback, optString still returns "" for a missing key, so placeId is never null
        // after this constructor.
        placeId = jsonObject.optString("place_id");
        coverPhotoUrl = jsonObject.optString("coverPhotoUrl", "");
        country = jsonObject.optString("country", "");
    }

    /**
     * Reads the full details response. Order matters: formattedAddress, phone and genres must be
     * set before the infos list is built at the end, and permanentlyClosed and highlightText must
     * be read before highlights is chosen.
     */
    public Shop(JSONObject detailsObject) {
        id = detailsObject.optInt("id");
        publicId = detailsObject.optString("public_ident", "");
        slug = detailsObject.optString("slug", "");
        name = detailsObject.optString("name", "");
        online = detailsObject.optBoolean("online", false);
        promoted = detailsObject.optBoolean("promoted", false);

        // Both coverPhotoUrl and photoUrl come from the same ssl_url. Width and height go through
        // the null-preserving helper, so they stay null when absent.
        JSONObject jsonCoverPhoto = detailsObject.optJSONObject("cover_photo");
        if (jsonCoverPhoto != null) {
            coverPhotoUrl = optString(jsonCoverPhoto, "ssl_url");
            coverPhotoWidth = optInt(jsonCoverPhoto, "width");
            coverPhotoHeight = optInt(jsonCoverPhoto, "height");

            photoUrl = jsonCoverPhoto.optString("ssl_url");
            JSONObject jsonCDN = jsonCoverPhoto.optJSONObject("cdn");
            if (jsonCDN != null) {
                photoPrefix = jsonCDN.optString("ssl_prefix");
                photoSuffix = jsonCDN.optString("suffix");
                // The CDN form replaces photoUrl only when the prefix is valid. For example,
                // prefix "p/" and suffix "s.jpg" give "p/s.jpg". Otherwise photoUrl keeps the
                // ssl_url read just above.
                if (StringUtils.isValid(photoPrefix)) {
                    photoUrl = photoPrefix + photoSuffix;
                }
            }
        }

        // Each array element becomes one Photo, appended in array order. The list field starts
        // empty, so this is its only filler during construction.
        JSONArray jsonCoverPhotos = detailsObject.optJSONArray("cover_photos");
        if (jsonCoverPhotos != null && jsonCoverPhotos.length() > 0) {
            for (int i = 0; i < jsonCoverPhotos.length(); i++) {
                JSONObject jsonPhoto = jsonCoverPhotos.optJSONObject(i);
                mCoverPhotos.add(new Photo(jsonPhoto));
            }
        }

        // optString gives "" when the key is missing. The value is kept as raw text and is never
        // parsed into a date.
        bookmarkedOn = detailsObject.optString("bookmarked_on");
        bookmarked = detailsObject.optBoolean("bookmarked", false);

        JSONObject jsonLocation = detailsObject.optJSONObject("location");
        if (jsonLocation != null) {
            street = optString(jsonLocation, "street");
            city = optString(jsonLocation, "city");
            state = optString(jsonLocation, "state");
            postalCode = optString(jsonLocation, "postal_code");
            // country comes from the location's country_code here, not from a top-level key.
            // Without a location object it stays null.
            country = optString(jsonLocation, "country_code");
            simpleAddress = optString(jsonLocation, "simple_address");
            formattedAddress = optString(jsonLocation, "formatted_address");
            placeId = optString(jsonLocation, "place_id");

            JSONObject jsonCoordinate = jsonLocation.optJSONObject("coordinate");
            if (jsonCoordinate != null) {
                coordinate = new Coordinate(jsonCoordinate);
                latLngCoordinate = new LatLng(coordinate.getLatitude(),coordinate.getLongitude());
            }

            // The address may also come as an array of parts
            if (!StringUtils.isValid(formattedAddress)) {
                // This runs when formatted_address is not a valid string. join quotes each string
                // element, so the quotes are stripped afterwards: ["1 Main St","Springfield"]
                // becomes 1 Main St, Springfield. When the array is absent, formattedAddress
                // becomes "".
                JSONArray jsonFormattedAddress = jsonLocation.optJSONArray("formatted_address");
                String addressText = "";
                if (jsonFormattedAddress != null) {
                    for (int i = 0; i < jsonFormattedAddress.length(); i++) {
                        if (addressText != null) {
                            try {
                                // Each pass computes the same joined text from the whole array, so
                                // the final value does not depend on how many times the loop runs.
                                addressText = jsonFormattedAddress.join(", ").replaceAll("\"", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
                formattedAddress = addressText;
            }
        }

        // Shop photos and menu photos are filled the same way as cover photos, one Photo per
        // element in array order.
        JSONArray jsonShopPhotos = detailsObject.optJSONArray("shop_photos");
        if (jsonShopPhotos != null && jsonShopPhotos.length() > 0) {
            for (int i = 0; i < jsonShopPhotos.length(); i++) {
                JSONObject jsonPhoto = jsonShopPhotos.optJSONObject(i);
                mShopPhotos.add(new Photo(jsonPhoto));
            }
        }

        JSONArray jsonMenuPhotos = detailsObject.optJSONArray("menu_photos");
        if (jsonMenuPhotos != null && jsonMenuPhotos.length() > 0) {
            for (int i = 0; i < jsonMenuPhotos.length(); i++) {
                JSONObject jsonPhoto = jsonMenuPhotos.optJSONObject(i);
                mMenuPhotos.add(new Photo(jsonPhoto));
            }
        }

        // One Coupon per element, kept in the order the server sends them.
        JSONArray jsonCoupons = detailsObject.optJSONArray("coupons");
        if (jsonCoupons != null && jsonCoupons.length() > 0) {
            for (int i = 0; i < jsonCoupons.length(); i++) {
                JSONObject jsonCoupon = jsonCoupons.optJSONObject(i);
                mCoupons.add(new Coupon(jsonCoupon));
            }
        }

        phone = detailsObject.optString("phone"); /* Empty, not null, if missing */
        // Like phone, genres becomes "" rather than null when the key is missing.
        genres = detailsObject.optString("genres");

        // permanentlyClosed can become null here, replacing its false default, so it is
        // null-checked before unboxing.
        permanentlyClosed = optBoolean(detailsObject, "permanently_closed");
        highlightText = optString(detailsObject, "highlights");
        // A closed shop always gets the ALERT highlight, even when highlight text exists.
        // Otherwise valid text gives a WARNING. With neither, highlights stays null.
        if (permanentlyClosed != null && permanentlyClosed) {
            highlights = new Highlights(HighlightsType.ALERT, "This restaurant is permanently closed.");
        } else if (StringUtils.isValid(highlightText)) {
            highlights = new Highlights(HighlightsType.WARNING, highlightText);
        }

        // reservationEnabled becomes null, not false, when the key is missing or JSON null.
        reservationEnabled = optBoolean(detailsObject, "reservation_enabled");
        verified = detailsObject.optBoolean("info_verified", false);
        reviewCount = detailsObject.optInt("review_count", 0);

        shopPhotoCount = detailsObject.optInt("shop_photo_count", 0);
        // The menu count is reset to 0 so that it stays 0 when no "menu" entry with a positive
        // count follows.
        shopMenuPhotoCount = 0;
        checkInCount = detailsObject.optInt("check_in_count", 0);
        halalTipCount = detailsObject.optInt("halal_tip_count", 0);
        // Example: [{type:"menu",count:3},{type:"food",count:0}] sets shopMenuPhotoCount to 3 and
        // stores only ("menu", 3), because entries with a count of 0 or less are skipped. If
        // several "menu" entries appear, the last one wins.
        JSONArray jsonCountAll = detailsObject.optJSONArray("shop_photo_type_count");
        if (jsonCountAll != null) {
            for (int i = 0; i < jsonCountAll.length(); i++) {
                JSONObject jsonCount = jsonCountAll.optJSONObject(i);
                Integer count = jsonCount.optInt("count", 0);
                if (count > 0) {
                    String type = jsonCount.optString("type");
                    Pair<String, Integer> countAll = new Pair<String, Integer>(type, count);
                    if (type.equals("menu")) {
                        shopMenuPhotoCount = count;
                    }
                    shopPhotoTypeCounts.add(countAll);
                }
            }
        }

        // Every feature flag and seatCount uses the null-preserving helpers, so a flag that is
        // absent stays null and stays apart from false. hasMoreInfo relies on that. Without an
        // info object, all of them stay null.
        JSONObject jsonInfo = detailsObject.optJSONObject("info");
        if (jsonInfo != null) {
            JSONObject jsonBusinessHours = jsonInfo.optJSONObject("business_hours");
            if (jsonBusinessHours != null) {
                businessHours = new BusinessHours(jsonBusinessHours);
            }

            JSONObject jsonBudget = jsonInfo.optJSONObject("budget");
            if (jsonBudget != null) {
                budget = new Budget(jsonBudget);
            }

            JSONObject jsonHalalInfo = jsonInfo.optJSONObject("halal_info");
            if (jsonHalalInfo != null) {
                halalInfo = new HalalInfo(jsonHalalInfo);
            }

            JSONObject jsonHalalStory = jsonInfo.optJSONObject("halal_story");
            if (jsonHalalStory != null) {
                halalStory = new HalalStory(jsonHalalStory);
            }

            parking = optBoolean(jsonInfo, "parking");
            freeWifi = optBoolean(jsonInfo, "free_wifi");
            restroom = optBoolean(jsonInfo, "restroom");
            prayerRoom = optBoolean(jsonInfo, "prayer_room");
            privateRoom = optBoolean(jsonInfo, "private_room");
            englishSpeakingStaff = optBoolean(jsonInfo, "english_speaking_staff");
            englishMenu = optBoolean(jsonInfo, "english_menu");
            takeAway = optBoolean(jsonInfo, "take_away");
            seatCount = optInt(jsonInfo, "seats");

            JSONObject jsonCreditCard = jsonInfo.optJSONObject("credit_card");
            if (jsonCreditCard != null) {
                creditCard = new CreditCard(jsonCreditCard);
            }
        }

        // Without a social object, the two counts stay 0 and userBeenHere stays false.
        JSONObject jsonSocial = detailsObject.optJSONObject("social");
        if (jsonSocial != null) {
            bookmarkCount = jsonSocial.optInt("bookmark_count", 0);
            beenHereCount = jsonSocial.optInt("been_here_count", 0);
            userBeenHere = jsonSocial.optBoolean("user_been_here");
        }

        // Each entry is added only when its value is valid. The address is the final
        // formattedAddress, which may be the joined array text.
        if (StringUtils.isValid(genres))
            infos.add(new ShopInfo("Genres", genres));

        if (StringUtils.isValid(phone))
            infos.add(new ShopInfo("Phone", phone));

        if (StringUtils.isValid(formattedAddress))
            infos.add(new ShopInfo("Address", formattedAddress));

        // A missing distance reads as 0. The 100 * 1000 threshold matches the 100km label, so the
        // value is treated as meters. For example, 150000 gives "Over 100km", while 2500 is passed
        // to Utils.formatDistance.
        int distance = detailsObject.optInt("distance");
        if (distance > 100 * 1000) {
            formattedDistance = "Over 100km";
        } else {
            formattedDistance = Utils.formatDistance(distance);
        }
    }

    // Returns an empty string for missing or null keys
    private String optString(JSONObject jsonObject, String key) {
        // isNull is true both for a missing key and for JSON null. Android's plain optString would
        // turn a JSON null into the text "null".
        if (jsonObject.isNull(key)) {
            return "";
        } else {
            return jsonObject.optString(key, "");
        }
    }

    /**
     * Returns null for a missing key or JSON null, so callers can tell "absent" apart from 0. A
     * value that is present but not numeric comes back as 0 from optInt.
     */
    private Integer optInt(JSONObject jsonObject, String key) {
        if (jsonObject.isNull(key)) {
            return null;
        } else {
            return jsonObject.optInt(key);
        }
    }

    private Long optLong(JSONObject jsonObject, String key) {
        if (jsonObject.isNull(key)) {
            return null;
        } else {
            return jsonObject.optLong(key);
        }
    }

    /**
     * Returns null when the key is missing or JSON null. A present value becomes true only for a
     * boolean true or the text "true", and anything else gives false.
     */
    private Boolean optBoolean(JSONObject jsonObject, String key) {
        if (jsonObject.isNull(key)) {
            return null;
        } else {
            return jsonObject.optBoolean(key);
        }
    }

    // Details
    private Boolean verified = false;
    /**
     * online and promoted are set only by the details constructor and keep false otherwise.
     */
    private Boolean online = false;

    // Photo
    /* shop's cover photos */
    private ArrayList<Photo> mCoverPhotos = new ArrayList<Photo>();
    private Integer coverPhotoWidth;
    private Integer coverPhotoHeight;

    /* shop's images */
    private Integer shopPhotoCount = 0;
    /**
     * Holds (type, count) pairs that have a positive count, in server order. The details
     * constructor appends to it, and the setter replaces it entirely.
     */
    private List<Pair<String, Integer>> shopPhotoTypeCounts = new ArrayList<>();

    private ArrayList<Photo> mShopPhotos = new ArrayList<Photo>();
    private ArrayList<Photo> mMenuPhotos = new ArrayList<Photo>();

    /* shop's coupons */
    private ArrayList<Coupon> mCoupons = new ArrayList<Coupon>();


    // Location
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String simpleAddress;
    private String placeId;
    /**
     * Stays "" until the details constructor or setFormattedDistance sets it.
     */
    private String formattedDistance = "";
    /**
     * Set together with coordinate by both JSON constructors. It stays null in the plain
     * constructor and whenever the coordinate object is missing.
     */
    private LatLng latLngCoordinate;
    // Contact
    private String phone;

    // Genre
    private String genres;

    // Highlights
    private String highlightText;
    /**
     * Null unless the shop is permanently closed or has valid highlight text.
     */
    private Highlights highlights;

    // Stats
    private Integer reviewCount;

    /**
     * Set only from the "menu" entry of shop_photo_type_count. It stays null in the plain
     * constructor.
     */
    private Integer shopMenuPhotoCount;

    private Integer checkInCount;
    private Integer halalTipCount;

    /**
     * The declared false is overwritten by the details constructor, which may leave it null.
     */
    private Boolean permanentlyClosed = false;

    // Booking
    private Boolean reservationEnabled = false;

    // Business Hours
    private BusinessHours businessHours;

    // Budget
    private Budget budget;

    // Halal Info
    private HalalInfo halalInfo;

    // Halal Story
    private HalalStory halalStory;

    // Features
    private Boolean parking;
    private Boolean freeWifi;
    private Boolean restroom;
    private Boolean prayerRoom;
    private Boolean privateRoom;
    private Boolean englishSpeakingStaff;
    private Boolean englishMenu;
    private Boolean takeAway;
    /**
     * Null when the info object or its seats key is missing.
     */
    private Integer seatCount;
    private Boolean promoted = false;

    // Credit Card
    private CreditCard creditCard;

    /**
     * Both counts are 0 unless a social object supplies them.
     */
    private int bookmarkCount;
    private int beenHereCount;

    private boolean userBeenHere;
    private boolean bookmarked;
    /**
     * Holds the raw bookmarked_on text, or "" when the key is missing.
     */
    private String bookmarkedOn;

    public ArrayList<ShopInfo> getInfos() {
        return infos;
    }

    public int getId() {
        return id;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getSlug() {
        return slug;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Boolean getVerified() {
        return verified;
    }

    public Boolean getOnline() {
        return online;
    }

    public Boolean getPromoted() {
        return promoted;
    }

    public String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }

    public Integer getCoverPhotoWidth() {
        return coverPhotoWidth;
    }

    public Integer getCoverPhotoHeight() {
        return coverPhotoHeight;
    }

    public Integer getReviewCount() {
        return reviewCount;
    }

    public Integer getShopPhotoCount() {
        return shopPhotoCount;
    }

    public void setShopPhotoCount(Integer shopPhotoCount) {
        this.shopPhotoCount = shopPhotoCount;
    }

    public Integer getShopMenuPhotoCount() {
        return shopMenuPhotoCount;
    }

    public void setShopMenuPhotoCount(Integer shopMenuPhotoCount) {
        this.shopMenuPhotoCount = shopMenuPhotoCount;
    }

    public List<Pair<String, Integer>> getShopPhotoTypeCounts() {
        return shopPhotoTypeCounts;
    }

    public void setShopPhotoTypeCounts(List<Pair<String, Integer>> shopPhotoTypeCounts) {
        this.shopPhotoTypeCounts = shopPhotoTypeCounts;
    }

    public Integer getCheckInCount() {
        return checkInCount;
    }

    public Integer getHalalTipCount() {
        return halalTipCount;
    }

    /**
     * In the pro form, all four counts must be non-null, otherwise the result is "". The other
     * form unboxes each count, so all four must be non-null there too, and it skips any count of
     * 0.
     */
    public String getCountDescription(boolean isPro) {
        StringBuilder stringBuilder = new StringBuilder();
        if (isPro) {
            if (reviewCount != null &&
                    shopPhotoCount != null &&
                    checkInCount != null &&
                    halalTipCount != null) {
                stringBuilder.append(StringUtils.pluralFromCount("review", reviewCount));
                stringBuilder.append(" \u2022 ");
                stringBuilder.append(StringUtils.pluralFromCount("photo", shopPhotoCount));
                stringBuilder.append(" \u2022 ");
                stringBuilder.append(StringUtils.pluralFromCount("check in", checkInCount));
                stringBuilder.append(" \u2022 ");
                stringBuilder.append(StringUtils.pluralFromCount("halal tip", halalTipCount));
            }
        } else {
            // Each part is followed by a bullet separator. For example, reviews 2, photos 0, check
            // ins 1 and halal tips 0 first give "R • C • ", where R and C are the pluralized
            // texts.
            if (reviewCount != 0) {
                stringBuilder.append(StringUtils.pluralFromCount("review", reviewCount));
                stringBuilder.append(" \u2022 ");
            }
            if (shopPhotoCount != 0) {
                stringBuilder.append(StringUtils.pluralFromCount("photo", shopPhotoCount));
                stringBuilder.append(" \u2022 ");
            }
            if (checkInCount != 0) {
                stringBuilder.append(StringUtils.pluralFromCount("check in", checkInCount));
                stringBuilder.append(" \u2022 ");
            }
            if (halalTipCount != 0) {
                stringBuilder.append(StringUtils.pluralFromCount("halal tip", halalTipCount));
            } else {
                // When no halal tips follow, the trailing " • " (three characters) is cut off,
                // turning "R • C • " into "R • C". When every count is 0 the builder is empty and
                // nothing is deleted.
                if (stringBuilder.length() != 0) {
                    stringBuilder.delete(stringBuilder.length() - 3, stringBuilder.length());
                }
            }
        }
        return stringBuilder.toString();
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    /**
     * Joins city and state with ", ". Both are null unless the details constructor found a
     * location object.
     */
    public String getLocation() {
        return StringUtils.join(new String[]{getCity(), getState()}, ", ");
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    /**
     * Returns the live list, so any change a caller makes shows up in this shop.
     */
    public ArrayList<Photo> getCoverPhotos() {
        return mCoverPhotos;
    }

    public ArrayList<Photo> getShopPhotos() {
        return mShopPhotos;
    }

    /**
     * Replaces the whole list. getShopPhotos then returns the caller's list object.
     */
    public void setShopPhotos(ArrayList<Photo> mShopPhotos) {
        this.mShopPhotos = mShopPhotos;
    }

    public ArrayList<Photo> getMenuPhotos() {
        return mMenuPhotos;
    }

    public void setMenuPhotos(ArrayList<Photo> mMenuPhotos) {
        this.mMenuPhotos = mMenuPhotos;
    }

    public ArrayList<Coupon> getCoupons() {
        return mCoupons;
    }

    public String getPhone() {
        return phone;
    }

    public String getGenres() {
        return genres;
    }

    public String getHighlightText() {
        return highlightText;
    }

    public Highlights getHighlights() {
        return highlights;
    }

    public Boolean getPermanentlyClosed() {
        return permanentlyClosed;
    }

    public Boolean getReservationEnabled() {
        return reservationEnabled;
    }

    public BusinessHours getBusinessHours() {
        return businessHours;
    }

    public Budget getBudget() {
        return budget;
    }

    public HalalInfo getHalalInfo() {
        return halalInfo;
    }

    public HalalStory getHalalStory() {
        return halalStory;
    }

    public Boolean getParking() {
        return parking;
    }

    public Boolean getFreeWifi() {
        return freeWifi;
    }

    public Boolean getRestroom() {
        return restroom;
    }

    public Boolean getPrayerRoom() {
        return prayerRoom;
    }

    public Boolean getPrivateRoom() {
        return privateRoom;
    }

    public Boolean getEnglishSpeakingStaff() {
        return englishSpeakingStaff;
    }

    public Boolean getEnglishMenu() {
        return englishMenu;
    }

    public Boolean getTakeAway() {
        return takeAway;
    }

    public Integer getSeatCount() {
        return seatCount;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public int getBookmarkCount() {
        return bookmarkCount;
    }

    public int getBeenHereCount() {
        return beenHereCount;
    }

    public boolean userHasBeenHere() {
        return userBeenHere;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public String getBookmarkedOn() {
        return bookmarkedOn;
    }

    /**
     * Returns true as soon as any listed detail is present. A feature flag that is false still
     * counts, since only non-null matters. budget and halalStory are not checked.
     */
    public boolean hasMoreInfo() {
        if (halalInfo != null) {
            return true;
        }
        if (businessHours != null) {
            return true;
        }
        if (parking != null) {
            return true;
        }
        if (freeWifi != null) {
            return true;
        }
        if (restroom != null) {
            return true;
        }
        if (prayerRoom != null) {
            return true;
        }
        if (privateRoom != null) {
            return true;
        }
        if (englishSpeakingStaff != null) {
            return true;
        }
        if (englishMenu != null) {
            return true;
        }
        if (takeAway != null) {
            return true;
        }
        if (seatCount != null) {
            return true;
        }
        if (creditCard != null) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the text set from distance by the details constructor.
     */
    public void setFormattedDistance(String formattedDistance) {
        this.formattedDistance = formattedDistance;
    }

    public String getFormattedDistance() {
        return formattedDistance;
    }

    public LatLng getLatLngCoordinate() {
        return latLngCoordinate;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setUserHasBeenHere(boolean userBeenHere) {
        this.userBeenHere = userBeenHere;
    }


    /**
     * An inner class, so each instance needs an enclosing Shop, for example shop.new
     * MenuPhoto(json). It uses that Shop's opt helpers.
     */
    public class MenuPhoto {

        private String url;
        private Date uploadedOn;
        private Long id;
        private Integer width;
        private Integer height;
        private Long userId;
        private String userDisplayName;
        private String userProfilePicture;

        public Long getId() {
            return id;
        }

        public Date getUploadedOn() {
            return uploadedOn;
        }

        public String getUrl() {
            return url;
        }

        public Integer getWidth() {
            return width;
        }

        public Integer getHeight() {
            return height;
        }

        public Long getUserId() {
            return userId;
        }

        public String getUserDisplayName() {
            return userDisplayName;
        }

        public String getUserProfilePicture() {
            return userProfilePicture;
        }

        public MenuPhoto(JSONObject jsonObject) {
            id = jsonObject.optLong("id");
            // The pattern expects an ISO timestamp with a literal Z, and the GMT zone makes it
            // read as UTC. A missing, null or malformed value fails to parse and leaves uploadedOn
            // null.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.JAPAN);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                uploadedOn = simpleDateFormat.parse(Shop.this.optString(jsonObject, "uploaded_on"));
            } catch (ParseException e) {
            }

            url = Shop.this.optString(jsonObject, "ssl_url");
            width = Shop.this.optInt(jsonObject, "width");
            height = Shop.this.optInt(jsonObject, "height");

            JSONObject jsonUser = jsonObject.optJSONObject("user");
            // The user object must be present here. userId falls back to 1 when the id key is
            // missing.
            userId = jsonUser.optLong("id", 1L);
            userDisplayName = Shop.this.optString(jsonUser, "display_name");
            userProfilePicture = Shop.this.optString(jsonUser, "profile_picture_ssl");
        }
    }

    /**
     * An inner class built by the details constructor from info.halal_info, sharing the enclosing
     * Shop's opt helpers.
     */
    public class HalalInfo {

        private HalalStatus status;
        private Date statusDate;
        private String description;
        private Boolean servesAlcohol;
        private Boolean servesPork;
        private Boolean muslimOwner;
        private Boolean muslimCook;

        public HalalStatus getStatus() {
            return status;
        }

        public Date getStatusDate() {
            return statusDate;
        }

        public String getDescription() {
            return description;
        }

        public Boolean getServesAlcohol() {
            return servesAlcohol;
        }

        public Boolean getServesPork() {
            return servesPork;
        }

        public Boolean getMuslimOwner() {
            return muslimOwner;
        }

        public Boolean getMuslimCook() {
            return muslimCook;
        }

        HalalInfo(JSONObject jsonObject) {
            // The status text first maps to an index from 0 to 5, and the index then maps to the
            // enum. For example, "vegan" gives 4 and then VEGAN. A missing or unknown status stays
            // at -1 and becomes OTHERS. The string switch cannot fail on null, because optString
            // never returns null.
            String statusString = Shop.this.optString(jsonObject, "status");
            int value = -1;
            switch(statusString) {
                case "halal_certified":
                    value = 0;
                    break;
                case "halal":
                    value = 1;
                    break;
                case "halal_friendly":
                    value = 2;
                    break;
                case "vegetarian":
                    value = 3;
                    break;
                case "vegan":
                    value = 4;
                    break;
                case "vegan_friendly":
                    value = 5;
                    break;
            }
            switch(value) {
                case 0:
                    status = HalalStatus.HALAL_CERTIFIED;
                    break;
                case 1:
                    status = HalalStatus.HALAL;
                    break;
                case 2:
                    status = HalalStatus.HALAL_FRIENDLY;
                    break;
                case 3:
                    status = HalalStatus.VEGETARIAN;
                    break;
                case 4:
                    status = HalalStatus.VEGAN;
                    break;
                case 5:
                    status = HalalStatus.VEGAN_FRIENDLY;
                    break;
                default:
                    status = HalalStatus.OTHERS;
                    break;
            }

            String statusDateString = Shop.this.optString(jsonObject, "status_date");
            // The date is parsed only when present. It is read as local midnight, and statusDate
            // stays null if it does not match yyyy-MM-dd.
            if (!statusDateString.isEmpty()) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getDefault());
                try {
                    statusDate = simpleDateFormat.parse(statusDateString);
                } catch (ParseException e) {}
            }

            description = Shop.this.optString(jsonObject, "description");

            // These four flags are null when the key is missing or JSON null, which keeps
            // "unknown" apart from false.
            servesAlcohol = Shop.this.optBoolean(jsonObject, "serves_alcohol");
            servesPork = Shop.this.optBoolean(jsonObject, "serves_pork");

            muslimOwner = Shop.this.optBoolean(jsonObject, "muslim_owner");
            muslimCook = Shop.this.optBoolean(jsonObject, "muslim_cook");
        }
    }

    /**
     * The first six values match the recognized status strings. OTHERS covers any status that is
     * missing or unrecognized.
     */
    public enum HalalStatus {
        HALAL_CERTIFIED,
        HALAL,
        HALAL_FRIENDLY,
        VEGETARIAN,
        VEGAN,
        VEGAN_FRIENDLY,
        OTHERS
    }

}
