// Restaurants, mosques, hotels, markets, areas, landmarks, curations, coupons and halal tips (networking/ShopAPI, MosqueAPI, HotelAPI, MarketAPI, ExploreAPI, CouponAPI).
package com.renronix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.renronix.backend.Backend.ApiError;
import com.renronix.backend.Backend.Req;

import static com.renronix.backend.Store.b;
import static com.renronix.backend.Store.i;
import static com.renronix.backend.Store.id;
import static com.renronix.backend.Store.str;
import static com.renronix.backend.UserRoutes.ok;

final class PlaceRoutes {
    private PlaceRoutes() {
    }

    static void register(Backend b) {
        // shop lists
        b.get("/api/shop/list/all", r -> shops(r, area(r, "shops", x -> true), 10));
        b.get("/api/shop/recommended", r -> shops(r, area(r, "shops", x -> b(x, "recommended")), 10));
        b.get("/api/shop/reservationenabled", r -> shops(r, area(r, "shops", x -> b(x, "reservation_enabled")), 10));
        b.get("/api/shop/search/newshop", r -> {
            List<JsonObject> list = area(r, "shops", x -> Store.matches(r.opt("query"), str(x, "name"), str(x, "genres")));
            Store.newestFirst(list, "created_at");
            return shops(r, list, 10);
        });
        b.get("/api/shop/list", r -> {
            String areaName = r.opt("area");
            List<JsonObject> list = r.s.where("shops", x -> areaName == null || Store.inArea(x, null, null, areaName));
            return shops(r, Store.near(r, list), 20);
        });
        b.get("/api/shop/search", r -> {
            String query = r.opt("query");
            String country = country(r);
            List<JsonObject> list = r.s.where("shops", x -> Store.matches(query, str(x, "name"), str(x, "genres"), address(x))
                    && (r.opt("search_latlng") != null || Store.inArea(x, country, null, null)));
            return shops(r, Store.near(r, list), 10);
        });
        b.get("/api/shop/search/suggest", r -> suggest(r, "shops"));
        b.get("/api/mosque/search/suggest", r -> suggest(r, "mosques"));

        // one shop
        b.get("/api/shop/([\\w-]+)/show", r -> {
            JsonObject shop;
            if (r.flag("is_foursquare_id")) {
                String fs = r.g(1);
                shop = r.s.first("shops", x -> fs.equals(str(x, "foursquare_id")));
                if (shop == null) throw new ApiError(404, "No shop for Foursquare venue " + fs);
            } else {
                shop = r.s.need("shops", SocialRoutes.publicId(r.g(1), "s"));
            }
            int viewer = r.viewerId();
            if (viewer > 1) {
                JsonObject v = new JsonObject();
                v.addProperty("user_id", viewer);
                v.addProperty("shop_id", id(shop));
                v.addProperty("viewed_at", Store.now());
                r.s.add("shop_views", v);
            }
            JsonObject o = Views.shop(r, shop, true);
            // ShopAPI.ShowAll: the newest reviews and the shop's chosen halal tips come along.
            int sid = id(shop);
            if (r.opt("review_count") != null) {
                List<JsonObject> reviews = r.s.where("reviews", v -> i(v, "shop_id") == sid);
                Store.newestFirst(reviews, "posted_on");
                List<JsonObject> first = reviews.subList(0, Math.min(reviews.size(), r.i("review_count", 5)));
                o.add("reviews", Store.array(Views.map(first, v -> Views.review(r, v))));
            }
            if (r.flag("halal_tips")) {
                JsonArray tips = new JsonArray();
                for (JsonObject t : halalTips(r, sid)) if (i(t, "count") > 0) tips.add(t);
                o.add("halal_tips", tips);
                o.getAsJsonObject("social").addProperty("user_has_halal_tips",
                        r.s.first("halal_votes", v -> i(v, "shop_id") == sid && i(v, "user_id") == viewer) != null);
            }
            return o;
        });
        b.get("/api/shop/(\\d+)/reviews", r -> {
            int sid = r.gi(1);
            r.s.need("shops", sid);
            List<JsonObject> list = r.s.where("reviews", v -> i(v, "shop_id") == sid);
            Store.newestFirst(list, "posted_on");
            return Store.page(r, Views.map(list, v -> Views.review(r, v)), "reviews", 10);
        });
        b.get("/api/shop/(\\d+)/photos", r -> {
            int sid = r.gi(1);
            r.s.need("shops", sid);
            String type = r.opt("type"), exclude = r.opt("exclude_types");
            List<JsonObject> list = r.s.where("photos", p -> i(p, "shop_id") == sid
                    && (type == null || type.equals("all") || type.equals(str(p, "type")))
                    && (exclude == null || !exclude.contains(str(p, "type"))));
            Store.newestFirst(list, "uploaded_on");
            return Store.page(r, Views.map(list, p -> Views.photo(r, p, true)), "photos", 18);
        });
        b.get("/api/shop/(\\d+)/coupons", r -> {
            int sid = r.gi(1);
            JsonObject o = new JsonObject();
            o.add("coupons", Store.array(Views.map(r.s.where("coupons", c -> i(c, "shop_id") == sid), c -> Views.coupon(r, c, true))));
            return o;
        });
        b.get("/api/shop/(\\d+)/similars", r -> {
            JsonObject shop = r.s.need("shops", r.gi(1));
            String genre = str(shop, "genres").split(",")[0].trim();
            List<JsonObject> list = r.s.where("shops", x -> id(x) != id(shop) && Store.inArea(x, UserRoutes.shopCountry(shop), null, null)
                    && Store.matches(genre, str(x, "genres")));
            JsonObject o = new JsonObject();
            o.add("shops", Store.array(Views.map(list, x -> Views.shop(r, x, false))));
            return o;
        });
        b.get("/api/shop/(\\d+)/halalstory", r -> {
            JsonObject shop = r.s.need("shops", r.gi(1));
            JsonObject info = shop.getAsJsonObject("info");
            JsonObject story = info == null ? null : info.getAsJsonObject("halal_story");
            if (story == null) throw new ApiError(404, "No halal story for this shop");
            return story;
        });
        b.get("/api/shop/(\\d+)/halaltips", r -> {
            int sid = r.gi(1);
            r.s.need("shops", sid);
            JsonObject o = new JsonObject();
            o.addProperty("has_submits", r.s.first("halal_votes", v -> i(v, "shop_id") == sid && i(v, "user_id") == r.viewerId()) != null);
            JsonArray tips = new JsonArray();
            for (JsonObject t : halalTips(r, sid)) if (i(t, "count") > 0) tips.add(t);
            o.add("halal_tips", tips);
            return o;
        });
        b.get("/api/halaltip/list", r -> Store.array(halalTips(r, Store.toInt(r.need("shop_id")))));
        b.post("/api/shop/halaltip/submit", r -> {
            JsonObject u = r.me();
            int sid = r.s.need("shops", Store.toInt(r.need("shop_id"))).get("id").getAsInt();
            for (int tip : ids(r.p("remove_ids"))) {
                JsonObject v = r.s.first("halal_votes", x -> i(x, "shop_id") == sid && i(x, "user_id") == id(u) && i(x, "tip_id") == tip);
                if (v != null) r.s.remove("halal_votes", id(v));
            }
            for (int tip : ids(r.p("add_ids"))) {
                if (r.s.first("halal_votes", x -> i(x, "shop_id") == sid && i(x, "user_id") == id(u) && i(x, "tip_id") == tip) != null) continue;
                JsonObject v = new JsonObject();
                v.addProperty("shop_id", sid);
                v.addProperty("user_id", id(u));
                v.addProperty("tip_id", tip);
                r.s.add("halal_votes", v);
            }
            return ok("Halal tips submitted");
        });
        b.get("/api/genre/list", r -> r.s.settings.get("genres"));
        b.get("/api/genre/list/japan", r -> r.s.settings.get("genres_japan"));
        b.post("/api/shop/add", PlaceRoutes::addShop);

        // mosques
        b.get("/api/mosque/list", r -> mosques(r, Store.near(r, r.s.all("mosques")), 20));
        b.get("/api/mosque/listbylocation", r -> mosques(r, area(r, "mosques", x -> true), 10));
        b.get("/api/mosque/search", r -> {
            String query = r.opt("query");
            String country = r.opt("selected_country");
            List<JsonObject> list = r.s.where("mosques", x -> Store.matches(query, str(x, "name"), address(x))
                    && (r.opt("search_latlng") != null || Store.inArea(x, country, null, null)));
            return mosques(r, Store.near(r, list), 20);
        });
        b.get("/api/mosque/(\\w+)/show", r -> Views.mosque(r, r.s.need("mosques", SocialRoutes.publicId(r.g(1), "m"))));
        b.get("/api/mosque/(\\d+)/photos", r -> {
            int mid = r.gi(1);
            r.s.need("mosques", mid);
            return Store.page(r, Views.map(Views.photosOf(r.s, "mosque_id", mid), p -> Views.photo(r, p, false)), "photos", 18);
        });
        b.post("/api/mosque/add", r -> {
            JsonObject m = newPlace(r, "mosques");
            m.addProperty("type", r.opt("type") == null ? "mosque" : r.opt("type"));
            JsonObject o = ok("Mosque added");
            o.addProperty("status", "Mosque added");
            o.add("mosque", Views.mosque(r, m));
            o.add("user_points", r.s.award(r.me(), UserRoutes.shopCountry(m), SocialRoutes.points(r, "mosque_add", 30)));
            return o;
        });

        // hotels and markets
        b.get("/api/hotel/(\\w+)/show", r -> Views.place(r, r.s.need("hotels", SocialRoutes.publicId(r.g(1), "h")), "hotel_id"));
        b.get("/api/market/(\\w+)/show", r -> Views.place(r, r.s.need("markets", SocialRoutes.publicId(r.g(1), "k")), "market_id"));
        b.get("/api/place/categories/(\\d+)", r -> {
            JsonObject all = r.s.settings.getAsJsonObject("place_categories");
            return all.has(r.g(1)) ? all.get(r.g(1)) : new JsonArray();
        });
        b.post("/api/(hotel|market)/addbyuser", r -> addPlace(r, r.g(1), false));
        b.post("/api/(hotel|market|mosque)/addbyfoursquare", r -> addPlace(r, r.g(1), true));
        b.get("/api/place/getbysource", r -> {
            String ref = r.need("reference");
            for (String table : new String[]{"mosques", "hotels", "markets"}) {
                JsonObject p = r.s.first(table, x -> ref.equals(str(x, "foursquare_id")));
                if (p != null) return table.equals("mosques") ? Views.mosque(r, p) : Views.place(r, p, table.equals("hotels") ? "hotel_id" : "market_id");
            }
            throw new ApiError(404, "No place for reference " + ref);
        });
        b.get("/api/(hotel|market)/(\\d+)/posts", r -> {
            String key = r.g(1) + "_id";
            int pid = r.gi(2);
            List<JsonObject> list = r.s.where("posts", p -> i(p, key) == pid);
            Store.newestFirst(list, "posted_on");
            return Store.page(r, Views.map(list, p -> post(r, p)), "posts", 10);
        });
        b.post("/api/post/add", r -> {
            JsonObject u = r.me();
            int pid = Store.toInt(r.need("place_id"));
            JsonObject p = new JsonObject();
            if (r.s.get("hotels", pid) != null) p.addProperty("hotel_id", pid);
            else p.addProperty("market_id", r.s.need("markets", pid).get("id").getAsInt());
            p.addProperty("user_id", id(u));
            p.addProperty("text", r.need("text"));
            p.addProperty("posted_on", Store.now());
            p.add("images", new JsonArray());
            p.add("mentions", postMentions(r.opt("mentions")));
            r.s.add("posts", p);
            JsonObject o = ok("Post added");
            o.add("post", post(r, p));
            return o;
        });
        b.post("/api/post/addimage", r -> {
            JsonObject p = ownPost(r);
            byte[] data = r.files.get("image");
            if (data == null && r.opt("image") != null) data = java.util.Base64.getMimeDecoder().decode(r.opt("image"));
            if (data == null || data.length == 0) throw new ApiError(400, "image is required");
            String key = r.s.putImage("post", data, "image/jpeg");
            p.getAsJsonArray("images").add(key);
            JsonObject o = ok("Image added");
            o.add("image", Views.img(r, key));
            return o;
        });
        b.post("/api/post/edit", r -> {
            JsonObject p = ownPost(r);
            p.addProperty("text", r.need("text"));
            if (r.opt("mentions") != null) p.add("mentions", postMentions(r.opt("mentions")));
            JsonObject o = ok("Post edited");
            o.add("post", post(r, p));
            return o;
        });
        b.post("/api/post/like", r -> SocialRoutes.like(r, "post", "posts", "id", true));
        b.post("/api/post/unlike", r -> SocialRoutes.like(r, "post", "posts", "id", false));
        b.post("/api/post/remove", r -> {
            JsonObject p = r.s.need("posts", Store.toInt(r.need("id")));
            if (i(p, "user_id") != id(r.me())) throw new ApiError(403, "Not yours");
            r.s.remove("posts", id(p));
            return ok("Post removed");
        });

        // areas
        b.get("/api/state/list", r -> areaCounts(r, r.opt("selected_country"), null, "state", venue(r)));
        b.get("/api/city/list", r -> areaCounts(r, r.opt("selected_country"), r.need("state"), "city", venue(r)));
        b.get("/api/(shop|mosque|hotel|market)/states", r -> areaCounts(r, r.opt("country"), null, "state", r.g(1) + "s"));
        b.get("/api/(shop|mosque|hotel|market)/cities", r -> areaCounts(r, r.opt("country"), r.need("state"), "city", r.g(1) + "s"));
        b.get("/api/area/list", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : r.s.all("countries")) {
                if ("state".equals(r.opt("type")) && i(c, "id") != r.i("country_id", 0)) continue;
                for (JsonElement st : c.getAsJsonArray("states")) {
                    JsonObject state = st.getAsJsonObject();
                    if ("state".equals(r.opt("type"))) {
                        out.add(idName(state));
                    } else if (id(state) == r.i("state_id", 0)) {
                        for (JsonElement city : state.getAsJsonArray("cities")) out.add(idName(city.getAsJsonObject()));
                    }
                }
            }
            return out;
        });
        b.get("/api/location/fromcoordinate", r -> {
            double[] at = {Double.parseDouble(r.need("lat")), Double.parseDouble(r.need("lng"))};
            JsonObject[] near = nearestCity(r.s, at);
            JsonObject o = new JsonObject();
            o.addProperty("city", str(near[2], "name"));
            o.addProperty("state", str(near[1], "name"));
            o.addProperty("country", str(near[0], "name"));
            o.addProperty("country_code", str(near[0], "code"));
            o.addProperty("postal_code", str(near[2], "postal_code"));
            o.addProperty("street", "");
            o.addProperty("building", "");
            o.addProperty("formatted_address", str(near[2], "name") + ", " + str(near[1], "name") + ", " + str(near[0], "name"));
            return o;
        });

        // landmarks, curations, the home header
        b.get("/api/landmark", r -> {
            List<JsonObject> list = r.s.where("landmarks", l -> Store.inArea(l, r.opt("selected_country"), r.opt("selected_state"), r.opt("selected_city"))
                    && Store.matches(r.opt("query"), str(l, "place"), str(l, "city")));
            return Store.page(r, Views.map(list, l -> landmark(r, l)), "landmark", 8);
        });
        b.get("/api/explore/curations", PlaceRoutes::explore);
        b.get("/api/explore/curation/([\\w-]+)/show", r -> {
            String slug = r.g(1);
            JsonObject c = r.s.first("curations", x -> slug.equals(str(x, "slug")));
            if (c == null) throw new ApiError(404, "No curation " + slug);
            List<JsonElement> items = new ArrayList<>();
            for (JsonObject item : curationItems(r, c)) {
                if (!Store.inArea(item, null, r.opt("state"), r.opt("city"))) continue;
                items.add(render(r, str(c, "item_type"), item));
            }
            return Store.page(r, items, "items", 20);
        });
        b.get("/api/header", r -> {
            String cc = r.opt("country_code");
            JsonObject country = r.s.first("countries", c -> str(c, "code").equals(cc));
            JsonObject h = new JsonObject();
            h.addProperty("country_code", cc);
            h.add("cover_photo", Views.img(r, country == null ? "header-2c3e50" : str(country, "header")));
            JsonObject o = new JsonObject();
            JsonArray arr = new JsonArray();
            arr.add(h);
            o.add("header", arr);
            return o;
        });

        // coupons
        b.get("/api/coupon/list", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject c : r.s.all("coupons")) {
                JsonObject shop = r.s.get("shops", i(c, "shop_id"));
                if (shop != null && Store.inArea(shop, r.opt("selected_country"), r.opt("selected_state"), r.opt("selected_city"))) list.add(c);
            }
            return Store.page(r, Views.map(list, c -> Views.coupon(r, c, true)), "coupons", 10);
        });
        b.get("/api/coupon/(\\d+)/show", r -> Views.coupon(r, r.s.need("coupons", r.gi(1)), true));
        b.post("/api/coupon/read", r -> {
            JsonObject read = UserRoutes.form(r);
            read.addProperty("coupon_id", r.s.need("coupons", Store.toInt(r.need("coupon_id"))).get("id").getAsInt());
            r.s.add("coupon_reads", read);
            return ok("Coupon read");
        });
    }

    // ---------------------------------------------------------------- lists

    /** Records of a table in the request's selected country/state/city that pass a test. */
    private static List<JsonObject> area(Req r, String table, java.util.function.Predicate<JsonObject> p) {
        String country = country(r);
        return r.s.where(table, x -> p.test(x) && Store.inArea(x, country, r.opt("selected_state"), r.opt("selected_city")));
    }

    /** "selected_country" as a code: the search screens send the picked country's name instead. */
    private static String country(Req r) {
        String code = r.s.countryCode(r.opt("selected_country"));
        return code != null ? code : r.opt("selected_country");
    }

    private static JsonObject shops(Req r, List<JsonObject> list, int count) {
        boolean full = !"compact".equals(r.opt("output_type"));
        return Store.page(r, Views.map(list, x -> Views.shop(r, x, full)), "shops", count);
    }

    private static JsonObject mosques(Req r, List<JsonObject> list, int count) {
        return Store.page(r, Views.map(list, x -> Views.mosque(r, x)), "mosques", count);
    }

    private static JsonArray suggest(Req r, String table) {
        String q = r.opt("query");
        JsonArray out = new JsonArray();
        for (JsonObject x : r.s.all(table)) {
            if (out.size() < 10 && q != null && Store.matches(q, str(x, "name"))) out.add(str(x, "name"));
        }
        return out;
    }

    static String address(JsonObject rec) {
        JsonObject loc = rec.getAsJsonObject("location");
        return loc == null ? "" : str(loc, "formatted_address") + " " + str(loc, "city") + " " + str(loc, "state");
    }

    private static List<Integer> ids(String s) {
        List<Integer> out = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(s == null ? "" : s);
        while (m.find()) out.add(Integer.parseInt(m.group()));
        return out;
    }

    /** models/HalalTip: every tip with its vote count for the shop and whether the viewer chose it. */
    private static List<JsonObject> halalTips(Req r, int shopId) {
        List<JsonObject> out = new ArrayList<>();
        int viewer = r.viewerId();
        for (JsonObject t : r.s.all("halal_tips")) {
            int tid = id(t);
            JsonObject o = new JsonObject();
            o.addProperty("id", tid);
            o.addProperty("title", str(t, "title"));
            o.addProperty("count", r.s.count("halal_votes", v -> i(v, "shop_id") == shopId && i(v, "tip_id") == tid));
            o.addProperty("submitted", r.s.first("halal_votes", v -> i(v, "shop_id") == shopId && i(v, "tip_id") == tid && i(v, "user_id") == viewer) != null);
            JsonArray text = new JsonArray();
            JsonObject part = new JsonObject();
            part.addProperty("text", str(t, "title"));
            part.addProperty("part", "bold");
            text.add(part);
            o.add("formatted_text", text);
            out.add(o);
        }
        return out;
    }

    private static String venue(Req r) {
        String v = r.opt("venue");
        return v == null ? "shops" : v.endsWith("s") ? v : v + "s";
    }

    /** [{state|city, place_count, venue_count}] for the places of a table in a country (and state). */
    private static JsonArray areaCounts(Req r, String country, String state, String level, String table) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject c : r.s.all("countries")) {
            if (country != null && !str(c, "code").equalsIgnoreCase(country)) continue;
            for (JsonElement st : c.getAsJsonArray("states")) {
                JsonObject s = st.getAsJsonObject();
                if (level.equals("state")) counts.put(str(s, "name"), 0);
                else if (str(s, "name").equalsIgnoreCase(state)) for (JsonElement city : s.getAsJsonArray("cities")) counts.put(str(city.getAsJsonObject(), "name"), 0);
            }
        }
        for (JsonObject p : r.s.all(table.equals("venues") ? "shops" : table)) {
            if (!Store.inArea(p, country, state, null)) continue;
            String key = str(p.getAsJsonObject("location"), level);
            if (counts.containsKey(key)) counts.put(key, counts.get(key) + 1);
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty(level, e.getKey());
            o.addProperty("place_count", e.getValue());
            o.addProperty("venue_count", e.getValue());
            out.add(o);
        }
        return out;
    }

    private static JsonObject idName(JsonObject area) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(area));
        o.addProperty("name", str(area, "name"));
        return o;
    }

    /** {country, state, city} of the seeded city nearest to a point. */
    static JsonObject[] nearestCity(Store s, double[] at) {
        JsonObject[] best = null;
        double bestD = Double.MAX_VALUE;
        for (JsonObject c : s.all("countries")) {
            for (JsonElement st : c.getAsJsonArray("states")) {
                for (JsonElement ct : st.getAsJsonObject().getAsJsonArray("cities")) {
                    JsonObject city = ct.getAsJsonObject();
                    double d = Store.distance(at, new double[]{Store.d(city, "lat"), Store.d(city, "lng")});
                    if (d < bestD) {
                        bestD = d;
                        best = new JsonObject[]{c, st.getAsJsonObject(), city};
                    }
                }
            }
        }
        return best;
    }

    /** models/Landmark: "place", location fields, "gps", "url_picture", "radius" and nearby "shop" ids. */
    private static JsonObject landmark(Req r, JsonObject l) {
        JsonObject o = l.deepCopy();
        o.remove("location");
        JsonObject loc = l.getAsJsonObject("location");
        for (String k : new String[]{"city", "state", "postal_code"}) o.addProperty(k, str(loc, k));
        o.addProperty("country", str(loc, "country_code"));
        o.addProperty("suggestion_address", str(loc, "formatted_address"));
        double[] at = Store.coordinate(l);
        o.addProperty("gps", at[0] + "," + at[1]);
        o.addProperty("url_picture", Views.imgUrl(r, str(l, "image")));
        JsonArray shops = new JsonArray();
        for (JsonObject shop : r.s.all("shops")) {
            double[] c = Store.coordinate(shop);
            if (c != null && Store.distance(at, c) <= i(l, "radius")) shops.add(id(shop));
        }
        o.add("shop", shops);
        return o;
    }

    private static List<JsonObject> curationItems(Req r, JsonObject c) {
        String table = str(c, "item_type") + "s";
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray("item_ids")) {
            JsonObject item = r.s.get(table, e.getAsInt());
            if (item != null) out.add(item);
        }
        return out;
    }

    private static JsonElement render(Req r, String itemType, JsonObject item) {
        switch (itemType) {
            case "mosque":
                return Views.mosque(r, item);
            case "hotel":
                return Views.place(r, item, "hotel_id");
            case "market":
                return Views.place(r, item, "market_id");
            default:
                return Views.shop(r, item, false);
        }
    }

    /** models/Curation: title, slug, item_type, banners and its items. */
    private static JsonObject curation(Req r, JsonObject c) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"title", "slug", "item_type"}) o.addProperty(k, str(c, k));
        o.addProperty("banner_by_item", false);
        o.addProperty("small_banner", Views.imgUrl(r, str(c, "banner")));
        o.addProperty("large_banner", Views.imgUrl(r, str(c, "banner")));
        JsonArray items = new JsonArray();
        for (JsonObject item : curationItems(r, c)) items.add(render(r, str(c, "item_type"), item));
        o.add("items", items);
        return o;
    }

    /** models/Explore sections: a banner row, then the curations of the selected country grouped by item type. */
    private static JsonArray explore(Req r) {
        String cc = r.opt("selected_country");
        JsonArray out = new JsonArray();
        JsonObject banners = new JsonObject();
        banners.addProperty("type", "banner");
        banners.addProperty("title", "Highlights");
        JsonArray items = new JsonArray();
        for (JsonObject bn : r.s.all("banners")) {
            JsonObject o = new JsonObject();
            o.addProperty("type", str(bn, "type"));
            o.addProperty("title", str(bn, "title"));
            o.addProperty("banner", Views.imgUrl(r, str(bn, "image")));
            JsonObject item = null;
            switch (str(bn, "type")) {
                case "shop":
                    item = Views.shop(r, r.s.need("shops", i(bn, "item_id")), false);
                    break;
                case "news":
                    item = Views.news(r, r.s.need("news", i(bn, "item_id")));
                    break;
                case "coupon":
                    item = Views.coupon(r, r.s.need("coupons", i(bn, "item_id")), true);
                    break;
                case "web_url":
                    item = new JsonObject();
                    item.addProperty("url", r.base + str(bn, "path"));
                    break;
                default:
                    break;
            }
            if (item != null) o.add("item", item);
            items.add(o);
        }
        banners.add("items", items);
        out.add(banners);
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        for (JsonObject c : r.s.all("curations")) {
            if (cc != null && !cc.equalsIgnoreCase(str(c, "country_code"))) continue;
            groups.computeIfAbsent(str(c, "item_type"), k -> new JsonArray()).add(curation(r, c));
        }
        for (Map.Entry<String, JsonArray> e : groups.entrySet()) {
            JsonObject section = new JsonObject();
            section.addProperty("type", "multiple_curations");
            section.addProperty("title", e.getKey().substring(0, 1).toUpperCase() + e.getKey().substring(1) + " picks");
            section.addProperty("group_title", section.get("title").getAsString());
            section.add("curations", e.getValue());
            out.add(section);
        }
        return out;
    }

    /** models/Post. */
    private static JsonObject post(Req r, JsonObject p) {
        JsonObject o = new JsonObject();
        int pid = id(p);
        o.addProperty("id", pid);
        o.addProperty("public_id", "post" + pid);
        o.addProperty("text", str(p, "text"));
        o.addProperty("posted_on", str(p, "posted_on"));
        o.addProperty("liked", Views.liked(r, "post", pid));
        o.addProperty("like_count", Views.likeCount(r.s, "post", pid));
        JsonObject u = r.s.get("users", i(p, "user_id"));
        o.add("user", u == null ? new JsonObject() : Views.user(r, u));
        JsonArray images = new JsonArray();
        for (JsonElement k : p.has("images") ? p.getAsJsonArray("images") : new JsonArray()) images.add(Views.img(r, k.getAsString()));
        o.add("images", images);
        JsonObject mentions = new JsonObject();
        mentions.add("users", p.has("mentions") ? p.get("mentions") : new JsonArray());
        o.add("mentions", mentions);
        return o;
    }

    /** A post of the acting user named by "id" (403 otherwise). */
    private static JsonObject ownPost(Req r) {
        JsonObject p = r.s.need("posts", Store.toInt(r.need("id")));
        if (i(p, "user_id") != id(r.me())) throw new ApiError(403, "Not yours");
        return p;
    }

    /** The posted mentions (a JSON array), kept as sent. */
    private static JsonArray postMentions(String json) {
        try {
            JsonElement e = json == null ? null : com.google.gson.JsonParser.parseString(json);
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException ex) {
            return new JsonArray();
        }
    }

    // ---------------------------------------------------------------- adding places

    /**
     * A new place record from the posted name and place: a Google place id of this server's
     * Places stand-in, a "lat,lng" coordinate, or (for Foursquare adds) the venue's own location.
     */
    private static JsonObject newPlace(Req r, String table) {
        JsonObject u = r.me();
        String name = r.need("name");
        double[] at = Store.latLng(r.opt("coordinate"));
        String address = null;
        String fsId = r.opt("foursquare_id");
        if (fsId != null) {
            JsonObject venue = r.s.first("venues", v -> fsId.equals(str(v, "fsq_id")));
            if (venue == null) throw new ApiError(404, "Unknown Foursquare venue " + fsId, true);
            at = new double[]{Store.d(venue, "lat"), Store.d(venue, "lng")};
            address = str(venue, "address");
        }
        JsonObject place = r.opt("place_id") == null ? null : ExternalRoutes.placeById(r, r.opt("place_id"));
        if (at == null && place != null) {
            at = new double[]{Store.d(place, "lat"), Store.d(place, "lng")};
            address = str(place, "address");
        }
        if (at == null) throw new ApiError(400, "Please choose the place's location", true);
        JsonObject[] area = nearestCity(r.s, at);
        String street = r.opt("street") == null ? "" : r.opt("street");
        if (address == null) {
            address = (street.isEmpty() ? "" : street + ", ") + str(area[2], "name") + ", " + str(area[1], "name") + ", " + str(area[0], "name");
        }
        for (JsonObject existing : r.s.all(table)) {
            double[] c = Store.coordinate(existing);
            if (str(existing, "name").equalsIgnoreCase(name) && c != null && Store.distance(c, at) < 100) {
                throw new ApiError(400, name + " is already registered", true);
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("slug", name.toLowerCase().replaceAll("[^a-z0-9]+", "-"));
        p.addProperty("user_id", id(u));
        p.addProperty("created_at", Store.now());
        if (fsId != null) p.addProperty("foursquare_id", fsId);
        JsonObject loc = new JsonObject();
        loc.addProperty("street", street);
        loc.addProperty("city", str(area[2], "name"));
        loc.addProperty("state", str(area[1], "name"));
        loc.addProperty("postal_code", str(area[2], "postal_code"));
        loc.addProperty("country_code", str(area[0], "code"));
        loc.addProperty("formatted_address", address);
        loc.addProperty("simple_address", str(area[2], "name") + ", " + str(area[1], "name"));
        loc.addProperty("place_id", r.opt("place_id") == null ? "" : r.opt("place_id"));
        JsonObject c = new JsonObject();
        c.addProperty("latitude", at[0]);
        c.addProperty("longitude", at[1]);
        loc.add("coordinate", c);
        p.add("location", loc);
        r.s.add(table, p);
        String prefix = table.equals("shops") ? "s" : table.equals("mosques") ? "m" : table.equals("hotels") ? "h" : "k";
        p.addProperty(table.equals("shops") || table.equals("mosques") ? "public_ident" : "public_id", prefix + id(p));
        return p;
    }

    private static Object addShop(Req r) {
        JsonObject shop = newPlace(r, "shops");
        shop.addProperty("genres", r.opt("genre") == null ? "" : r.opt("genre"));
        shop.addProperty("info_verified", false);
        // The flags every listed shop carries (models/Shop reads them as they come).
        shop.addProperty("highlights", "");
        shop.addProperty("permanently_closed", false);
        shop.addProperty("reservation_enabled", false);
        shop.addProperty("online", false);
        shop.addProperty("promoted", false);
        shop.addProperty("permanently_closed", false);
        shop.addProperty("source", r.opt("source") == null ? "user" : r.opt("source"));
        JsonObject o = ok("Shop added");
        o.addProperty("status", "Shop added");
        o.add("shop", Views.shop(r, shop, true));
        o.add("user_points", r.s.award(r.me(), UserRoutes.shopCountry(shop), SocialRoutes.points(r, "shop_add", 20)));
        return o;
    }

    /** Hotels and markets by the user, and mosques, hotels and markets from Foursquare: {status, message, item, user_points}. */
    private static Object addPlace(Req r, String kind, boolean foursquare) {
        String table = kind + "s";
        JsonObject p = newPlace(r, table);
        if (kind.equals("mosque")) p.addProperty("type", "mosque");
        JsonArray categories = new JsonArray();
        JsonObject all = r.s.settings.getAsJsonObject("place_categories");
        JsonArray known = all.getAsJsonArray(kind.equals("hotel") ? "1" : "2");
        for (int cid : ids(r.p("category_ids"))) {
            for (JsonElement k : known == null ? new JsonArray() : known) {
                if (i(k.getAsJsonObject(), "id") == cid) {
                    JsonObject cat = new JsonObject();
                    cat.addProperty("id", cid);
                    cat.addProperty("short_name", str(k.getAsJsonObject(), "name"));
                    categories.add(cat);
                }
            }
        }
        if (!kind.equals("mosque")) p.add("categories", categories);
        JsonObject o = ok("place added");
        o.add("item", kind.equals("mosque") ? Views.mosque(r, p) : Views.place(r, p, kind + "_id"));
        o.add("user_points", r.s.award(r.me(), UserRoutes.shopCountry(p), SocialRoutes.points(r, kind + "_add", 10)));
        return o;
    }
}
