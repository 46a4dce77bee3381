/*
 * Robolectric tests of the Home shortcuts, each driving real screens against the backend through
 * the helpers inherited from AppTest. The first test covers the visited shops and the bookmarks
 * tab of history, the second the guest login prompt. The last two cover landmark search leading to
 * the shops near one landmark, and food categories leading to a curation list narrowed first by
 * state and then by city. Tests that open a collapsing-header list must call paceFrames before
 * that screen starts. After that, waitFrames is the only thing that moves the clock, and pick
 * waits through it for a list dialog before tapping a row.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.renronix.networking.RequestManager;
import com.renronix.screens.MainActivity;
import com.renronix.screens.explore.CurationListActivity;
import com.renronix.screens.home.food.FoodCategoriesActivity;
import com.renronix.screens.home.history.HistoryActivity;
import com.renronix.screens.home.landmark.LandmarkActivity;
import com.renronix.screens.home.landmark.LandmarkListActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.screens.start.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The other Home shortcuts: history and bookmarks, landmarks, food categories. */
@Config(qualifiers = "h3000dp")
public class ExploreJobsTest extends AppTest {

    /**
     * From here on a frame runs only when the clock moves, 16 ms a frame as on a device, and
     * waitFrames moves it. The collapsing headers of the landmark and curation lists move their
     * filter bar on every app bar offset callback, which relayouts the screen and calls back
     * again: a device does that once a frame, an unpaced looper without end.
     */
    private static void paceFrames() {
        // Stays paused for the rest of the test: nothing here unpauses it, so every later wait on
        // these screens has to go through waitFrames.
        ShadowChoreographer.setPaused(true);
    }

    /** Like waitFor, frame by frame. */
    private static void waitFrames(String what, Condition condition) {
        waitFor(what, () -> {
            // Each poll moves the main looper 16 ms ahead, running what falls due in that span, so
            // the condition is checked once per frame rather than after an unbounded burst of
            // layout passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.holds();
        });
    }

    /** Picks the row of the list dialog that starts with the text. */
    private static void pick(String text) {
        // The dialog is shown from paced work, so it may need clock time before it exists. Only an
        // androidx AlertDialog that is already showing passes.
        waitFrames("the list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The first row whose item text begins with the prefix wins. Callers pass a trailing
            // "(" so a name cannot also match a longer name that starts the same way.
            if (adapter.getItem(i).toString().startsWith(text)) {
                // The null view and the position passed again as the id are enough to fire the
                // list's item click listener.
                rows.performItemClick(null, i, i);
                return;
            }
        }
        // Reached when no row matches, including when the adapter is empty.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void historyShowsTheShopsSeenAndTheBookmarks() {
        signIn();
        MainActivity main = start(MainActivity.class);
        // Opening one shop first is what puts it into the history list checked below.
        click(main, "Asakusa Wagyu Halal");
        next(main, ShopDetailsActivity.class);
        settle();

        click(main, "History");
        HistoryActivity history = next(main, HistoryActivity.class);
        waitForText(history, "Asakusa Wagyu Halal");
        // the bookmarks tab
        waitForText(history, "Warung Pak Ali");
        assertTrue(shows(history, "Bookmarked on: May 11, 2024"));
        // every bookmark removed elsewhere: pulling the tab to refresh shows it empty
        api("POST", "/user/unbookmark", "user_id=2&shop_id=101");
        api("POST", "/user/unbookmark", "user_id=2&shop_id=201");
        // The pull gesture is skipped: the refresh listener is read from the SwipeRefreshLayout's
        // private mListener field and called directly, as a pull would.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener refresh = org.robolectric.util.ReflectionHelpers.getField(
                rowOf(history, "Warung Pak Ali", R.id.swipeRefreshLayout), "mListener");
        refresh.onRefresh();
        waitForText(history, "No bookmark available in Japan");
        assertFalse(shows(history, "Warung Pak Ali"));

        click(history, "Asakusa Wagyu Halal");
        started(history, ShopDetailsActivity.class);

        // closed before its lists come, the screen takes no late reply
        RequestManager.getRequestQueue().stop();
        Robolectric.buildActivity(HistoryActivity.class).setup().pause().stop().destroy();
        RequestManager.getRequestQueue().start();
        settle();
    }

    @Test
    public void guestHistoryAsksToLogIn() {
        HistoryActivity history = start(HistoryActivity.class);
        // With no sign-in the prompt appears exactly twice on this screen.
        assertEquals(2, texts(history, "Please log in to see this page.").size());
        history.findViewById(R.id.mLoginButton).performClick();
        started(history, WelcomeActivity.class);
    }

    @Test
    public void landmarksOfTheCountryAndTheShopsNearOne() {
        signIn();
        MainActivity main = start(MainActivity.class);
        click(main, "Landmarks");
        LandmarkActivity landmarks = next(main, LandmarkActivity.class);
        settle();
        assertTrue(shows(landmarks, "Tokyo Tower"));
        assertTrue(shows(landmarks, "Fushimi Inari Shrine"));
        assertFalse(shows(landmarks, "Petronas Twin Towers"));

        SearchView search = landmarks.findViewById(R.id.searchView);
        // Passing true submits the query, so the submit listener runs rather than only the text
        // change.
        search.setQuery("castle", true);
        settle();
        // A query with no match swaps the list for the empty message naming the country.
        assertTrue(shows(landmarks, "No landmark available in Japan"));
        search.setQuery("senso", true);
        settle();
        assertFalse(shows(landmarks, "Tokyo Tower"));

        // Must come before the landmark list opens, since its header relayouts on every offset
        // callback.
        paceFrames();
        click(landmarks, "Senso-ji Temple");
        LandmarkListActivity near = next(landmarks, LandmarkListActivity.class);
        waitFrames("the shops near Senso-ji", () -> shows(near, "Asakusa Wagyu Halal"));
        assertTrue(shows(near, "Restaurants near Senso-ji Temple"));
        assertFalse(shows(near, "Sakura Halal Ramen"));
    }

    @Test
    public void foodCategoriesOpenACurationFilteredByStateAndCity() {
        signIn();
        MainActivity main = start(MainActivity.class);
        click(main, "Food");
        FoodCategoriesActivity food = next(main, FoodCategoriesActivity.class);
        settle();
        assertTrue(shows(food, "Halal ramen in Tokyo"));
        assertTrue(shows(food, "Wagyu and yakiniku"));
        assertFalse(shows(food, "Mosques in Tokyo"));
        assertFalse(shows(food, "Nasi lemak spots"));

        SearchView search = food.findViewById(R.id.searchView);
        search.setQuery("sushi", true);
        settle();
        assertTrue(shows(food, "No food categories available in Japan"));
        search.setQuery("halal", true);
        settle();
        assertFalse(shows(food, "Wagyu and yakiniku"));

        paceFrames();
        click(food, "Halal ramen in Tokyo");
        CurationListActivity list = next(food, CurationListActivity.class);
        waitFrames("the curation", () -> shows(list, "Sapporo Soup Curry Halal"));
        assertTrue(shows(list, "Shibuya Kebab House"));

        // Until a state is picked, the city button only shows a toast.
        list.findViewById(R.id.cityButton).performClick();
        assertEquals("Please select state first", ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.stateButton).performClick();
        pick("Tokyo (");
        // Both halves must hold, so the state's rows have to replace the earlier ones rather than
        // be added to them.
        waitFrames("the Tokyo shops", () -> shows(list, "Sakura Halal Ramen") && !shows(list, "Sapporo Soup Curry Halal"));
        assertTrue(shows(list, "All Halal ramen in Tokyo restaurants in Tokyo, Japan"));
        // Lets pending work finish before the city picker opens, so the city choice is made on the
        // Tokyo list.
        settle();
        list.findViewById(R.id.cityButton).performClick();
        pick("Shibuya (");
        waitFrames("the Shibuya shops", () -> shows(list, "Shibuya Kebab House") && !shows(list, "Sakura Halal Ramen"));
    }
}
