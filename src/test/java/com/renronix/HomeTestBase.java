package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Helpers of the Home, feed and search tests: the texts on a screen, clicks, and the backend's own API. */
public abstract class HomeTestBase extends AppTest {

    /** Runs what is posted, then lays the view out tall (lists bind their rows only then). */
    protected static void layout(View root) {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 30000);
        }
    }

    protected static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The shown text views under root whose text contains the given text. */
    protected static List<TextView> texts(View root, String text) {
        layout(root);
        List<TextView> out = new ArrayList<>();
        collect(root, text, out);
        return out;
    }

    private static void collect(View v, String text, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), text, out);
        }
    }

    protected static boolean shows(Activity a, String text) {
        return !texts(root(a), text).isEmpty();
    }

    protected static TextView waitForText(View root, String text) {
        waitFor("\"" + text + "\"", () -> !texts(root, text).isEmpty());
        return texts(root, text).get(0);
    }

    protected static TextView waitForText(Activity a, String text) {
        return waitForText(root(a), text);
    }

    /** Clicks the view with the text, or its first clickable parent. */
    protected static void click(View root, String text) {
        View v = waitForText(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity a, String text) {
        click(root(a), text);
    }

    /** The view with the id in the nearest ancestor of the text that holds one (e.g. a feed card). */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T near(Activity a, String text, int id) {
        View v = waitForText(a, text);
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            View found = p.findViewById(id);
            if (found != null) return (T) found;
        }
        throw new AssertionError("no view " + id + " near \"" + text + "\"");
    }

    /** A call to the stand-in backend's API, as another client would make it. */
    protected JSONObject api(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/api" + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        in.close();
        return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}
