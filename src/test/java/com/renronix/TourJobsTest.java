package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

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

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 50-53 and 71: the tour list, a tour's page, booking it, and its reviews. */
@Config(qualifiers = "h3000dp")
public class TourJobsTest extends TripTestBase {

    /** Home's tour carousel: taps the tour, or with showAll the row's "Show all". */
    private static void homeTour(MainActivity main, String name, boolean showAll) {
        View v = scrollTo(main, main.findViewById(R.id.recycleView), name);
        if (showAll) {
            while (v.findViewById(R.id.button_show_all) == null) v = (View) v.getParent();
            v = v.findViewById(R.id.button_show_all);
        }
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** A tour's page as a card opens it, for a tour read from the backend. */
    private TourDetailsActivity details(int tourId) throws Exception {
        Tour tour = new Tour(get("/api/tour/" + tourId + "/show").getJSONObject("experience_tour"));
        Intent intent = new Intent(app, TourDetailsActivity.class);
        intent.putExtra("tour", Tour.toString(tour));
        return start(TourDetailsActivity.class, intent);
    }

    private JSONObject newestTourBooking() throws Exception {
        return get("/api/show?user_id=2").getJSONObject("history").getJSONArray("booking_tour").getJSONObject(0);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tourListFromHomeByStateThenCategory() {
        signIn();
        MainActivity main = start(MainActivity.class);
        homeTour(main, "Tokyo Halal Food Walk", true);
        TourListActivity list = next(main, TourListActivity.class);
        waitForText(list, "Kimono Rental in Gion");
        assertTrue(shows(list, "Sapporo Halal Ramen Class"));

        Dialog states = dialogOf(list.findViewById(R.id.btnLocation));
        waitForText(states, "Hokkaido");
        click(states, "All");
        click(states, "Kyoto");
        states.findViewById(R.id.btn_apply).performClick();
        waitFor("the Kyoto tours", () -> shows(list, "Kyoto Tea Ceremony") && !shows(list, "Tokyo Halal Food Walk"));
        assertEquals("Kyoto ▼", ((TextView) list.findViewById(R.id.textLocation)).getText().toString());

        assertTrue(shows(list, "Filter"));
        shadowOf(list).clickMenuItem(R.id.item_filter);
        Dialog filters = ShadowDialog.getLatestDialog();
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
        homeTour(main, "Tokyo Halal Food Walk", false);
        TourDetailsActivity page = next(main, TourDetailsActivity.class);
        waitForText(page, "Our guide knew every halal spot in Asakusa.");
        for (String s : new String[]{"Asakusa, Tokyo, Japan", "¥6,000 - ¥9,500", "Standard Plan", "Children (6-12 years)",
                "Included : Food tasting, guide", "Read all reviews"}) {
            assertTrue(s, shows(page, s));
        }

        page.findViewById(R.id.chatFab).performClick();
        page.findViewById(R.id.fab_whatsapp).performClick();
        waitFor("the WhatsApp link", () -> shadowOf(page).peekNextStartedActivity() != null);
        Uri link = shadowOf(page).getNextStartedActivity().getData();
        assertEquals("60100000000", link.getQueryParameter("phone"));
        assertTrue(link.getQueryParameter("text"), link.getQueryParameter("text").endsWith("tour 1"));

        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "chat.example";
        sharer.activityInfo.name = "chat.example.Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
        shadowOf(page).clickMenuItem(R.id.share);
        Intent shared = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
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
        waitFor("the follow", () -> {
            try {
                return get("/api/user/2/show?user_id=5").getBoolean("is_following");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        ok(dialogOf(follow));
        waitFor("the unfollow", () -> {
            try {
                return !get("/api/user/2/show?user_id=5").getBoolean("is_following");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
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
        homeTour(main, "Tokyo Halal Food Walk", false);
        TourDetailsActivity page = next(main, TourDetailsActivity.class);
        page.findViewById(R.id.btnBook).performClick();
        BookTourActivity form = next(page, BookTourActivity.class);
        waitFor("the profile", () -> ((EditText) form.findViewById(R.id.mEmailEditText)).getText().length() > 0);

        ok(dialogOf(form.findViewById(R.id.dateTextView)));
        AlertDialog times = dialogOf(form.findViewById(R.id.timeLayout));
        NumberPicker slots = times.findViewById(R.id.number_picker);
        assertEquals("09:30AM", slots.getDisplayedValues()[1]);
        slots.setValue(2);
        ok(times);

        Dialog packages = dialogOf(form.findViewById(R.id.packageLayout));
        packages.findViewById(R.id.add_number).performClick();
        assertEquals("¥12,000", ((TextView) packages.findViewById(R.id.price_text)).getText().toString());
        packages.findViewById(R.id.btn_apply).performClick();
        dialogOf(form.findViewById(R.id.childrenLayout)).findViewById(R.id.btn_apply).performClick();
        assertEquals("¥15,000", ((TextView) form.findViewById(R.id.priceText)).getText().toString());

        ((EditText) form.findViewById(R.id.mPhoneEditText)).setText("+81 90 1234 5678");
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
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please choose tour date", toast());

        ok(dialogOf(form.findViewById(R.id.dateTextView)));
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please choose tour time", toast());

        AlertDialog times = dialogOf(form.findViewById(R.id.timeLayout));
        NumberPicker slots = times.findViewById(R.id.number_picker);
        assertEquals(Arrays.asList("10:00AM", "01:00PM", "04:00PM"), Arrays.asList(slots.getDisplayedValues()));
        slots.setValue(1);
        ok(times);
        assertEquals("13:00", ((TextView) form.findViewById(R.id.timeText)).getText().toString());
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please pick your pax", toast());

        Dialog pax = dialogOf(form.findViewById(R.id.packageLayout));
        assertEquals("Total Pax", ((TextView) pax.findViewById(R.id.package_title)).getText().toString());
        pax.findViewById(R.id.btn_apply).performClick();
        assertEquals("Taiko Drum Experience", ((TextView) form.findViewById(R.id.packageText)).getText().toString());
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
        MainActivity main = start(MainActivity.class);
        main.mTabLayout.getTabAt(4).select();
        click(main, "Bookings");
        BookingActivity bookings = next(main, BookingActivity.class);
        click(bookings, "Osaka Street Food Night");
        OrderDetailActivity order = next(bookings, OrderDetailActivity.class);
        click(order, "Write Review");
        WriteTourReviewActivity write = next(order, WriteTourReviewActivity.class);

        write.findViewById(R.id.submitButton).performClick();
        assertEquals("Please write your review.", toast());
        assertFalse(write.isFinishing());

        // the picker and the caption screen hand back the picture and its caption
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        File file = new File(app.getCacheDir(), "takoyaki.png");
        ImageIO.write(img, "png", file);
        Intent picked = new Intent();
        picked.putStringArrayListExtra("data_media_uris", new ArrayList<>(Arrays.asList(Uri.fromFile(file).toString())));
        picked.putStringArrayListExtra("data_photo_captions", new ArrayList<>(Arrays.asList("Takoyaki stall")));
        write.findViewById(R.id.addPhotoButton).performClick();
        shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivity(), Activity.RESULT_OK, picked);
        shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertEquals(1, ((ViewGroup) write.findViewById(R.id.photosLayout)).getChildCount());

        ((EditText) write.findViewById(R.id.reviewEditText)).setText("Takoyaki heaven, friendly guide.");
        write.findViewById(R.id.submitButton).performClick();
        assertTrue(write.isFinishing());
        waitFor("the review and its photo", () -> {
            try {
                JSONArray photos = get("/api/reviewtour?tour_id=3").getJSONArray("review_tour").getJSONObject(0).getJSONArray("photos");
                return photos.length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject review = get("/api/reviewtour?tour_id=3").getJSONArray("review_tour").getJSONObject(0);
        assertEquals("Takoyaki heaven, friendly guide.", review.getString("review_text"));
        assertEquals(2, review.getJSONObject("user").getInt("id"));
        assertEquals("Takoyaki stall", review.getJSONArray("photos").getJSONObject(0).getString("caption"));
        waitFor("the review list", () -> "Success! Upload Review.".equals(toast()));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TourReviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("3", opened.getStringExtra("tour_id"));
    }
}
