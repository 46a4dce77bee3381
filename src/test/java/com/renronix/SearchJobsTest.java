package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;
import com.renronix.screens.MainActivity;
import com.renronix.screens.search.SearchActivity;
import com.renronix.screens.search.SearchLocationsActivity;
import com.renronix.screens.search.SearchResultsActivity;
import com.renronix.utils.SearchType;
import com.renronix.utils.SearchUtils;
import com.renronix.utils.UserSettings;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Search: shops, mosques and users, the location picker, and the request for an area with no results. */
public class SearchJobsTest extends HomeTestBase {

    /** Home's search bar, as the user opens it. */
    private static SearchActivity search() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.toolbarSearch).performClick();
        return next(main, SearchActivity.class);
    }

    /** Taps the list row that shows the text. */
    private static void tapRow(Activity a, int list, String text) {
        waitFor("row \"" + text + "\"", () -> {
            layout(root(a));
            ListView rows = a.findViewById(list);
            if (rows == null) return false;
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (texts(rows.getChildAt(i), text).size() > 0) {
                    int pos = rows.getFirstVisiblePosition() + i;
                    rows.performItemClick(rows.getChildAt(i), pos, rows.getItemIdAtPosition(pos));
                    return true;
                }
            }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialog whose window holds the text. */
    private static View dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View panel = d.getWindow().getDecorView();
            if (d.isShowing() && !texts(panel, text).isEmpty()) return panel;
        }
        throw new AssertionError("no dialog shows \"" + text + "\"");
    }

    /**
     * A list filter as on a device: the filtering on a worker thread, the results on the main
     * thread (Robolectric's own runs both at once on the main thread, where the Places client
     * refuses to wait).
     */
    @Implements(Filter.class)
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static class WorkerThreadFilter {
        @RealObject
        private Filter filter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                Object results = ReflectionHelpers.callInstanceMethod(filter, "performFiltering",
                        ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint));
                main.post(() -> ReflectionHelpers.callInstanceMethod(filter, "publishResults",
                        ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint),
                        new ReflectionHelpers.ClassParameter(results.getClass(), results)));
            }).start();
        }
    }

    private SearchResultsActivity results(String query) {
        Intent intent = new Intent(app, SearchResultsActivity.class)
                .putExtra("query", query).putExtra("type", SearchType.SHOP.type);
        return start(SearchResultsActivity.class, intent);
    }

    @Test
    public void searchFromHomeFindsTheShopAndKeepsTheKeyword() {
        signIn();
        SearchActivity search = search();
        SearchView box = search.findViewById(R.id.searchView);
        box.setQuery("ramen", false);
        tapRow(search, R.id.list_item, "Sakura Halal Ramen");
        assertEquals("Sakura Halal Ramen", box.getQuery().toString());
        box.setQuery(box.getQuery(), true);
        SearchResultsActivity found = next(search, SearchResultsActivity.class);
        waitForText(found, "1. Sakura Halal Ramen");
        assertFalse(shows(found, "Asakusa Wagyu Halal"));

        SearchActivity again = search();
        box = again.findViewById(R.id.searchView);
        assertEquals("RECENTS", ((TextView) again.findViewById(R.id.recentText)).getText().toString());
        tapRow(again, R.id.mListView, "Sakura Halal Ramen");
        assertEquals(SearchResultsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resultTabsAlsoSearchMosquesAndUsers() {
        SearchUtils.saveSearchLocationCoordinate("35.680411,139.766662");
        SearchUtils.saveSearchLocationName("Tokyo");
        SearchUtils.saveSearchKeyword("Sakura");
        SearchResultsActivity found = results("Sakura");
        waitForText(found, "1. Sakura Halal Ramen");
        TabLayout tabs = found.findViewById(R.id.mTabType);
        tabs.getTabAt(1).select();
        waitForText(found, "No mosque found for keyword 'Sakura' near Tokyo.");
        tabs.getTabAt(2).select();
        waitForText(found, "0 reviews, 0 followers");
    }

    @Test
    public void emptyKeywordListsTheShopsNearTheChosenPlace() {
        SearchUtils.saveSearchLocationCoordinate("34.668,135.5023");
        SearchUtils.saveSearchLocationName("Namba");
        SearchResultsActivity found = results("");
        waitForText(found, "Namba Curry Ya");
        assertFalse(shows(found, "Sakura Halal Ramen"));
    }

    @Test
    public void countryWideSearchListsNewShopsFirst() {
        SearchUtils.saveSearchLocationCoordinate("");
        SearchUtils.saveSearchLocationName("Japan");
        SearchUtils.saveSelectedCountry("Japan");
        SearchUtils.saveSearchKeyword("curry");
        SearchResultsActivity found = results("curry");
        waitForText(found, "New restaurant in Japan");
        waitForText(found, "Sapporo Soup Curry Halal");
        assertTrue(shows(found, "Namba Curry Ya"));
        assertFalse(shows(found, "Sakura Halal Ramen"));
    }

    @Test
    public void stationPickedInThePickerIsWhereTheSearchLooks() {
        SearchActivity search = search();
        search.findViewById(R.id.searchViewTopLayer).performClick();
        SearchLocationsActivity picker = next(search, SearchLocationsActivity.class);
        picker.findViewById(R.id.mStationLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View stations = dialogWith("Stations in Japan");
        ((SearchView) stations.findViewById(R.id.search_view)).setQuery("shinju", false);
        click(stations, "Shinjuku");
        assertTrue(picker.isFinishing());
        assertEquals("Shinjuku", SearchUtils.getSearchLocationName());
        assertEquals("35.690921,139.700258", SearchUtils.getSearchLocationCoordinate());

        SearchView box = search.findViewById(R.id.searchView);
        box.setQuery("kebab", true);
        SearchResultsActivity found = next(search, SearchResultsActivity.class);
        waitForText(found, "Shibuya Kebab House");
    }

    @Test
    @Config(shadows = WorkerThreadFilter.class)
    public void pickerTakesAPlaceOrTheWholeCountry() {
        SearchLocationsActivity picker = start(SearchLocationsActivity.class);
        ((AutoCompleteTextView) picker.findViewById(R.id.locationAutocompleteTextView)).setText("Namba");
        tapRow(picker, R.id.locationAutocompleteListView, "Namba");
        waitFor("the place's coordinate", () -> SearchUtils.getSearchLocationCoordinate().startsWith("34.6"));
        assertTrue(picker.isFinishing());

        picker = start(SearchLocationsActivity.class);
        assertEquals("All in Japan", ((TextView) picker.findViewById(R.id.mCountryText)).getText().toString());
        picker.findViewById(R.id.mCountryLayout).performClick();
        assertEquals("", SearchUtils.getSearchLocationCoordinate());
        assertEquals("Japan", SearchUtils.getSearchLocationName());
    }

    @Test
    public void currentLocationIsNamedThroughTheGeocoder() {
        SearchActivity search = search();
        search.findViewById(R.id.locationSearchButton).performClick();
        assertTrue(shows(search, "Location permission denied"));

        shadowOf(search.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(34.669);
        here.setLongitude(135.501);
        search.onLocationChanged(here);
        search.findViewById(R.id.locationSearchButton).performClick();
        assertEquals("Current location", SearchUtils.getSearchLocationName());
        assertEquals("34.669,135.501", SearchUtils.getSearchLocationCoordinate());
        View button = search.findViewById(R.id.locationSearchButton);
        waitFor("the address", button::isEnabled);
    }

    @Test
    public void anAreaWithoutResultsCanBeRequested() {
        signIn();
        SearchActivity search = search();
        SearchView box = search.findViewById(R.id.searchView);
        box.setQuery("sushi", true);
        SearchResultsActivity found = next(search, SearchResultsActivity.class);
        click(found, "Submit your interest to Example Finder restaurant here");
        waitForText(found, "Thank you, your interest has been submitted.");
        assertEquals("Success Submit Interest", ShadowToast.getTextOfLatestToast());
        assertFalse(shows(found, "Submit your interest to Example Finder restaurant here"));
    }

    @Test
    public void homeWithoutPostsOffersToRequestTheArea() {
        signIn();
        UserSettings.setSelectedCountryCode("TH");
        MainActivity main = start(MainActivity.class);
        waitForText(main, "Sorry, no information found at Thailand");
        View submit = near(main, "Sorry, no information found at Thailand", R.id.submitInterest);
        submit.performClick();
        waitFor("the request", () -> "Success Submit Interest".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, submit.getVisibility());
    }
}
