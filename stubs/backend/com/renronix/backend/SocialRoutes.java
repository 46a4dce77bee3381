// Reviews, photos, comments, likes, news and the feed (networking/ReviewAPI, PhotoAPI, NewsAPI, FeedAPI, MosqueAPI comments).
package com.renronix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.renronix.backend.Backend.ApiError;
import com.renronix.backend.Backend.Req;

import static com.renronix.backend.Store.i;
import static com.renronix.backend.Store.id;
import static com.renronix.backend.Store.str;
import static com.renronix.backend.UserRoutes.ok;

final class SocialRoutes {
    private SocialRoutes() {
    }

    static void register(Backend b) {
        // reviews
        b.get("/api/review/(\\w+)/show", r -> Views.review(r, r.s.need("reviews", publicId(r.g(1), "r"))));
        b.post("/api/review/like", r -> like(r, "review", "reviews", "review_id", true));
        b.post("/api/review/unlike", r -> like(r, "review", "reviews", "review_id", false));
        b.post("/api/review/add", r -> {
            JsonObject u = r.me();
            JsonObject shop = r.s.need("shops", Store.toInt(r.need("shop_id")));
            JsonObject v = new JsonObject();
            v.addProperty("user_id", id(u));
            v.addProperty("shop_id", id(shop));
            v.addProperty("review_text", r.need("review_text"));
            v.addProperty("posted_on", Store.now());
            r.s.add("reviews", v);
            JsonObject o = ok("Review added");
            o.add("review", Views.review(r, v));
            o.add("user_points", r.s.award(u, UserRoutes.shopCountry(shop), points(r, "review_post", 10)));
            return o;
        });
        b.post("/api/review/edit", r -> {
            JsonObject v = own(r, "reviews", "review_id");
            v.addProperty("review_text", r.need("review_text"));
            JsonObject o = ok("Review edited");
            o.add("review", Views.review(r, v));
            return o;
        });
        b.post("/api/review/remove", r -> {
            JsonObject v = own(r, "reviews", "review_id");
            r.s.remove("reviews", id(v));
            for (JsonObject p : Views.photosOf(r.s, "review_id", id(v))) p.addProperty("review_id", 0);
            return ok("Review removed");
        });
        b.post("/api/review/addshare", r -> {
            r.s.need("reviews", Store.toInt(r.need("review_id")));
            r.s.add("review_shares", UserRoutes.form(r));
            return ok("Share recorded");
        });

        // photos
        b.get("/api/shopphoto/(\\w+)/show", r -> Views.photo(r, r.s.need("photos", publicId(r.g(1), "p")), true));
        b.post("/api/shopphoto/like", r -> like(r, "shop_photo", "photos", "shop_photo_id", true));
        b.post("/api/shopphoto/unlike", r -> like(r, "shop_photo", "photos", "shop_photo_id", false));
        b.post("/api/shopphoto/edit", r -> {
            JsonObject p = own(r, "photos", "shop_photo_id");
            if (r.p("caption") != null) p.addProperty("caption", r.p("caption"));
            if (r.opt("type") != null) p.addProperty("type", r.opt("type"));
            JsonObject o = ok("Photo edited");
            o.add("shop_photo", Views.photo(r, p, true));
            return o;
        });
        b.post("/api/shopphoto/remove", r -> {
            JsonObject p = own(r, "photos", "shop_photo_id");
            r.s.remove("photos", id(p));
            return ok("Photo removed");
        });
        b.post("/api/shopphoto/add", r -> {
            JsonObject u = r.me();
            JsonObject shop = r.s.need("shops", Store.toInt(r.need("shop_id")));
            JsonObject p = newPhoto(r, u, "shop_id", id(shop));
            if (r.opt("review_id") != null) p.addProperty("review_id", r.s.need("reviews", Store.toInt(r.opt("review_id"))).get("id").getAsInt());
            JsonObject o = ok("Photo added");
            o.add("shop_photo", Views.photo(r, p, true));
            o.add("user_points", r.s.award(u, UserRoutes.shopCountry(shop), points(r, "photo_post", 5)));
            return o;
        });
        b.post("/api/tourphoto/add", r -> {
            JsonObject u = r.me();
            JsonObject review = r.s.need("tour_reviews", Store.toInt(r.need("review_id")));
            JsonObject p = newPhoto(r, u, "tour_review_id", id(review));
            p.addProperty("tour_id", i(review, "tour_id"));
            JsonObject o = ok("Photo added");
            o.add("photo", Views.photo(r, p, false));
            return o;
        });
        b.get("/api/explore/photos", r -> {
            List<JsonObject> photos = r.s.where("photos", p -> i(p, "shop_id") > 0);
            Store.newestFirst(photos, "uploaded_on");
            return Store.page(r, Views.map(photos, p -> Views.photo(r, p, true)), "photos", 18);
        });

        // likers
        b.get("/api/(review|shopphoto|news|post)/(\\d+)/likes", r -> likers(r, kindOf(r.g(1)), r.gi(2)));
        b.get("/api/(review|shopphoto|news|mosque)/comment/(\\d+)/likes", r -> likers(r, "comment", r.gi(2)));

        // comments
        comments(b, "/api/review", "review_id", "reviews", "commented_you_review", "liked_your_comment", "mentioned_you_in_review_comment");
        comments(b, "/api/shopphoto", "shop_photo_id", "photos", "commented_your_shop_photo", "liked_your_shop_photo_comment", "mentioned_you_in_shop_photo_comment");
        comments(b, "/api/news", "news_id", "news", null, null, "mentioned_you_in_news_comment");
        comments(b, "/api/mosque", "mosque_id", "mosques", null, null, "mentioned_you_in_mosque_comment");

        // news
        b.get("/api/news/feed", r -> {
            List<JsonObject> news = r.s.all("news");
            Store.newestFirst(news, "posted_on");
            return Store.page(r, Views.map(news, n -> Views.news(r, n)), "news", 20);
        });
        b.get("/api/news/(\\d+)/show", r -> Views.news(r, r.s.need("news", r.gi(1))));
        b.post("/api/news/like", r -> like(r, "news", "news", "news_id", true));
        b.post("/api/news/unlike", r -> like(r, "news", "news", "news_id", false));

        // the home feed: reviews and photos in the selected area, or of the people followed
        b.get("/api/feed", r -> {
            String country = r.opt("selected_country"), state = r.opt("selected_state"), city = r.opt("selected_city");
            int uid = r.viewerId();
            boolean friends = r.flag("friends_only");
            Predicate<JsonObject> which = x -> {
                JsonObject shop = r.s.get("shops", i(x, "shop_id"));
                if (friends) return i(x, "user_id") == uid || r.s.link("follows", "user_id", uid, "friend_id", i(x, "user_id")) != null;
                return shop != null && Store.inArea(shop, country, state, city);
            };
            return Store.page(r, feedItems(r, which), "feed_items", 10);
        });
    }

    static int points(Req r, String action, int def) {
        JsonObject counts = r.s.settings.getAsJsonObject("point_counts");
        return counts != null && counts.has(action) ? i(counts.getAsJsonObject(action), "points") : def;
    }

    /** Reviews and the photos posted outside reviews, newest first. */
    static List<JsonElement> feedItems(Req r, Predicate<JsonObject> which) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject v : r.s.where("reviews", which)) {
            JsonObject x = v.deepCopy();
            x.addProperty("_kind", "review");
            x.addProperty("_at", str(v, "posted_on"));
            items.add(x);
        }
        for (JsonObject p : r.s.where("photos", p -> i(p, "shop_id") > 0 && i(p, "review_id") == 0 && which.test(p))) {
            JsonObject x = p.deepCopy();
            x.addProperty("_kind", "photo");
            x.addProperty("_at", str(p, "uploaded_on"));
            items.add(x);
        }
        Store.newestFirst(items, "_at");
        return Views.map(items, x -> str(x, "_kind").equals("review")
                ? Views.review(r, r.s.get("reviews", id(x))) : Views.photo(r, r.s.get("photos", id(x)), true));
    }

    /** An id, or a public id such as "r12" (with is_public_id=true). */
    static int publicId(String key, String prefix) {
        return Store.toInt(key.startsWith(prefix) ? key.substring(prefix.length()) : key);
    }

    private static String kindOf(String path) {
        return path.equals("shopphoto") ? "shop_photo" : path;
    }

    /** A record named by a form field that the acting user owns (403 otherwise). */
    private static JsonObject own(Req r, String table, String field) {
        JsonObject u = r.me();
        JsonObject rec = r.s.need(table, Store.toInt(r.need(field)));
        if (i(rec, "user_id") != id(u)) throw new ApiError(403, "Not yours");
        return rec;
    }

    /** A photo from the multipart "image" part (or a Base64 "image" field). */
    private static JsonObject newPhoto(Req r, JsonObject u, String key, int target) {
        byte[] data = r.files.get("image");
        if (data == null && r.opt("image") != null) data = java.util.Base64.getMimeDecoder().decode(r.opt("image"));
        if (data == null || data.length == 0) throw new ApiError(400, "image is required");
        JsonObject p = new JsonObject();
        p.addProperty(key, target);
        p.addProperty("user_id", id(u));
        p.addProperty("image", r.s.putImage("photo", data, "image/jpeg"));
        p.addProperty("type", r.opt("type") == null ? "dish" : r.opt("type"));
        p.addProperty("caption", r.p("caption") == null ? "" : r.p("caption"));
        p.addProperty("uploaded_on", Store.now());
        return r.s.add("photos", p);
    }

    /** Likes or unlikes a review, photo, news item or post; a like notifies the owner. */
    static Object like(Req r, String kind, String table, String field, boolean on) {
        JsonObject u = r.me();
        JsonObject target = r.s.need(table, Store.toInt(r.need(field)));
        int tid = id(target);
        JsonObject l = r.s.first("likes", x -> str(x, "kind").equals(kind) && i(x, "target") == tid && i(x, "user_id") == id(u));
        if (on && l == null) {
            l = new JsonObject();
            l.addProperty("kind", kind);
            l.addProperty("target", tid);
            l.addProperty("user_id", id(u));
            r.s.add("likes", l);
            String name = str(u, "display_name");
            if (kind.equals("review")) r.s.notify(i(target, "user_id"), id(u), "liked_your_review", name + " liked your review.", "review_id", tid);
            if (kind.equals("shop_photo")) r.s.notify(i(target, "user_id"), id(u), "liked_your_shop_photo", name + " liked your photo.", "shop_photo_id", tid);
        } else if (!on && l != null) {
            r.s.remove("likes", id(l));
        }
        JsonObject o = ok(on ? "Liked" : "Unliked");
        o.addProperty("like_count", Views.likeCount(r.s, kind, tid));
        return o;
    }

    private static Object likers(Req r, String kind, int target) {
        List<JsonElement> users = new ArrayList<>();
        for (JsonObject l : r.s.where("likes", x -> str(x, "kind").equals(kind) && i(x, "target") == target)) {
            JsonObject u = Views.userById(r, i(l, "user_id"));
            if (u != null) users.add(u);
        }
        return Store.page(r, users, "users", 20);
    }

    /** The comment routes of one kind of target: list, add (or reply), edit, delete, like, unlike. */
    private static void comments(Backend b, String prefix, String key, String table,
                                 String commentedType, String likedType, String mentionType) {
        b.get(prefix + "/(\\d+)/comments", r -> {
            int tid = r.gi(1);
            r.s.need(table, tid);
            List<JsonObject> list = r.s.where("comments", c -> i(c, key) == tid && i(c, "parent_id") == 0);
            // Newest first, as every caller reads a page (each row goes above the ones shown);
            // of comments posted in the same second, the later one first.
            java.util.Collections.reverse(list);
            Store.newestFirst(list, "posted_on");
            return Store.page(r, Views.map(list, c -> Views.comment(r, c)), "comments", 15);
        });
        b.post(prefix + "/comment/add", r -> {
            JsonObject u = r.me();
            JsonObject c = new JsonObject();
            JsonObject parent = null;
            int tid;
            if (r.opt("reply_to_comment_id") != null) {
                parent = r.s.need("comments", Store.toInt(r.opt("reply_to_comment_id")));
                tid = i(parent, key);
                c.addProperty("parent_id", id(parent));
            } else {
                tid = Store.toInt(r.need(key));
            }
            JsonObject target = r.s.need(table, tid);
            c.addProperty(key, tid);
            c.addProperty("user_id", id(u));
            c.addProperty("comment_text", r.need("comment_text"));
            c.addProperty("posted_on", Store.now());
            c.add("mentions", mentions(r.opt("mentions")));
            r.s.add("comments", c);
            String name = str(u, "display_name");
            if (commentedType != null) r.s.notify(i(target, "user_id"), id(u), commentedType, name + " commented: " + str(c, "comment_text"), key, tid);
            if (parent != null && commentedType != null) r.s.notify(i(parent, "user_id"), id(u), commentedType, name + " replied: " + str(c, "comment_text"), key, tid);
            for (JsonElement m : c.getAsJsonArray("mentions")) {
                int mid = Store.toInt(str(m.getAsJsonObject(), "id"));
                r.s.notify(mid, id(u), mentionType, name + " mentioned you in a comment.", key.equals("shop_photo_id") || key.equals("review_id") || key.equals("news_id") || key.equals("mosque_id") ? key : null, tid);
            }
            JsonObject o = ok("Comment added");
            o.add("comment", Views.comment(r, c));
            o.add("user_points", r.s.award(u, u.has("current_country_code") ? str(u, "current_country_code") : "MY", 0));
            return o;
        });
        b.post(prefix + "/comment/edit", r -> {
            JsonObject c = own(r, "comments", "comment_id");
            c.addProperty("comment_text", r.need("comment_text"));
            if (r.opt("mentions") != null) c.add("mentions", mentions(r.opt("mentions")));
            JsonObject o = ok("Comment edited");
            o.add("comment", Views.comment(r, c));
            return o;
        });
        b.post(prefix + "/comment/delete", r -> {
            JsonObject c = own(r, "comments", "comment_id");
            r.s.remove("comments", id(c));
            for (JsonObject reply : r.s.where("comments", x -> i(x, "parent_id") == id(c))) r.s.remove("comments", id(reply));
            return ok("Comment deleted");
        });
        b.post(prefix + "/comment/like", r -> {
            JsonObject c = r.s.need("comments", Store.toInt(r.need("comment_id")));
            Object o = like(r, "comment", "comments", "comment_id", true);
            JsonObject u = r.me();
            if (likedType != null) r.s.notify(i(c, "user_id"), id(u), likedType, str(u, "display_name") + " liked your comment.", key, i(c, key));
            return o;
        });
        b.post(prefix + "/comment/unlike", r -> like(r, "comment", "comments", "comment_id", false));
    }

    /** The posted mentions (a JSON array of {id, mention_text, range}), kept as sent. */
    private static JsonArray mentions(String json) {
        if (json == null) return new JsonArray();
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException ex) {
            return new JsonArray();
        }
    }
}
