/*
 * Robolectric tests of the Home screen: the dashboard sections for the chosen area, the guest like
 * prompt, and paging under "see all". They also cover like, follow, edit and delete on feed cards,
 * the photo edit dialog, the tour state filter, dispatch of QR scan results, and the nearby map.
 * home starts the main screen and waits until the feed is rendered, so every later lookup sees the
 * dashboard. Server effects are checked by polling the backend through get and user until they
 * match, since the screens send their requests asynchronously. googleMap builds a GoogleMap over
 * reflective proxies, so NearbyActivity.onMapReady can be called with a fixed camera and visible
 * region.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import com.renronix.screens.MainActivity;
import com.renronix.screens.MarketDetailsActivity;
import com.renronix.screens.ReviewDetailsActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.home.CarouselListActivity;
import com.renronix.screens.home.NearbyActivity;
import com.renronix.screens.search.qrscanner.ScannerActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.UserSettings;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Home: the dashboard sections, "see all", feed card actions, the tour filter, the QR scan result and the nearby map. */
public class HomeJobsTest extends AppTest {

    private static MainActivity home() {
        MainActivity main = start(MainActivity.class);
        // The "Feed" text is the sign that the dashboard has been laid out.
        waitForText(main, "Feed");
        return main;
    }

    /** Taps the QR button and returns the scanner's intent, which asked for result 1001. */
    private static Intent scan(MainActivity main) {
        main.findViewById(R.id.qrScanner).performClick();
        // Reads the record the tap left behind, which carries both the intent and the request
        // code.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, scan.requestCode);
        started(main, ScannerActivity.class);
        // The QR test answers this same intent several times through receiveResult, and each
        // answer arrives under request code 1001.
        return scan.intent;
    }

    @Test
    public void homeShowsEachSectionForTheChosenArea() {
        signIn();
        // Set before the main screen starts, so its first load already asks for Osaka.
        UserSettings.setSelectedState("Osaka");
        MainActivity main = home();
        waitForText(main, "Curry is halal-friendly");
        assertEquals("Osaka", textOf(main, R.id.countryText));
        for (String shown : new String[]{"Osaka Street Food Night", "Restaurants in Osaka", "Namba Curry Ya",
                "New restaurants", "Top users", "Osaka Masjid"}) {
            assertTrue(shown, shows(main, shown));
        }
        // Items from other areas, and sections missing from Osaka's data, must not appear.
        for (String other : new String[]{"Tokyo Halal Food Walk", "Asakusa Wagyu Halal", "Tokyo Camii", "Coupons", "Best halal ramen"}) {
            assertFalse(other, shows(main, other));
        }
    }

    @Test
    public void guestHomeListsTheCountryAndAsksToLogInToLike() {
        MainActivity main = home();
        waitForText(main, "Best halal ramen in Shinjuku");
        assertTrue(shows(main, "Restaurants in Japan"));
        assertTrue(shows(main, "Tokyo Camii"));
        // Taps the like control inside the card that shows this text.
        tap(main, "Best halal ramen in Shinjuku", R.id.layout_like);
        assertTrue(shows(main, "You need to login to proceed"));
        // No sign-in, so the count on the card stays at 0 while the prompt shows.
        assertEquals("0", ((TextView) inRow(main, "Best halal ramen in Shinjuku", R.id.text_like)).getText().toString());
    }

    @Test
    public void seeAllPagesThroughEveryShopOfTheCountry() throws Exception {
        for (int i = 0; i < 7; i++) {
            // The "+" decodes to a space, so the shops appear as "Halal Bento 0" to "Halal Bento
            // 6". The i-th one sits at latitude "35.69" followed by i, e.g. 35.693 for i = 3.
            api("POST", "/shop/add?source=user", "user_id=2&name=Halal+Bento+" + i + "&coordinate=35.69" + i + ",139.70");
        }
        signIn();
        MainActivity main = home();
        // Waits until the show-all button of the row under the "Restaurants in Japan" header is
        // visible.
        waitFor("13 shops", () -> rowAfter(main, "Restaurants in Japan").findViewById(R.id.button_show_all).isShown());
        rowAfter(main, "Restaurants in Japan").findViewById(R.id.button_show_all).performClick();
        CarouselListActivity list = next(main, CarouselListActivity.class);
        // The list's title is the singular "Restaurant in Japan", unlike the section header.
        assertEquals("Restaurant in Japan", list.getTitle().toString());
        ListView rows = list.findViewById(R.id.mListView);
        waitFor("both pages", () -> {
            // Laying out on each poll makes the ListView take in rows that arrived with the next
            // page.
            layout(list);
            // ListView counts footer views in its adapter's count, so they are subtracted. The
            // wait ends only at exactly 13 shops, i.e. when both pages are in.
            return rows.getAdapter().getCount() - rows.getFooterViewsCount() == 13;
        });
        assertTrue(shows(list, "Halal Bento 0"));
        assertTrue(shows(list, "Sapporo Soup Curry Halal"));
    }

    @Test
    public void seeAllSaysWhenTheAreaHasNoMosques() {
        UserSettings.setSelectedState("Hokkaido");
        // Started directly with the "Mosques" title extra and no sign-in. The empty message names
        // the selected state.
        Intent intent = new Intent(app, CarouselListActivity.class).putExtra("title", "Mosques");
        CarouselListActivity list = start(CarouselListActivity.class, intent);
        waitForText(list, "No mosques available in Hokkaido");
    }

    @Test
    public void likingAReviewOnTheFeedCountsOnTheServer() throws Exception {
        signIn();
        MainActivity main = home();
        tap(main, "Best halal ramen in Shinjuku", R.id.layout_like);
        // The card shows 1 at once, before the server confirms.
        assertEquals("1", ((TextView) inRow(main, "Best halal ramen in Shinjuku", R.id.text_like)).getText().toString());
        // Polls the review on the backend until the like is counted there.
        waitFor("the like", () -> get("/review/2/show").getInt("like_count") == 1);
    }

    @Test
    public void photoLikeAndFollowGoBothWays() throws Exception {
        signIn();
        MainActivity main = home();
        tap(main, "A5 wagyu set", R.id.layout_like);
        waitFor("the like", () -> get("/shopphoto/1006/show").getInt("like_count") == 1);
        // A second tap on the same control takes the like back, bringing the count to 0.
        tap(main, "A5 wagyu set", R.id.layout_like);
        waitFor("the unlike", () -> get("/shopphoto/1006/show").getInt("like_count") == 0);

        tap(main, "Doner kebab", R.id.image_follow);
        waitFor("the follow", () -> user(3).getInt("follower_count") == 1);
        // Unfollowing first asks for confirmation, and the count stays at 1 until the positive
        // button is pressed.
        tap(main, "Doner kebab", R.id.image_follow);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, user(3).getInt("follower_count"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the unfollow", () -> user(3).getInt("follower_count") == 0);
    }

    @Test
    public void ownReviewEditNeedsTwentyCharactersThenSaves() throws Exception {
        signIn();
        MainActivity main = home();
        tap(main, "Rich chicken paitan broth", R.id.layout_edit);
        // The edit control opens a popup menu, and this picks its edit item.
        popup(R.id.item_edit);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) shadowOf(edit).getView();
        // Padded to 13 characters, or 9 once trimmed, so it fails the 20-character rule either
        // way.
        text.setText("  Too short  ");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Review must be more than 20 characters.", ShadowToast.getTextOfLatestToast());
        // A rejected text leaves the dialog open for another try.
        assertTrue(edit.isShowing());

        // 46 characters, which passes the rule, so positive closes the dialog and saves.
        text.setText("Creamy broth, and they showed the certificate.");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(edit.isShowing());
        waitForText(main, "Creamy broth, and they showed the certificate.");
        assertEquals("Creamy broth, and they showed the certificate.", get("/review/1/show").getString("review_text"));
    }

    @Test
    public void ownReviewAndPhotoCanBeRemovedButNotOthers() throws Exception {
        signIn();
        MainActivity main = home();
        tap(main, "Rich chicken paitan broth", R.id.layout_edit);
        popup(R.id.item_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the review gone", () -> !shows(main, "Rich chicken paitan broth"));
        // Once the review is removed, the backend's reply for it carries an "error" key.
        assertTrue(get("/review/1/show").has("error"));

        tap(main, "Soup curry", R.id.layout_edit);
        popup(R.id.item_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the photo gone", () -> !shows(main, "Soup curry"));
        assertTrue(get("/shopphoto/1010/show").has("error"));

        tap(main, "A5 wagyu set", R.id.layout_edit);
        // On the card tested here, the popup hides its delete item.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_delete).isVisible());
    }

    @Test
    public void editPhotoDialogSavesCaptionAndRotation() throws Exception {
        signIn();
        MainActivity main = home();
        tap(main, "Soup curry", R.id.layout_edit);
        popup(R.id.item_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_caption)).setText("Soup curry, extra spicy");
        dialog.findViewById(R.id.button_rotate).performClick();
        dialog.findViewById(R.id.button_rotate).performClick();
        // Three rotate taps give the 270 checked on the server below.
        dialog.findViewById(R.id.button_rotate).performClick();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A ProgressDialog is shown while the edit is being saved.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        waitForText(main, "Soup curry, extra spicy");
        assertEquals("Soup curry, extra spicy", get("/shopphoto/1010/show").getString("caption"));
        // Rotation is polled separately, since it may reach the server after the caption.
        waitFor("the rotation", () -> get("/shopphoto/1010/show").getInt("rotation") == 270);

        // a second edit of the caption alone leaves the stored rotation as it is
        tap(main, "Soup curry, extra spicy", R.id.layout_edit);
        popup(R.id.item_edit);
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.edit_text_caption)).setText("Soup curry");
        ((AlertDialog) again).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the caption", () -> get("/shopphoto/1010/show").getString("caption").equals("Soup curry"));
        // Lets any further request from the second save finish before rotation is read again.
        settle();
        assertEquals(270, get("/shopphoto/1010/show").getInt("rotation"));
    }

    @Test
    public void feedCardsOpenTheShopUserReviewAndPhoto() {
        signIn();
        MainActivity main = home();
        // Each region of the same card starts a different screen.
        tap(main, "Best halal ramen in Shinjuku", R.id.section_shop);
        started(main, ShopDetailsActivity.class);
        tap(main, "Best halal ramen in Shinjuku", R.id.section_user);
        started(main, UserDetailsActivity.class);
        tap(main, "Best halal ramen in Shinjuku", R.id.background_view);
        started(main, ReviewDetailsActivity.class);
        tap(main, "A5 wagyu set", R.id.background_view);
        started(main, PhotoViewerActivity.class);
    }

    @Test
    public void tourFilterKeepsThePickedStates() {
        signIn();
        MainActivity main = home();
        waitForText(main, "Tokyo Halal Food Walk");
        click(main, "All in Japan");
        // The filter sheet is found by its apply button.
        Dialog sheet = findDialog(R.id.btn_apply);
        waitForText(sheet, "Osaka");
        // Tapping the all section and then Osaka leaves Osaka as the only picked state, as the
        // later checks show.
        sheet.findViewById(R.id.all_section).performClick();
        click(sheet, "Osaka");
        sheet.findViewById(R.id.btn_apply).performClick();
        waitFor("Osaka's tours alone", () -> !shows(main, "Tokyo Halal Food Walk"));
        assertTrue(shows(main, "Osaka Street Food Night"));
        // The filter label turns into the picked state followed by "▼".
        assertTrue(shows(main, "Osaka ▼"));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void tourFilterStillOpensAfterLoggingInFromHome() {
        MainActivity main = home();
        // Signs in after Home is already showing, then checks that the filter sheet still opens.
        signIn();
        waitForText(main, "Tokyo Halal Food Walk");
        click(main, "All in Japan");
        assertNotNull(findDialog(R.id.btn_apply));
    }

    @Test
    public void qrScanOpensTheRestaurantThePlaceOrTheLinkAndACancelNothing() {
        signIn();
        MainActivity main = home();
        Intent scan = scan(main);
        // Each result is routed by its extras. A "type" of restaurant opens the shop with that
        // public_id.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("type", "restaurant").putExtra("public_id", "restaurant/104"));
        started(main, ShopDetailsActivity.class);
        // A cancelled scan with no data starts nothing.
        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("type", "place").putExtra("public_id", "place/702"));
        started(main, MarketDetailsActivity.class);
        // A result carrying only url_data opens that URL with ACTION_VIEW.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("url_data", "https://example.com/menu"));
        Intent web = started(main);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/menu", web.getDataString());
    }

    /**
     * The map Google's library would hand the screen, over a stand-in of its internal delegate:
     * the camera on the given point, the view reaching 0.05 degrees to the north-east, markers
     * and settings accepted and dropped.
     */
    private static GoogleMap googleMap(double lat, double lng) throws Exception {
        ClassLoader loader = GoogleMap.class.getClassLoader();
        // A one-element array lets the lambda refer to itself, so interfaces it returns are
        // proxied by the same handler.
        InvocationHandler[] handler = new InvocationHandler[1];
        handler[0] = (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            // Object's own methods are answered here: identity equality, the identity hash, and a
            // fixed string for toString.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "map stand-in";
            }
            // The camera sits on the given point at zoom 14, with no tilt and no bearing.
            if (type == CameraPosition.class) return new CameraPosition(new LatLng(lat, lng), 14, 0, 0);
            if (type == VisibleRegion.class) {
                // A box 0.1 degrees on each side. For 35.680411, 139.766662 it runs from
                // 35.630411, 139.716662 to 35.730411, 139.816662.
                LatLng sw = new LatLng(lat - 0.05, lng - 0.05), ne = new LatLng(lat + 0.05, lng + 0.05);
                return new VisibleRegion(sw, ne, sw, ne, new LatLngBounds(sw, ne));
            }
            // Any interface return gets a new proxy over the same handler, so chained calls keep
            // working.
            if (type.isInterface()) return Proxy.newProxyInstance(loader, new Class<?>[]{type}, handler[0]);
            if (type == boolean.class) return false;
            if (type == float.class) return 0f;
            if (type == int.class) return 0;
            // Other primitives, objects and void calls get null, and so do nothing.
            return null;
        };
        // For each of the two factories, every static one-argument method named zza that takes an
        // interface is invoked with a proxy over this handler.
        for (Class<?> factory : new Class<?>[]{BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
            for (java.lang.reflect.Method init : factory.getDeclaredMethods()) {
                if (init.getName().equals("zza") && init.getParameterCount() == 1 && init.getParameterTypes()[0].isInterface()) {
                    init.invoke(null, Proxy.newProxyInstance(loader, new Class<?>[]{init.getParameterTypes()[0]}, handler[0]));
                }
            }
        }
        // The map itself wraps a proxied IGoogleMapDelegate built on the same handler.
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(loader, new Class<?>[]{IGoogleMapDelegate.class}, handler[0]));
    }

    @Test
    public void nearbyListsTheShopsAndMosquesAroundTheMap() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.nearbyLayout).performClick();
        NearbyActivity nearby = next(main, NearbyActivity.class);
        // Calls the map callback directly with a camera on the given point, then taps the mode
        // button before looking for names.
        nearby.onMapReady(googleMap(35.680411, 139.766662));
        nearby.findViewById(R.id.changeModeFab).performClick();
        waitForText(nearby, "Asakusa Wagyu Halal");
        waitForText(nearby, "Asakusa Masjid");
        // These two names must stay out of the results for this point.
        assertFalse(shows(nearby, "Sakura Halal Ramen"));
        assertFalse(shows(nearby, "Tokyo Camii"));
    }
}
