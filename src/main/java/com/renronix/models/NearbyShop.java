/*
 * Parses one nearby restaurant entry from JSON into display fields: name, genres, cover image, a
 * comma-joined address with its location, a formatted distance, and where the entry came from. All
 * parsing sits in a single try block that swallows exceptions. A failure at any step therefore
 * stops parsing quietly and leaves every later field at its default.
 */
package com.renronix.models;

import android.location.Location;

import com.renronix.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyShop implements Comparable<NearbyShop> {
    private Long id;
    private String name;
    private String genres;
    private String address = "";
    private Location coordinate;
    private String imagerUrl; // coverphotoURL
    private String distance;
    private DataSourceType dataSourceType;
    private String dataSourceId;
    private String fsId;
    private FsVenue fsVenue;

    /**
     * Order matters. Steps after the first exception are skipped, so a bad address or data_source
     * leaves the source fields and distance null.
     */
    public NearbyShop(JSONObject json) {
        try {
            id = json.optLong("id");
            name = json.optString("name");
            genres = json.optString("genres");

            JSONObject coverPhoto = json.optJSONObject("cover_photo");
            if(coverPhoto != null) {
                imagerUrl = coverPhoto.optString("ssl_url");
            }

            // A top-level address object takes priority over the one nested inside contact.
            JSONObject addressJson = json.optJSONObject("address");
            if (addressJson != null){
                setAddress(addressJson);
            } else {
                // try to get the address from contact
                JSONObject contact = json.optJSONObject("contact");
                // With neither address nor contact present the address stays "".
                JSONObject addressJsonNested = contact != null ? contact.optJSONObject("address") : null;
                if (addressJsonNested != null){
                    setAddress(addressJsonNested);
                }
            }
            
            // data_source has the form "<type>:<id>"
            String dataSource = json.optString("data_source");
            // Expects a value such as "foursquare:abc", which gives type FOURSQUARE, fsId "abc"
            // and dataSourceId "abc". Without a colon, including a missing key read as "", index 1
            // throws and parsing ends here.
            String[] dataSourceArray = dataSource.split(":");
            String type = dataSourceArray[0];
            String id = dataSourceArray[1];
            
            // The type is matched with contains. A type with neither word leaves dataSourceType
            // null but still sets dataSourceId.
            if(type.contains("user")) {
                this.dataSourceType = DataSourceType.USER;
            } else if(type.contains("foursquare")) {
                this.dataSourceType = DataSourceType.FOURSQUARE;
                this.fsId = id;
            }
            this.dataSourceId = id;
            
            int newDistance = json.optInt("distance");
            // A missing distance reads as 0 and shows as "" instead of being formatted.
            if(newDistance != 0) {
                distance = Utils.INSTANCE.formatDistance(newDistance);
            } else {
                distance = "";
            }
        } catch(Exception e){
        }
    }

    /**
     * Requires a formatted_address array with at least one line and a coordinate object. Otherwise
     * getJSONArray throws, or the builder or coordinate object is null and throws, and the
     * constructor's catch absorbs it. For example, lines ["1 High St","Leeds"] give "1 High St,
     * Leeds".
     */
    private void setAddress(JSONObject addressJson) throws JSONException {
        JSONArray addressLines = addressJson.getJSONArray("formatted_address");
        StringBuilder builder = null;
        for (int i = 0; i < addressLines.length(); i++) {
            if(builder == null) {
                builder = new StringBuilder(addressLines.getString(i));
            } else {
                builder.append(", ").append(addressLines.getString(i));
            }
        }

        address = builder.toString();

        JSONObject coordinateJson = addressJson.optJSONObject("coordinate");
        double latitude = coordinateJson.optDouble("latitude");
        double longitude = coordinateJson.optDouble("longitude");

        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        coordinate = location;
    }

    public FsVenue getFsVenue() {
        return fsVenue;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getImageURL(){
        return imagerUrl;
    }

    public Location getCoordinate() {
        return coordinate;
    }

    public String getGenres() {
        return genres;
    }

    public String getDistance() {
        return distance;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public String getFsId() {
        return fsId;
    }

    public enum DataSourceType {
        USER, FOURSQUARE
    }

    /**
     * Every pair compares equal, so a stable sort such as Collections.sort keeps the existing
     * order.
     */
    @Override
    public int compareTo(NearbyShop nearbyShop) {
        return 0;
    }
}
