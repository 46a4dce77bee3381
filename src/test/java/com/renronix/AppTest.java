package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.renronix.backend.Backend;
import com.renronix.networking.RequestManager;
import com.renronix.screens.start.LoginActivity;
import com.renronix.utils.UserSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Base of the app's tests: a fresh backend state and fresh preferences for every test. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Context app;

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
    }

    /** A reply still in flight must not reach the next test's app. */
    @After
    public void dropPendingRequests() {
        RequestManager.stopAll();
        RequestManager.getRequestQueue().stop();
    }

    /** Runs the main looper until the condition holds (Volley delivers there), or fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts a screen as the launcher would. The request queue waits until the first frame has
     * been laid out, as a network reply does on a device.
     */
    protected static <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        RequestManager.getRequestQueue().stop();
        ActivityController<T> c = Robolectric.buildActivity(activity, intent).setup();
        RequestManager.getRequestQueue().start();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Logs in through the app's own login screen (the seeded user by default). */
    protected static void signIn(String email, String password) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.mEmailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.mPasswordEditText)).setText(password);
        login.findViewById(R.id.mLoginButton).performClick();
        waitFor("login", login::isFinishing);
        waitFor("the profile", () -> !UserSettings.getCurrentCountryCode().isEmpty());
    }

    protected static void signIn() {
        signIn("aisha@example.com", "password123");
    }

    /** Starts the screen that the given activity started last, with its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return start(expected, intent);
    }
}
