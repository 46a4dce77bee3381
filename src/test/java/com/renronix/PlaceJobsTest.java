package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renronix.screens.AddNewPlaceActivity;
import com.renronix.screens.MainActivity;
import com.renronix.screens.HotelDetailsActivity;
import com.renronix.screens.MarketDetailsActivity;
import com.renronix.screens.search.SearchLocationsActivity;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.screens.search.qrscanner.ScannerActivity;
import com.renronix.utils.RealmUtils;
import com.renronix.screens.SearchLocationActivity;
import com.renronix.screens.ShareReviewActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Adding places, and the mosque, hotel and market pages (jobs 20, 21, 43, 44). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlaceTestBase.ThreadedFilter.class)
public class PlaceJobsTest extends PlaceTestBase {

    /** Signs in, opens Me -> Add New Place and picks one kind in the dialog. */
    private AddNewPlaceActivity addPlace(int kind) {
        signIn();
        main = start(MainActivity.class);
        main.mTabLayout.getTabAt(4).select();
        click(main, "Add New Place");
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        return next(main, AddNewPlaceActivity.class);
    }

    /** Searches a place on the location screen the form opened, picks it and hands the form the result. */
    private void pickLocation(Activity form, String query) {
        SearchLocationActivity search = next(form, SearchLocationActivity.class);
        ((EditText) search.findViewById(R.id.locationEditText)).setText(query);
        ListView list = search.findViewById(R.id.locationListView);
        waitFor("suggestions", () -> list.getAdapter().getCount() > 0);
        layout(search);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the place", search::isFinishing);
        shadowOf(form).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addingARestaurantByHandShowsItsPage() throws Exception {
        AddNewPlaceActivity add = addPlace(R.id.add_selection_shop_layout);
        pickLocation(add, "Tokyo Tower");
        waitForText(add, "Japan");
        ((EditText) add.findViewById(R.id.restaurantNameTextView)).setText("Tower Halal Grill");
        add.findViewById(R.id.genreTextView).performClick();
        waitFor("the genres", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ListView genres = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        genres.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        String genre = ((android.widget.TextView) add.findViewById(R.id.genreTextView)).getText().toString();
        add.findViewById(R.id.mSubmitButton).performClick();
        waitFor("the place added", add::isFinishing);
        JSONObject shop = get("/shop/search?query=Tower+Halal+Grill&selected_country=JP").getJSONArray("shops").getJSONObject(0);
        assertEquals(genre, shop.getString("genres"));
        ShopDetailsActivity page = next(add, ShopDetailsActivity.class);
        waitForText(page, "Tower Halal Grill");
        assertEquals(ShareReviewActivity.class.getName(), started(add).getComponent().getClassName());
    }

    @Test
    public void mosquePageFromHomeTakesAPostAndSavesOffline() throws Exception {
        signIn();
        main = start(MainActivity.class);
        click(main, "Tokyo Camii");
        MosqueDetailsActivity mosque = next(main, MosqueDetailsActivity.class);
        waitForText(mosque, "Beautiful mosque, open for visitors outside prayer times.");
        ((EditText) mosque.findViewById(R.id.commentEditText)).setText("Jumuah khutbah is in English.");
        mosque.findViewById(R.id.postButton).performClick();
        waitForText(mosque, "2 Posts");
        JSONArray comments = get("/mosque/501/comments").getJSONArray("comments");
        assertEquals("Jumuah khutbah is in English.", comments.getJSONObject(comments.length() - 1).getString("comment_text"));
        inRow(mosque, "Jumuah khutbah is in English.", R.id.layout_like).performClick();
        waitForText(mosque, "1 Like");
        mosque.findViewById(R.id.bookmarkLayout).performClick();
        waitForText(mosque, "Saved offline");
        assertEquals("Mosque", RealmUtils.getPlaceFromId(501).getType());
        dump(mosque.getWindow().getDecorView(), "");
    }

    @Test
    public void storePageFromAScannedCodeListsItsPosts() throws Exception {
        signIn();
        main = start(MainActivity.class);
        main.findViewById(R.id.qrScanner).performClick();
        Intent scan = started(main);
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("type", "place").putExtra("public_id", "place/701"));
        waitFor("the store", () -> shadowOf(main).peekNextStartedActivity() != null);
        MarketDetailsActivity market = next(main, MarketDetailsActivity.class);
        waitForText(market, "Fresh halal chicken arrived today.");
        inRow(market, "Fresh halal chicken arrived today.", R.id.layout_like).performClick();
        waitForText(market, "1 Like");
        ((EditText) market.findViewById(R.id.commentEditText)).setText("Open until 9pm on Fridays.");
        market.findViewById(R.id.postButton).performClick();
        waitForText(market, "Open until 9pm on Fridays.");
        JSONArray posts = get("/market/701/posts?user_id=2").getJSONArray("posts");
        assertEquals(2, posts.length());
        assertTrue(posts.getJSONObject(1).getBoolean("liked"));
        dump(market.getWindow().getDecorView(), "");
    }

    @Test
    public void addingAnAccommodationShowsItsPage() throws Exception {
        AddNewPlaceActivity add = addPlace(R.id.add_selection_hotel_layout);
        click(add, "Add manually");
        pickLocation(add, "Senso-ji Temple");
        waitForText(add, "Japan");
        ((EditText) add.findViewById(R.id.hotelNameTextView)).setText("Senso-ji Halal Ryokan");
        add.findViewById(R.id.typeTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView types = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.mSubmitButton).performClick();
        waitFor("the place added", add::isFinishing);
        HotelDetailsActivity hotel = next(add, HotelDetailsActivity.class);
        waitForText(hotel, "No post yet");
        ((EditText) hotel.findViewById(R.id.commentEditText)).setText("Prayer mats in every room.");
        hotel.findViewById(R.id.postButton).performClick();
        waitForText(hotel, "Prayer mats in every room.");
        layout(hotel);
        dump(hotel.getWindow().getDecorView(), "");
    }

    @Test
    public void addingAStoreFromFoursquare() throws Exception {
        AddNewPlaceActivity add = addPlace(R.id.add_selection_market_layout);
        click(add, "Add from Foursquare");
        add.findViewById(R.id.locationSearchViewOverlay).performClick();
        SearchLocationsActivity where = next(add, SearchLocationsActivity.class);
        ((EditText) where.findViewById(R.id.locationAutocompleteTextView)).setText("Namba");
        ListView places = where.findViewById(R.id.locationAutocompleteListView);
        waitFor("places", () -> places.getAdapter() != null && places.getAdapter().getCount() > 0);
        layout(where);
        places.performItemClick(places.getChildAt(0), 0, 0);
        waitFor("the location", () -> !com.renronix.utils.SearchUtils.getSearchLocationCoordinate().isEmpty());
        ((androidx.appcompat.widget.SearchView) add.findViewById(R.id.keywordSearchView)).setQuery("Halal", true);
        click(add, "Namba Halal Shop");
        View submit = ShadowDialog.getLatestDialog().findViewById(R.id.button_submit);
        waitFor("the duplicate check", () -> submit.getVisibility() == View.VISIBLE);
        android.app.Dialog venue = ShadowDialog.getLatestDialog();
        submit.performClick();
        waitFor("the store added", () -> ShadowDialog.getLatestDialog() != venue
                && "Success!".equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        MarketDetailsActivity market = next(add, MarketDetailsActivity.class);
        waitForText(market, "2-4 Nipponbashi");
        JSONObject added = get("/place/getbysource?reference=fsq-namba-halal-mart");
        assertEquals("Namba Halal Shop", added.getString("name"));
        dump(market.getWindow().getDecorView(), "");
    }
}
