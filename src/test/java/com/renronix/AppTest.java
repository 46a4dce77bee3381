package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.google.firebase.messaging.RemoteMessage;
import com.renronix.backend.Backend;
import com.renronix.networking.RequestManager;
import com.renronix.screens.MainActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.screens.start.LoginActivity;
import com.renronix.services.fcm.MyFirebaseMessagingService;
import com.renronix.utils.FcmUtils;
import com.renronix.utils.UserSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: a fresh backend state and fresh preferences for every test, and the
 * helpers the tests share: screens and their texts, dialogs, the screens started, the backend's
 * API and records, pictures, pushes, the device's network and WorkManager.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Context app;
    /** The app's main screen, once a helper has started it. */
    protected MainActivity main;

    @Before
    public void resetState() throws Exception {
        backend = AppTestRunner.backend();
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        // One process, one event bus: drop the previous test's subscribers and sticky events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Helpers that keep SharedPreferences in static fields still hold the previous test's;
        // point them at this app's, as one process would have them.
        for (String name : new String[]{"com.renronix.utils.UserSettings", "com.renronix.utils.AdsUtils",
                "com.renronix.models.PointCounts"}) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == SharedPreferences.class) {
                    f.setAccessible(true);
                    Field file = f.get(null).getClass().getDeclaredField("mFile");
                    file.setAccessible(true);
                    String prefs = ((File) file.get(f.get(null))).getName().replace(".xml", "");
                    f.set(null, app.getSharedPreferences(prefs, Context.MODE_PRIVATE));
                }
            }
        }
        // The device holds its push token, as the messaging service keeps it; without one the app
        // asks Play services, which this host lacks, and their notice would show when a reply comes.
        FcmUtils.storeFcmToken("fcm-token-0");
    }

    /** A reply still in flight must not reach the next test's app. */
    @After
    public void dropPendingRequests() {
        RequestManager.stopAll();
        RequestManager.getRequestQueue().stop();
    }

    // ---------------------------------------------------------------- the looper and the replies

    /** A condition of waitFor; what it throws fails the test. */
    protected interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds (Volley delivers there), or fails after 10 s. */
    protected static void waitFor(String what, Condition condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!check(condition)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean check(Condition condition) {
        try {
            return condition.holds();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is posted on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until every request sent so far has had its reply handled. */
    protected static void settle() {
        Set<?> inFlight = ReflectionHelpers.getField(RequestManager.getRequestQueue(), "mCurrentRequests");
        waitFor("the replies in flight", () -> {
            idle();
            synchronized (inFlight) {
                return inFlight.isEmpty();
            }
        });
        idle();
    }

    // ---------------------------------------------------------------- screens started

    /**
     * Starts a screen as the launcher would. The request queue waits until the first frame has
     * been laid out, as a network reply does on a device.
     */
    protected static <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return startController(activity, intent).get();
    }

    /** As start, keeping the controller (to pause, resume or leave the screen). */
    protected static <T extends Activity> ActivityController<T> startController(Class<T> activity, Intent intent) {
        RequestManager.getRequestQueue().stop();
        ActivityController<T> c = Robolectric.buildActivity(activity, intent).setup();
        RequestManager.getRequestQueue().start();
        idle();
        return c;
    }

    /** Logs in through the app's own login screen (the seeded user by default). */
    protected static void signIn(String email, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.mEmailEditText, email);
        type(login, R.id.mPasswordEditText, password);
        login.findViewById(R.id.mLoginButton).performClick();
        waitFor("login", login::isFinishing);
        waitFor("the profile", () -> !UserSettings.getCurrentCountryCode().isEmpty());
    }

    protected static void signIn() {
        signIn("aisha@example.com", "password123");
    }

    /** The intent of the screen started last (once the replies in flight have started one), or fails. */
    protected static Intent started(Activity from) {
        idle();
        waitFor(from.getClass().getSimpleName() + " to start a screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The intent of the screen started last, once it is of the class (a guest's welcome screen may come first). */
    protected static Intent started(Activity from, Class<? extends Activity> expected) {
        idle();
        waitFor(expected.getSimpleName() + " to start", () -> opens(shadowOf(from).peekNextStartedActivity(), expected));
        return shadowOf(from).getNextStartedActivity();
    }

    private static boolean opens(Intent intent, Class<?> screen) {
        return intent != null && intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName());
    }

    /** Starts the screen that was started last, which must be of the class, with its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        return start(expected, started(from, expected));
    }

    /** Waits until a screen of the class has been started (others started since are skipped); its intent. */
    protected static Intent waitForStarted(Activity from, Class<?> screen) {
        return waitForStarted(from, screen.getSimpleName(), i -> opens(i, screen));
    }

    /** Waits until a link has been opened (an ACTION_VIEW; other screens are skipped); its intent. */
    protected static Intent waitForView(Activity from) {
        return waitForStarted(from, "a link", i -> Intent.ACTION_VIEW.equals(i.getAction()));
    }

    private static Intent waitForStarted(Activity from, String what, Predicate<Intent> which) {
        Intent[] found = {null};
        waitFor(what + " to start", () -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (which.test(i)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Lets the replies in flight arrive, then names the screens started since (the welcome pager aside). */
    protected static List<String> startedAfterReplies(Activity from) {
        settle();
        List<String> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            String name = i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction();
            if (!name.endsWith("WelcomeActivity")) out.add(name);
        }
        return out;
    }

    /** Hands the screen the result that the screen it started (and that has finished) set. */
    protected static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Hands the screen a result for the screen it started last (a host that can't be had here). */
    protected static void hostResult(Activity parent, int resultCode, Intent data) {
        shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivity(), resultCode, data);
        idle();
    }

    // ---------------------------------------------------------------- the main screen

    /** MainActivity on the given tab (1 Ranking, 3 Notifications, 4 Me), laid out. */
    protected MainActivity onTab(int tab) {
        main = start(MainActivity.class);
        main.mTabLayout.getTabAt(tab).select();
        layout(main);
        return main;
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

    /** Opens the "+" tab's add menu and taps one of its buttons. */
    protected static void addMenu(MainActivity main, int fab) {
        main.mTabLayout.getTabAt(2).select();
        idle();
        tap(main, fab);
    }

    // ---------------------------------------------------------------- views and their texts

    /** The root view of a screen: an activity's or a dialog's window, or the view itself. */
    protected static View root(Object screen) {
        if (screen instanceof Activity) return ((Activity) screen).getWindow().getDecorView();
        if (screen instanceof Dialog) return ((Dialog) screen).getWindow().getDecorView();
        return (View) screen;
    }

    /**
     * Runs what is posted, then lays the screen out tall, every vertical list at full length
     * (lists bind their rows only then). The layout comes last: the window's own pass, which the
     * looper may run, lays it out at the screen's size.
     */
    protected static void layout(Object screen) {
        View root = root(screen);
        for (int i = 0; i < 3; i++) {
            idle();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 30000);
        }
        expandLists(root);
    }

    private static void expandLists(View v) {
        RecyclerView.LayoutManager lm = v instanceof RecyclerView ? ((RecyclerView) v).getLayoutManager() : null;
        if (lm instanceof LinearLayoutManager && ((LinearLayoutManager) lm).getOrientation() == RecyclerView.VERTICAL
                && lm.getItemCount() > 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 1080, 30000);
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) expandLists(((ViewGroup) v).getChildAt(i));
        }
    }

    /** The shown text views of the screen (laid out first) whose text contains the given text. */
    protected static List<TextView> texts(Object screen, String text) {
        layout(screen);
        List<TextView> out = new ArrayList<>();
        collect(root(screen), text, out);
        return out;
    }

    private static void collect(View v, String text, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && (text == null || ((TextView) v).getText().toString().contains(text))) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
        }
    }

    /** The first shown text view with the text, or null. */
    protected static TextView text(Object screen, String text) {
        List<TextView> found = texts(screen, text);
        return found.isEmpty() ? null : found.get(0);
    }

    protected static boolean shows(Object screen, String text) {
        return text(screen, text) != null;
    }

    /** Waits until the text shows, and returns its view. */
    protected static TextView waitForText(Object screen, String text) {
        waitFor("\"" + text + "\" on " + screen.getClass().getSimpleName(), () -> shows(screen, text));
        return text(screen, text);
    }

    /** All the shown texts of the screen, each followed by "|". */
    protected static String allTexts(Object screen) {
        StringBuilder out = new StringBuilder();
        for (TextView t : texts(screen, null)) out.append(t.getText()).append('|');
        return out.toString();
    }

    /** The text of the text view with the id. */
    protected static String textOf(Object screen, int id) {
        return ((TextView) root(screen).findViewById(id)).getText().toString();
    }

    /** Clicks the view with the text, or its first clickable parent, and runs what that posts. */
    protected static void click(Object screen, String text) {
        View v = waitForText(screen, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The nearest parent of the text (a row, a card) that holds a view with the id. */
    protected static View rowOf(Object screen, String text, int id) {
        View v = waitForText(screen, text);
        while (v.findViewById(id) == null) {
            if (!(v.getParent() instanceof View)) throw new AssertionError("no view " + id + " near \"" + text + "\"");
            v = (View) v.getParent();
        }
        return v;
    }

    /** The view with the id in the row (or card) that shows the text. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T inRow(Object screen, String text, int id) {
        return (T) rowOf(screen, text, id).findViewById(id);
    }

    /** Taps the view with the id and runs what that posts. */
    protected static void tap(Object screen, int id) {
        root(screen).findViewById(id).performClick();
        idle();
    }

    /** Taps the view with the id in the row (or card) that shows the text. */
    protected static void tap(Object screen, String text, int id) {
        inRow(screen, text, id).performClick();
        idle();
    }

    protected static void type(Object screen, int id, String text) {
        ((EditText) root(screen).findViewById(id)).setText(text);
    }

    /** Taps the row of a list whose title (text_title) is the text, and lets its posted hand-off run. */
    protected static void tapRow(Object screen, int listId, String text) {
        waitFor("row \"" + text + "\"", () -> titledRow(screen, listId, text) != null);
        titledRow(screen, listId, text).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static View titledRow(Object screen, int listId, String text) {
        layout(screen);
        ListView list = root(screen).findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text_title);
            if (title != null && text.equals(title.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the item of a grid or list at the position, as its item-click listener receives it. */
    protected static void tapItem(Object screen, int listId, int position) {
        layout(screen);
        AdapterView<?> list = root(screen).findViewById(listId);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the item of a list that shows the text, as its item-click listener receives it. */
    protected static void tapItem(Object screen, int listId, String text) {
        waitFor("item \"" + text + "\"", () -> {
            layout(screen);
            AdapterView<?> list = root(screen).findViewById(listId);
            if (list == null) return false;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<TextView> found = new ArrayList<>();
                collect(list.getChildAt(i), text, found);
                if (!found.isEmpty()) {
                    int position = list.getFirstVisiblePosition() + i;
                    list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    return true;
                }
            }
            return false;
        });
        idle();
    }

    /** The row of a list after the one that shows the text: a Home section's carousel, after its title. */
    protected static View rowAfter(Object screen, String title) {
        View row = waitForText(screen, title);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        RecyclerView list = (RecyclerView) row.getParent();
        return list.getChildAt(list.indexOfChild(row) + 1);
    }

    /** Picks an item of the popup menu shown last. */
    protected static void popup(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    // ---------------------------------------------------------------- dialogs

    /** The dialog shown last (a dialog fragment shows once the looper runs). */
    protected static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the view and returns the dialog it opened. */
    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T dialogOf(View tapped) {
        tapped.performClick();
        return (T) latestDialog();
    }

    /** The newest shown dialog with the text among its texts, or null. */
    protected static Dialog findDialog(String text) {
        return findDialog(d -> allTexts(d).contains(text));
    }

    /** The newest shown dialog that holds a view with the id, or null. */
    protected static Dialog findDialog(int id) {
        return findDialog(d -> d.findViewById(id) != null);
    }

    private static Dialog findDialog(Predicate<Dialog> which) {
        Dialog found = null;
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (d.isShowing() && which.test(d)) found = d;
        }
        return found;
    }

    /** Waits for a shown dialog with the text among its texts (others may show too). */
    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T dialog(String text) {
        waitFor("a dialog with \"" + text + "\"", () -> findDialog(text) != null);
        idle(); // its show listener
        return (T) findDialog(text);
    }

    /** Waits for a shown dialog that holds a view with the id. */
    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T dialogWith(int id) {
        waitFor("a dialog with " + id, () -> findDialog(id) != null);
        return (T) findDialog(id);
    }

    /** Presses a button of the dialog (BUTTON_POSITIVE, ...). */
    protected static void press(Dialog d, int which) {
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** Presses a button of the dialog shown last. */
    protected static void pressDialog(int which) {
        press(latestDialog(), which);
    }

    // ---------------------------------------------------------------- the backend

    /** A call to the stand-in backend as another client makes it: the reply (an array under "array"), its HTTP status under "http_status". */
    protected JSONObject call(String method, String path, String authorization, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(method);
            if (authorization != null) c.setRequestProperty("Authorization", authorization);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            }
            String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            JSONObject o = body.startsWith("[") ? new JSONObject().put("array", new JSONArray(body)) : new JSONObject(body);
            return o.put("http_status", code);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A call to the backend's API (path after /api), with the app's key, as the user of the token (or none). */
    protected JSONObject apiAs(String token, String method, String path, String form) {
        return call(method, "/api" + path + (path.contains("?") ? "&" : "?") + "key=" + Constants.API_KEY,
                token == null ? null : "Token " + token, form);
    }

    protected JSONObject api(String method, String path, String form) {
        return apiAs(null, method, path, form);
    }

    protected JSONObject get(String path) {
        return api("GET", path, null);
    }

    protected JSONObject user(int id) {
        return get("/user/" + id + "/show");
    }

    protected JSONObject device(String uuid) {
        return get("/device/info?uuid=" + uuid);
    }

    /** The user the backend has the device on, or 0 when it does not know the device. */
    protected int deviceUser(String uuid) {
        JSONObject d = device(uuid);
        return d.optInt("http_status") == 200 ? d.optInt("user_id") : 0;
    }

    /** The display names of a list of users the backend serves (followers, friends). */
    protected List<String> userNames(String path) {
        JSONArray users = get(path).optJSONArray("users");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) names.add(users.optJSONObject(i).optString("display_name"));
        return names;
    }

    /** The backend's store of records. */
    protected Object store() {
        return field(backend, "store");
    }

    private static Object field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** The records of a backend table (some have no route to read them), as JSON. */
    protected List<JSONObject> rows(String table) {
        try {
            Method all = store().getClass().getDeclaredMethod("all", String.class);
            all.setAccessible(true);
            List<JSONObject> rows = new ArrayList<>();
            for (Object row : (List<?>) all.invoke(store(), table)) rows.add(new JSONObject(row.toString()));
            return rows;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Removes a record from the backend, as when another client deletes it. */
    protected void removeRow(String table, int id) {
        try {
            Method remove = store().getClass().getDeclaredMethod("remove", String.class, int.class);
            remove.setAccessible(true);
            remove.invoke(store(), table, id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected JSONObject row(String table, int id) {
        for (JSONObject r : rows(table)) if (r.optInt("id") == id) return r;
        return null;
    }

    /** Replaces one of the backend's settings (the lists and values data.json seeds). */
    protected void setBackendSetting(String key, String json) {
        try {
            Object settings = field(store(), "settings");
            ClassLoader gson = Backend.class.getClassLoader();
            Object value = Class.forName("com.google.gson.JsonParser", true, gson)
                    .getMethod("parseString", String.class).invoke(null, json);
            settings.getClass().getMethod("add", String.class, Class.forName("com.google.gson.JsonElement", true, gson))
                    .invoke(settings, key, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------- the device

    /** A small PNG in the app's cache dir, as a picker or gallery hands it over (each name its own picture). */
    protected Uri png(String name) {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        int tint = name.hashCode() & 0xff;
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) img.setRGB(x, y, (x * 6) << 16 | (y * 8) << 8 | tint);
        File f = new File(app.getCacheDir(), name + ".png");
        try {
            ImageIO.write(img, "png", f);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return Uri.fromFile(f);
    }

    /** An app that takes shared text is installed (the share chooser lists only such apps). */
    protected void messagingApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "messaging.example";
        info.activityInfo.name = "messaging.example.Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** The user has allowed storage, camera and location before, and a gallery app is installed. */
    protected void allowPhotosAndLocation() {
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.example";
        gallery.activityInfo.name = "gallery.example.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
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

    /**
     * The device is online and has this app's WorkManager, so queued uploads run. One process, one
     * WorkManager: the one the first test's app initialised (with that app's context and
     * connectivity) is dropped, and this app's is set up as AppApplication sets it up.
     */
    protected void workOnline() {
        network(true);
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, name, null);
        }
        Trackers.setInstance(null);
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
    }

    // ---------------------------------------------------------------- pushes and notifications

    /** A push as FCM hands it on: a notification block (when body is given) and the data pairs. */
    protected static RemoteMessage push(String title, String body, String... data) {
        Bundle b = new Bundle();
        if (body != null) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.n.title", title);
            b.putString("gcm.n.body", body);
        }
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    /** Delivers the push to the app's messaging service, as FCM does while the app runs. */
    protected static void deliver(RemoteMessage message) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        idle();
    }

    /** The notifications the app has posted. */
    protected List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The intent that tapping the posted notification with the text starts. */
    protected Intent tapNotification(String text) {
        for (Notification n : posted()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return shadowOf(n.contentIntent).getSavedIntent();
        }
        throw new AssertionError("no notification \"" + text + "\"");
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
