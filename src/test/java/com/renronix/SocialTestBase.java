package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renronix.screens.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the notification, ranking, profile and Me tests: tabs, dialogs and the backend's records. */
public abstract class SocialTestBase extends HomeTestBase {

    /** MainActivity on the given tab (1 Ranking, 3 Notifications, 4 Me), laid out. */
    protected static MainActivity onTab(int tab) {
        MainActivity main = start(MainActivity.class);
        main.mTabLayout.getTabAt(tab).select();
        layout(root(main));
        return main;
    }

    /** The last screen the activity started, or fails when it started none of that class. */
    protected static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", got " + intent);
        }
        return intent;
    }

    /** Waits until the activity starts a screen of the class, and returns its intent. */
    protected static Intent waitForStarted(Activity from, Class<? extends Activity> expected) {
        Intent[] seen = new Intent[1];
        waitFor(expected.getSimpleName(), () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            if (i != null && expected.getName().equals(i.getComponent().getClassName())) {
                seen[0] = shadowOf(from).getNextStartedActivity();
                return true;
            }
            if (i != null) shadowOf(from).getNextStartedActivity();
            return false;
        });
        return seen[0];
    }

    /** An app that takes shared text is installed (the share chooser lists only such apps). */
    protected void messagingApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "messaging.example";
        info.activityInfo.name = "messaging.example.Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** Runs the action and waits until the activity starts a screen of the class. */
    protected static Intent waitForStarted(Activity from, Class<? extends Activity> expected, Runnable action) {
        action.run();
        return waitForStarted(from, expected);
    }

    /** The newest shown dialog's texts. */
    protected static String dialogTexts(Dialog d) {
        View root = d.getWindow().getDecorView();
        layout(root);
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The shown dialog that holds a view with the id. */
    protected static Dialog dialogWith(int id) {
        Dialog[] found = new Dialog[1];
        waitFor("a dialog with " + id, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(id) != null) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A picture on the device, as the media selector hands it back: a file URI. */
    protected String picture() throws Exception {
        File f = new File(app.getCacheDir(), "picture.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return Uri.fromFile(f).toString();
    }

    /** The records of a backend table, as JSON. */
    protected List<JSONObject> rows(String table) {
        try {
            Field f = backend.getClass().getDeclaredField("store");
            f.setAccessible(true);
            Object store = f.get(backend);
            Method all = store.getClass().getDeclaredMethod("all", String.class);
            all.setAccessible(true);
            List<JSONObject> out = new ArrayList<>();
            for (Object row : (List<?>) all.invoke(store, table)) out.add(new JSONObject(row.toString()));
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected JSONObject row(String table, int id) {
        for (JSONObject r : rows(table)) if (r.optInt("id") == id) return r;
        return null;
    }
}
