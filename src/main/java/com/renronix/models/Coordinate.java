/*
 * Stores a location's latitude, longitude and two text forms read from JSON, as a Realm-persisted
 * object.
 */
package com.renronix.models;

import com.renronix.utils.Utils;

import io.realm.RealmObject;

import org.json.JSONObject;

public class Coordinate extends RealmObject {

    private Double latitude;
    private Double longitude;
    private String coordinate;
    private String displayString;
    private String string;

    /**
     * Realm needs a public no-argument constructor to create instances when reading stored
     * objects.
     */
    public Coordinate() { }

    public Coordinate(JSONObject jsonObject) {
        latitude = jsonObject.optDouble("latitude");
        longitude = jsonObject.optDouble("longitude");
        coordinate = Utils.INSTANCE.optString(jsonObject,"string");
        displayString = Utils.INSTANCE.optString(jsonObject,"display_string");
        // string is derived from the two doubles, so 35.5 and 139.7 give "35.5,139.7", whereas
        // coordinate is copied from the JSON "string" key.
        string = latitude + "," + longitude;
    }

    public String getDisplayString() {
        return displayString;
    }

    public String getCoordinate() {
        return coordinate;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getString() {
        return string;
    }
}
