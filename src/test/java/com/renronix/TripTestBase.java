package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.android.volley.RequestQueue;
import com.renronix.networking.RequestManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Helpers of the tour, booking and explore tests: lay screens out, find views by text, read the backend. */
public abstract class TripTestBase extends AppTest {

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
    protected static TextView scrollTo(Object screen, RecyclerView list, String text) {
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

    /** Taps the view and returns the dialog it opened (a dialog fragment shows once the looper runs). */
    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T dialogOf(View tapped) {
        tapped.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (T) ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's positive button (its handler runs from the looper). */
    protected static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no request of the app is in flight and the replies have been handled. */
    protected static void settle() {
        waitFor("the replies", () -> {
            try {
                Field f = RequestQueue.class.getDeclaredField("mCurrentRequests");
                f.setAccessible(true);
                Set<?> current = (Set<?>) f.get(RequestManager.getRequestQueue());
                synchronized (current) {
                    return current.isEmpty();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From here on a frame runs only when the clock moves, 16 ms a frame as on a device, and
     * waitFrames moves it. The collapsing headers of the landmark and curation lists move their
     * filter bar on every app bar offset callback, which relayouts the screen and calls back
     * again: a device does that once a frame, an unpaced looper without end.
     */
    protected static void paceFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Like waitFor, frame by frame. */
    protected static void waitFrames(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.getAsBoolean();
        });
    }

    /**
     * The device is online and has this app's WorkManager (one process keeps the first test's),
     * set up as AppApplication sets it up, so queued uploads run.
     */
    protected void workOnline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Trackers.setInstance(null);
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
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
