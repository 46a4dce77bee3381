package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Helpers of the tour, booking and explore tests: lay screens out, find views by text, read the backend. */
public abstract class TripTestBase extends AppTest {

    /**
     * From here on a frame runs only when the clock moves, 16 ms a frame as on a device, and
     * waitFrames moves it. The collapsing headers of the landmark and curation lists move their
     * filter bar on every app bar offset callback, which relayouts the screen and calls back
     * again: a device does that once a frame, an unpaced looper without end.
     */
    protected static void paceFrames() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /** Like waitFor, frame by frame. */
    protected static void waitFrames(String what, java.util.function.BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            return condition.getAsBoolean();
        });
    }

    /** Lays the view out (lists bind their rows only then) and runs what is posted. */
    protected static void layout(View root) {
        for (int i = 0; i < 3; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, 1080, root.getMeasuredHeight());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static View root(Object screen) {
        return screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
                : ((Dialog) screen).getWindow().getDecorView();
    }

    /** The shown text views of a screen or dialog whose text contains the given text. */
    protected static List<TextView> texts(Object screen, String text) {
        View root = root(screen);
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

    protected static boolean shows(Object screen, String text) {
        return !texts(screen, text).isEmpty();
    }

    /** Waits until a text shows, and returns its view. */
    protected static TextView waitForText(Object screen, String text) {
        waitFor("\"" + text + "\"", () -> shows(screen, text));
        return texts(screen, text).get(0);
    }

    /** Scrolls the list down from its top until the text shows on the screen. */
    protected static TextView scrollTo(Object screen, androidx.recyclerview.widget.RecyclerView list, String text) {
        waitFor("\"" + text + "\" in the list", () -> {
            list.scrollToPosition(0);
            layout(root(screen));
            for (int i = 0; i < 40 && !shows(screen, text); i++) list.scrollBy(0, 150);
            return shows(screen, text);
        });
        return texts(screen, text).get(0);
    }

    /** Clicks the view with the text, or its first clickable parent. */
    protected static void click(Object screen, String text) {
        View v = waitForText(screen, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device is online and has this app's WorkManager (one process keeps the first test's),
     * set up as AppApplication sets it up, so queued uploads run.
     */
    protected void workOnline() throws Exception {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, true));
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            java.lang.reflect.Field f = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        androidx.work.impl.constraints.trackers.Trackers.setInstance(null);
        androidx.work.WorkManager.initialize(app, new androidx.work.Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
    }

    /** Taps the view and returns the dialog it opened (a dialog fragment shows once the looper runs). */
    @SuppressWarnings("unchecked")
    protected static <T extends android.app.Dialog> T dialogOf(View tapped) {
        tapped.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (T) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's positive button (its handler runs from the looper). */
    protected static void ok(android.app.Dialog dialog) {
        ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no request of the app is in flight and the replies have been handled. */
    protected static void settle() {
        waitFor("the replies", () -> {
            try {
                java.lang.reflect.Field f = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
                f.setAccessible(true);
                java.util.Set<?> current = (java.util.Set<?>) f.get(com.renronix.networking.RequestManager.getRequestQueue());
                synchronized (current) {
                    return current.isEmpty();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GET on the stand-in backend, as JSON. */
    protected JSONObject get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            String body = out.toString(StandardCharsets.UTF_8.name());
            return body.startsWith("[") ? new JSONObject("{\"array\":" + body + "}") : new JSONObject(body);
        }
    }
}
