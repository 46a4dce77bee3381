// The backend's state: tables of JSON records seeded from data.json, tokens, uploaded images, and the helpers every route shares.
package com.renronix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.renronix.backend.Backend.ApiError;
import com.renronix.backend.Backend.Req;

/**
 * data.json holds "settings" (fixed lists and values) and tables: arrays of records keyed by
 * "id" (assigned when missing). What the app posts goes into the same tables.
 */
final class Store {
    final JsonObject settings = new JsonObject();
    private final Map<String, LinkedHashMap<Integer, JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> imageTypes = new HashMap<>();
    private int tokenSeq;

    static Store load() {
        Store s = new Store();
        try (Reader in = Files.newBufferedReader(Backend.dataFile().toPath(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                if (e.getKey().equals("settings")) {
                    for (Map.Entry<String, JsonElement> setting : e.getValue().getAsJsonObject().entrySet()) s.settings.add(setting.getKey(), setting.getValue());
                } else {
                    for (JsonElement item : e.getValue().getAsJsonArray()) s.add(e.getKey(), item.getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + Backend.dataFile().getAbsolutePath(), e);
        }
        // seeded sessions: "token" fields of users log them in from the start
        for (JsonObject u : s.all("users")) {
            if (u.has("token")) s.tokens.put(str(u, "token"), id(u));
        }
        return s;
    }

    // ---------------------------------------------------------------- tables

    LinkedHashMap<Integer, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    List<JsonObject> all(String name) {
        return new ArrayList<>(table(name).values());
    }

    JsonObject get(String name, int id) {
        return table(name).get(id);
    }

    /** The record, or a 404 error for an unknown id. */
    JsonObject need(String name, int id) {
        JsonObject o = get(name, id);
        if (o == null) throw new ApiError(404, "No " + name + " with id " + id);
        return o;
    }

    JsonObject add(String name, JsonObject o) {
        LinkedHashMap<Integer, JsonObject> t = table(name);
        if (!o.has("id")) {
            int max = 0;
            for (int k : t.keySet()) max = Math.max(max, k);
            o.addProperty("id", max + 1);
        }
        t.put(id(o), o);
        return o;
    }

    void remove(String name, int id) {
        table(name).remove(id);
    }

    List<JsonObject> where(String name, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : table(name).values()) if (p.test(o)) out.add(o);
        return out;
    }

    JsonObject first(String name, Predicate<JsonObject> p) {
        for (JsonObject o : table(name).values()) if (p.test(o)) return o;
        return null;
    }

    int count(String name, Predicate<JsonObject> p) {
        int n = 0;
        for (JsonObject o : table(name).values()) if (p.test(o)) n++;
        return n;
    }

    /** A record of a two-field relation (likes, follows, bookmarks...), or null. */
    JsonObject link(String name, String k1, int v1, String k2, int v2) {
        return first(name, o -> i(o, k1) == v1 && i(o, k2) == v2);
    }

    // ---------------------------------------------------------------- users and tokens

    JsonObject userByToken(String token) {
        if (token == null) return null;
        Integer id = tokens.get(token);
        return id == null ? null : get("users", id);
    }

    String issueToken(int userId) {
        String t = "tok-" + userId + "-" + (++tokenSeq) + "-" + Long.toHexString(System.nanoTime());
        tokens.put(t, userId);
        return t;
    }

    JsonObject userByEmail(String email) {
        if (email == null) return null;
        return first("users", u -> email.equalsIgnoreCase(str(u, "email")));
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String countryName(String code) {
        JsonObject names = settings.getAsJsonObject("country_names");
        return code == null || names == null || !names.has(code) ? "" : names.get(code).getAsString();
    }

    String countryCode(String name) {
        JsonObject names = settings.getAsJsonObject("country_names");
        if (name == null || names == null) return null;
        for (Map.Entry<String, JsonElement> e : names.entrySet()) {
            if (e.getValue().getAsString().equalsIgnoreCase(name) || e.getKey().equalsIgnoreCase(name)) return e.getKey();
        }
        return null;
    }

    /**
     * Adds points to a user in a country and returns the "user_points" object the app reads
     * (UserPoint: country_code, total_points, points_changed, current_level, level_up).
     */
    JsonObject award(JsonObject user, String country, int points) {
        if (country == null || country.isEmpty()) country = "MY";
        JsonObject all = obj(user, "points");
        JsonObject c = obj(all, country);
        int before = i(c, "points_alltime");
        c.addProperty("points_alltime", before + points);
        c.addProperty("points_thismonth", i(c, "points_thismonth") + points);
        JsonObject up = new JsonObject();
        up.addProperty("country_code", country);
        up.addProperty("total_points", before + points);
        up.addProperty("points_changed", points);
        up.addProperty("current_level", (before + points) / 100 + 1);
        up.addProperty("level_up", (before + points) / 100 > before / 100);
        return up;
    }

    /** Adds a notification for a user, unless the actor is that user. */
    void notify(int toUser, int fromUser, String type, String text, String key, int targetId) {
        if (toUser == fromUser || toUser <= 1) return;
        JsonObject n = new JsonObject();
        n.addProperty("user_id", toUser);
        n.addProperty("target_user_id", fromUser);
        n.addProperty("type", type);
        n.addProperty("text", text);
        if (key != null) n.addProperty(key, targetId);
        // the review's shop, kept for the "Review deleted." stand-in once the review is removed
        JsonObject review = "review_id".equals(key) ? get("reviews", targetId) : null;
        if (review != null) n.addProperty("review_shop_id", i(review, "shop_id"));
        n.addProperty("created_at", now());
        n.addProperty("read", false);
        n.addProperty("viewed", false);
        add("notifications", n);
    }

    // ---------------------------------------------------------------- images

    /** Stores uploaded bytes under a new key; served at /img/{key}. */
    String putImage(String prefix, byte[] data, String type) {
        String key = prefix + "-" + (images.size() + 1) + "-" + Long.toHexString(System.nanoTime() & 0xffffff);
        images.put(key, data);
        imageTypes.put(key, type == null ? "image/jpeg" : type);
        return key;
    }

    byte[] image(String key) {
        return images.get(key);
    }

    String imageType(String key) {
        return imageTypes.get(key);
    }

    /** A small solid PNG; a key ending in "-rrggbb" gets that colour, others one from its hash. */
    static byte[] placeholderPng(String key) {
        int rgb = key.hashCode() & 0xffffff;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-([0-9a-fA-F]{6})$").matcher(key);
        if (m.find()) rgb = Integer.parseInt(m.group(1), 16);
        int w = 64, h = 48;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- lists

    /**
     * The app's paged list: {key: [...], has_next_page, total_items, total_pages, page, count}.
     * Page and count come from the request.
     */
    static JsonObject page(Req r, List<JsonElement> items, String key, int defaultCount) {
        int count = Math.max(1, r.i("count", defaultCount));
        int page = r.page();
        int from = Math.min(items.size(), (page - 1) * count);
        int to = Math.min(items.size(), from + count);
        JsonArray arr = new JsonArray();
        for (JsonElement e : items.subList(from, to)) arr.add(e);
        JsonObject o = new JsonObject();
        o.add(key, arr);
        o.addProperty("has_next_page", to < items.size());
        o.addProperty("total_items", items.size());
        o.addProperty("total_pages", (items.size() + count - 1) / count);
        o.addProperty("page", page);
        o.addProperty("count", count);
        return o;
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    /** Country/state/city filter over a record's "location"; null values match everything. */
    static boolean inArea(JsonObject rec, String country, String state, String city) {
        JsonObject loc = rec.getAsJsonObject("location");
        if (loc == null) loc = rec;
        return same(country, str(loc, "country_code")) && same(state, str(loc, "state")) && same(city, str(loc, "city"));
    }

    private static boolean same(String wanted, String actual) {
        return wanted == null || wanted.trim().equalsIgnoreCase(actual.trim());
    }

    /** Case-insensitive match of a keyword against some fields (null or empty keyword matches). */
    static boolean matches(String keyword, String... fields) {
        if (keyword == null || keyword.trim().isEmpty()) return true;
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        for (String f : fields) if (f != null && f.toLowerCase(Locale.ROOT).contains(k)) return true;
        return false;
    }

    /** "lat,lng" to {lat, lng}, or null. */
    static double[] latLng(String s) {
        if (s == null) return null;
        String[] parts = s.split(",");
        if (parts.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double[] coordinate(JsonObject rec) {
        JsonObject loc = rec.getAsJsonObject("location");
        JsonObject c = loc != null ? loc.getAsJsonObject("coordinate") : rec.getAsJsonObject("coordinate");
        if (c == null) return null;
        return new double[]{c.get("latitude").getAsDouble(), c.get("longitude").getAsDouble()};
    }

    /** Metres between two points (haversine). */
    static double distance(double[] a, double[] b) {
        double r = 6371000, dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    /** Keeps records within radius metres of "search_latlng" (when sent) and sorts by distance to "sort_latlng". */
    static List<JsonObject> near(Req r, List<JsonObject> recs) {
        double[] search = latLng(r.opt("search_latlng"));
        int radius = r.i("radius", 0);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : recs) {
            double[] c = coordinate(o);
            if (search != null && radius > 0 && (c == null || distance(search, c) > radius)) continue;
            out.add(o);
        }
        double[] sort = latLng(r.opt("sort_latlng"));
        if (sort == null) sort = search;
        if (sort != null) {
            final double[] from = sort;
            out.sort(Comparator.comparingDouble(o -> coordinate(o) == null ? Double.MAX_VALUE : distance(from, coordinate(o))));
        }
        return out;
    }

    /** The point distances are shown from, if the request sent one. */
    static double[] from(Req r) {
        double[] p = latLng(r.opt("sort_latlng"));
        return p != null ? p : latLng(r.opt("search_latlng"));
    }

    // ---------------------------------------------------------------- JSON helpers

    static int id(JsonObject o) {
        return i(o, "id");
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return 0;
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return toInt(e.getAsString());
        }
    }

    static double d(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static boolean b(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** The child object, created when missing. */
    static JsonObject obj(JsonObject o, String k) {
        JsonObject c = o.getAsJsonObject(k);
        if (c == null) {
            c = new JsonObject();
            o.add(k, c);
        }
        return c;
    }

    static int toInt(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** "2024-05-19T10:00:00Z", the form the app's DateTimeUtils reads. */
    static String now() {
        return fmt("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date());
    }

    /** "2024-05-19T10:00:00.000Z", the form of chat and booking timestamps. */
    static String nowMillis() {
        return fmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Date());
    }

    static String fmt(String pattern, Date d) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** Sorts newest first by a timestamp field (ISO strings sort as text). */
    static void newestFirst(List<JsonObject> list, String field) {
        list.sort((a, b) -> str(b, field).compareTo(str(a, field)));
    }
}
