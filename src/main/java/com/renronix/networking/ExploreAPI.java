/*
 * Builds the GET requests behind exploration screens: curations, state and city pickers, a photo
 * grid, landmark listing and search at three scopes, nearby shops and a country header. Each
 * nested class only assembles a query path and passes it, with null params and the caller's
 * listeners, to ApiRequest. Most read the selected country from UserSettings while the path string
 * is built, so the value is fixed when the object is constructed. Place names are escaped in two
 * ways: some classes replace spaces with %20 only, others run the value through Uri.encode.
 */
package com.renronix.networking;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.models.Curation;
import com.renronix.utils.UserSettings;

import org.json.JSONObject;

public class ExploreAPI {

    /**
     * Asks for curations of the country currently selected in UserSettings.
     */
    public static class GetExplore extends ApiRequest {
        public GetExplore(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/explore/curations?key=" + Constants.API_KEY + "&selected_country=" + UserSettings.getSelectedCountryCode(), Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class ShowCuration extends ApiRequest {
        public ShowCuration(String curationId, String state, String city, int count, int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // state and city must be non-null, since replace is called on them. Only spaces are
            // rewritten, so "New York" becomes "New%20York". user_id comes from UserSettings, not
            // from a parameter.
            super("/explore/curation/" + curationId + "/show?key=" + Constants.API_KEY + "&count=" + count + "&page=" + page + "&user_id=" + UserSettings.getUserId()
                            + "&state=" + state.replace(" ", "%20") + "&city=" + city.replace(" ", "%20") + "&selected_country=" + UserSettings.getSelectedCountryCode(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class StateList extends ApiRequest {
        public StateList(String link, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // link becomes the first path segment, so "x" gives "/x/states?...". The country goes
            // in a parameter named country here, unlike the selected_country used by OldStateList
            // and GetStateList.
            super("/" + link + "/states?key=" + Constants.API_KEY + "&country=" + UserSettings.getSelectedCountryCode(), Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class OldStateList extends ApiRequest {
        public OldStateList(Curation curation, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Filters by the curation's itemType and title; the title must be non-null, and only
            // its spaces are rewritten to %20.
            super("/state/list?key=" + Constants.API_KEY + "&selected_country=" + UserSettings.getSelectedCountryCode() +"&venue=" + curation.itemType + "&category=" + curation.title.replace(" ", "%20"), Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class GetStateList extends ApiRequest {
        public GetStateList(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Same endpoint as OldStateList, without the venue and category filters.
            super("/state/list?key=" + Constants.API_KEY + "&selected_country=" + UserSettings.getSelectedCountryCode(), Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class GetJPStateList extends ApiRequest {
        public GetJPStateList(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Uses the area list endpoint with a fixed country_id instead of the selected country
            // from UserSettings.
            super("/area/list?key=" + Constants.API_KEY + "&type=state&country_id=1", Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class CityList extends ApiRequest {
        public CityList(String link, String state, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Builds "/<link>/cities" the same way StateList builds states; state must be
            // non-null.
            super("/" + link + "/cities?key=" + Constants.API_KEY + "&state=" + state.replace(" ", "%20") + "&country=" + UserSettings.getSelectedCountryCode(), Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class OldCityList extends ApiRequest {
        public OldCityList(Curation curation, String state, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/city/list?key=" + Constants.API_KEY + "&state=" + state.replace(" ", "%20") + "&selected_country=" + UserSettings.getSelectedCountryCode() +"&venue=" + curation.itemType + "&category=" + curation.title.replace(" ", "%20"), Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class GetCityList extends ApiRequest {
        public GetCityList(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The state comes from UserSettings.getSelectedState while the path is built, and it
            // must be non-null because replace is called on it.
            super("/city/list?key=" + Constants.API_KEY + "&state=" + UserSettings.getSelectedState().replace(" ", "%20") + "&selected_country=" + UserSettings.getSelectedCountryCode(), Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class GetJPCityList extends ApiRequest {
        public GetJPCityList(String state_id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // state_id is appended without escaping and is the only filter besides type=city.
            super("/area/list?key=" + Constants.API_KEY + "&type=city&state_id=" + state_id, Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class GetExplorePhotos extends ApiRequest {
        public GetExplorePhotos(int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The page size is fixed at 18, and the user id comes from UserSettings.
            super("/explore/photos?key=" + Constants.API_KEY + "&user_id=" + UserSettings.getUserId() + "&page=" + page + "&count=18", Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class LandmarkByCity extends ApiRequest {
        public LandmarkByCity(int page, String state, String city, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The six landmark classes share one endpoint with count 8. Each narrows by city plus
            // state, by state only, or by country only, and the search variants also append a
            // query. Uri.encode turns "New York" into "New%20York".
            super("/landmark?key=" + Constants.API_KEY + "&count=8&page=" + page + "&selected_city=" + Uri.encode(city) + "&selected_state=" + Uri.encode(state) + "&selected_country=" + UserSettings.getSelectedCountryCode(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class LandmarkByState extends ApiRequest {
        public LandmarkByState(int page, String state, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/landmark?key=" + Constants.API_KEY + "&count=8&page=" + page + "&selected_state=" + Uri.encode(state) + "&selected_country=" + UserSettings.getSelectedCountryCode(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class LandmarkByCountry extends ApiRequest {
        public LandmarkByCountry(int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/landmark?key=" + Constants.API_KEY + "&count=8&page=" + page + "&selected_country=" + UserSettings.getSelectedCountryCode(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class SearchLandmarkByCity extends ApiRequest {
        public SearchLandmarkByCity(int page, String state, String city, String query, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Same as LandmarkByCity, plus the search term encoded as query.
            super("/landmark?key=" + Constants.API_KEY + "&count=8&page=" + page + "&selected_city=" + Uri.encode(city) + "&selected_state=" + Uri.encode(state) + "&selected_country=" + UserSettings.getSelectedCountryCode() + "&query=" + Uri.encode(query),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class SearchLandmarkByState extends ApiRequest {
        public SearchLandmarkByState(int page, String state, String query, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/landmark?key=" + Constants.API_KEY + "&count=8&page=" + page + "&selected_state=" + Uri.encode(state) + "&selected_country=" + UserSettings.getSelectedCountryCode() + "&query=" + Uri.encode(query),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class SearchLandmarkByCountry extends ApiRequest {
        public SearchLandmarkByCountry(int page, String query, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/landmark?key=" + Constants.API_KEY + "&count=8&page=" + page + "&selected_country=" + UserSettings.getSelectedCountryCode() + "&query=" + Uri.encode(query),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class NearbyShopInLandmark extends ApiRequest {
        public NearbyShopInLandmark(int page, String LatLng, int range, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // LatLng is sent as both sort_latlng and search_latlng, so one point serves both, with
            // range as the radius and a page size of 10.
            super("/shop/list?key=" + Constants.API_KEY + "&output_type=full&count=10&page=" + page + "&sort_latlng=" + LatLng + "&search_latlng=" + LatLng + "&radius=" + range,
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class CountryBackgroundHeader extends ApiRequest {
        public CountryBackgroundHeader(String countryCode, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // countryCode is a caller argument here rather than the selected country from
            // UserSettings.
            super("/header?key=" + Constants.API_KEY + "&country_code=" + countryCode, Request.Method.GET, null, listener, errorListener);
        }
    }
}
