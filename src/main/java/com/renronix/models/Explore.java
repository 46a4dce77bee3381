/*
 * Parses one section of the explore feed, choosing its shape from the "type" field: a row of
 * banners, a single curation or a titled group of curations. Only the fields for the matched shape
 * are filled, and an unrecognized type leaves curation null and both lists empty. The section
 * builds its children through the Banner and Curation constructors, which in turn build shops and
 * banner payloads.
 */
package com.renronix.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Explore {
    
    public String type;
    public String title;
    public String groupTitle;
    public Curation curation;
    public static final String MULTIPLE_CURATION = "multiple_curations";
    public static final String SINGLE_CURATION = "single_curation";
    public static final String BANNER = "banner";
    public ArrayList<Curation> curations = new ArrayList<>();
    public ArrayList<Banner> banners = new ArrayList<>();

    public Explore(JSONObject responseObject) {
        type = responseObject.optString("type");
        title = responseObject.optString("title");
        switch (type) {
            case BANNER:
                JSONArray bannerArray = responseObject.optJSONArray("items");
                if (bannerArray != null && bannerArray.length() > 0) {
                    for (int index = 0; index < bannerArray.length(); index++) {
                        JSONObject bannerObject = bannerArray.optJSONObject(index);
                        // Entries that are not objects are skipped in both arrays, so a list may
                        // be shorter than its JSON source.
                        if (bannerObject != null) {
                            Banner banner = new Banner(bannerObject);
                            banners.add(banner);
                        }
                    }
                }
                break;
            case SINGLE_CURATION:
                // The section object itself is handed to Curation, so the curation's title, items
                // and banners are read from the same level as the section's type.
                curation = new Curation(responseObject);
                break;
            case MULTIPLE_CURATION:
                groupTitle = responseObject.optString("group_title");
                JSONArray curationArray = responseObject.optJSONArray("curations");
                if (curationArray != null && curationArray.length() > 0) {
                    for (int index = 0; index < curationArray.length(); index++) {
                        JSONObject curationObject = curationArray.optJSONObject(index);
                        if (curationObject != null) {
                            Curation curation = new Curation(curationObject);
                            curations.add(curation);
                        }
                    }
                }
                break;
        }

    }
}
