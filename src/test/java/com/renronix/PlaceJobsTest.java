/*
 * Robolectric tests that drive the add-place form for a restaurant, an accommodation, a store and
 * a mosque, and the mosque and market detail pages. Each flow starts by signing in, then reaches
 * its screen from Home or from the Me tab. Each screen is taken as the next activity its
 * predecessor started, not launched directly. What the app sent is read back from the backend's
 * JSON endpoints through get. The inherited main field is shared: addPlace reads it and openMosque
 * and openStore reassign it, so a flow that uses main must open Home first.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renronix.screens.AddNewPlaceActivity;
import com.renronix.screens.HotelDetailsActivity;
import com.renronix.screens.MainActivity;
import com.renronix.screens.MarketDetailsActivity;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.screens.SavedPlaceDetailActivity;
import com.renronix.screens.SavedPlacesActivity;
import com.renronix.screens.SearchLocationActivity;
import com.renronix.screens.ShareReviewActivity;
import com.renronix.screens.search.SearchLocationsActivity;
import com.renronix.screens.search.qrscanner.ScannerActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.RealmUtils;
import com.renronix.utils.SearchUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding places, and the mosque, hotel and market pages. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTest.ThreadedFilter.class)
public class PlaceJobsTest extends AppTest {

    /** Signs in, opens Me -> Add New Place and picks one kind in the dialog. */
    private AddNewPlaceActivity addPlace(int kind) {
        // Signing in comes first so the Me tab acts for an account. The kind's layout id serves
        // twice: dialogWith finds the chooser dialog holding that view, and the same id is the row
        // clicked inside it.
        signIn();
        click(onTab(4), "Add New Place");
        dialogWith(kind).findViewById(kind).performClick();
        // The form is whatever activity Home started after the pick, checked here to be
        // AddNewPlaceActivity.
        return next(main, AddNewPlaceActivity.class);
    }

    /** Searches a place on the location screen the form opened, picks it and hands the form the result. */
    private void pickLocation(Activity form, String query) {
        // The form opens the location screen by itself, so it is taken as the form's next started
        // activity rather than started here.
        SearchLocationActivity search = next(form, SearchLocationActivity.class);
        type(search, R.id.locationEditText, query);
        ListView list = search.findViewById(R.id.locationListView);
        // Suggestions arrive asynchronously, and clicking before the adapter holds any would leave
        // no row to pick.
        waitFor("suggestions", () -> list.getAdapter().getCount() > 0);
        // A ListView creates its child views only during layout, so without this pass
        // getChildAt(0) would be null and the click would carry no view.
        layout(search);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The search screen finishing shows it has set its result. Handing the result over before
        // that would pass on nothing.
        waitFor("the place", search::isFinishing);
        // The finished screen's result goes to the form, which then fills in the address fields
        // the callers wait for.
        returnResult(form, search);
    }

    @Test
    public void addingARestaurantByHandShowsItsPage() throws Exception {
        // The restaurant form needs a location, a name and a genre. The duplicate test shows that
        // the submit stops at a toast when the genre is left unset.
        AddNewPlaceActivity add = addPlace(R.id.add_selection_shop_layout);
        pickLocation(add, "Tokyo Tower");
        // Waiting for the country text makes sure the picked location has reached the form before
        // the other fields are filled.
        waitForText(add, "Japan");
        type(add, R.id.restaurantNameTextView, "Tower Halal Grill");
        add.findViewById(R.id.genreTextView).performClick();
        // Requiring the latest dialog to be a showing AppCompat AlertDialog keeps an older dialog
        // from being taken for the genre list.
        waitFor("the genres", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ListView genres = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 picks the first genre, whatever it is. Its shown name is read back below
        // instead of being written into the test, so the check holds if the genre list changes.
        genres.performItemClick(null, 0, 0);
        idle();
        String genre = textOf(add, R.id.genreTextView);
        add.findViewById(R.id.mSubmitButton).performClick();
        // The form finishing marks an accepted submit. The refused submit in the duplicate test
        // leaves it open.
        waitFor("the place added", add::isFinishing);
        // The new shop is looked up on the server by its name in Japan, and index 0 assumes that
        // exactly this shop matches.
        JSONObject shop = get("/shop/search?query=Tower+Halal+Grill&selected_country=JP").getJSONArray("shops").getJSONObject(0);
        assertEquals(genre, shop.getString("genres"));
        // After adding, the form starts the new shop's page and then the review-sharing screen,
        // and both are read in that order from the form's starts.
        ShopDetailsActivity page = next(add, ShopDetailsActivity.class);
        waitForText(page, "Tower Halal Grill");
        started(add, ShareReviewActivity.class);
    }

    @Test
    public void mosquePageFromHomeTakesAPostAndSavesOffline() throws Exception {
        MosqueDetailsActivity mosque = openMosque();
        type(mosque, R.id.commentEditText, "Jumuah khutbah is in English.");
        mosque.findViewById(R.id.postButton).performClick();
        // The page showed one seeded post, so the new one makes the count two. Index 0 of the
        // server's comments holding the new text shows they are listed newest first.
        waitForText(mosque, "2 Posts");
        assertEquals("Jumuah khutbah is in English.", get("/mosque/501/comments").getJSONArray("comments").getJSONObject(0).getString("comment_text"));
        // inRow finds the like control inside the row whose text is the new post, so the like
        // lands on that post and not on the seeded one.
        inRow(mosque, "Jumuah khutbah is in English.", R.id.layout_like).performClick();
        waitForText(mosque, "1 Like");
        // Bookmarking stores a Realm copy of type Mosque under the page's id, and a second tap
        // deletes it again, so the same control toggles between the two states.
        mosque.findViewById(R.id.bookmarkLayout).performClick();
        waitForText(mosque, "Saved offline");
        assertEquals("Mosque", RealmUtils.getPlaceFromId(501).getType());
        mosque.findViewById(R.id.bookmarkLayout).performClick();
        waitForText(mosque, "Save offline");
        assertFalse(RealmUtils.isExistInDatabase(501));
        // a post the server refuses stays in the box, to be sent again
        removeRow("mosques", 501);
        // With the mosque's row gone from the server the post is refused. The test polls the
        // latest toast until the refusal text appears.
        type(mosque, R.id.commentEditText, "Parking is free on Fridays.");
        mosque.findViewById(R.id.postButton).performClick();
        waitFor("the refusal", () -> "Error submitting post, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Parking is free on Fridays.", textOf(mosque, R.id.commentEditText));
    }

    /**
     * LEGACY graphics mode here overrides the class-wide NATIVE mode for this test alone.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void mosqueWhoseCoverCouldNotBeFetchedIsSavedOfflineWithoutIt() {
        // Without native graphics no picture decodes, as when the cover can't be fetched.
        MosqueDetailsActivity mosque = openMosque();
        mosque.findViewById(R.id.bookmarkLayout).performClick();
        waitForText(mosque, "Saved offline");
        // With no decoded cover the bookmark still succeeds, and the stored copy keeps a null
        // photo.
        assertNull(RealmUtils.getPlaceFromId(501).getBase64Photo());
        main.mTabLayout.getTabAt(4).select();
        // Reaching the saved detail through Bookmarks and finding the address there shows the
        // offline copy is readable without its photo.
        click(main, "Bookmarks");
        SavedPlacesActivity saved = next(main, SavedPlacesActivity.class);
        click(saved, "Mosques");
        click(saved, "Tokyo Camii");
        waitForText(next(saved, SavedPlaceDetailActivity.class), "1-19 Oyama-cho");
    }

    @Test
    public void ownMosquePostCanBeEditedAndDeletedButNotLeftEmpty() throws Exception {
        MosqueDetailsActivity mosque = openMosque();
        // The toast is read right after the click with no wait, so the empty-post check happens
        // before any asynchronous work.
        mosque.findViewById(R.id.postButton).performClick();
        assertEquals("Post should not be empty", ShadowToast.getTextOfLatestToast());
        // The row's edit icon opens a popup menu, and popup picks its edit or delete item by id.
        inRow(mosque, "Beautiful mosque", R.id.image_edit).performClick();
        popup(R.id.item_edit);
        type(mosque, R.id.commentEditText, "Open to visitors every day.");
        mosque.findViewById(R.id.saveButton).performClick();
        // The box emptying is the sign the edit was saved. The server's first comment then holds
        // the new text, so the edit replaced the post instead of adding one.
        waitFor("the edit saved", () -> ((EditText) mosque.findViewById(R.id.commentEditText)).length() == 0);
        assertEquals("Open to visitors every day.", get("/mosque/501/comments").getJSONArray("comments").getJSONObject(0).getString("comment_text"));
        inRow(mosque, "Open to visitors every day.", R.id.image_edit).performClick();
        popup(R.id.item_delete);
        // Deleting asks for confirmation, and the positive button commits it. The empty-state text
        // and a zero-length server list both confirm the removal.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitForText(mosque, "No post yet");
        assertEquals(0, get("/mosque/501/comments").getJSONArray("comments").length());
    }

    private MosqueDetailsActivity openMosque() {
        signIn();
        // Home is started afresh and stored in the shared main field, so later helpers that act on
        // main use this Home.
        main = start(MainActivity.class);
        click(main, "Tokyo Camii");
        MosqueDetailsActivity mosque = next(main, MosqueDetailsActivity.class);
        // Waiting for the seeded post's text makes sure the comments have loaded before callers
        // count, like or edit them.
        waitForText(mosque, "Beautiful mosque, open for visitors outside prayer times.");
        return mosque;
    }

    @Test
    public void storePageFromAScannedCodeTakesLikesAndPosts() throws Exception {
        MarketDetailsActivity market = openStore();
        inRow(market, "Fresh halal chicken arrived today.", R.id.layout_like).performClick();
        waitForText(market, "1 Like");
        type(market, R.id.commentEditText, "Open until 9pm on Fridays.");
        market.findViewById(R.id.postButton).performClick();
        waitForText(market, "Open until 9pm on Fridays.");
        // Both posts are read with a user_id so the server reports per-user liked flags. Newest
        // first puts the new post at index 0 and the seeded post, liked above, at index 1.
        JSONArray posts = get("/market/701/posts?user_id=2").getJSONArray("posts");
        assertEquals(2, posts.length());
        assertEquals("Open until 9pm on Fridays.", posts.getJSONObject(0).getString("text"));
        assertTrue(posts.getJSONObject(1).getBoolean("liked"));
        // a post the server refuses stays in the box, to be sent again
        removeRow("markets", 701);
        type(market, R.id.commentEditText, "Closed on Sundays.");
        market.findViewById(R.id.postButton).performClick();
        waitFor("the refusal", () -> "Error submitting post, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The text still sitting in the box after the refusal shows the field is cleared only when
        // a post is accepted.
        assertEquals("Closed on Sundays.", textOf(market, R.id.commentEditText));
    }

    @Test
    public void ownStorePostCanBeEditedAndRemoved() throws Exception {
        MarketDetailsActivity market = openStore();
        inRow(market, "Fresh halal chicken arrived today.", R.id.image_edit).performClick();
        popup(R.id.item_edit);
        type(market, R.id.commentEditText, "Fresh halal lamb arrived today.");
        market.findViewById(R.id.saveButton).performClick();
        waitFor("the edit saved", () -> ((EditText) market.findViewById(R.id.commentEditText)).length() == 0);
        // Index 0 holding the edited text shows the edit replaced the seeded post, and the later
        // zero length shows the delete left none.
        assertEquals("Fresh halal lamb arrived today.", get("/market/701/posts").getJSONArray("posts").getJSONObject(0).getString("text"));
        inRow(market, "Fresh halal lamb arrived today.", R.id.image_edit).performClick();
        popup(R.id.item_delete);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitForText(market, "No post yet");
        assertEquals(0, get("/market/701/posts").getJSONArray("posts").length());
    }

    /** Home's QR scanner (the camera is not here: the scan's result is handed back) with a store's code. */
    private MarketDetailsActivity openStore() {
        signIn();
        main = start(MainActivity.class);
        // The scanner is reached from Home's button. Its start is taken, and a result is handed
        // back in its place without running it.
        main.findViewById(R.id.qrScanner).performClick();
        Intent scan = started(main, ScannerActivity.class);
        // The extras mimic a scanned place code, with type place and a public_id ending in the
        // number that the market's endpoints use below.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("type", "place").putExtra("public_id", "place/701"));
        MarketDetailsActivity market = next(main, MarketDetailsActivity.class);
        waitForText(market, "Fresh halal chicken arrived today.");
        return market;
    }

    @Test
    public void addingAnAccommodationShowsItsPageForPosts() throws Exception {
        AddNewPlaceActivity add = addPlace(R.id.add_selection_hotel_layout);
        // An accommodation offers a choice of how to add it, and Add manually leads to the
        // location picker that pickLocation expects.
        click(add, "Add manually");
        pickLocation(add, "Senso-ji Temple");
        waitForText(add, "Japan");
        type(add, R.id.hotelNameTextView, "Senso-ji Halal Ryokan");
        settle(); // the types have come, so the tap opens their list at once
        tap(add, R.id.typeTextView);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        add.findViewById(R.id.mSubmitButton).performClick();
        waitFor("the place added", add::isFinishing);
        // The next start after the form is the hotel page, which opens empty and then takes a
        // post.
        HotelDetailsActivity hotel = next(add, HotelDetailsActivity.class);
        waitForText(hotel, "No post yet");
        type(hotel, R.id.commentEditText, "Prayer mats in every room.");
        hotel.findViewById(R.id.postButton).performClick();
        waitForText(hotel, "Prayer mats in every room.");
        // The page does not expose the new hotel's id, so hotelNamed finds the hotel by its name
        // and its id then builds the posts path.
        JSONObject added = hotelNamed("Senso-ji Halal Ryokan");
        assertEquals("Ryokan", added.getJSONArray("categories").getJSONObject(0).getString("short_name"));
        assertEquals("Prayer mats in every room.", get("/hotel/" + added.getInt("id") + "/posts").getJSONArray("posts").getJSONObject(0).getString("text"));
    }

    @Test
    public void addingAStoreFromFoursquare() throws Exception {
        AddNewPlaceActivity add = addPlace(R.id.add_selection_market_layout);
        click(add, "Add from Foursquare");
        // An overlay view covers the location bar, and its click opens the location search screen.
        add.findViewById(R.id.locationSearchViewOverlay).performClick();
        SearchLocationsActivity where = next(add, SearchLocationsActivity.class);
        type(where, R.id.locationAutocompleteTextView, "Namba");
        ListView places = where.findViewById(R.id.locationAutocompleteListView);
        // The adapter may still be null before the first query returns, so the null check comes
        // before the count.
        waitFor("places", () -> places.getAdapter() != null && places.getAdapter().getCount() > 0);
        layout(where);
        places.performItemClick(places.getChildAt(0), 0, 0);
        // A pick stores a coordinate in SearchUtils, so an empty coordinate means the pick has not
        // landed yet.
        waitFor("the location", () -> !SearchUtils.getSearchLocationCoordinate().isEmpty());
        ((androidx.appcompat.widget.SearchView) add.findViewById(R.id.keywordSearchView)).setQuery("Halal", true);
        click(add, "Namba Halal Shop");
        android.app.Dialog venue = dialogWith(R.id.button_submit);
        View submit = venue.findViewById(R.id.button_submit);
        // The submit button stays hidden until the app has compared the venue with places already
        // listed, so pressing it earlier would do nothing.
        waitFor("the duplicate check", () -> submit.getVisibility() == View.VISIBLE);
        submit.performClick();
        // Success shows as a new dialog titled Success!. Requiring it to differ from the venue
        // dialog keeps the old one from matching.
        waitFor("the store added", () -> ShadowDialog.getLatestDialog() != venue
                && "Success!".equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // The form is finishing only after the success dialog has been acknowledged.
        assertTrue(add.isFinishing());
        MarketDetailsActivity market = next(add, MarketDetailsActivity.class);
        waitForText(market, "2-4 Nipponbashi");
        // The added place is fetched by the venue's source reference, which the server keeps,
        // rather than by name.
        JSONObject added = get("/place/getbysource?reference=fsq-namba-halal-mart");
        assertEquals("Namba Halal Shop", added.getString("name"));
    }

    @Test
    public void aRestaurantAlreadyListedIsFlaggedThenRefused() throws Exception {
        AddNewPlaceActivity add = addPlace(R.id.add_selection_shop_layout);
        pickLocation(add, "Sakura Halal Ramen");
        // Listed restaurants within 100 m are shown first.
        android.app.Dialog near = dialogWith(R.id.button_add_anyway);
        ListView nearby = near.findViewById(R.id.list_view);
        // Exactly one already-listed restaurant is near the picked spot.
        assertEquals(1, nearby.getAdapter().getCount());
        // Add anyway dismisses the warning, and the form then receives the location as in the
        // other add flows.
        near.findViewById(R.id.button_add_anyway).performClick();
        waitForText(add, "Japan");
        add.findViewById(R.id.mSubmitButton).performClick();
        // Submitting without a genre is stopped at once by a toast, before any request is made.
        assertEquals("Please select genre", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.genreTextView).performClick();
        waitFor("the genres", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        add.findViewById(R.id.mSubmitButton).performClick();
        // The refusal arrives asynchronously. Matching the Error! prefix tells it apart from
        // earlier toasts such as the genre prompt.
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error!"));
        assertEquals("Error! Sakura Halal Ramen is already registered", ShadowToast.getTextOfLatestToast());
        // The form stays open and the server still lists a single matching shop, so the refused
        // submit added nothing.
        assertFalse(add.isFinishing());
        assertEquals(1, get("/shop/search?query=Sakura&selected_country=JP").getJSONArray("shops").length());
    }

    @Test
    public void aMosqueNeedsItsTypeThenOpensItsPage() throws Exception {
        AddNewPlaceActivity add = addPlace(R.id.add_selection_mosque_layout);
        click(add, "Add manually");
        pickLocation(add, "Fushimi Inari Shrine");
        waitForText(add, "Japan");
        type(add, R.id.mosqueNameTextView, "Fushimi Musalla");
        add.findViewById(R.id.mSubmitButton).performClick();
        // A mosque is not submitted without a type, just as a restaurant is not submitted without
        // a genre.
        assertEquals("Please select type", ShadowToast.getTextOfLatestToast());
        tap(add, R.id.mGenreTextView);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        add.findViewById(R.id.mSubmitButton).performClick();
        waitFor("the mosque added", add::isFinishing);
        MosqueDetailsActivity mosque = next(add, MosqueDetailsActivity.class);
        waitForText(mosque, "No post yet");
        assertEquals("musalla", get("/mosque/search?query=Fushimi+Musalla&selected_country=JP").getJSONArray("mosques").getJSONObject(0).getString("type"));
    }

    @Test
    public void leavingTheLocationPickerWithoutAPlaceClosesTheForm() {
        AddNewPlaceActivity add = addPlace(R.id.add_selection_shop_layout);
        SearchLocationActivity search = next(add, SearchLocationActivity.class);
        // Pressing the up button leaves the search screen without choosing a place.
        shadowOf(search).clickMenuItem(android.R.id.home);
        // The form gets RESULT_CANCELED with no data, and having no place it finishes itself.
        shadowOf(add).receiveResult(search.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(add.isFinishing());
    }

    private JSONObject hotelNamed(String name) throws Exception {
        // Hotels are fetched one id at a time from 601 up to 699, and the first whose name matches
        // is returned. optString yields an empty string for a record without a name, so such
        // records are skipped, and an AssertionError follows when no id matches.
        for (int id = 601; id < 700; id++) {
            JSONObject h = get("/hotel/" + id + "/show");
            if (name.equals(h.optString("name"))) return h;
        }
        throw new AssertionError("no hotel " + name);
    }
}
