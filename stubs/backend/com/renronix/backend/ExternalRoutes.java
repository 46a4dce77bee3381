// Images, and the outside web APIs the app calls (Google geocode, time zone and Places; Foursquare venues), answered from the backend's own data in their public shapes.
package com.renronix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import com.renronix.backend.Backend.Raw;
import com.renronix.backend.Backend.Req;

import static com.renronix.backend.Store.d;
import static com.renronix.backend.Store.id;
import static com.renronix.backend.Store.str;

final class ExternalRoutes {
    private ExternalRoutes() {
    }

    static void register(Backend b) {
        // /img/{key} and /img/{key}/{size}.png (the cdn prefix/suffix form): uploaded bytes or a solid placeholder
        b.get("/img/([^/]+)(/.*)?", r -> image(r, r.g(1)));

        // Google's reverse geocoding answers with addresses for the point itself, often in several
        // results; this stub gives at most one result, built from the nearest seeded city, and
        // ZERO_RESULTS once that city is more than 300 km away.
        b.get("/maps/api/geocode/json", r -> {
            double[] at = Store.latLng(r.opt("latlng"));
            JsonObject o = new JsonObject();
            JsonArray results = new JsonArray();
            if (at == null) {
                o.addProperty("status", "INVALID_REQUEST");
            } else {
                JsonObject[] near = PlaceRoutes.nearestCity(r.s, at);
                double km = Store.distance(at, new double[]{d(near[2], "lat"), d(near[2], "lng")}) / 1000;
                if (km > 300) {
                    o.addProperty("status", "ZERO_RESULTS");
                } else {
                    results.add(geocodeResult(near, at));
                    o.addProperty("status", "OK");
                }
            }
            o.add("results", results);
            return o;
        });
        b.get("/maps/api/timezone/json", r -> {
            double[] at = Store.latLng(r.opt("location"));
            JsonObject o = new JsonObject();
            if (at == null) {
                o.addProperty("status", "INVALID_REQUEST");
                return o;
            }
            JsonObject[] near = PlaceRoutes.nearestCity(r.s, at);
            JsonObject country = near[0];
            // Google's Time Zone API takes a timestamp and reports the daylight-saving offset in
            // force at that moment; this stub ignores any timestamp and always reports a dstOffset
            // of 0.
            o.addProperty("dstOffset", 0);
            o.addProperty("status", "OK");
            if (Store.distance(at, new double[]{d(near[2], "lat"), d(near[2], "lng")}) > 300_000) {
                // far from every seeded country (geocode's 300 km): the zone of the place's longitude
                int hours = (int) Math.round(at[1] / 15);
                o.addProperty("rawOffset", hours * 3600);
                o.addProperty("timeZoneId", hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours));
                o.addProperty("timeZoneName", String.format("GMT%+03d:00", hours));
                return o;
            }
            o.addProperty("rawOffset", Store.i(country, "utc_offset"));
            o.addProperty("timeZoneId", str(country, "time_zone"));
            o.addProperty("timeZoneName", str(country, "time_zone_name"));
            return o;
        });
        b.get("/maps/api/place/autocomplete/json", r -> {
            String input = r.opt("input");
            String components = r.opt("components");
            String cc = components != null && components.startsWith("country:") ? components.substring(8) : null;
            JsonArray predictions = new JsonArray();
            for (JsonObject p : places(r)) {
                if (predictions.size() >= 5) break;
                // Google answers an autocomplete request that has no input with INVALID_REQUEST;
                // here a missing input skips every place, so the reply is ZERO_RESULTS.
                if (input == null || !Store.matches(input, str(p, "name"), str(p, "address"))) continue;
                if (cc != null && !cc.equalsIgnoreCase(str(p, "country_code"))) continue;
                JsonObject pr = new JsonObject();
                pr.addProperty("place_id", str(p, "place_id"));
                pr.addProperty("description", str(p, "name") + ", " + str(p, "address"));
                JsonObject sf = new JsonObject();
                sf.addProperty("main_text", str(p, "name"));
                sf.addProperty("secondary_text", str(p, "address"));
                pr.add("structured_formatting", sf);
                predictions.add(pr);
            }
            JsonObject o = new JsonObject();
            o.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
            o.add("predictions", predictions);
            return o;
        });
        b.get("/maps/api/place/details/json", r -> {
            JsonObject p = r.opt("placeid") == null ? null : placeById(r, r.opt("placeid"));
            JsonObject o = new JsonObject();
            // A missing placeid gives NOT_FOUND in this stub, where Google answers
            // INVALID_REQUEST.
            if (p == null) {
                o.addProperty("status", "NOT_FOUND");
                return o;
            }
            JsonObject res = new JsonObject();
            res.addProperty("place_id", str(p, "place_id"));
            res.addProperty("name", str(p, "name"));
            res.addProperty("formatted_address", str(p, "address"));
            res.add("geometry", geometry(d(p, "lat"), d(p, "lng")));
            o.addProperty("status", "OK");
            o.add("result", res);
            return o;
        });

        b.get("/foursquare/v2/venues/search", r -> {
            // Foursquare's v2 venue search rejects a request that has neither ll nor near; this
            // stub accepts one without ll and then returns the matching venues unfiltered by
            // distance and unsorted.
            double[] ll = Store.latLng(r.opt("ll"));
            int radius = r.i("radius", 0);
            int limit = r.i("limit", 30);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject v : r.s.all("venues")) {
                double[] at = {d(v, "lat"), d(v, "lng")};
                if (!Store.matches(r.opt("query"), str(v, "name"), str(v, "category"))) continue;
                if (ll != null && radius > 0 && Store.distance(ll, at) > radius) continue;
                found.add(v);
            }
            if (ll != null) found.sort(java.util.Comparator.comparingDouble(v -> Store.distance(ll, new double[]{d(v, "lat"), d(v, "lng")})));
            JsonArray venues = new JsonArray();
            for (JsonObject v : found) if (venues.size() < limit) venues.add(venue(r, v, ll, false));
            JsonObject response = new JsonObject();
            response.add("venues", venues);
            return foursquare(200, response);
        });
        b.get("/foursquare/v2/venues/([\\w-]+)", r -> {
            String vid = r.g(1);
            JsonObject v = r.s.first("venues", x -> vid.equals(str(x, "fsq_id")));
            if (v == null) {
                JsonObject body = foursquare(404, new JsonObject());
                body.getAsJsonObject("meta").addProperty("errorType", "param_error");
                body.getAsJsonObject("meta").addProperty("errorDetail", "Value " + vid + " is invalid for venue id");
                return new Raw(400, "application/json; charset=utf-8", Backend.GSON.toJson(body).getBytes(java.nio.charset.StandardCharsets.UTF_8), null);
            }
            JsonObject response = new JsonObject();
            response.add("venue", venue(r, v, null, true));
            return foursquare(200, response);
        });
    }

    static Raw image(Req r, String key) {
        byte[] data = r.s.image(key);
        if (data != null) return new Raw(200, r.s.imageType(key), data, null);
        return new Raw(200, "image/png", Store.placeholderPng(key), null);
    }

    /** The places the Places stand-in knows: shops, landmarks and cities. */
    private static List<JsonObject> places(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : r.s.all("shops")) {
            JsonObject loc = s.getAsJsonObject("location");
            double[] at = Store.coordinate(s);
            out.add(place("shop-" + id(s), str(s, "name"), str(loc, "formatted_address"), str(loc, "country_code"), at));
        }
        for (JsonObject l : r.s.all("landmarks")) {
            JsonObject loc = l.getAsJsonObject("location");
            out.add(place("landmark-" + id(l), str(l, "place"), str(loc, "formatted_address"), str(loc, "country_code"), Store.coordinate(l)));
        }
        for (JsonObject c : r.s.all("countries")) {
            for (JsonElement st : c.getAsJsonArray("states")) {
                for (JsonElement ct : st.getAsJsonObject().getAsJsonArray("cities")) {
                    JsonObject city = ct.getAsJsonObject();
                    out.add(place("city-" + id(city), str(city, "name"), str(st.getAsJsonObject(), "name") + ", " + str(c, "name"),
                            str(c, "code"), new double[]{d(city, "lat"), d(city, "lng")}));
                }
            }
        }
        return out;
    }

    private static JsonObject place(String placeId, String name, String address, String cc, double[] at) {
        JsonObject p = new JsonObject();
        p.addProperty("place_id", placeId);
        p.addProperty("name", name);
        p.addProperty("address", address);
        p.addProperty("country_code", cc);
        p.addProperty("lat", at[0]);
        p.addProperty("lng", at[1]);
        return p;
    }

    /** {place_id, name, address, country_code, lat, lng} of a place id, or null. */
    static JsonObject placeById(Req r, String placeId) {
        for (JsonObject p : places(r)) if (str(p, "place_id").equals(placeId)) return p;
        return null;
    }

    private static JsonObject geometry(double lat, double lng) {
        JsonObject loc = new JsonObject();
        loc.addProperty("lat", lat);
        loc.addProperty("lng", lng);
        JsonObject g = new JsonObject();
        g.add("location", loc);
        return g;
    }

    private static JsonObject geocodeResult(JsonObject[] near, double[] at) {
        JsonObject res = new JsonObject();
        String city = str(near[2], "name"), state = str(near[1], "name"), country = str(near[0], "name");
        res.addProperty("formatted_address", (str(near[2], "postal_code").isEmpty() ? "" : str(near[2], "postal_code") + " ")
                + city + ", " + state + ", " + country);
        JsonArray parts = new JsonArray();
        parts.add(component(str(near[2], "postal_code"), str(near[2], "postal_code"), "postal_code"));
        parts.add(component(city, city, "locality"));
        parts.add(component(state, state, "administrative_area_level_1"));
        parts.add(component(country, str(near[0], "code"), "country"));
        res.add("address_components", parts);
        res.add("geometry", geometry(at[0], at[1]));
        res.addProperty("place_id", "city-" + id(near[2]));
        JsonArray types = new JsonArray();
        types.add("locality");
        res.add("types", types);
        return res;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        c.add("types", types);
        return c;
    }

    private static JsonObject foursquare(int code, JsonObject response) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("requestId", Long.toHexString(System.nanoTime()));
        JsonObject o = new JsonObject();
        o.add("meta", meta);
        o.add("response", response);
        return o;
    }

    /** A Foursquare venue (models/FsVenue): the compact search form, or the details form with contact, url and bestPhoto. */
    private static JsonObject venue(Req r, JsonObject v, double[] from, boolean details) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(v, "fsq_id"));
        o.addProperty("name", str(v, "name"));
        JsonObject loc = new JsonObject();
        loc.addProperty("address", str(v, "address"));
        loc.addProperty("lat", d(v, "lat"));
        loc.addProperty("lng", d(v, "lng"));
        if (from != null) loc.addProperty("distance", (int) Store.distance(from, new double[]{d(v, "lat"), d(v, "lng")}));
        loc.addProperty("city", str(v, "city"));
        loc.addProperty("state", str(v, "state"));
        loc.addProperty("cc", str(v, "country_code"));
        loc.addProperty("country", r.s.countryName(str(v, "country_code")));
        JsonArray formatted = new JsonArray();
        formatted.add(str(v, "address"));
        formatted.add(str(v, "city") + ", " + str(v, "state"));
        formatted.add(r.s.countryName(str(v, "country_code")));
        loc.add("formattedAddress", formatted);
        o.add("location", loc);
        JsonArray categories = new JsonArray();
        JsonObject cat = new JsonObject();
        cat.addProperty("id", str(v, "category_id"));
        cat.addProperty("name", str(v, "category"));
        cat.addProperty("shortName", str(v, "short_name"));
        cat.addProperty("primary", true);
        categories.add(cat);
        o.add("categories", categories);
        if (details) {
            JsonObject contact = new JsonObject();
            contact.addProperty("phone", str(v, "phone"));
            o.add("contact", contact);
            o.addProperty("url", str(v, "url"));
            o.addProperty("description", str(v, "description"));
            JsonObject photo = new JsonObject();
            photo.addProperty("prefix", Views.imgUrl(r, str(v, "image")) + "/");
            photo.addProperty("suffix", ".png");
            photo.addProperty("width", 960);
            photo.addProperty("height", 720);
            o.add("bestPhoto", photo);
        }
        return o;
    }
}
