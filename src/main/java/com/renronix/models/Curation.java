/*
 * Parses a curated list from JSON: its title, slug, item type, banner addresses and the items
 * themselves. Item objects are turned into model instances according to itemType.
 */
package com.renronix.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Curation {

    public static final String HOTEL = "hotel";
    public static final String MARKET = "market";
    public static final String SHOP = "shop";
    public static final String REVIEW = "review";
    public static final String NEWS = "news";
    public static final String MOSQUE = "mosque";
    public static final String USER = "user";
    public String title;
    public String slug;
    public String itemType;
    public boolean bannerByItem;
    public String smallBannerUrl;
    public String largeBannerUrl;

    /**
     * Typed as Object so one list can hold any item kind; as parsed here it holds only Shop
     * instances.
     */
    public ArrayList<Object> items = new ArrayList<>();

    public Curation(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        slug = jsonObject.optString("slug");
        itemType = jsonObject.optString("item_type");
        bannerByItem = jsonObject.optBoolean("banner_by_item");
        smallBannerUrl = jsonObject.optString("small_banner");
        largeBannerUrl = jsonObject.optString("large_banner");
        JSONArray array = jsonObject.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped; for an itemType such as hotel or
                // news every entry is skipped too, so items stays empty.
                if (object != null) {

                    // Only shop items are parsed
                    switch (itemType) {
                        case SHOP:
                            Shop shop = new Shop(object);
                            items.add(shop);
                            break;
                    }
                }
            }
        }
    }
}
