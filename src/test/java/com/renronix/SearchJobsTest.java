/*
 * Exercises search in three places: SearchActivity opened from home, SearchResultsActivity with
 * its shop, mosque and user tabs, and SearchLocationsActivity, which sets the place searched. The
 * place and keyword live in SearchUtils and UserSettings. Tests either set them before a screen
 * starts or read them after a choice. Results depend on the saved coordinate and name, and an
 * empty coordinate with a selected country means a country-wide search.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.AutoCompleteTextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Search: shops, mosques and users, the location picker, and the request for an area with no results. */
public class SearchJobsTest extends AppTest {

    /** Home's search bar, as the user opens it. */
    private static SearchActivity search() {
        // Starts a fresh MainActivity on each call, so a second call opens a new SearchActivity
        // that reads the saved recents.
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.toolbarSearch).performClick();
        return next(main, SearchActivity.class);
    }

    /**
     * Skips the search screen and opens shop results directly; the location is whatever
     * SearchUtils holds at that moment.
     */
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
        tapItem(search, R.id.list_item, "Sakura Halal Ramen");
        assertEquals("Sakura Halal Ramen", box.getQuery().toString());
        box.setQuery(box.getQuery(), true);
        SearchResultsActivity found = next(search, SearchResultsActivity.class);
        // Results are numbered from 1, and the other shop stays out of the list.
        waitForText(found, "1. Sakura Halal Ramen");
        assertFalse(shows(found, "Asakusa Wagyu Halal"));

        SearchActivity again = search();
        box = again.findViewById(R.id.searchView);
        // The earlier search is now listed under RECENTS, and tapping it opens results again.
        assertEquals("RECENTS", textOf(again, R.id.recentText));
        tapItem(again, R.id.mListView, "Sakura Halal Ramen");
        started(again, SearchResultsActivity.class);
    }

    @Test
    public void resultTabsAlsoSearchMosquesAndUsers() {
        // The coordinate is saved as latitude,longitude text, together with the place name and
        // keyword, before the screen starts.
        SearchUtils.saveSearchLocationCoordinate("35.680411,139.766662");
        SearchUtils.saveSearchLocationName("Tokyo");
        SearchUtils.saveSearchKeyword("Sakura");
        SearchResultsActivity found = results("Sakura");
        waitForText(found, "1. Sakura Halal Ramen");
        TabLayout tabs = found.findViewById(R.id.mTabType);
        // Tab 1 searches mosques and reports none near Tokyo; tab 2 searches users, whose row
        // shows zero counts.
        tabs.getTabAt(1).select();
        waitForText(found, "No mosque found for keyword 'Sakura' near Tokyo.");
        tabs.getTabAt(2).select();
        waitForText(found, "0 reviews, 0 followers");
    }

    @Test
    public void emptyKeywordListsTheShopsNearTheChosenPlace() {
        SearchUtils.saveSearchLocationCoordinate("34.668,135.5023");
        SearchUtils.saveSearchLocationName("Namba");
        // An empty keyword lists the shops near the saved Namba coordinate only.
        SearchResultsActivity found = results("");
        waitForText(found, "Namba Curry Ya");
        assertFalse(shows(found, "Sakura Halal Ramen"));
    }

    @Test
    public void countryWideSearchListsNewShopsFirst() {
        // An empty coordinate with a selected country gives a country-wide search, headed by a
        // new-restaurants section.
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
        // Wraps the intent that the search screen fired in a controller, so the screen can be
        // rebuilt below.
        ActivityController<SearchLocationsActivity> screen = startController(SearchLocationsActivity.class, started(search, SearchLocationsActivity.class));
        tap(screen.get(), R.id.mStationLayout);
        dialog("Stations in Japan");
        // a rebuilt screen closes the open list, and the station button opens one that answers
        SearchLocationsActivity picker = screen.recreate().get();
        idle();
        assertNull(findDialog("Stations in Japan"));
        tap(picker, R.id.mStationLayout);
        Dialog stations = dialog("Stations in Japan");
        ((SearchView) stations.findViewById(R.id.search_view)).setQuery("shinju", false);
        click(stations, "Shinjuku");
        // Picking a station closes the picker and saves its name and coordinate; the kebab search
        // below then runs from that place.
        assertTrue(picker.isFinishing());
        assertEquals("Shinjuku", SearchUtils.getSearchLocationName());
        assertEquals("35.690921,139.700258", SearchUtils.getSearchLocationCoordinate());

        SearchView box = search.findViewById(R.id.searchView);
        box.setQuery("kebab", true);
        SearchResultsActivity found = next(search, SearchResultsActivity.class);
        waitForText(found, "Shibuya Kebab House");
    }

    @Test
    @Config(shadows = AppTest.ThreadedFilter.class)
    public void pickerTakesAPlaceOrTheWholeCountry() {
        SearchLocationsActivity picker = start(SearchLocationsActivity.class);
        ((AutoCompleteTextView) picker.findViewById(R.id.locationAutocompleteTextView)).setText("Namba");
        tapItem(picker, R.id.locationAutocompleteListView, "Namba");
        // The place's coordinate is saved asynchronously, and only its latitude prefix is checked.
        waitFor("the place's coordinate", () -> SearchUtils.getSearchLocationCoordinate().startsWith("34.6"));
        assertTrue(picker.isFinishing());

        picker = start(SearchLocationsActivity.class);
        // The country row covers the whole country; choosing it saves an empty coordinate and the
        // country's name.
        assertEquals("All in Japan", textOf(picker, R.id.mCountryText));
        picker.findViewById(R.id.mCountryLayout).performClick();
        assertEquals("", SearchUtils.getSearchLocationCoordinate());
        assertEquals("Japan", SearchUtils.getSearchLocationName());
    }

    @Test
    public void currentLocationIsNamedThroughTheGeocoder() {
        SearchActivity search = search();
        search.findViewById(R.id.locationSearchButton).performClick();
        // Without location permission, the button only shows the denial text.
        assertTrue(shows(search, "Location permission denied"));

        shadowOf(search.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(34.669);
        here.setLongitude(135.501);
        // The fix is fed straight into the screen; the button then saves it as Current location
        // with a lat,lng coordinate, and the wait lets the address lookup end, shown by the button
        // being enabled.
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
        // A submitted query with no shops shows a row that asks for a request for the area; once
        // the request is sent, that row is hidden.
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
        // Selecting a country with no posts leaves home with only the apology row, whose own
        // submit button sends the request and then hides.
        UserSettings.setSelectedCountryCode("TH");
        MainActivity main = start(MainActivity.class);
        waitForText(main, "Sorry, no information found at Thailand");
        // inRow finds the submit button inside the row that shows that text.
        View submit = inRow(main, "Sorry, no information found at Thailand", R.id.submitInterest);
        submit.performClick();
        waitFor("the request", () -> "Success Submit Interest".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, submit.getVisibility());
    }
}
