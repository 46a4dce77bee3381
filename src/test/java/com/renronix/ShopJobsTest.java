/*
 * Robolectric tests that drive the restaurant detail screen, and the screens it opens, as a user
 * would. Each test reaches the page through the inherited helpers, taps views or menu items, and
 * then checks two things: what the screen shows, and what the backend now answers through
 * get(...). The inherited `main` field holds the MainActivity that later steps return to. Tests
 * that never call signIn run as a guest. Native graphics are the default so that pictures decode,
 * and one test switches to legacy mode so that they don't.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import br.tiagohm.markdownview.MarkdownView;

import com.renronix.screens.HalalTipListActivity;
import com.renronix.screens.MainActivity;
import com.renronix.screens.ReportActivity;
import com.renronix.screens.ReviewListActivity;
import com.renronix.screens.SavedPlaceDetailActivity;
import com.renronix.screens.SavedPlacesActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.UserListActivity;
import com.renronix.screens.me.PlacesClusteringMapActivity;
import com.renronix.screens.shopdetails.HalalStoryActivity;
import com.renronix.screens.shopdetails.ReservationActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.screens.shopdetails.ShopMoreInfoActivity;
import com.renronix.utils.RealmUtils;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The restaurant page and what the user does from it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopJobsTest extends AppTest {

    @Test
    public void restaurantPageFromHomeShowsItsSections() {
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        // Each string is one section of Sakura's page, from its offer down to its coordinates, and
        // each is awaited in turn, so the first text that never appears is the one the test fails
        // on.
        for (String shown : new String[]{"Free gyoza with any ramen", "Ramen, Japanese", "Halal Certified",
                "Prayer space available", "Tokyo Halal Food Walk", "Chicken teriyaki bento",
                "Rich chicken paitan broth", "Read halal story", "35.6958° N, 139.7044° E"}) {
            waitForText(shop, shown);
        }
    }

    @Test
    public void bookmarkedShopIsSavedOfflineAndListedUnderBookmarks() throws Exception {
        ShopDetailsActivity shop = openShopFromHome("Asakusa Wagyu Halal");
        // One tap on the bookmark layout has to reach three places: the button label, the offline
        // Realm copy keyed by shop id 102, and the backend flag read back for user 2.
        shop.findViewById(R.id.bookmarkLayout).performClick();
        waitForText(shop, "Bookmarked");
        waitFor("the place saved offline", () -> RealmUtils.isExistInDatabase(102));
        assertTrue(get("/shop/102/show?user_id=2").getBoolean("bookmarked"));

        // Tab 4 is the one whose screen lists "Bookmarks"; the saved place must then open from the
        // offline list with its address and phone number.
        main.mTabLayout.getTabAt(4).select();
        click(main, "Bookmarks");
        SavedPlacesActivity saved = next(main, SavedPlacesActivity.class);
        click(saved, "Asakusa Wagyu Halal");
        SavedPlaceDetailActivity detail = next(saved, SavedPlaceDetailActivity.class);
        waitForText(detail, "2-3-1 Asakusa, Asakusa, Tokyo 111-0032, Japan");
        waitForText(detail, "+81 3-1234-1102");
        // The map of all saved places is Google's (not here); the menu hands it the saved places.
        shadowOf(saved).clickMenuItem(R.id.item_map);
        // Only the start of the clustering map activity is checked.
        started(saved, PlacesClusteringMapActivity.class);
    }

    @Test
    public void unbookmarkingDropsTheOfflineCopy() throws Exception {
        ShopDetailsActivity shop = openShopFromHome("Asakusa Wagyu Halal");
        shop.findViewById(R.id.bookmarkLayout).performClick();
        waitFor("the place saved offline", () -> RealmUtils.isExistInDatabase(102));
        // A second tap on the same layout toggles the bookmark off again.
        shop.findViewById(R.id.bookmarkLayout).performClick();
        assertEquals("Bookmark", text(shop, "Bookmark").getText().toString());
        // The Realm copy is removed after the tap, so the test polls for it rather than checking
        // straight away.
        waitFor("the offline copy dropped", () -> !RealmUtils.isExistInDatabase(102));
        assertFalse(get("/shop/102/show?user_id=2").getBoolean("bookmarked"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aSavedPlaceWhosePictureCouldNotBeFetchedStillOpens() {
        // Without native graphics no picture decodes, as when the cover can't be fetched.
        ShopDetailsActivity shop = openShopFromHome("Asakusa Wagyu Halal");
        // The bookmark flow must still store the place even though its cover never decoded.
        shop.findViewById(R.id.bookmarkLayout).performClick();
        waitFor("the place saved offline", () -> RealmUtils.isExistInDatabase(102));
        // With no decoded picture, the stored place carries no Base64 photo, and the detail screen
        // below must cope with that null.
        assertNull(RealmUtils.getPlaceFromId(102).getBase64Photo());
        main.mTabLayout.getTabAt(4).select();
        click(main, "Bookmarks");
        SavedPlacesActivity saved = next(main, SavedPlacesActivity.class);
        click(saved, "Asakusa Wagyu Halal");
        waitForText(next(saved, SavedPlaceDetailActivity.class), "+81 3-1234-1102");
    }

    @Test
    public void withNothingSavedTheMapIsNotOpened() {
        signIn();
        // The user is signed in but has no saved places, so the list shows its empty message.
        click(onTab(4), "Bookmarks");
        SavedPlacesActivity saved = next(main, SavedPlacesActivity.class);
        waitForText(saved, "You don't have any offline places right now.");
        shadowOf(saved).clickMenuItem(R.id.item_map);
        // With an empty list the map item only shows a toast, and no activity is started.
        assertEquals("No bookmarks to show", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(saved).getNextStartedActivity());
    }

    @Test
    public void guestIsAskedToLogInAndNothingIsSent() throws Exception {
        // The test never calls signIn, so MainActivity starts for a guest.
        main = start(MainActivity.class);
        click(main, "Sakura Halal Ramen");
        ShopDetailsActivity shop = next(main, ShopDetailsActivity.class);
        // Once the page has loaded, any intents it has already queued are drained, so the null
        // check further down sees only what the guest's taps start.
        waitForText(shop, "Submit halal tip");
        while (shadowOf(shop).getNextStartedActivity() != null) continue;
        shop.findViewById(R.id.bookmarkLayout).performClick();
        // A guest's bookmark tap shows the login prompt instead of toggling.
        waitForText(shop, "You need to login to proceed");
        shadowOf(shop).clickMenuItem(R.id.share);
        click(shop, "Submit halal tip");
        assertNull(shadowOf(shop).getNextStartedActivity());
        assertEquals("Bookmark", text(shop, "Bookmark").getText().toString());
        // The shop's bookmark count is still 1, so the guest's tap sent nothing to the backend.
        assertEquals(1, get("/shop/101/show").getJSONObject("social").getInt("bookmark_count"));
    }

    @Test
    public void photoViewerLikesAPhotoAndListsItsLikers() throws Exception {
        PhotoViewerActivity photo = openFirstPhoto();
        // The API's first non-menu photo is the one in the grid's first cell, so its id is the
        // photo the like goes to.
        int id = get("/shop/101/photos?exclude_types=menu").getJSONArray("photos").getJSONObject(0).getInt("id");
        photo.findViewById(R.id.layout_like).performClick();
        waitForText(photo, "1 Like");
        // The label changes at once, but the backend's liked flag for user 2 may arrive later, so
        // it is polled.
        waitFor("the like stored", () -> get("/shopphoto/" + id + "/show?user_id=2").getBoolean("liked"));
        // Tapping the like count opens the list of users who liked the photo.
        click(photo, "1 Like");
        UserListActivity likers = next(photo, UserListActivity.class);
        waitForText(likers, "Aisha Rahman");
    }

    @Test
    public void onlyThePosterMayDeleteAPhoto() throws Exception {
        PhotoViewerActivity grid = openGrid();
        // The third newest photo was posted by someone else: it can be edited, not deleted.
        PhotoViewerActivity other = openPhoto(grid, 2);
        // The edit layout opens a popup menu, and the delete item's visibility depends on who
        // posted the photo.
        other.findViewById(R.id.layout_edit).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_delete).isVisible());
        // The newest is the seeded user's own.
        PhotoViewerActivity own = openPhoto(grid, 0);
        own.findViewById(R.id.layout_edit).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_delete).isVisible());
        // Delete is picked from the popup and then confirmed in the dialog that follows.
        popup(R.id.item_delete);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // A successful delete closes the viewer.
        waitFor("the photo deleted", own::isFinishing);
        // The deleted photo's show reply now carries an "error" key.
        assertTrue(get("/shopphoto/1005/show").has("error"));
    }

    /** Sakura's page from Home, then its photo grid, once it shows its photos. */
    private PhotoViewerActivity openGrid() {
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        shop.findViewById(R.id.imageHeader).performClick();
        PhotoViewerActivity grid = next(shop, PhotoViewerActivity.class);
        // The first tab lists Sakura's four photos that are not menus.
        waitFor("the grid", () -> {
            // The grid is laid out again on every poll, because cells exist only after layout; the
            // check passes once a fourth cell, at index 3, holds its image view.
            layout(grid);
            ViewGroup cells = grid.findViewById(R.id.grid_view);
            return cells.getChildCount() > 3 && cells.getChildAt(3).findViewById(R.id.image_view) != null;
        });
        return grid;
    }

    /** Opens the photo at the position of the grid's first tab. */
    private static PhotoViewerActivity openPhoto(PhotoViewerActivity grid, int position) {
        ViewGroup cells = grid.findViewById(R.id.grid_view);
        // The position counts only the cells that layout has created, so it must be below the
        // number of cells already laid out.
        cells.getChildAt(position).performClick();
        PhotoViewerActivity photo = next(grid, PhotoViewerActivity.class);
        // The new viewer is laid out so that its like and edit views can be found and clicked.
        layout(photo);
        return photo;
    }

    private PhotoViewerActivity openFirstPhoto() {
        // Position 0 is the newest photo.
        return openPhoto(openGrid(), 0);
    }

    @Test
    public void reservingATableSendsThePendingBooking() throws Exception {
        ReservationActivity form = openReservation();
        type(form, R.id.emailInput, "aisha@example.com");
        type(form, R.id.phoneInput, "+60 12-345 6789");
        // The people picker is confirmed without a change, so its default of 1 becomes the pax
        // checked below.
        form.findViewById(R.id.paxInput).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        tap(form, R.id.dateInput);
        // The date dialog is the latest one shown, and its DatePicker is set directly.
        DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.date_picker);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow's year, month and day all come from the same Calendar, so the zero-based month
        // matches what DatePicker expects. A date in the future keeps the booking valid whatever
        // day the test runs.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        form.findViewById(R.id.timeInput).performClick();
        // The time picker is also confirmed unchanged, which gives the 11:00 asserted below.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        form.findViewById(R.id.reserveButton).performClick();
        // The confirmation dialog counts as shown once its restaurant text view exists.
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog().findViewById(R.id.text_restaurant) != null);
        // The new booking is expected at index 0 of user 2's reservation history.
        JSONObject booking = reservations().getJSONObject(0);
        assertEquals(101, booking.getInt("shop_id"));
        assertEquals(1, booking.getInt("pax"));
        assertEquals("11:00", booking.getString("time"));
        assertEquals("pending", booking.getString("status"));
    }

    @Test
    public void anIncompleteReservationIsNotSent() throws Exception {
        ReservationActivity form = openReservation();
        // The history length is taken first, so the final check proves that no failed submit added
        // a booking.
        int before = reservations().length();
        form.findViewById(R.id.reserveButton).performClick();
        // The checks run in a fixed order (email, then people, then date), and each submit reports
        // only the first field that is missing.
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        type(form, R.id.emailInput, "aisha@example.com");
        type(form, R.id.phoneInput, "+60 12-345 6789");
        form.findViewById(R.id.reserveButton).performClick();
        assertEquals("Number of people cannot be zero", ShadowToast.getTextOfLatestToast());
        // Once pax is 1, the only field still missing is the date.
        form.findViewById(R.id.paxInput).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        form.findViewById(R.id.reserveButton).performClick();
        assertEquals("Please specify reservation date", ShadowToast.getTextOfLatestToast());
        assertEquals(before, reservations().length());
    }

    /** Home's reservation list, Sakura's "Reserve", and the form once its settings are in. */
    private ReservationActivity openReservation() {
        signIn();
        main = start(MainActivity.class);
        main.findViewById(R.id.reservationLayout).performClick();
        // The home reservation list has the same simple name as the form, so it is written out in
        // full.
        com.renronix.screens.home.reservation.ReservationActivity list =
                next(main, com.renronix.screens.home.reservation.ReservationActivity.class);
        // Sakura's row in the list holds its own Reserve button.
        inRow(list, "Sakura Halal Ramen", R.id.reservation_button).performClick();
        ReservationActivity form = next(list, ReservationActivity.class);
        // The form is returned only after its centre progress bar is hidden, that is, once its
        // settings have loaded.
        waitFor("the settings", () -> form.findViewById(R.id.progressBarCenter).getVisibility() != android.view.View.VISIBLE);
        return form;
    }

    private JSONArray reservations() throws Exception {
        // The user's reservations are read from the history in the show reply for user 2.
        return get("/show?user_id=2").getJSONObject("history").getJSONArray("reservation_restaurant");
    }

    @Test
    public void bentoButtonOpensTheShopsBentoPage() {
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        click(shop, "Order Bento now");
        Intent web = started(shop);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // For shop 101, "Sakura Halal Ramen", the expected path is
        // "/restaurant/sakura-halal-ramen/s101" under the bento site.
        assertEquals(Constants.BENTO_WEB_URL + "/restaurant/sakura-halal-ramen/s101", web.getDataString());
    }

    @Test
    public void callingAShopDialsItsNumberOnceCallsAreAllowed() {
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        // The phone icon sits in the row that shows this number.
        inRow(shop, "+81 3-1234-1101", R.id.image_add_phone).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Without the CALL_PHONE permission, confirming the dialog starts nothing.
        assertNull(shadowOf(shop).getNextStartedActivity());

        // The permission is granted through the application shadow, and the same taps are then
        // repeated.
        shadowOf(shop.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        inRow(shop, "+81 3-1234-1101", R.id.image_add_phone).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        Intent call = started(shop);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into the tel: URI as displayed, spaces included.
        assertEquals("tel:+81 3-1234-1101", call.getDataString());
    }

    @Test
    public void halalTipsChosenOnTheListShowOnThePage() throws Exception {
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        click(shop, "Edit halal tip");
        HalalTipListActivity tips = next(shop, HalalTipListActivity.class);
        // Tapping a tip toggles it on the list before it is submitted.
        click(tips, "Muslim chef");
        tips.findViewById(R.id.button_submit).performClick();
        waitFor("the tips sent", tips::isFinishing);
        JSONArray chosen = get("/halaltip/list?shop_id=101&user_id=2").getJSONArray("array");
        assertTrue(chosen.getJSONObject(0).getBoolean("submitted"));
        // Index 5 is the tapped tip (the skip test reads the same index as unsubmitted), and index
        // 0 must be submitted as well.
        assertTrue(chosen.getJSONObject(5).getBoolean("submitted"));
        // The page the list returned to shows the chosen tip.
        waitForText(shop, "Muslim chef");
    }

    @Test
    public void afterAReviewTheHalalTipsCanBeSkipped() throws Exception {
        signIn();
        main = start(MainActivity.class);
        // As a posted review leaves it: the user's profile, with the shop's halal tips on top.
        UserDetailsActivity.openHalalTipListActivity(main, "2", true, false, true, "101", "Sakura Halal Ramen", "JP", "1", "review");
        // The profile opens first, and it then asks for the tip list.
        UserDetailsActivity profile = next(main, UserDetailsActivity.class);
        // Robolectric records the intent the profile starts instead of starting the activity, so
        // the test starts the list itself from that intent.
        HalalTipListActivity tips = start(HalalTipListActivity.class, waitForStarted(profile, HalalTipListActivity.class));
        waitForText(tips, "Muslim chef");
        // On this route the list's toolbar reads "Review Posted".
        assertEquals("Review Posted", ((androidx.appcompat.widget.Toolbar) tips.findViewById(R.id.toolbar)).getTitle());
        click(tips, "Muslim chef");
        ((androidx.appcompat.widget.Toolbar) tips.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_skip, 0);
        // Skip closes the list without sending the tip just tapped, so index 5 stays unsubmitted.
        assertTrue(tips.isFinishing());
        assertFalse(get("/halaltip/list?shop_id=101&user_id=2").getJSONArray("array").getJSONObject(5).getBoolean("submitted"));
    }

    @Test
    public void halalStoryShowsTheShopsStory() {
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        click(shop, "Read halal story");
        HalalStoryActivity story = next(shop, HalalStoryActivity.class);
        waitForText(story, "Our halal story");
        // The story is loaded into the MarkdownView later, so the test polls for the shadow's last
        // loaded data.
        waitFor("the story", () -> shadowOf((MarkdownView) story.findViewById(R.id.markdown_view)).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf((MarkdownView) story.findViewById(R.id.markdown_view)).getLastLoadDataWithBaseURL().data;
        // The markdown must arrive as HTML, with a heading and bold text rendered.
        assertTrue(html, html.contains("<h1>Halal since 2016</h1>") && html.contains("<strong>halal-certified</strong>"));
    }

    @Test
    public void moreInfoThenAReportThatEarnsPoints() throws Exception {
        // Points are read before anything happens, so the award is measured as a difference.
        int before = points();
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        click(shop, "More information");
        ShopMoreInfoActivity info = next(shop, ShopMoreInfoActivity.class);
        waitForText(info, "Muslim Owner");
        waitForText(info, "~JPY1250");

        // The shop page is still alive under the info screen, so the report is opened from it.
        click(shop, "Report an error");
        ReportActivity report = next(shop, ReportActivity.class);
        // Choosing a field opens an input dialog for that field.
        click(report, "Halal status");
        typeInDialog("The certificate expired last month.");
        waitForText(report, "The certificate expired last month.");
        shadowOf(report).clickMenuItem(R.id.submit);
        waitFor("the report sent", report::isFinishing);
        // A sent report earns 5 all-time points.
        assertEquals(before + 5, points());
    }

    @Test
    public void aReportNeedsSomethingToSay() {
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        click(shop, "Report an error");
        ReportActivity report = next(shop, ReportActivity.class);
        layout(report);
        // An empty report can't be submitted.
        assertFalse(submitEnabled(report));
        click(report, "Name");
        typeInDialog("   ");
        // Text made only of spaces doesn't count as something to say.
        assertFalse(submitEnabled(report));
        ((android.widget.CheckBox) inRow(report, "Restaurant was closed", R.id.checkbox)).setChecked(true);
        // Ticking the closed-restaurant box is enough on its own to enable submit.
        assertTrue(submitEnabled(report));
    }

    private static boolean submitEnabled(ReportActivity report) {
        // The screen is laid out first so that findViewById reaches the submit view in its current
        // state.
        layout(report);
        return report.findViewById(R.id.submit).isEnabled();
    }

    /** Types into the input dialog on top and submits it. */
    private static void typeInDialog(String text) {
        // The EditText sits two levels down inside the dialog's custom view, at the first child of
        // the first child.
        ViewGroup field = latestDialog().findViewById(android.R.id.custom);
        ((EditText) ((ViewGroup) field.getChildAt(0)).getChildAt(0)).setText(text);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The seeded user's all-time points in Japan. */
    private int points() throws Exception {
        // The reply nests points by country, and "JP" holds the count the report awards.
        return get("/user/2/show").getJSONObject("points").getJSONObject("JP").getInt("points_alltime");
    }

    @Test
    public void allReviewsOfAShopArePaged() throws Exception {
        // Eleven reviews are posted first, so the shop's reviews fill more than one page.
        for (int i = 0; i < 11; i++) api("POST", "/review/add", "user_id=2&shop_id=101&review_text=Visit+" + i);
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        click(shop, "View all reviews");
        ReviewListActivity list = next(shop, ReviewListActivity.class);
        ListView reviews = list.findViewById(R.id.mListView);
        // Page one is 10 reviews plus one extra adapter row.
        waitFor("the first page", () -> reviews.getAdapter().getCount() == 10 + 1);
        // Scrolled to the end of the list, the next page follows.
        reviews.setSelection(10);
        layout(list);
        // After the second page the list holds 13 reviews, again with one extra row.
        waitFor("the second page", () -> reviews.getAdapter().getCount() == 13 + 1);
    }

    @Test
    public void directionsOpenTheMapsAppAtTheShop() {
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        inRow(shop, "3-14-1 Shinjuku, Shinjuku, Tokyo 160-0022, Japan", R.id.image_get_direction).performClick();
        Intent maps = started(shop);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The Maps search URL carries the shop name percent-encoded, with each space as %20.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("https://www.google.com/maps/search/?api=1&query=Sakura%20Halal%20Ramen"));
    }

    @Test
    public void sharingAShopOffersItsLink() {
        ShopDetailsActivity shop = openShopFromHome("Sakura Halal Ramen");
        messagingApp();
        shadowOf(shop).clickMenuItem(R.id.share);
        Intent chooser = started(shop);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the shop's short link, BRANCH_URL followed by "/ss101".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Constants.BRANCH_URL + "/ss101"));
    }
}
