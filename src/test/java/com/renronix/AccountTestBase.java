package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.renronix.backend.Backend;
import com.renronix.screens.start.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers of the start and account tests: the backend's HTTP API, its settings, and list rows. */
public abstract class AccountTestBase extends AppTest {

    /** A call to the backend as any client makes it; the reply with its HTTP status under "http_status". */
    protected JSONObject api(String method, String pathAndQuery, String token, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + pathAndQuery).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Token " + token);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            String body;
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            JSONObject o = body.startsWith("[") ? new JSONObject().put("array", new JSONArray(body)) : new JSONObject(body);
            return o.put("http_status", code);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected JSONObject user(int id) {
        return api("GET", "/api/user/" + id + "/show?key=" + Constants.API_KEY, null, null);
    }

    /** The user the backend has the device on, or 0 when it does not know the device. */
    protected int deviceUser(String uuid) {
        JSONObject d = device(uuid);
        return d.optInt("http_status") == 200 ? d.optInt("user_id") : 0;
    }

    protected JSONObject device(String uuid) {
        return api("GET", "/api/device/info?key=" + Constants.API_KEY + "&uuid=" + uuid, null, null);
    }

    /** The records of a backend table that has no route to read it, as JSON. */
    protected List<JSONObject> backendRows(String table) {
        try {
            Object store = field(backend, "store");
            Method all = store.getClass().getDeclaredMethod("all", String.class);
            all.setAccessible(true);
            List<JSONObject> rows = new ArrayList<>();
            for (Object row : (List<?>) all.invoke(store, table)) rows.add(new JSONObject(row.toString()));
            return rows;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Replaces one of the backend's settings (the lists and values data.json seeds). */
    protected void setBackendSetting(String key, String json) {
        try {
            Object settings = field(field(backend, "store"), "settings");
            ClassLoader gson = Backend.class.getClassLoader();
            Object value = Class.forName("com.google.gson.JsonParser", true, gson)
                    .getMethod("parseString", String.class).invoke(null, json);
            settings.getClass().getMethod("add", String.class, Class.forName("com.google.gson.JsonElement", true, gson))
                    .invoke(settings, key, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The FacebookCallback the login screen registered with the SDK's LoginManager. */
    @SuppressWarnings("unchecked")
    protected static FacebookCallback<LoginResult> facebookCallback(LoginActivity login) {
        try {
            Field manager = LoginActivity.class.getDeclaredField("callbackManager");
            manager.setAccessible(true);
            Object callbackManager = manager.get(login);
            Field callbacks = CallbackManagerImpl.class.getDeclaredField("callbacks");
            callbacks.setAccessible(true);
            Object wrapper = ((Map<Integer, Object>) callbacks.get(callbackManager))
                    .get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
            Field callback = wrapper.getClass().getDeclaredField("val$callback");
            callback.setAccessible(true);
            return (FacebookCallback<LoginResult>) callback.get(wrapper);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lays the screen out, so lists bind their rows. */
    protected static void layout(View root) {
        for (int i = 0; i < 2; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, 1080, root.getMeasuredHeight());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the row of a list whose title shows the text, and lets its posted hand-off run. */
    protected static void tapRow(View root, int listId, String text) {
        waitFor("row \"" + text + "\"", () -> row(root, listId, text) != null);
        row(root, listId, text).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static View row(View root, int listId, String text) {
        layout(root);
        ListView list = root.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text_title);
            if (title != null && text.equals(title.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    protected static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** True when a view and all its parents are shown. */
    protected static boolean shown(View v) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    /** All the texts shown under a view (a screen's decor view, a dialog's window), joined by "|". */
    protected static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /** The shown view under root whose text is the given text, or null. */
    protected static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String texts(Dialog d) {
        View root = d.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        return texts(root);
    }

    /** Waits for a shown dialog with the text among its texts. */
    protected static Dialog dialogShowing(String text) {
        waitFor("a dialog with \"" + text + "\"", () -> findDialog(text) != null);
        shadowOf(Looper.getMainLooper()).idle(); // its show listener
        return findDialog(text);
    }

    protected static Dialog findDialog(String text) {
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (d.isShowing() && texts(d).contains(text)) return d;
        }
        return null;
    }

    protected static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ViewGroup content(Activity a) {
        return a.findViewById(android.R.id.content);
    }
}
