/*
 * Parses one check-in record: its id, a display-formatted check-in time, and the optional user and
 * shop it links, which stay null when absent.
 */
package com.renronix.models;

import com.renronix.utils.DateTimeUtils;

import org.json.JSONObject;

public class CheckIn {

    private int id;
    private User user;
    private Shop shop;
    private String date;

    public CheckIn(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        // date holds the already formatted text from DateTimeUtils, not the raw timestamp.
        date = DateTimeUtils.formattedDateWithTime(jsonObject.optString("checked_in_at"));

        JSONObject userObject = jsonObject.optJSONObject("user");
        if (userObject != null) {
            user = new User(userObject);
        }
        JSONObject shopObject = jsonObject.optJSONObject("shop");
        if (shopObject != null) {
            shop = new Shop(shopObject);
        }

    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public User getUser() {
        return user;
    }

    public Shop getShop() {
        return shop;
    }
}
