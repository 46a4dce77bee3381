// Chat between users and restaurants (networking/ChatAPI, "HN-Token" auth); a posted message is published to the recipient's WAMP topic.
package com.renronix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import com.renronix.backend.Backend.ApiError;
import com.renronix.backend.Backend.Req;

import static com.renronix.backend.Store.b;
import static com.renronix.backend.Store.i;
import static com.renronix.backend.Store.id;
import static com.renronix.backend.Store.str;

/**
 * A conversation joins a user and a shop; the shop side is its official user (users whose
 * official_shop_id is the shop). Lists use the app's {items, total_items, has_next_page} shape,
 * with "next" holding the URL of the next page (ChatAPI.Messages takes it).
 */
final class ChatRoutes {
    private ChatRoutes() {
    }

    static void register(Backend b) {
        b.get("/chat/users/me/", r -> {
            JsonObject u = r.me();
            JsonObject o = Views.user(r, u);
            int unread = 0;
            for (JsonObject c : mine(r, u)) unread += i(Views.conversation(r, c), "unread_count");
            o.addProperty("total_unread_count", unread);
            return o;
        });
        b.get("/chat/shops/(\\d+)/", r -> {
            JsonObject shop = r.s.need("shops", r.gi(1));
            JsonObject o = new JsonObject();
            o.addProperty("id", id(shop));
            o.addProperty("online", b(shop, "online") && owner(r, id(shop)) != null);
            return o;
        });
        b.get("/chat/conversations/", r -> {
            JsonObject u = r.me();
            String shop = r.opt("shop");
            boolean hideEmpty = r.flag("hide_empty");
            List<JsonObject> list = mine(r, u);
            list.removeIf(c -> (shop != null && i(c, "shop_id") != Store.toInt(shop))
                    || (hideEmpty && r.s.first("messages", m -> str(m, "conversation").equals(String.valueOf(id(c)))) == null));
            list.sort((a, c) -> lastActivity(r, c).compareTo(lastActivity(r, a)));
            return withNext(r, Store.page(r, Views.map(list, c -> Views.conversation(r, c)), "items", 20));
        });
        b.post("/chat/conversations/", r -> {
            JsonObject u = r.me();
            JsonObject shop = r.s.need("shops", Store.toInt(r.need("shop")));
            JsonObject c = r.s.first("conversations", x -> i(x, "user_id") == id(u) && i(x, "shop_id") == id(shop) && !b(x, "deleted"));
            if (c == null) {
                c = new JsonObject();
                c.addProperty("user_id", id(u));
                c.addProperty("shop_id", id(shop));
                c.addProperty("popup_done", true);
                c.addProperty("created_at", Store.nowMillis());
                r.s.add("conversations", c);
            }
            c.addProperty("status", r.opt("status") == null ? "pending" : r.opt("status"));
            return Views.conversation(r, c);
        });
        b.get("/chat/conversations/(\\d+)/", r -> Views.conversation(r, conversation(r, r.gi(1))));
        b.route("PUT", "/chat/conversations/(\\d+)/", r -> {
            JsonObject c = conversation(r, r.gi(1));
            if (r.opt("status") != null) c.addProperty("status", r.opt("status"));
            c.addProperty("popup_done", true);
            return Views.conversation(r, c);
        });
        b.route("DELETE", "/chat/conversations/(\\d+)/", r -> {
            conversation(r, r.gi(1)).addProperty("deleted", true);
            return new JsonObject();
        });
        b.get("/chat/messages/", r -> {
            JsonObject c = conversation(r, Store.toInt(r.need("conversation")));
            String cid = String.valueOf(id(c));
            List<JsonObject> list = r.s.where("messages", m -> str(m, "conversation").equals(cid));
            Store.newestFirst(list, "timestamp");
            return withNext(r, Store.page(r, Views.map(list, m -> Views.message(r, m)), "items", 20));
        });
        b.post("/chat/messages/", r -> {
            JsonObject u = r.me();
            JsonObject c = conversation(r, Store.toInt(r.need("conversation")));
            JsonObject m = new JsonObject();
            m.addProperty("conversation", String.valueOf(id(c)));
            m.addProperty("user_id", id(u));
            byte[] image = r.files.get("content_image");
            if (image != null) {
                m.addProperty("content_type", "image");
                m.addProperty("content_image", r.s.putImage("chat", image, "image/jpeg"));
            } else {
                m.addProperty("content_type", r.opt("content_type") == null ? "text" : r.opt("content_type"));
            }
            m.addProperty("content_text", r.p("content_text") == null ? "" : r.p("content_text"));
            m.addProperty("timestamp", Store.nowMillis());
            m.addProperty("read", false);
            r.s.add("messages", m);
            c.remove("deleted");
            JsonObject view = Views.message(r, m);
            // the other side: the conversation's user, or the shop's official user
            JsonObject owner = owner(r, i(c, "shop_id"));
            int to = i(c, "user_id") == id(u) ? (owner == null ? 0 : id(owner)) : i(c, "user_id");
            if (to > 0 && r.b.wamp() != null) {
                JsonArray args = new JsonArray();
                args.add(view);
                JsonObject kwargs = new JsonObject();
                kwargs.addProperty("conversation", String.valueOf(id(c)));
                kwargs.addProperty("sender", id(u));
                r.b.wamp().publish("new_message:" + to, args, kwargs);
            }
            return view;
        });
        b.post("/chat/messages/(\\d+)/read/", r -> {
            JsonObject m = r.s.need("messages", r.gi(1));
            conversation(r, Store.toInt(str(m, "conversation")));
            m.addProperty("read", true);
            return Views.message(r, m);
        });
    }

    /** The official user answering for a shop, or null. */
    static JsonObject owner(Req r, int shopId) {
        return r.s.first("users", u -> b(u, "official") && i(u, "official_shop_id") == shopId);
    }

    /** The conversations the user takes part in, as customer or as the shop's official user. */
    private static List<JsonObject> mine(Req r, JsonObject u) {
        int shop = i(u, "official_shop_id");
        return r.s.where("conversations", c -> !b(c, "deleted") && (i(c, "user_id") == id(u) || (shop > 0 && i(c, "shop_id") == shop)));
    }

    private static JsonObject conversation(Req r, int cid) {
        JsonObject u = r.me();
        JsonObject c = r.s.need("conversations", cid);
        if (i(c, "user_id") != id(u) && !(i(u, "official_shop_id") > 0 && i(u, "official_shop_id") == i(c, "shop_id"))) {
            throw new ApiError(403, "Not your conversation");
        }
        return c;
    }

    private static String lastActivity(Req r, JsonObject c) {
        String cid = String.valueOf(id(c));
        String last = str(c, "created_at");
        for (JsonObject m : r.s.where("messages", m -> str(m, "conversation").equals(cid))) {
            if (str(m, "timestamp").compareTo(last) > 0) last = str(m, "timestamp");
        }
        return last;
    }

    private static JsonObject withNext(Req r, JsonObject page) {
        if (b(page, "has_next_page")) {
            String q = r.rawQuery == null ? "" : r.rawQuery.replaceAll("(^|&)page=\\d*", "").replaceFirst("^&", "");
            page.addProperty("next", r.base + r.path + "?" + (q.isEmpty() ? "" : q + "&") + "page=" + (r.page() + 1));
        } else {
            page.add("next", com.google.gson.JsonNull.INSTANCE);
        }
        return page;
    }
}
