package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renronix.screens.MainActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of the shop and place tests: lay a screen out, find its views by text, ask the backend. */
public abstract class PlaceTestBase extends AppTest {
    /** The app's main screen, once started. */
    protected MainActivity main;

    /** Lays the screen out (lists bind their rows only then) and runs what is posted. */
    protected static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 20000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        expandLists(root);
    }

    /** Lays every vertical list out at full length, so all its rows are bound at once. */
    private static void expandLists(View v) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) ((RecyclerView) v).getLayoutManager()).getOrientation() == RecyclerView.VERTICAL) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 1080, 30000);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) expandLists(g.getChildAt(i));
        }
    }

    /** The shown text views under the screen whose text contains the given text. */
    protected static List<TextView> texts(Activity a, String text) {
        layout(a);
        List<TextView> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), text, out);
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

    /** Waits until a text shows, and returns its view. */
    protected static TextView waitForText(Activity a, String text) {
        waitFor("\"" + text + "\" on " + a.getClass().getSimpleName(), () -> !texts(a, text).isEmpty());
        return texts(a, text).get(0);
    }

    /** Clicks the view with the text, or the first clickable parent of it. */
    protected static void click(Activity a, String text) {
        View v = waitForText(a, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in, starts the app and opens a shop from its card on the Home tab. */
    protected ShopDetailsActivity openShopFromHome(String name) {
        signIn();
        main = start(MainActivity.class);
        click(main, name);
        ShopDetailsActivity shop = next(main, ShopDetailsActivity.class);
        SwipeRefreshLayout loading = shop.findViewById(R.id.mSwipeRefreshLayout);
        waitFor("the shop loaded", () -> !loading.isRefreshing());
        return shop;
    }

    /** A call on the stand-in backend as the seeded user's app makes it; the reply (the backend's state). */
    protected JSONObject api(String method, String path, String form) throws Exception {
        URL url = new URL(backend.url() + "/api" + path + (path.contains("?") ? "&" : "?") + "key=" + Constants.API_KEY);
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Token aisha-token");
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return body.startsWith("[") ? new JSONObject().put("array", new JSONArray(body)) : new JSONObject(body);
        }
    }

    protected JSONObject get(String path) throws Exception {
        return api("GET", path, null);
    }

    /** The started activity intent, or fails. */
    protected static Intent started(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) throw new AssertionError(a.getClass().getSimpleName() + " started nothing");
        return i;
    }

    /** The intent of the last screen of the class that the activity started (others started since are skipped). */
    protected static Intent startedOf(Activity a, Class<? extends Activity> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (expected.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    /** Presses a button of the dialog on top (BUTTON_POSITIVE, ...). */
    protected static void pressDialog(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the popup menu shown last. */
    protected static void popup(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the given id in the row (or item) that shows the text. */
    protected static View inRow(Activity a, String text, int id) {
        View v = waitForText(a, text);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    /**
     * A Filter as on a device: performFiltering on a worker thread, publishResults on the main
     * thread. (Robolectric's own runs both at once on the caller's thread, where the place
     * suggestions' wait for their reply is refused.)
     */
    @Implements(Filter.class)
    public static class ThreadedFilter {
        @SuppressWarnings("unchecked")
        private static final Class<Object> RESULTS = (Class<Object>) ReflectionHelpers.loadClass(Filter.class.getClassLoader(), "android.widget.Filter$FilterResults");

        @RealObject
        private Filter filter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                Object results = ReflectionHelpers.callInstanceMethod(filter, "performFiltering",
                        ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint));
                main.post(() -> {
                    ReflectionHelpers.callInstanceMethod(filter, "publishResults",
                            ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint),
                            new ReflectionHelpers.ClassParameter<>(RESULTS, results));
                    if (listener != null) listener.onFilterComplete(results == null ? -1 : ReflectionHelpers.getField(results, "count"));
                });
            }, "Filter").start();
        }
    }
}
