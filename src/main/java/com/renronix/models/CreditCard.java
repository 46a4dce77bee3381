/*
 * Reads a venue's card payment details from JSON: whether cards are accepted, a condition note and
 * the list of providers.
 */
package com.renronix.models;

import com.renronix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditCard {
    private String condition;
    private Boolean accepted;
    private List<String> providers;

    public CreditCard(JSONObject jsonObject) {
        accepted = jsonObject.optBoolean("accepted");
        condition = Utils.INSTANCE.optString(jsonObject, "condition");

        JSONArray providersArray = jsonObject.optJSONArray("providers");
        // providers stays null when the array is missing, but becomes an empty list when the array
        // is present and empty; entries keep their JSON order.
        if (providersArray != null) {
            List<String> list = new ArrayList<>();
            for (int index = 0; index < providersArray.length(); index++) {
                String provider = providersArray.optString(index);
                list.add(provider);
            }
            providers = list;
        }
    }

    public Boolean getAccepted() {
        return accepted;
    }

    public String getCondition() {
        return condition;
    }

    public List<String> getProviders() {
        return providers;
    }
}
