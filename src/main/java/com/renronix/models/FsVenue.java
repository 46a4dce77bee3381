/*
 * Holds one venue parsed from JSON in two stages: the constructor reads id, name, coordinate and
 * address, and updateFsVenueData later adds phone, description, website, a sized photo URL and up
 * to two category names. Fields with a "" initializer keep it until data replaces it. compareTo
 * orders by distance to the user when this venue has one, otherwise by name.
 */
package com.renronix.models;

import android.location.Location;
import android.text.TextUtils;

import com.renronix.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FsVenue implements Comparable<FsVenue> {
    private String address = "";
    private String bestImageUrl = "";
    private Location coordinate;
    private Float distanceFromUser;
    private String id;
    private String imageUrl;
    private String name;
    private String phone = "";

    //Shop Information
    private String website = "";
    private String description = "";
    private String categories = "";

    public FsVenue(JSONObject venue) {
        this.id = venue.optString("id", "");
        this.name = venue.optString("name", "");
        JSONObject location = venue.optJSONObject("location");
        Location locationObj;
        if (location != null) {
            // optDouble yields NaN for a missing or non-numeric value, so the coordinate is set
            // only when both lat and lng parse; otherwise it stays null.
            double latitude = location.optDouble("lat");
            double longitude = location.optDouble("lng");
            if (!(Double.isNaN(latitude) || Double.isNaN(longitude))) {
                locationObj = new Location("");
                locationObj.setLatitude(latitude);
                locationObj.setLongitude(longitude);
                this.coordinate = locationObj;
            }
            // Parts are joined with a comma and space, so ["1 Main St", "Springfield"] becomes "1
            // Main St, Springfield"; with no array the address stays "".
            JSONArray formattedAddress = location.optJSONArray("formattedAddress");
            if (formattedAddress != null) {
                List<String> array = new ArrayList();
                for (int i = 0; i < formattedAddress.length(); i++) {
                    String component = formattedAddress.optString(i);
                    if (component != null) {
                        array.add(component);
                    }
                }
                this.address = TextUtils.join(", ", array);
            }
        }
        // Starts empty and is filled later through setImageUrl.
        this.imageUrl = "";
    }

    /**
     * Call after the constructor. Each call overwrites description and website, and overwrites
     * phone only when a contact object exists.
     */
    public void updateFsVenueData(JSONObject data){
        //contact
        JSONObject contacts = data.optJSONObject("contact");
        if (contacts != null) {
            this.phone = contacts.optString("phone");
        }
        this.description = data.optString("description");
        this.website = data.optString("url");

        //bestPhoto
        JSONObject bestPhoto = data.optJSONObject("bestPhoto");
        if (bestPhoto != null) {
            String prefix = bestPhoto.optString("prefix");
            String suffixes = bestPhoto.optString("suffix");
            int width = bestPhoto.optInt("width");
            // Each side is capped at 960, so a 1440x720 photo gives prefix + "960x720" + suffix; a
            // missing size reads as 0.
            if (width > 960) {
                width = 960;
            }
            int height = bestPhoto.optInt("height");
            if (height > 960) {
                height = 960;
            }
            // Built only when both prefix and suffix pass StringUtils.isValid; otherwise
            // bestImageUrl keeps its previous value.
            if (StringUtils.isValid(prefix) && StringUtils.isValid(suffixes)) {
                this.bestImageUrl = prefix + width + "x" + height + suffixes;
            }
        }

        JSONArray categories  = data.optJSONArray("categories");
        StringBuilder stringBuilder = new StringBuilder();
        if (categories != null){
            // Only the first two categories count: index 0 adds its short name, and index 1 adds
            // ", " and its name, giving for example "Cafe, Bakery". Later entries are skipped.
            for (int i = 0; i < categories.length(); i++) {
                if (i == 0){
                    stringBuilder.append(categories.optJSONObject(i).optString("shortName","")   );
                }
                if (i == 1){
                    String categoriesName = categories.optJSONObject(i).optString("shortName","");
                    String comma = ", ";
                    stringBuilder.append(comma);
                    stringBuilder.append(categoriesName);
                }
            }
        }
        // An empty result leaves categories at its previous value, which is "" for a fresh venue.
        if(stringBuilder.length()==0)  {
            return;
        } else {
            this.categories = stringBuilder.toString();
        }
    }
    /**
     * With a distance on this venue, the result is the difference of the truncated distances, so
     * 3.7 and 3.2 both become 3 and compare equal; with none, the names are compared.
     */
    public int compareTo(FsVenue another) {
        if (this.distanceFromUser == null) {
            return this.name.compareTo(another.name);
        }
        return this.distanceFromUser.intValue() - another.distanceFromUser.intValue();
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }

    public String getImageURL() {
        return this.imageUrl;
    }

    public Location getCoordinate() {
        return this.coordinate;
    }

    public Float getDistanceFromUser() {
        return this.distanceFromUser;
    }

    public String getPhone() {
        return this.phone;
    }


    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBestImageUrl() {
        return bestImageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return this.description;
    }

    public String getWebsiteUrl() {
        return this.website;
    }

    public String getCategories(){ return this.categories; }
}
