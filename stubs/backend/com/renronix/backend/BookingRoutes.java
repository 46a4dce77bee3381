// Tours, bookings, table reservations, concierge orders, receipts, and the small settings endpoints (networking/TourAPI, HistoryAPI, ConciergeAPI, ReceiptAPI, CommonAPI).
package com.renronix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.renronix.backend.Backend.ApiError;
import com.renronix.backend.Backend.Raw;
import com.renronix.backend.Backend.Req;

import static com.renronix.backend.Store.i;
import static com.renronix.backend.Store.id;
import static com.renronix.backend.Store.str;
import static com.renronix.backend.UserRoutes.ok;

final class BookingRoutes {
    private BookingRoutes() {
    }

    static void register(Backend b) {
        // tours
        b.get("/api/tourlist", r -> {
            Set<String> states = new LinkedHashSet<>();
            String multiple = r.rawParam("multiple_state");
            if (multiple != null) {
                // the app joins the state names with '+' and does not encode them
                for (String s : multiple.split("\\+")) if (!s.trim().isEmpty()) states.add(Backend.decode(s).trim().toLowerCase());
            }
            // the tour list joins the picked categories the same way ("food+spa+"); "all" or none lists every one
            Set<String> categories = new LinkedHashSet<>();
            String category = r.rawParam("category");
            if (category != null) {
                for (String c : category.split("\\+")) if (!c.trim().isEmpty()) categories.add(Backend.decode(c).trim().toLowerCase());
            }
            List<JsonObject> list = r.s.where("tours", t -> Store.inArea(t, r.opt("selected_country"), r.opt("selected_state"), r.opt("selected_city"))
                    && (states.isEmpty() || states.contains(str(t.getAsJsonObject("location"), "state").toLowerCase()))
                    && (categories.isEmpty() || categories.contains("all") || categories.contains(str(t, "category").toLowerCase())));
            return Store.page(r, Views.map(list, t -> Views.tour(r, t)), "experience_tour", 10);
        });
        b.get("/api/tourlist/state", r -> {
            JsonArray out = new JsonArray();
            Set<String> seen = new LinkedHashSet<>();
            for (JsonObject t : r.s.all("tours")) seen.add(str(t.getAsJsonObject("location"), "state"));
            for (String s : seen) out.add(s);
            return out;
        });
        b.get("/api/tour/(\\w+)/show", r -> {
            JsonObject o = new JsonObject();
            o.add("experience_tour", Views.tour(r, r.s.need("tours", SocialRoutes.publicId(r.g(1), "t"))));
            return o;
        });
        b.get("/api/tour/related/shop/(\\d+)", r -> {
            int sid = r.gi(1);
            List<JsonObject> list = r.s.where("tours", t -> {
                for (JsonElement e : t.has("related_shop_ids") ? t.getAsJsonArray("related_shop_ids") : new JsonArray()) if (e.getAsInt() == sid) return true;
                return false;
            });
            return Store.page(r, Views.map(list, t -> Views.tour(r, t)), "experience_tour", 10);
        });
        b.get("/api/reviewtour", r -> {
            int tid = Store.toInt(r.need("tour_id"));
            List<JsonObject> list = r.s.where("tour_reviews", v -> i(v, "tour_id") == tid);
            Store.newestFirst(list, "posted_on");
            return Store.page(r, Views.map(list, v -> Views.tourReview(r, v)), "review_tour", 10);
        });
        b.post("/api/reviewtour/add", r -> {
            JsonObject u = r.me();
            JsonObject tour = r.s.need("tours", Store.toInt(r.need("tour_id")));
            JsonObject v = new JsonObject();
            v.addProperty("tour_id", id(tour));
            v.addProperty("user_id", id(u));
            v.addProperty("review_text", r.need("review_text"));
            v.addProperty("posted_on", Store.now());
            r.s.add("tour_reviews", v);
            JsonObject o = ok("Review added");
            o.add("review", Views.tourReview(r, v));
            return o;
        });
        b.post("/api/tour/booking", r -> {
            JsonObject tour = r.s.need("tours", Store.toInt(r.need("tour_id")));
            JsonObject bk = newBooking(r, "tour", "T");
            bk.addProperty("tour_id", id(tour));
            bk.addProperty("date", r.need("date"));
            bk.addProperty("time", r.opt("time") == null ? "" : r.opt("time"));
            bk.addProperty("pax", r.i("pax", 1));
            bk.addProperty("children_pax", r.i("children_pax", 0));
            bk.addProperty("detail", r.opt("package") == null ? "" : r.opt("package"));
            bk.addProperty("total_price", r.opt("total_price") == null ? "" : r.opt("total_price"));
            return bookingReply(r, bk, "Booking received");
        });
        b.post("/api/tour/booking/cancel", r -> cancel(r, "tour"));

        // table reservations
        b.post("/api/sendreservation", r -> {
            JsonObject shop = r.s.need("shops", Store.toInt(r.need("shop_id")));
            if (!Store.b(shop, "reservation_enabled")) {
                JsonObject o = new JsonObject();
                o.addProperty("status", "error");
                o.addProperty("status_data", str(shop, "name") + " does not take reservations");
                return o;
            }
            JsonObject bk = newBooking(r, "reservation", "R");
            bk.addProperty("shop_id", id(shop));
            bk.addProperty("date", r.need("date"));
            bk.addProperty("time", r.need("time"));
            bk.addProperty("pax", r.i("pax", 1));
            bk.addProperty("detail", r.opt("notes") == null ? "" : r.opt("notes"));
            return bookingReply(r, bk, "Reservation sent");
        });
        b.post("/api/cancelreservation", r -> cancel(r, "reservation"));
        b.get("/business/shops/(\\w+)/booking_table_settings", r -> {
            String pid = r.g(1);
            JsonObject shop = r.s.first("shops", x -> pid.equals(str(x, "public_ident")) || pid.equals(String.valueOf(id(x))));
            if (shop == null || !Store.b(shop, "reservation_enabled")) throw new ApiError(404, "No reservations for " + pid);
            return shop.has("booking_table_settings") ? shop.get("booking_table_settings") : r.s.settings.get("booking_table_settings");
        });

        // concierge
        b.get("/api/concierge", r -> {
            String q = r.opt("query");
            JsonObject o = new JsonObject();
            o.add("concierge_services", Store.array(Views.map(r.s.where("concierge", c -> Store.matches(q, str(c, "name"), str(c, "description"))), c -> Views.concierge(r, c))));
            return o;
        });
        b.post("/api/concierge/order", r -> {
            JsonObject c = r.s.need("concierge", Store.toInt(r.need("concierge_id")));
            JsonObject bk = newBooking(r, "concierge", "C");
            bk.addProperty("concierge_id", id(c));
            bk.addProperty("date", r.need("date"));
            bk.addProperty("location", r.opt("location") == null ? "" : r.opt("location"));
            bk.addProperty("detail", r.opt("notes") == null ? "" : r.opt("notes"));
            bk.addProperty("name", r.opt("customer_name") == null ? "" : r.opt("customer_name"));
            bk.addProperty("email", r.opt("customer_email") == null ? "" : r.opt("customer_email"));
            bk.addProperty("phone", r.opt("customer_phone") == null ? "" : r.opt("customer_phone"));
            bk.addProperty("payment_status", "unpaid");
            bk.addProperty("payment_ref_id", "");
            return bookingReply(r, bk, "Order received");
        });
        b.post("/api/concierge/order/cancel", r -> cancel(r, "concierge"));
        b.get("/business/concierge/order/total_order/", r -> {
            int cid = Store.toInt(r.need("id"));
            String status = r.opt("status");
            JsonObject o = new JsonObject();
            o.addProperty("booking", String.valueOf(r.s.count("bookings", x -> str(x, "kind").equals("concierge")
                    && i(x, "concierge_id") == cid && (status == null || status.equals(str(x, "status"))))));
            return o;
        });

        // booking history
        b.get("/api/show", r -> {
            int uid = Store.toInt(r.need("user_id"));
            JsonObject history = new JsonObject();
            JsonObject status = new JsonObject();
            String[][] kinds = {{"tour", "booking_tour", "tour"}, {"reservation", "reservation_restaurant", "restaurant"}, {"concierge", "concierge_order", "concierge"}};
            for (String[] k : kinds) {
                List<JsonObject> list = r.s.where("bookings", x -> str(x, "kind").equals(k[0]) && i(x, "user_id") == uid);
                Store.newestFirst(list, "created_at");
                history.add(k[1], Store.array(Views.map(list, x -> Views.booking(r, x))));
                status.addProperty(k[2], list.isEmpty() ? 404 : 200);
            }
            history.add("status", status);
            JsonObject o = new JsonObject();
            o.add("history", history);
            return o;
        });

        // receipts
        b.get("/api/receipt/list", r -> {
            int uid = r.viewerId();
            String date = r.opt("receipt_date");
            List<JsonObject> list = r.s.where("receipts", x -> i(x, "user_id") == uid && (date == null || date.equals(str(x, "receipt_date"))));
            Store.newestFirst(list, "receipt_date");
            return Store.page(r, Views.map(list, x -> Views.receipt(r, x)), "items", 10);
        });
        b.get("/api/receipt/dates", r -> {
            int uid = r.viewerId();
            Map<String, JsonArray> dates = new LinkedHashMap<>();
            for (JsonObject x : r.s.where("receipts", x -> i(x, "user_id") == uid)) {
                dates.computeIfAbsent(str(x, "receipt_date"), k -> new JsonArray()).add(id(x));
            }
            JsonArray out = new JsonArray();
            for (Map.Entry<String, JsonArray> e : dates.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("date", e.getKey());
                o.add("ids", e.getValue());
                out.add(o);
            }
            return out;
        });
        b.post("/api/receipt/add", r -> {
            JsonObject u = r.me();
            JsonObject x = new JsonObject();
            x.addProperty("user_id", id(u));
            x.addProperty("receipt_date", r.need("receipt_date"));
            byte[] image = Base64.getMimeDecoder().decode(r.need("image"));
            x.addProperty("image", r.s.putImage("receipt", image, "image/jpeg"));
            receiptFields(r, x);
            r.s.add("receipts", x);
            JsonObject o = ok("Receipt added");
            o.add("item", Views.receipt(r, x));
            return o;
        });
        b.post("/api/receipt/edit", r -> {
            JsonObject x = ownReceipt(r);
            receiptFields(r, x);
            JsonObject o = ok("Receipt edited");
            o.add("item", Views.receipt(r, x));
            return o;
        });
        b.post("/api/receipt/remove", r -> {
            r.s.remove("receipts", id(ownReceipt(r)));
            return ok("Receipt removed");
        });

        // small settings and records
        b.get("/app/versions/", r -> r.s.settings.get("app_versions"));
        b.get("/banner/settings/", r -> {
            // the ad slots of the platform named by the prefix ("android-home_feed-premium" for "android")
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : r.s.settings.getAsJsonObject("ads").entrySet()) {
                if (e.getKey().startsWith(r.need("prefix") + "-")) out.add(e.getKey(), e.getValue());
            }
            return out;
        });
        b.get("/banner/([\\w-]+)/banner.jpg", r -> ExternalRoutes.image(r, "banner-" + r.g(1) + "-16a085"));
        b.get("/banner/([\\w-]+)/redirect", r -> new Raw(302, null, null, r.base + "/link/ads/" + r.g(1)));
        b.get("/bento/api/bentos", r -> {
            String pid = r.need("restaurant_public_id");
            List<JsonObject> list = r.s.where("bentos", x -> pid.equals(str(x, "restaurant_public_id")));
            return Store.page(r, Views.map(list, x -> {
                JsonObject o = x.deepCopy();
                o.addProperty("image_url", Views.imgUrl(r, str(x, "image")));
                return o;
            }), "bentos", 5);
        });
        b.get("/(bento|link)(/.*)?", r -> Raw.html("<!doctype html><html><body><h1>" + r.path + "</h1><p>Stand-in page of the app's backend.</p></body></html>"));
        b.get("/api/whatsapp/(asktour|askbooking)", r -> {
            String text = r.g(1).equals("asktour")
                    ? "Hello, I would like to ask about tour " + r.opt("tour_id")
                    : "Hello, I would like to ask about booking " + r.opt("ref_id") + " (" + r.opt("booking_name") + ")";
            JsonObject o = new JsonObject();
            o.addProperty("whatsapp_link", r.base + "/link/whatsapp?phone=" + r.opt("receiver") + "&text=" + URLEncoder.encode(text, StandardCharsets.UTF_8.name()));
            return o;
        });
        b.post("/api/adduxcam", r -> {
            r.s.add("uxcam_sessions", UserRoutes.form(r));
            return ok("Session recorded");
        });
        b.post("/api/addrequest", r -> {
            JsonObject req = UserRoutes.form(r);
            for (String k : new String[]{"city", "state", "country", "requestfor", "user_id"}) {
                if (!req.has(k) && r.q.containsKey(k)) req.addProperty(k, r.q.get(k));
            }
            r.s.add("area_requests", req);
            return ok("Request submitted");
        });
        b.post("/api/sendreport", r -> {
            r.s.add("reports", UserRoutes.form(r));
            JsonObject o = ok("Report submitted");
            JsonObject u = r.actor();
            boolean award = "true".equals(r.opt("award_point")) && u != null && id(u) > 1;
            String cc = r.opt("country_code") == null ? "MY" : r.opt("country_code");
            if (award) o.add("user_points", r.s.award(u, cc, SocialRoutes.points(r, "error_report", 5)));
            else o.add("user_points", new JsonObject());
            return o;
        });
    }

    /** A booking record of the acting user with a new reference id, status "pending". */
    private static JsonObject newBooking(Req r, String kind, String prefix) {
        JsonObject u = r.me();
        JsonObject bk = new JsonObject();
        bk.addProperty("kind", kind);
        bk.addProperty("user_id", id(u));
        bk.addProperty("status", "pending");
        bk.addProperty("created_at", Store.nowMillis());
        r.s.add("bookings", bk);
        bk.addProperty("reference_id", prefix + String.format("%05d", id(bk)));
        for (String k : new String[]{"name", "email", "phone"}) if (r.opt(k) != null) bk.addProperty(k, r.opt(k));
        return bk;
    }

    private static JsonObject bookingReply(Req r, JsonObject bk, String message) {
        JsonObject o = ok(message);
        o.addProperty("status_data", message + ", reference " + str(bk, "reference_id"));
        o.add("booking", Views.booking(r, bk));
        return o;
    }

    private static Object cancel(Req r, String kind) {
        String ref = r.need("ref_id");
        JsonObject bk = r.s.first("bookings", x -> str(x, "kind").equals(kind) && ref.equals(str(x, "reference_id")));
        if (bk == null) throw new ApiError(404, "No booking " + ref);
        if (i(bk, "user_id") != id(r.me())) throw new ApiError(403, "Not yours");
        bk.addProperty("status", "cancelled");
        if (r.opt("cancelled_reason") != null) bk.addProperty("cancelled_reason", r.opt("cancelled_reason"));
        JsonObject o = ok("Booking cancelled");
        o.add("booking", Views.booking(r, bk));
        return o;
    }

    private static JsonObject ownReceipt(Req r) {
        JsonObject x = r.s.need("receipts", Store.toInt(r.need("id")));
        if (i(x, "user_id") != id(r.me())) throw new ApiError(403, "Not yours");
        return x;
    }

    private static void receiptFields(Req r, JsonObject x) {
        if (r.opt("shop_id") != null) x.addProperty("shop_id", r.s.need("shops", Store.toInt(r.opt("shop_id"))).get("id").getAsInt());
        if (r.opt("amount") != null) x.addProperty("amount", Double.parseDouble(r.opt("amount")));
        if (r.opt("currency") != null) x.addProperty("currency", r.opt("currency"));
        if (r.opt("receipt_date") != null) x.addProperty("receipt_date", r.opt("receipt_date"));
    }
}
