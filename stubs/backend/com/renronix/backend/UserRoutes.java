// Accounts, profiles, follows, bookmarks, check-ins, points, notifications and devices (networking/UserAPI, DeviceAPI).
package com.renronix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.renronix.backend.Backend.ApiError;
import com.renronix.backend.Backend.Req;

import static com.renronix.backend.Store.b;
import static com.renronix.backend.Store.i;
import static com.renronix.backend.Store.id;
import static com.renronix.backend.Store.str;

final class UserRoutes {
    private UserRoutes() {
    }

    private static final String U = "/api/user";

    static void register(Backend b) {
        b.post(U + "/accesstoken", UserRoutes::login);
        b.get(U + "/me", r -> {
            JsonObject v = r.viewer();
            if (v == null) throw new ApiError(401, "Invalid token");
            return Views.user(r, v);
        });
        b.get(U + "/(\\w+)/show", r -> Views.user(r, user(r, r.g(1))));
        b.post(U + "/register", UserRoutes::registerUser);
        b.post(U + "/validateregister", r -> {
            checkNewEmail(r, r.opt("email"));
            checkPassword(r.opt("password"));
            return ok("valid");
        });
        b.get(U + "/getid", r -> {
            String email = r.opt("email"), fb = r.opt("facebook_id");
            JsonObject u = email != null ? r.s.userByEmail(email)
                    : fb == null ? null : r.s.first("users", x -> fb.equals(str(x, "facebook_id")));
            if (u == null) throw new ApiError(404, "user not exists");
            return Views.user(r, u);
        });
        b.post(U + "/edit", UserRoutes::edit);
        b.post(U + "/sendverificationemail", r -> {
            mail(r, target(r), "verification");
            return ok("Verification email sent");
        });
        b.post(U + "/changepassword", r -> {
            JsonObject u = target(r);
            if (!Store.sha256(r.need("current_password")).equals(str(u, "password_sha256"))) throw new ApiError(400, "Invalid current password");
            checkPassword(r.opt("new_password"));
            u.addProperty("password_sha256", Store.sha256(r.need("new_password")));
            return ok("Password changed");
        });
        b.post(U + "/setpassword", r -> {
            JsonObject u = target(r);
            checkPassword(r.opt("password"));
            u.addProperty("password_sha256", Store.sha256(r.need("password")));
            return ok("Password set");
        });
        b.post(U + "/sendpasswordresetmail", r -> {
            JsonObject u = r.s.userByEmail(r.opt("email"));
            if (u == null) throw new ApiError(404, "user not exists");
            if (str(u, "password_sha256").isEmpty()) throw new ApiError(400, "no password for given user");
            mail(r, u, "password_reset");
            return ok("Password reset mail sent");
        });
        b.post(U + "/follow", r -> follow(r, true));
        b.post(U + "/unfollow", r -> follow(r, false));
        b.post(U + "/followall", r -> {
            JsonObject me = r.me();
            for (JsonObject friend : socialFriends(r, id(me))) {
                if (r.s.link("follows", "user_id", id(me), "friend_id", id(friend)) == null) {
                    JsonObject f = new JsonObject();
                    f.addProperty("user_id", id(me));
                    f.addProperty("friend_id", id(friend));
                    f.addProperty("created_at", Store.now());
                    r.s.add("follows", f);
                }
            }
            return ok("Following all friends");
        });
        b.get(U + "/(\\d+)/suggestedusers", UserRoutes::suggested);
        b.get(U + "/search", r -> {
            String query = r.opt("query");
            List<JsonObject> found = r.s.where("users", u -> id(u) > 1
                    && Store.matches(query, str(u, "display_name"), str(u, "first_name"), str(u, "last_name")));
            return Store.page(r, Views.map(found, u -> Views.user(r, u)), "users", 20);
        });
        // show: "unfollowed", "followed" or "all" of the user's Facebook friends
        b.get(U + "/(\\d+)/socialfriends", r -> {
            int uid = r.gi(1);
            String show = r.opt("show") == null ? "all" : r.opt("show");
            List<JsonElement> users = new ArrayList<>();
            for (JsonObject friend : socialFriends(r, uid)) {
                boolean followed = r.s.link("follows", "user_id", uid, "friend_id", id(friend)) != null;
                if (show.equals("all") || followed == show.equals("followed")) users.add(Views.user(r, friend));
            }
            return Store.page(r, users, "users", 20);
        });
        b.get(U + "/(\\d+)/(followers|friends)", r -> {
            int uid = r.gi(1);
            boolean followers = r.g(2).equals("followers");
            List<JsonObject> links = r.s.where("follows", f -> i(f, followers ? "friend_id" : "user_id") == uid);
            List<JsonElement> users = new ArrayList<>();
            for (JsonObject f : links) {
                JsonObject u = Views.userById(r, i(f, followers ? "user_id" : "friend_id"));
                if (u != null) users.add(u);
            }
            return Store.page(r, users, "users", 20);
        });
        b.get(U + "/ranking", UserRoutes::ranking);
        b.get(U + "/(\\d+)/pointdetails", r -> {
            JsonObject u = r.s.need("users", r.gi(1));
            JsonObject o = new JsonObject();
            Set<String> countries = new LinkedHashSet<>();
            if (u.getAsJsonObject("points") != null) countries.addAll(u.getAsJsonObject("points").keySet());
            if (r.opt("selected_country") != null) countries.add(r.opt("selected_country"));
            for (String cc : countries) o.add(cc, Views.points(r.s, u, cc));
            return o;
        });
        b.get(U + "/(\\d+)/flags", r -> {
            JsonArray out = new JsonArray();
            JsonObject u = r.s.need("users", r.gi(1));
            for (JsonElement f : u.has("flags") ? u.getAsJsonArray("flags") : new JsonArray()) {
                JsonObject o = new JsonObject();
                o.addProperty("flag", f.getAsString());
                out.add(o);
            }
            return out;
        });
        b.post(U + "/updateflags", r -> {
            JsonObject u = r.s.need("users", Store.toInt(r.need("user_id")));
            JsonArray flags = new JsonArray();
            for (String f : r.p("flags") == null ? new String[0] : r.p("flags").split(",")) if (!f.trim().isEmpty()) flags.add(f.trim());
            u.add("flags", flags);
            return ok("Flags updated");
        });
        b.get("/api/userflags", r -> r.s.settings.get("user_flags"));
        b.get("/api/registersurvey", r -> {
            JsonObject o = new JsonObject();
            o.add("sources", r.s.settings.get("register_sources"));
            return o;
        });
        b.post("/api/registersurvey", r -> {
            r.s.add("surveys", form(r));
            return ok("Survey saved");
        });
        b.get("/api/pointcounts", r -> r.s.settings.get("point_counts"));

        // notifications
        b.get(U + "/unviewedcountnotifications", r -> {
            int uid = r.viewerId();
            JsonObject o = new JsonObject();
            o.addProperty("unseen_notification_count", r.s.count("notifications", n -> i(n, "user_id") == uid && !b(n, "viewed")));
            return o;
        });
        b.post(U + "/readnotifications", r -> {
            Matcher m = Pattern.compile("\\d+").matcher(r.p("ids") == null ? "" : r.p("ids"));
            while (m.find()) {
                JsonObject n = r.s.get("notifications", Integer.parseInt(m.group()));
                if (n != null) n.addProperty("read", true);
            }
            return ok("Notifications read");
        });
        b.get(U + "/(\\d+)/notification/(\\d+)/show", r -> {
            JsonObject n = r.s.need("notifications", r.gi(2));
            if (r.flag("read")) n.addProperty("read", true);
            return Views.notification(r, n);
        });
        b.get(U + "/(\\d+)/notifications", r -> {
            int uid = r.gi(1);
            List<JsonObject> list = r.s.where("notifications", n -> i(n, "user_id") == uid);
            Store.newestFirst(list, "created_at");
            JsonObject page = Store.page(r, Views.map(list, n -> Views.notification(r, n)), "notifications", 15);
            if (r.flag("reset_unviewed_count")) for (JsonObject n : list) n.addProperty("viewed", true);
            return page;
        });

        // the user's posts
        b.get(U + "/(\\d+)/feed", r -> {
            int uid = r.gi(1);
            return Store.page(r, SocialRoutes.feedItems(r, v -> i(v, "user_id") == uid), "feed_items", 20);
        });
        b.get(U + "/(\\d+)/photos", r -> {
            int uid = r.gi(1);
            boolean withReviews = r.flag("include_review_photos");
            List<JsonObject> photos = r.s.where("photos", p -> i(p, "user_id") == uid && i(p, "shop_id") > 0 && (withReviews || i(p, "review_id") == 0));
            Store.newestFirst(photos, "uploaded_on");
            return Store.page(r, Views.map(photos, p -> Views.photo(r, p, true)), "photos", 20);
        });
        b.get(U + "/(\\d+)/reviews", r -> {
            int uid = r.gi(1);
            List<JsonObject> list = r.s.where("reviews", v -> i(v, "user_id") == uid);
            Store.newestFirst(list, "posted_on");
            return Store.page(r, Views.map(list, v -> Views.review(r, v)), "reviews", 20);
        });

        // check-ins, been-here, bookmarks, shop views
        b.get(U + "/(\\d+)/checkins", r -> {
            int uid = r.gi(1);
            List<JsonObject> list = r.s.where("check_ins", c -> i(c, "user_id") == uid);
            Store.newestFirst(list, "checked_in_at");
            return Store.page(r, Views.map(list, c -> Views.checkIn(r, c)), "check_ins", 20);
        });
        b.post(U + "/addcheckin", r -> {
            JsonObject u = r.me();
            JsonObject shop = r.s.need("shops", Store.toInt(r.need("shop_id")));
            JsonObject c = new JsonObject();
            c.addProperty("user_id", id(u));
            c.addProperty("shop_id", id(shop));
            c.addProperty("checked_in_at", Store.now());
            r.s.add("check_ins", c);
            JsonObject o = ok("Checked in");
            o.add("check_in", Views.checkIn(r, c));
            o.add("user_points", r.s.award(u, shopCountry(shop), 0));
            return o;
        });
        b.post(U + "/removecheckin", r -> {
            JsonObject c = r.s.need("check_ins", Store.toInt(r.need("check_in_id")));
            r.s.remove("check_ins", id(c));
            return ok("Check in removed");
        });
        b.post(U + "/beenhere", r -> toggle(r, "been_here", true));
        b.post(U + "/undobeenhere", r -> toggle(r, "been_here", false));
        b.post(U + "/bookmark", r -> toggle(r, "bookmarks", true));
        b.post(U + "/unbookmark", r -> toggle(r, "bookmarks", false));
        b.get(U + "/hasbookmark", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("bookmarked", r.s.link("bookmarks", "user_id", r.viewerId(), "shop_id", Store.toInt(r.need("shop_id"))) != null);
            return o;
        });
        b.get(U + "/(\\d+)/bookmarks", r -> {
            int uid = r.gi(1);
            List<JsonObject> links = r.s.where("bookmarks", x -> i(x, "user_id") == uid);
            Store.newestFirst(links, "created_at");
            List<JsonElement> shops = new ArrayList<>();
            for (JsonObject l : links) {
                JsonObject shop = r.s.get("shops", i(l, "shop_id"));
                if (shop != null) {
                    JsonObject v = Views.shop(r, shop, true);
                    v.addProperty("bookmarked", true);
                    v.addProperty("bookmarked_on", str(l, "created_at"));
                    shops.add(v);
                }
            }
            return Store.page(r, shops, "bookmarks", 10);
        });
        b.get(U + "/(\\d+)/shopviews", r -> {
            int uid = r.gi(1);
            List<JsonObject> views = r.s.where("shop_views", x -> i(x, "user_id") == uid);
            Store.newestFirst(views, "viewed_at");
            Set<Integer> seen = new LinkedHashSet<>();
            for (JsonObject v : views) seen.add(i(v, "shop_id"));
            List<JsonElement> shops = new ArrayList<>();
            for (int sid : seen) {
                JsonObject shop = r.s.get("shops", sid);
                if (shop != null) shops.add(Views.shop(r, shop, true));
            }
            return Store.page(r, shops, "shop_views", 10);
        });
        // the photo editor's rotation: action "shop_photo.rotate", the photo id as target, +-90 or 180 as value
        b.post(U + "/updatedata", r -> {
            r.me();
            if ("shop_photo.rotate".equals(r.opt("action"))) {
                JsonObject p = r.s.need("photos", Store.toInt(r.need("target")));
                p.addProperty("rotation", Math.floorMod(i(p, "rotation") + r.i("value", 0), 360));
            }
            return ok("Updated");
        });
        // a shop's private invitations to the user (models/Invitation), under "invitations"
        b.get(U + "/(\\d+)/invitations", r -> {
            int uid = r.gi(1);
            JsonArray items = new JsonArray();
            for (JsonObject inv : r.s.where("invitations", x -> i(x, "user_id") == uid)) {
                JsonObject o = inv.deepCopy();
                JsonObject shop = r.s.get("shops", i(inv, "shop_id"));
                if (shop != null) o.add("shop", Views.shop(r, shop, false));
                items.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("invitations", items);
            return o;
        });
        // status "opened" marks the invitation seen; any other status is the user's response,
        // taken only until the invitation expires
        b.post(U + "/(removeinvitation|updateinvitation)", r -> {
            JsonObject inv = r.s.get("invitations", Store.toInt(r.need("invitation_id")));
            if (inv == null) throw new ApiError(404, "No invitation " + r.p("invitation_id"));
            if (r.g(1).equals("removeinvitation")) r.s.remove("invitations", id(inv));
            else if (r.need("status").equals("opened")) inv.addProperty("status", "opened");
            else if (Store.now().compareTo(str(inv, "expired_at")) >= 0) throw new ApiError(400, "This invitation has expired");
            else inv.addProperty("response", r.need("status"));
            return ok("Invitation updated");
        });

        // devices
        b.get("/api/device/info", r -> {
            JsonObject d = device(r, r.need("uuid"));
            if (d == null) throw new ApiError(404, "Unknown device");
            return d;
        });
        b.post("/api/device/register", r -> {
            JsonObject d = device(r, r.need("uuid"));
            if (d == null) {
                d = new JsonObject();
                d.addProperty("uuid", r.need("uuid"));
                r.s.add("devices", d);
            }
            d.addProperty("user_id", Store.toInt(r.p("user_id") == null ? "1" : r.p("user_id")));
            return d;
        });
        b.post("/api/device/login", r -> {
            JsonObject d = device(r, r.need("uuid"));
            if (d == null) throw new ApiError(404, "Unknown device");
            int uid = Store.toInt(r.p("user_id") == null ? "1" : r.p("user_id"));
            d.addProperty("user_id", uid);
            JsonObject o = ok("Logged in");
            JsonObject counts = new JsonObject();
            counts.addProperty("activities", r.s.count("notifications", n -> i(n, "user_id") == uid && !b(n, "viewed")));
            counts.addProperty("news", 0);
            o.add("unseen_pn_count", counts);
            return o;
        });
        b.post("/api/device/logout", r -> {
            JsonObject d = device(r, r.need("uuid"));
            if (d != null) d.addProperty("user_id", 1);
            return ok("Logged out");
        });
        b.post("/api/device/updatetoken", r -> {
            JsonObject d = device(r, r.need("uuid"));
            if (d == null) throw new ApiError(404, "Unknown device");
            d.addProperty("token", r.need("token"));
            return ok("Token updated");
        });
    }

    static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("message", message);
        o.addProperty("code", "200");
        return o;
    }

    /** All posted form fields as a record. */
    static JsonObject form(Req r) {
        JsonObject o = new JsonObject();
        for (java.util.Map.Entry<String, String> e : r.f.entrySet()) o.addProperty(e.getKey(), e.getValue());
        o.addProperty("created_at", Store.now());
        return o;
    }

    static String shopCountry(JsonObject shop) {
        JsonObject loc = shop.getAsJsonObject("location");
        return loc == null ? "MY" : str(loc, "country_code");
    }

    /** A user by id, or by public id ("u2") when is_public_id=true. */
    private static JsonObject user(Req r, String key) {
        if (key.startsWith("u")) key = key.substring(1);
        return r.s.need("users", Store.toInt(key));
    }

    /** The user an account request is about: "id" when sent, else the signed-in user. */
    private static JsonObject target(Req r) {
        String id = r.opt("id");
        return id != null ? r.s.need("users", Store.toInt(id)) : r.me();
    }

    /**
     * The user's Facebook friends who use the app. Facebook's friend graph can't be had here, so
     * every other account signed up through Facebook counts as one.
     */
    private static List<JsonObject> socialFriends(Req r, int uid) {
        return r.s.where("users", u -> id(u) > 1 && id(u) != uid && !str(u, "facebook_id").isEmpty());
    }

    /** A mail the backend sends (kept in "mails": to, kind). */
    private static void mail(Req r, JsonObject to, String kind) {
        // No e-mail leaves this stub: the mail is only added as a record to the "mails" table, so
        // verification and password-reset requests still report that a mail was sent without one
        // going out, whereas a real backend delivers it to the address.
        JsonObject m = new JsonObject();
        m.addProperty("to", str(to, "email"));
        m.addProperty("kind", kind);
        m.addProperty("created_at", Store.now());
        r.s.add("mails", m);
    }

    private static JsonObject device(Req r, String uuid) {
        return r.s.first("devices", d -> uuid.equals(str(d, "uuid")));
    }

    private static void checkNewEmail(Req r, String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Please enter a valid e-mail address");
        if (r.s.userByEmail(email) != null) throw new ApiError(400, "E-mail " + email + " is already taken");
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 6) throw new ApiError(400, "Password must be at least 6 characters");
    }

    private static Object login(Req r) {
        JsonObject u;
        String fbToken = r.opt("facebook_token");
        if (fbToken != null) {
            u = r.s.first("users", x -> fbToken.equals(str(x, "facebook_token")));
            if (u == null) throw new ApiError(404, "No account for this Facebook login");
        } else {
            u = r.s.userByEmail(r.opt("email"));
            String hash = r.opt("password");
            if (u == null || hash == null || !hash.equalsIgnoreCase(str(u, "password_sha256"))) {
                throw new ApiError(400, "Either e-mail or password is wrong");
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("token", r.s.issueToken(id(u)));
        o.addProperty("user_id", id(u));
        return o;
    }

    private static Object registerUser(Req r) {
        JsonObject u = new JsonObject();
        if ("facebook".equals(r.opt("register_method"))) {
            String fb = r.need("facebook_id");
            if (r.s.first("users", x -> fb.equals(str(x, "facebook_id"))) != null) throw new ApiError(400, "This Facebook account is already registered");
            u.addProperty("registered_by", "facebook");
            u.addProperty("facebook_id", fb);
            u.addProperty("facebook_token", r.need("facebook_token"));
            u.addProperty("display_name", r.opt("display_name") == null ? "Facebook user " + fb : r.opt("display_name"));
        } else {
            checkNewEmail(r, r.opt("email"));
            checkPassword(r.opt("password"));
            u.addProperty("registered_by", "email");
            u.addProperty("email", r.need("email"));
            u.addProperty("password_sha256", Store.sha256(r.need("password")));
            u.addProperty("display_name", r.opt("display_name") == null ? r.need("email").split("@")[0] : r.opt("display_name"));
        }
        applyProfile(r, u);
        u.add("points", new JsonObject());
        r.s.add("users", u);
        JsonObject o = ok("User registered");
        o.add("user", Views.user(r, u));
        o.addProperty("token", r.s.issueToken(id(u)));
        return o;
    }

    private static void applyProfile(Req r, JsonObject u) {
        for (String k : new String[]{"display_name", "first_name", "last_name", "self_introduction", "country_code",
                "current_country_code", "gender", "religion", "birthday", "facebook_id", "state", "stay_period"}) {
            String v = r.p(k);
            if (v != null) u.addProperty(k, v);
        }
    }

    private static Object edit(Req r) {
        JsonObject u = target(r);
        String email = r.opt("email");
        if (email != null && !email.equalsIgnoreCase(str(u, "email"))) {
            checkNewEmail(r, email);
            u.addProperty("email", email);
        }
        applyProfile(r, u);
        String picture = r.opt("profile_picture");
        if (picture != null) {
            byte[] data = Base64.getMimeDecoder().decode(picture);
            u.addProperty("photo", r.s.putImage("avatar", data, "image/jpeg"));
        }
        JsonObject o = ok("Profile updated");
        o.add("user", Views.user(r, u));
        return o;
    }

    private static Object follow(Req r, boolean on) {
        JsonObject me = r.me();
        JsonObject friend = r.s.need("users", Store.toInt(r.need("friend_id")));
        JsonObject link = r.s.link("follows", "user_id", id(me), "friend_id", id(friend));
        if (on && link == null && id(me) != id(friend)) {
            JsonObject f = new JsonObject();
            f.addProperty("user_id", id(me));
            f.addProperty("friend_id", id(friend));
            f.addProperty("created_at", Store.now());
            r.s.add("follows", f);
            r.s.notify(id(friend), id(me), "started_following_you", str(me, "display_name") + " started following you.", null, 0);
        } else if (!on && link != null) {
            r.s.remove("follows", id(link));
        }
        return ok(on ? "Followed" : "Unfollowed");
    }

    /** Adds or removes a (user, shop) link in bookmarks or been_here. */
    private static Object toggle(Req r, String table, boolean on) {
        JsonObject me = r.me();
        JsonObject shop = r.s.need("shops", Store.toInt(r.need("shop_id")));
        JsonObject link = r.s.link(table, "user_id", id(me), "shop_id", id(shop));
        if (on && link == null) {
            JsonObject l = new JsonObject();
            l.addProperty("user_id", id(me));
            l.addProperty("shop_id", id(shop));
            l.addProperty("created_at", Store.now());
            r.s.add(table, l);
        } else if (!on && link != null) {
            r.s.remove(table, id(link));
        }
        return ok(on ? "Saved" : "Removed");
    }

    private static Object suggested(Req r) {
        int uid = r.gi(1);
        String cc = r.opt("selected_country");
        List<JsonObject> users = r.s.where("users", u -> id(u) > 1 && id(u) != uid
                && r.s.link("follows", "user_id", uid, "friend_id", id(u)) == null);
        users.sort(Comparator.comparingInt((JsonObject u) -> cc != null && (cc.equals(str(u, "current_country_code")) || cc.equals(str(u, "country_code"))) ? 0 : 1)
                .thenComparingInt(u -> -r.s.count("follows", f -> i(f, "friend_id") == id(u))));
        JsonObject o = new JsonObject();
        o.add("users", Store.array(Views.map(users, u -> {
            JsonObject v = Views.user(r, u);
            v.addProperty("suggest_type", cc != null && cc.equals(str(u, "current_country_code")) ? "same_country" : "popular");
            return v;
        })));
        return o;
    }

    private static Object ranking(Req r) {
        String cc = r.opt("selected_country") == null ? "MY" : r.opt("selected_country");
        String field = "thismonth".equals(r.opt("period")) ? "points_thismonth" : "points_alltime";
        List<JsonObject> users = r.s.where("users", u -> i(Views.points(r.s, u, cc), field) > 0);
        users.sort(Comparator.comparingInt(u -> -i(Views.points(r.s, u, cc), field)));
        // each row's total_points is its points in this ranking (the app reads points only when "points" is sent)
        return Store.array(Views.map(users, u -> {
            JsonObject v = Views.user(r, u);
            v.remove("points");
            v.addProperty("total_points", i(Views.points(r.s, u, cc), field));
            return v;
        }));
    }
}
