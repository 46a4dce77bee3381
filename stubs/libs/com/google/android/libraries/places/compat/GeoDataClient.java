// Stand-in for the Places compat library's GeoDataClient (not served), over HTTP.
package com.google.android.libraries.places.compat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Asks the backend named by the system property "renronix.server" in the shape of Google's
 * Places web service (place/autocomplete/json and place/details/json), on a background thread.
 */
public class GeoDataClient {

    private static final Executor NETWORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "GeoDataClient");
        thread.setDaemon(true);
        return thread;
    });

    GeoDataClient() {
    }

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        return Tasks.call(NETWORK, () -> {
            List<Place> places = new ArrayList<>();
            for (String placeId : placeIds) {
                JSONObject result = get("details/json?placeid=" + URLEncoder.encode(placeId, "UTF-8"))
                        .getJSONObject("result");
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                places.add(Place.of(result.getString("name"),
                        new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
            }
            return new PlaceBufferResponse(places);
        });
    }

    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(
            String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return Tasks.call(NETWORK, () -> {
            String path = "autocomplete/json?input=" + URLEncoder.encode(query, "UTF-8");
            if (filter != null && filter.country != null) {
                path += "&components=country:" + filter.country;
            }
            if (bounds != null) {
                path += "&locationbias=rectangle:" + bounds.southwest.latitude + "," + bounds.southwest.longitude
                        + "%7C" + bounds.northeast.latitude + "," + bounds.northeast.longitude;
            }
            JSONArray items = get(path).optJSONArray("predictions");
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject formatting = item.getJSONObject("structured_formatting");
                predictions.add(new AutocompletePrediction(item.getString("place_id"),
                        formatting.getString("main_text"), formatting.optString("secondary_text"),
                        item.getString("description"), query));
            }
            return new AutocompletePredictionBufferResponse(predictions);
        });
    }

    /** The parsed reply; a status other than OK or ZERO_RESULTS fails the task with it. */
    private static JSONObject get(String path) throws Exception {
        // Requests go without an API key to the host named in the renronix.server property, or to
        // local port 8080 when it is unset, unlike the Places library, which calls Google's
        // servers under the app's key.
        String server = System.getProperty("renronix.server", "http://127.0.0.1:8080");
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/maps/api/place/" + path).openConnection();
        JSONObject reply;
        try (InputStream in = connection.getInputStream()) {
            reply = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            connection.disconnect();
        }
        String status = reply.getString("status");
        if (!status.equals("OK") && !status.equals("ZERO_RESULTS")) {
            throw new ApiException(new Status(CommonStatusCodes.ERROR, status));
        }
        return reply;
    }
}
