package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.renronix.screens.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Helpers of the review, photo and check-in tests: pictures, screen results, the "+" menu, the backend's state. */
public abstract class PostTestBase extends AppTest {

    /**
     * One process, one WorkManager: the one the first test's app initialised (with that app's
     * context and connectivity) is dropped, and this app's is set up as AppApplication sets it up,
     * on a connected, validated network.
     */
    @Before
    public void freshWorkManager() throws Exception {
        network(true);
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Trackers.setInstance(null);
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
    }

    /** The device's network goes up or down, as the system tells the apps listening. */
    protected void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (up) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        Network net = cm.getActiveNetwork();
        shadow.setNetworkCapabilities(net, caps);
        for (ConnectivityManager.NetworkCallback cb : shadow.getNetworkCallbacks()) {
            if (up) cb.onCapabilitiesChanged(net, caps); else cb.onLost(net);
        }
    }

    /** A small PNG in the app's cache dir, as a picker hands it over. */
    protected Uri png(String name) throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        int tint = name.hashCode() & 0xff;  // each picture its own
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) img.setRGB(x, y, (x * 6) << 16 | (y * 8) << 8 | tint);
        File f = new File(app.getCacheDir(), name + ".png");
        ImageIO.write(img, "png", f);
        return Uri.fromFile(f);
    }

    /** The user has allowed storage, camera and location before, and a gallery app is installed. */
    protected void allowPhotosAndLocation() {
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "gallery.example";
        gallery.activityInfo.name = "gallery.example.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
    }

    /** Hands the screen the result that the screen it started (and that has finished) set. */
    protected static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the screen a result for the screen it started last (a host that can't be had here). */
    protected static void hostResult(Activity parent, int resultCode, Intent data) {
        Intent started = shadowOf(parent).getNextStartedActivity();
        shadowOf(parent).receiveResult(started, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the "+" tab's add menu and taps one of its buttons. */
    protected static void addMenu(MainActivity main, int fab) {
        main.mTabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the screen out (lists bind their rows only then) and runs what is posted. */
    protected static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, 1080, root.getMeasuredHeight());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first shown text view whose text contains the text, or null. */
    protected static TextView text(Activity a, String text) {
        layout(a);
        return find(a.getWindow().getDecorView(), text);
    }

    private static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Scrolls the list until a row shows the text, and returns that text's view. */
    protected static TextView scrollTo(Activity a, int listId, String text) {
        androidx.recyclerview.widget.RecyclerView list = a.findViewById(listId);
        waitFor("\"" + text + "\" in the list", () -> {
            layout(a);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getLeft() + 1080, list.getTop() + 1920);
                if (find(list, text) != null) return true;
            }
            list.scrollToPosition(0);
            return false;
        });
        return find(list, text);
    }

    /** Clicks the view showing the text, or its first clickable parent. */
    protected static void click(Activity a, String text) {
        waitFor("\"" + text + "\" on " + a.getClass().getSimpleName(), () -> text(a, text) != null);
        View v = text(a, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item of a grid or list at the position, as its item-click listener receives it. */
    protected static void tapItem(Activity a, int listId, int position) {
        layout(a);
        android.widget.AdapterView<?> list = a.findViewById(listId);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GET on the stand-in backend, as the app would make it (the backend's state). */
    protected JSONObject get(String path) throws Exception {
        URL url = new URL(backend.url() + "/api" + path + (path.contains("?") ? "&" : "?") + "key=" + Constants.API_KEY);
        HttpURLConnection c = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
