/*
 * Covers coupons: the Home carousel, the details screen, "see all", the paged list, the guest
 * prompt and Up navigation. publish puts extra coupons for shop 103 straight into the backend
 * store by reflection, because the app has no route to add them. The tests then go through the
 * screens and check the recorded views and the list counts on the backend. The selected country in
 * UserSettings decides which coupons the list shows.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renronix.backend.Backend;
import com.renronix.screens.CouponDetailsActivity;
import com.renronix.screens.MainActivity;
import com.renronix.screens.home.CouponListActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.screens.start.LoginActivity;
import com.renronix.utils.UserSettings;

import org.junit.Test;

/** Coupons: the Home carousel, its details, "see all" and the list, each view recorded. */
public class CouponJobsTest extends AppTest {

    /** Coupons of a Tokyo shop, published on the business side (the app has no route that adds them). */
    private void publish(int count) {
        try {
            Object store = store();
            // Gson classes are loaded through Backend's class loader, so they are the same types
            // as the parameters of the store's add(String, JsonObject).
            Class<?> json = Class.forName("com.google.gson.JsonElement", true, Backend.class.getClassLoader());
            Class<?> parser = Class.forName("com.google.gson.JsonParser", true, Backend.class.getClassLoader());
            java.lang.reflect.Method add = store.getClass().getDeclaredMethod("add", String.class, Class.forName(
                    "com.google.gson.JsonObject", true, Backend.class.getClassLoader()));
            add.setAccessible(true);
            // Published coupons get ids 101 up to 100 plus count, and an end date that keeps them
            // valid.
            for (int i = 1; i <= count; i++) {
                Object coupon = parser.getMethod("parseString", String.class).invoke(null, "{\"id\": " + (100 + i)
                        + ", \"shop_id\": 103, \"title\": \"Kebab deal " + i + "\", \"content\": \"Any wrap.\","
                        + " \"begin_at\": \"2024-01-01T00:00:00Z\", \"end_at\": \"2030-01-31T00:00:00Z\","
                        + " \"redeem_description\": \"Once a day.\", \"redeemable\": true, \"images\": []}");
                add.invoke(store, "coupons", json.cast(coupon));
            }
        } catch (Exception e) {
            // Any reflection failure becomes an AssertionError, so the test fails at the setup
            // step.
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeCouponsOpenTheirDetailsAndSeeAllListsThemRecordingEachView() throws Exception {
        publish(4);
        signIn();
        MainActivity main = start(MainActivity.class);
        waitFor("six coupons offer \"see all\"", () -> rowAfter(main, "Coupons").findViewById(R.id.button_show_all).isShown());

        ViewPager pager = rowAfter(main, "Coupons").findViewById(R.id.carousel_view_pager);
        // The carousel holds 5 pages, and the first page is the seeded Sakura coupon.
        assertEquals(5, pager.getAdapter().getCount());
        pager.getChildAt(0).findViewById(R.id.layout_background).performClick();
        CouponDetailsActivity details = next(main, CouponDetailsActivity.class);
        assertEquals("Free gyoza with any ramen", textOf(details, R.id.couponTitleTextView));
        assertEquals("Show this coupon when you order.", textOf(details, R.id.couponContentTextView));
        assertEquals("One per table per visit.", textOf(details, R.id.couponRedeemDescriptionTextView));
        assertTrue(textOf(details, R.id.couponValidityTextView).startsWith("Valid until"));
        assertEquals("Sakura Halal Ramen", textOf(details, R.id.shopNameTextView));
        // The shop section opens ShopDetailsActivity with the shop's JSON in obj_shop.
        details.findViewById(R.id.shopSectionLayout).performClick();
        assertTrue(next(details, ShopDetailsActivity.class).getIntent().getStringExtra("obj_shop").contains("Sakura Halal Ramen"));

        rowAfter(main, "Coupons").findViewById(R.id.button_show_all).performClick();
        CouponListActivity list = next(main, CouponListActivity.class);
        waitForText(list, "Kebab deal 4");
        assertTrue(shows(list, "Free gyoza with any ramen"));
        click(list, "10% off wagyu sets");
        assertEquals("10% off wagyu sets", textOf(next(list, CouponDetailsActivity.class), R.id.couponTitleTextView));
        // Opening coupon 2's details raises its redeem_count for user 2 to 1.
        waitFor("the view recorded", () -> get("/coupon/2/show?user_id=2").getInt("redeem_count") == 1);
    }

    @Test
    public void theListPagesByTenAndKeepsToTheSelectedCountry() throws Exception {
        // With ten coupons published, the list's first page holds 10 rows, and scrolling to the
        // end loads the remaining 2, giving 12.
        publish(10);
        signIn();
        CouponListActivity list = start(CouponListActivity.class);
        RecyclerView rows = list.findViewById(R.id.mRecyclerView);
        // on the phone's screen the first page fills more than a screen; the end of the list asks for the next
        waitFor("the first page", () -> rows.getAdapter().getItemCount() == 10);
        rows.scrollBy(0, 100000);
        waitFor("the second page", () -> rows.getAdapter().getItemCount() == 12);

        // Changing the country to MY leaves only the one Malaysian coupon.
        UserSettings.setSelectedCountryCode("MY");
        CouponListActivity malaysia = start(CouponListActivity.class);
        waitForText(malaysia, "Teh tarik on the house");
        assertEquals(1, ((RecyclerView) malaysia.findViewById(R.id.mRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aGuestIsAskedToLogInAndDetailsWithNoCouponClose() {
        // The guest is not signed in, so the list asks to log in, and "Login Now" opens
        // LoginActivity.
        CouponListActivity list = start(CouponListActivity.class);
        waitForText(list, "Please login to view coupon");
        click(list, "Login Now");
        next(list, LoginActivity.class);

        CouponDetailsActivity details = start(CouponDetailsActivity.class, new Intent(app, CouponDetailsActivity.class));
        // A details screen started without a coupon finishes at once.
        assertTrue(details.isFinishing());
    }

    @Test
    public void upFromADetailsScreenOpenedAloneGoesToItsParent() {
        signIn();
        MainActivity main = start(MainActivity.class);
        // Up goes to MainActivity when the details were opened from a push, and to
        // CouponListActivity otherwise; either way the details screen finishes.
        for (boolean fromPush : new boolean[]{true, false}) {
            CouponDetailsActivity.Companion.openActivity(main, new com.renronix.models.Coupon(get("/coupon/3/show?user_id=2")), fromPush);
            CouponDetailsActivity details = next(main, CouponDetailsActivity.class);
            shadowOf(details).clickMenuItem(android.R.id.home);
            started(details, fromPush ? MainActivity.class : CouponListActivity.class);
            assertTrue(details.isFinishing());
        }
    }
}
