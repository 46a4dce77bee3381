package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.airbnb.lottie.LottieAnimationView;
import com.renronix.models.Tour;
import com.renronix.screens.MainActivity;
import com.renronix.screens.home.concierge.OrderDetailActivity;
import com.renronix.screens.home.experience.BookTourActivity;
import com.renronix.screens.home.experience.TourDetailsActivity;
import com.renronix.screens.home.experience.TourListActivity;
import com.renronix.screens.home.experience.review.TourReviewActivity;
import com.renronix.screens.home.experience.review.WriteTourReviewActivity;
import com.renronix.screens.me.BookingActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tour list, a tour's page, booking it, and its reviews. */
@Config(qualifiers = "h3000dp")
public class TourJobsTest extends AppTest {

    /** A tour's page as a card opens it, for a tour read from the backend. */
    private TourDetailsActivity details(int tourId) throws Exception {
        Tour tour = new Tour(get("/tour/" + tourId + "/show").getJSONObject("experience_tour"));
        Intent intent = new Intent(app, TourDetailsActivity.class);
        intent.putExtra("tour", Tour.toString(tour));
        return start(TourDetailsActivity.class, intent);
    }

    private JSONObject newestTourBooking() throws Exception {
        return get("/show?user_id=2").getJSONObject("history").getJSONArray("booking_tour").getJSONObject(0);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tourListFromHomeByStateThenCategory() {
        signIn();
        MainActivity main = start(MainActivity.class);
        tap(main, "Tokyo Halal Food Walk", R.id.button_show_all);
        TourListActivity list = next(main, TourListActivity.class);
        waitForText(list, "Kimono Rental in Gion");
        assertTrue(shows(list, "Sapporo Halal Ramen Class"));

        Dialog states = dialogOf(list.findViewById(R.id.btnLocation));
        waitForText(states, "Hokkaido");
        click(states, "All");
        click(states, "Kyoto");
        states.findViewById(R.id.btn_apply).performClick();
        waitFor("the Kyoto tours", () -> shows(list, "Kyoto Tea Ceremony") && !shows(list, "Tokyo Halal Food Walk"));
        assertEquals("Kyoto ▼", textOf(list, R.id.textLocation));

        assertTrue(shows(list, "Filter"));
        shadowOf(list).clickMenuItem(R.id.item_filter);
        Dialog filters = latestDialog();
        waitForText(filters, "Ceremony");
        click(filters, "All");
        click(filters, "Rental");
        filters.findViewById(R.id.btn_apply).performClick();
        waitFor("the Kyoto rentals", () -> shows(list, "Kimono Rental in Gion") && !shows(list, "Kyoto Tea Ceremony"));

        shadowOf(list).clickMenuItem(R.id.item_filter);
        click(filters, "Rental");
        click(filters, "Spa");
        filters.findViewById(R.id.btn_apply).performClick();
        waitForText(list, "No experiences tour available in Kyoto");
        assertFalse(shows(list, "Kimono Rental in Gion"));
    }

    @Test
    public void tourListOfAShopHasNoFilters() {
        signIn();
        Intent intent = new Intent(app, TourListActivity.class);
        intent.putExtra("shop_id", "101");
        intent.putExtra("shop_name", "Sakura Halal Ramen");
        TourListActivity list = start(TourListActivity.class, intent);
        waitForText(list, "Tokyo Halal Food Walk");
        assertFalse(shows(list, "Kyoto Tea Ceremony"));
        assertEquals("Sakura Halal Ramen's Experiences Tour", list.getSupportActionBar().getTitle());
        assertEquals(View.GONE, list.findViewById(R.id.textLocation).getVisibility());
        assertFalse(shows(list, "Filter"));
    }

    @Test
    public void tourPageFromHomeAsksOnWhatsAppAndShares() {
        signIn();
        MainActivity main = start(MainActivity.class);
        click(main, "Tokyo Halal Food Walk");
        TourDetailsActivity page = next(main, TourDetailsActivity.class);
        waitForText(page, "Our guide knew every halal spot in Asakusa.");
        for (String s : new String[]{"Asakusa, Tokyo, Japan", "¥6,000 - ¥9,500", "Standard Plan", "Children (6-12 years)",
                "Included : Food tasting, guide", "Read all reviews"}) {
            assertTrue(s, shows(page, s));
        }

        page.findViewById(R.id.chatFab).performClick();
        page.findViewById(R.id.fab_whatsapp).performClick();
        Uri link = started(page).getData();
        assertEquals("60100000000", link.getQueryParameter("phone"));
        assertTrue(link.getQueryParameter("text"), link.getQueryParameter("text").endsWith("tour 1"));

        messagingApp();
        shadowOf(page).clickMenuItem(R.id.share);
        Intent shared = started(page).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Experience Tour : Tokyo Halal Food Walk\nLocation : Asakusa, Tokyo, Japan"));
        assertTrue(text, text.endsWith(Constants.BRANCH_URL + "/tt1"));
    }

    @Test
    public void anotherUserFollowsAndUnfollowsTheReviewer() throws Exception {
        signIn("ali@example.com", "password123");
        TourDetailsActivity page = details(1);
        waitForText(page, "Aisha Rahman");
        View follow = page.findViewById(R.id.imageFollow);
        assertEquals(View.VISIBLE, follow.getVisibility());

        follow.performClick();
        waitFor("the follow", () -> get("/user/2/show?user_id=5").getBoolean("is_following"));

        press(dialogOf(follow), AlertDialog.BUTTON_POSITIVE);
        waitFor("the unfollow", () -> !get("/user/2/show?user_id=5").getBoolean("is_following"));
    }

    @Test
    public void guestSeesTheVideoCoverAndMustLogInToBook() throws Exception {
        TourDetailsActivity page = details(6);
        assertEquals(View.VISIBLE, page.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.imageView).getVisibility());
        waitFor("the empty review answer", () -> page.findViewById(R.id.sectionReview).getVisibility() == View.GONE);
        // a couples package
        assertTrue(shows(page, "Rental for couples"));

        page.findViewById(R.id.btnBook).performClick();
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void bookATourFromItsPage() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        click(main, "Tokyo Halal Food Walk");
        TourDetailsActivity page = next(main, TourDetailsActivity.class);
        page.findViewById(R.id.btnBook).performClick();
        BookTourActivity form = next(page, BookTourActivity.class);
        waitFor("the profile", () -> ((EditText) form.findViewById(R.id.mEmailEditText)).getText().length() > 0);

        press(dialogOf(form.findViewById(R.id.dateTextView)), AlertDialog.BUTTON_POSITIVE);
        AlertDialog times = dialogOf(form.findViewById(R.id.timeLayout));
        NumberPicker slots = times.findViewById(R.id.number_picker);
        assertEquals("09:30AM", slots.getDisplayedValues()[1]);
        slots.setValue(2);
        press(times, AlertDialog.BUTTON_POSITIVE);

        Dialog packages = dialogOf(form.findViewById(R.id.packageLayout));
        packages.findViewById(R.id.add_number).performClick();
        assertEquals("¥12,000", textOf(packages, R.id.price_text));
        packages.findViewById(R.id.btn_apply).performClick();
        Dialog children = dialogOf(form.findViewById(R.id.childrenLayout));
        type(children, R.id.number_text, "");
        children.findViewById(R.id.btn_apply).performClick();
        assertEquals("¥12,000", textOf(form, R.id.priceText));
        form.findViewById(R.id.childrenLayout).performClick();
        type(children, R.id.number_text, "3");
        children.findViewById(R.id.btn_apply).performClick();
        assertEquals("¥21,000", textOf(form, R.id.priceText));
        form.findViewById(R.id.childrenLayout).performClick();
        type(children, R.id.number_text, "1");
        children.findViewById(R.id.btn_apply).performClick();
        assertEquals("¥15,000", textOf(form, R.id.priceText));

        type(form, R.id.mPhoneEditText, "+81 90 1234 5678");
        form.findViewById(R.id.btnSubmit).performClick();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Dialog done = ShadowDialog.getLatestDialog();
        waitFor("the booking", () -> ShadowDialog.getLatestDialog() != done && ShadowDialog.getLatestDialog().isShowing());
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(shows(success, "At 10:00, " + today));
        assertTrue(shows(success, "3(2 adult, 1 child)"));
        LottieAnimationView tick = success.findViewById(R.id.animation_view);
        waitFor("the tick animation", () -> tick.getComposition() != null);

        JSONObject booking = newestTourBooking();
        assertEquals("pending", booking.getString("status"));
        assertEquals(today, booking.getString("date"));
        assertEquals("10:00", booking.getString("time"));
        assertEquals(2, booking.getInt("pax"));
        assertEquals(1, booking.getInt("children_pax"));
        assertEquals("Standard Plan", booking.getString("detail"));
        assertEquals("15,000", booking.getString("total_price"));
        assertEquals("+81 90 1234 5678", booking.getString("phone"));

        success.findViewById(R.id.button_close).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void bookingFormAsksForWhatIsMissing() throws Exception {
        signIn();
        // a tour with its own hours, booked by pax
        TourDetailsActivity page = details(4);
        page.findViewById(R.id.btnBook).performClick();
        BookTourActivity form = next(page, BookTourActivity.class);
        waitFor("the profile", () -> ((EditText) form.findViewById(R.id.mEmailEditText)).getText().length() > 0);
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please choose tour date", toast());

        press(dialogOf(form.findViewById(R.id.dateTextView)), AlertDialog.BUTTON_POSITIVE);
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please choose tour time", toast());

        AlertDialog times = dialogOf(form.findViewById(R.id.timeLayout));
        NumberPicker slots = times.findViewById(R.id.number_picker);
        assertEquals(Arrays.asList("10:00AM", "01:00PM", "04:00PM"), Arrays.asList(slots.getDisplayedValues()));
        slots.setValue(1);
        press(times, AlertDialog.BUTTON_POSITIVE);
        assertEquals("13:00", textOf(form, R.id.timeText));
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please pick your pax", toast());

        Dialog pax = dialogOf(form.findViewById(R.id.packageLayout));
        assertEquals("Total Pax", textOf(pax, R.id.package_title));
        pax.findViewById(R.id.btn_apply).performClick();
        assertEquals("Taiko Drum Experience", textOf(form, R.id.packageText));
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter your phone number", toast());
        assertEquals("T00002", newestTourBooking().getString("reference_id"));
    }

    @Test
    public void readAllReviewsOfATour() throws Exception {
        signIn();
        TourDetailsActivity page = details(1);
        click(page, "Read all reviews");
        TourReviewActivity reviews = next(page, TourReviewActivity.class);
        waitForText(reviews, "Great value, the melon pan was a highlight.");
        assertTrue(shows(reviews, "Our guide knew every halal spot in Asakusa."));

        // a tour nobody has reviewed yet, opened as a finished upload opens it
        Intent intent = new Intent(app, TourReviewActivity.class);
        intent.putExtra("review_id", "0");
        intent.putExtra("tour_id", "5");
        TourReviewActivity none = start(TourReviewActivity.class, intent);
        waitForText(none, "No experiences tour available in Japan");
    }

    @Test
    public void reviewACompletedTourWithAPhoto() throws Exception {
        workOnline();
        signIn();
        click(onTab(4), "Bookings");
        BookingActivity bookings = next(main, BookingActivity.class);
        click(bookings, "Osaka Street Food Night");
        OrderDetailActivity order = next(bookings, OrderDetailActivity.class);
        click(order, "Write Review");
        WriteTourReviewActivity write = next(order, WriteTourReviewActivity.class);

        write.findViewById(R.id.submitButton).performClick();
        assertEquals("Please write your review.", toast());
        assertFalse(write.isFinishing());

        // the picker and the caption screen hand back the picture and its caption
        Intent picked = new Intent();
        picked.putStringArrayListExtra("data_media_uris", new ArrayList<>(Arrays.asList(png("takoyaki").toString())));
        picked.putStringArrayListExtra("data_photo_captions", new ArrayList<>(Arrays.asList("Takoyaki stall")));
        write.findViewById(R.id.addPhotoButton).performClick();
        shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivity(), Activity.RESULT_OK, picked);
        shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertEquals(1, ((ViewGroup) write.findViewById(R.id.photosLayout)).getChildCount());

        type(write, R.id.reviewEditText, "Takoyaki heaven, friendly guide.");
        write.findViewById(R.id.submitButton).performClick();
        assertTrue(write.isFinishing());
        waitFor("the review and its photo", () -> {
            JSONArray reviews = get("/reviewtour?tour_id=3").optJSONArray("review_tour");
            return reviews != null && reviews.length() > 0 && reviews.getJSONObject(0).getJSONArray("photos").length() == 1;
        });
        JSONObject review = get("/reviewtour?tour_id=3").getJSONArray("review_tour").getJSONObject(0);
        assertEquals("Takoyaki heaven, friendly guide.", review.getString("review_text"));
        assertEquals(2, review.getJSONObject("user").getInt("id"));
        assertEquals("Takoyaki stall", review.getJSONArray("photos").getJSONObject(0).getString("caption"));
        waitFor("the review list", () -> "Success! Upload Review.".equals(toast()));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TourReviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("3", opened.getStringExtra("tour_id"));
    }
}
