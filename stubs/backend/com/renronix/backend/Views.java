// How the backend's records are shown to the app: the JSON shapes its model parsers (models/*) read.
package com.renronix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import com.renronix.backend.Backend.Req;

import static com.renronix.backend.Store.b;
import static com.renronix.backend.Store.i;
import static com.renronix.backend.Store.id;
import static com.renronix.backend.Store.str;

/** One method per kind of record; each takes the request (for the base URL and the viewer). */
final class Views {
    private Views() {
    }

    /** An image of this server: {ssl_url, url, width, height, cdn:{ssl_prefix, suffix}}. */
    static JsonObject img(Req r, String key) {
        JsonObject o = new JsonObject();
        String url = r.base + "/img/" + key;
        o.addProperty("ssl_url", url);
        o.addProperty("url", url);
        o.addProperty("width", 640);
        o.addProperty("height", 480);
        JsonObject cdn = new JsonObject();
        cdn.addProperty("ssl_prefix", url + "/");
        cdn.addProperty("suffix", ".png");
        o.add("cdn", cdn);
        return o;
    }

    static String imgUrl(Req r, String key) {
        return r.base + "/img/" + key;
    }

    // ---------------------------------------------------------------- users

    static String avatarKey(JsonObject u) {
        String k = str(u, "photo");
        return k.isEmpty() ? "avatar-" + id(u) : k;
    }

    /** models/User(JSONObject); also "user_id" and "profile_picture", which the login reads. */
    static JsonObject user(Req r, JsonObject u) {
        Store s = r.s;
        int uid = id(u);
        JsonObject o = new JsonObject();
        o.addProperty("id", uid);
        o.addProperty("user_id", uid);
        o.addProperty("public_id", "u" + uid);
        o.addProperty("display_name", str(u, "display_name"));
        String url = imgUrl(r, avatarKey(u));
        o.addProperty("profile_picture_ssl", url);
        o.addProperty("profile_picture", url);
        JsonObject cdn = new JsonObject();
        cdn.addProperty("ssl_prefix", url + "/");
        cdn.addProperty("suffix", ".png");
        o.add("profile_picture_cdn", cdn);
        o.addProperty("official", b(u, "official"));
        o.addProperty("official_shop_id", i(u, "official_shop_id"));
        o.addProperty("registered_by", str(u, "registered_by"));
        o.addProperty("facebook_id", str(u, "facebook_id"));
        for (String k : new String[]{"first_name", "last_name", "email", "state", "gender", "birthday", "self_introduction", "religion", "stay_period", "suggest_type"}) {
            o.addProperty(k, str(u, k));
        }
        o.addProperty("country_code", str(u, "country_code"));
        o.addProperty("country", s.countryName(str(u, "country_code")));
        o.addProperty("current_country_code", str(u, "current_country_code"));
        o.addProperty("current_country", s.countryName(str(u, "current_country_code")));
        o.addProperty("friend_count", s.count("follows", f -> i(f, "user_id") == uid));
        o.addProperty("follower_count", s.count("follows", f -> i(f, "friend_id") == uid));
        o.addProperty("check_in_count", s.count("check_ins", c -> i(c, "user_id") == uid));
        o.addProperty("review_count", s.count("reviews", c -> i(c, "user_id") == uid));
        o.addProperty("shop_photo_count", s.count("photos", c -> i(c, "user_id") == uid && i(c, "shop_id") > 0));
        int viewer = r.viewerId();
        o.addProperty("is_following", s.link("follows", "user_id", viewer, "friend_id", uid) != null);
        o.addProperty("is_fb_friend", false);
        o.addProperty("password_set", !str(u, "password_sha256").isEmpty());
        o.addProperty("mutual_count", 0);
        o.add("flags", u.has("flags") ? u.get("flags").deepCopy() : new JsonArray());
        JsonObject points = new JsonObject();
        int total = 0;
        JsonObject mine = u.getAsJsonObject("points");
        if (mine != null) {
            for (String cc : mine.keySet()) {
                JsonObject p = points(s, u, cc);
                points.add(cc, p);
                total += i(p, "points_alltime");
            }
        }
        o.add("points", points);
        o.addProperty("total_points", total);
        return o;
    }

    /** models/Point: one country's points, ranks and level. */
    static JsonObject points(Store s, JsonObject u, String cc) {
        JsonObject mine = u.getAsJsonObject("points") == null ? null : u.getAsJsonObject("points").getAsJsonObject(cc);
        int all = i(mine, "points_alltime"), month = i(mine, "points_thismonth");
        int rankAll = 0, rankMonth = 0;
        if (all > 0 || month > 0) {
            rankAll = 1;
            rankMonth = 1;
            for (JsonObject other : s.all("users")) {
                JsonObject p = other.getAsJsonObject("points") == null ? null : other.getAsJsonObject("points").getAsJsonObject(cc);
                if (p == null || other == u) continue;
                if (i(p, "points_alltime") > all) rankAll++;
                if (i(p, "points_thismonth") > month) rankMonth++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("rank_thismonth", month > 0 ? rankMonth : 0);
        o.addProperty("points_thismonth", month);
        o.addProperty("rank_alltime", rankAll);
        o.addProperty("points_alltime", all);
        o.addProperty("level", all / 100 + 1);
        o.addProperty("points_current_level", all % 100);
        o.addProperty("points_next_level", 100);
        o.addProperty("level_up_progress", all % 100);
        return o;
    }

    static JsonObject userById(Req r, int id) {
        JsonObject u = r.s.get("users", id);
        return u == null ? null : user(r, u);
    }

    // ---------------------------------------------------------------- places

    static List<JsonObject> photosOf(Store s, String key, int id) {
        return s.where("photos", p -> i(p, key) == id);
    }

    static String coverKey(Store s, JsonObject place, String key) {
        if (place.has("cover")) return str(place, "cover");
        for (JsonObject p : photosOf(s, key, id(place))) return str(p, "image");
        return key + "-" + id(place);
    }

    /** models/Shop(JSONObject): the shop record plus photos, coupons, counts and the viewer's flags. */
    static JsonObject shop(Req r, JsonObject shop, boolean full) {
        Store s = r.s;
        int sid = id(shop);
        JsonObject o = shop.deepCopy();
        o.remove("cover");
        o.remove("recommended");
        List<JsonObject> photos = photosOf(s, "shop_id", sid);
        o.add("cover_photo", img(r, coverKey(s, shop, "shop_id")));
        coordinateText(o);
        o.addProperty("review_count", s.count("reviews", v -> i(v, "shop_id") == sid));
        o.addProperty("shop_photo_count", photos.size());
        o.addProperty("check_in_count", s.count("check_ins", c -> i(c, "shop_id") == sid));
        o.addProperty("halal_tip_count", s.count("halal_votes", v -> i(v, "shop_id") == sid));
        int viewer = r.viewerId();
        JsonObject bookmark = s.link("bookmarks", "user_id", viewer, "shop_id", sid);
        o.addProperty("bookmarked", bookmark != null);
        o.addProperty("bookmarked_on", bookmark == null ? "" : str(bookmark, "created_at"));
        JsonObject social = new JsonObject();
        social.addProperty("bookmark_count", s.count("bookmarks", v -> i(v, "shop_id") == sid));
        social.addProperty("been_here_count", s.count("been_here", v -> i(v, "shop_id") == sid));
        social.addProperty("user_been_here", s.link("been_here", "user_id", viewer, "shop_id", sid) != null);
        o.add("social", social);
        double[] from = Store.from(r);
        double[] at = Store.coordinate(shop);
        if (from != null && at != null) o.addProperty("distance", (int) Store.distance(from, at));
        if (full) {
            int shopLimit = r.i("limit_shop_photos", r.i("photo_count", 5));
            int menuLimit = r.i("limit_menu_photos", r.i("menu_count", 5));
            JsonArray cover = new JsonArray(), shopPhotos = new JsonArray(), menuPhotos = new JsonArray();
            JsonArray typeCounts = new JsonArray();
            java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
            for (JsonObject p : photos) {
                String type = str(p, "type");
                counts.merge(type, 1, Integer::sum);
                if (cover.size() < 3) cover.add(photo(r, p, false));
                if (type.equals("menu")) {
                    if (menuPhotos.size() < menuLimit) menuPhotos.add(photo(r, p, false));
                } else if (shopPhotos.size() < shopLimit) {
                    shopPhotos.add(photo(r, p, false));
                }
            }
            for (java.util.Map.Entry<String, Integer> e : counts.entrySet()) {
                JsonObject c = new JsonObject();
                c.addProperty("type", e.getKey());
                c.addProperty("count", e.getValue());
                typeCounts.add(c);
            }
            o.add("cover_photos", cover);
            o.add("shop_photos", shopPhotos);
            o.add("menu_photos", menuPhotos);
            o.add("shop_photo_type_count", typeCounts);
            JsonArray coupons = new JsonArray();
            for (JsonObject c : s.where("coupons", c -> i(c, "shop_id") == sid)) coupons.add(coupon(r, c, false));
            o.add("coupons", coupons);
        }
        return o;
    }

    /** models/Coordinate also reads the coordinate as text: "string" ("lat,lng") and "display_string". */
    private static void coordinateText(JsonObject place) {
        JsonObject loc = place.getAsJsonObject("location");
        JsonObject c = loc == null ? null : loc.getAsJsonObject("coordinate");
        if (c == null || !c.has("latitude")) return;
        double lat = c.get("latitude").getAsDouble(), lng = c.get("longitude").getAsDouble();
        c.addProperty("string", lat + "," + lng);
        c.addProperty("display_string", String.format(java.util.Locale.US, "%.4f° %s, %.4f° %s",
                Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E"));
    }

    /** models/Mosque(JSONObject). */
    static JsonObject mosque(Req r, JsonObject m) {
        Store s = r.s;
        int mid = id(m);
        JsonObject o = m.deepCopy();
        o.remove("cover");
        o.add("cover_photo", img(r, coverKey(s, m, "mosque_id")));
        coordinateText(o);
        o.addProperty("comment_count", s.count("comments", c -> i(c, "mosque_id") == mid));
        o.addProperty("comment_photo_count", photosOf(s, "mosque_id", mid).size());
        double[] at = Store.coordinate(m);
        int nearby = 0;
        if (at != null) {
            for (JsonObject shop : s.all("shops")) {
                double[] c = Store.coordinate(shop);
                if (c != null && Store.distance(at, c) < 2000) nearby++;
            }
        }
        o.addProperty("nearby_shop_count", nearby);
        double[] from = Store.from(r);
        if (from != null && at != null) o.addProperty("distance", (int) Store.distance(from, at));
        return o;
    }

    /** models/Hotel and models/Market (same shape); the key names the photo link ("hotel_id" or "market_id"). */
    static JsonObject place(Req r, JsonObject p, String key) {
        JsonObject o = p.deepCopy();
        o.remove("cover");
        o.add("cover_photo", img(r, coverKey(r.s, p, key)));
        coordinateText(o);
        o.addProperty("shop_photo_count", photosOf(r.s, key, id(p)).size());
        return o;
    }

    // ---------------------------------------------------------------- posts

    /** models/Photo(JSONObject); item_type "shop_photo" for the feeds. */
    static JsonObject photo(Req r, JsonObject p, boolean withShop) {
        Store s = r.s;
        int pid = id(p);
        JsonObject o = img(r, str(p, "image"));
        o.addProperty("id", pid);
        o.addProperty("public_ident", "p" + pid);
        o.addProperty("item_type", "shop_photo");
        o.addProperty("type", str(p, "type"));
        o.addProperty("caption", str(p, "caption"));
        o.addProperty("default", b(p, "default"));
        o.addProperty("uploaded_on", str(p, "uploaded_on"));
        o.addProperty("review_id", i(p, "review_id"));
        o.addProperty("rotation", i(p, "rotation"));
        o.addProperty("liked", s.first("likes", l -> str(l, "kind").equals("shop_photo") && i(l, "target") == pid && i(l, "user_id") == r.viewerId()) != null);
        o.addProperty("like_count", likeCount(s, "shop_photo", pid));
        o.addProperty("comment_count", s.count("comments", c -> i(c, "shop_photo_id") == pid));
        JsonObject u = s.get("users", i(p, "user_id"));
        if (u != null) o.add("user", user(r, u));
        JsonObject shop = s.get("shops", i(p, "shop_id"));
        if (withShop && shop != null) o.add("shop", shop(r, shop, false));
        return o;
    }

    static int likeCount(Store s, String kind, int target) {
        return s.count("likes", l -> str(l, "kind").equals(kind) && i(l, "target") == target);
    }

    static boolean liked(Req r, String kind, int target) {
        int viewer = r.viewerId();
        return r.s.first("likes", l -> str(l, "kind").equals(kind) && i(l, "target") == target && i(l, "user_id") == viewer) != null;
    }

    /** models/Review(JSONObject); item_type "review" for the feeds. */
    static JsonObject review(Req r, JsonObject v) {
        Store s = r.s;
        int rid = id(v);
        JsonObject o = new JsonObject();
        o.addProperty("id", rid);
        o.addProperty("public_ident", "r" + rid);
        o.addProperty("item_type", "review");
        o.addProperty("posted_on", str(v, "posted_on"));
        o.addProperty("review_text", str(v, "review_text"));
        JsonObject u = s.get("users", i(v, "user_id"));
        if (u != null) o.add("user", user(r, u));
        JsonObject shop = s.get("shops", i(v, "shop_id"));
        if (shop != null) o.add("shop", shop(r, shop, false));
        JsonArray photos = new JsonArray();
        for (JsonObject p : photosOf(s, "review_id", rid)) photos.add(photo(r, p, true));
        o.add("photos", photos);
        o.addProperty("like_count", likeCount(s, "review", rid));
        o.addProperty("comment_count", s.count("comments", c -> i(c, "review_id") == rid));
        o.addProperty("liked", liked(r, "review", rid));
        return o;
    }

    /** models/Comment(JSONObject), with its replies. */
    static JsonObject comment(Req r, JsonObject c) {
        Store s = r.s;
        int cid = id(c);
        JsonObject o = new JsonObject();
        o.addProperty("id", cid);
        for (String k : new String[]{"review_id", "mosque_id", "shop_photo_id", "news_id", "parent_id"}) o.addProperty(k, i(c, k));
        o.addProperty("comment_text", str(c, "comment_text"));
        o.addProperty("liked", liked(r, "comment", cid));
        o.addProperty("like_count", likeCount(s, "comment", cid));
        o.addProperty("posted_on", str(c, "posted_on"));
        JsonObject u = s.get("users", i(c, "user_id"));
        o.add("user", u == null ? new JsonObject() : user(r, u));
        JsonObject mentions = new JsonObject();
        mentions.add("users", c.has("mentions") ? c.get("mentions").deepCopy() : new JsonArray());
        o.add("mentions", mentions);
        JsonArray replies = new JsonArray();
        for (JsonObject reply : s.where("comments", x -> i(x, "parent_id") == cid)) replies.add(comment(r, reply));
        o.add("replies", replies);
        return o;
    }

    /** models/Coupon(JSONObject). */
    static JsonObject coupon(Req r, JsonObject c, boolean withShop) {
        JsonObject o = c.deepCopy();
        o.remove("images");
        JsonArray photos = new JsonArray();
        int n = 0;
        for (JsonElement key : c.has("images") ? c.getAsJsonArray("images") : new JsonArray()) {
            JsonObject p = img(r, key.getAsString());
            p.addProperty("id", id(c) * 10 + n);
            p.addProperty("default", n++ == 0);
            photos.add(p);
        }
        o.add("photos", photos);
        int cid = id(c);
        o.addProperty("redeem_count", r.s.count("coupon_reads", x -> i(x, "coupon_id") == cid));
        JsonObject shop = r.s.get("shops", i(c, "shop_id"));
        if (withShop && shop != null) o.add("shop", shop(r, shop, false));
        return o;
    }

    /** models/News(JSONObject). */
    static JsonObject news(Req r, JsonObject n) {
        JsonObject o = n.deepCopy();
        o.remove("images");
        int nid = id(n);
        JsonArray photos = new JsonArray();
        int k = 0;
        for (JsonElement key : n.has("images") ? n.getAsJsonArray("images") : new JsonArray()) {
            JsonObject p = img(r, key.getAsString());
            p.addProperty("id", nid * 10 + k);
            p.addProperty("default", k++ == 0);
            photos.add(p);
        }
        o.add("photos", photos);
        o.addProperty("liked", liked(r, "news", nid));
        o.addProperty("like_count", likeCount(r.s, "news", nid));
        o.addProperty("comment_count", r.s.count("comments", c -> i(c, "news_id") == nid));
        return o;
    }

    /** models/CheckIn(JSONObject). */
    static JsonObject checkIn(Req r, JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(c));
        o.addProperty("checked_in_at", str(c, "checked_in_at"));
        JsonObject u = r.s.get("users", i(c, "user_id"));
        if (u != null) o.add("user", user(r, u));
        JsonObject shop = r.s.get("shops", i(c, "shop_id"));
        if (shop != null) o.add("shop", shop(r, shop, false));
        return o;
    }

    /** models/Notification(JSONObject). */
    static JsonObject notification(Req r, JsonObject n) {
        Store s = r.s;
        JsonObject o = new JsonObject();
        o.addProperty("identifier", String.valueOf(id(n)));
        o.addProperty("created_at", str(n, "created_at"));
        o.addProperty("text", str(n, "text"));
        o.addProperty("read", b(n, "read"));
        o.addProperty("type", str(n, "type"));
        JsonObject actor = s.get("users", i(n, "target_user_id"));
        if (actor != null) o.add("target_user", user(r, actor));
        boolean removed = false;
        if (n.has("review_id")) {
            JsonObject v = s.get("reviews", i(n, "review_id"));
            if (v != null) o.add("review", review(r, v));
            else {
                // a removed review is sent as "Review deleted." by its author (the recipient), for its shop
                removed = true;
                JsonObject gone = new JsonObject();
                gone.addProperty("id", i(n, "review_id"));
                gone.addProperty("review_text", "Review deleted.");
                JsonObject author = s.get("users", i(n, "user_id"));
                if (author != null) gone.add("user", user(r, author));
                JsonObject shop = s.get("shops", i(n, "review_shop_id"));
                if (shop != null) gone.add("shop", shop(r, shop, false));
                o.add("review", gone);
            }
        }
        if (n.has("shop_photo_id")) {
            JsonObject p = s.get("photos", i(n, "shop_photo_id"));
            if (p != null) o.add("shop_photo", photo(r, p, true));
            else removed = true;
        }
        if (n.has("shop_id")) {
            JsonObject shop = s.get("shops", i(n, "shop_id"));
            if (shop != null) o.add("shop", shop(r, shop, false));
        }
        if (n.has("news_id")) {
            JsonObject nw = s.get("news", i(n, "news_id"));
            if (nw != null) o.add("news", news(r, nw));
        }
        if (n.has("mosque_id")) {
            JsonObject m = s.get("mosques", i(n, "mosque_id"));
            if (m != null) o.add("mosque", mosque(r, m));
        }
        o.addProperty("removed", removed);
        return o;
    }

    // ---------------------------------------------------------------- tours and bookings

    /** models/Tour(JSONObject): min_price and max_price come from the variations. */
    static JsonObject tour(Req r, JsonObject t) {
        JsonObject o = t.deepCopy();
        o.remove("cover");
        o.remove("related_shop_ids");
        o.add("cover_photo", img(r, t.has("cover") ? str(t, "cover") : "tour-" + id(t)));
        double min = Double.MAX_VALUE, max = 0;
        for (JsonElement v : t.has("variations") ? t.getAsJsonArray("variations") : new JsonArray()) {
            double p = v.getAsJsonObject().get("price").getAsDouble();
            min = Math.min(min, p);
            max = Math.max(max, p);
        }
        o.addProperty("min_price", min == Double.MAX_VALUE ? 0 : min);
        o.addProperty("max_price", max);
        return o;
    }

    /** models/TourReview(JSONObject). */
    static JsonObject tourReview(Req r, JsonObject v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(v));
        o.addProperty("tour_id", i(v, "tour_id"));
        o.addProperty("posted_on", str(v, "posted_on"));
        o.addProperty("review_text", str(v, "review_text"));
        JsonObject u = r.s.get("users", i(v, "user_id"));
        if (u != null) o.add("user", user(r, u));
        JsonArray photos = new JsonArray();
        for (JsonObject p : photosOf(r.s, "tour_review_id", id(v))) photos.add(photo(r, p, false));
        o.add("photos", photos);
        return o;
    }

    /** models/Concierge(JSONObject). */
    static JsonObject concierge(Req r, JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("cover");
        o.add("cover_photo", img(r, c.has("cover") ? str(c, "cover") : "concierge-" + id(c)));
        return o;
    }

    /** models/Booking(JSONObject, type): the booking with its shop, tour or concierge service. */
    static JsonObject booking(Req r, JsonObject bk) {
        JsonObject o = bk.deepCopy();
        JsonObject shop = r.s.get("shops", i(bk, "shop_id"));
        if (shop != null) o.add("shop", shop(r, shop, false));
        JsonObject tour = r.s.get("tours", i(bk, "tour_id"));
        if (tour != null) o.add("tour", tour(r, tour));
        JsonObject c = r.s.get("concierge", i(bk, "concierge_id"));
        if (c != null) o.add("concierge", concierge(r, c));
        return o;
    }

    /** models/Receipt(JSONObject). */
    static JsonObject receipt(Req r, JsonObject rc) {
        JsonObject o = rc.deepCopy();
        o.remove("image");
        o.add("image", img(r, str(rc, "image")));
        o.addProperty("user", String.valueOf(i(rc, "user_id")));
        JsonObject shop = r.s.get("shops", i(rc, "shop_id"));
        if (shop != null) o.add("shop", shop(r, shop, false));
        return o;
    }

    // ---------------------------------------------------------------- chat

    /** A chat message (models/Chat): id, content_type, content_text, content_image, timestamp, user. */
    static JsonObject message(Req r, JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(id(m)));
        o.addProperty("conversation", str(m, "conversation"));
        o.addProperty("content_type", str(m, "content_type"));
        o.addProperty("content_text", str(m, "content_text"));
        if (!str(m, "content_image").isEmpty()) o.add("content_image", img(r, str(m, "content_image")));
        o.addProperty("timestamp", str(m, "timestamp"));
        o.addProperty("read", b(m, "read"));
        JsonObject u = r.s.get("users", i(m, "user_id"));
        if (u != null) o.add("user", user(r, u));
        return o;
    }

    /** models/Conversation(JSONObject), as seen by the viewer (unread_count counts the others' messages). */
    static JsonObject conversation(Req r, JsonObject c) {
        Store s = r.s;
        String cid = String.valueOf(id(c));
        int viewer = r.viewerId();
        JsonObject o = new JsonObject();
        o.addProperty("id", cid);
        o.addProperty("status", str(c, "status"));
        o.addProperty("popup_done", b(c, "popup_done"));
        JsonObject shop = s.get("shops", i(c, "shop_id"));
        if (shop != null) o.add("shop", shop(r, shop, false));
        JsonObject u = s.get("users", i(c, "user_id"));
        if (u != null) o.add("user", user(r, u));
        List<JsonObject> messages = s.where("messages", m -> str(m, "conversation").equals(cid));
        o.addProperty("unread_count", (int) messages.stream().filter(m -> i(m, "user_id") != viewer && !b(m, "read")).count());
        if (!messages.isEmpty()) o.add("latest_message", message(r, messages.get(messages.size() - 1)));
        return o;
    }

    static List<JsonElement> map(List<JsonObject> recs, java.util.function.Function<JsonObject, JsonElement> f) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject o : recs) out.add(f.apply(o));
        return out;
    }
}
