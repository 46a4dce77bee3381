/*
 * Drives the booking and concierge screens under Robolectric and checks both what they show and
 * what the backend records, reading the signed-in user's history back through "/show?user_id=2".
 * The helpers chain together: myBookings opens the list from the Me tab, a test acts on a row, and
 * waitForStatus then polls the history until that reference's status changes. Every test runs with
 * the h3000dp height qualifier.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renronix.models.Concierge;
import com.renronix.screens.MainActivity;
import com.renronix.screens.home.concierge.ConciergeActivity;
import com.renronix.screens.home.concierge.ConciergeOrderActivity;
import com.renronix.screens.home.concierge.OrderDetailActivity;
import com.renronix.screens.me.BookingActivity;
import com.renronix.screens.search.SearchLocationsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My bookings and their details, and concierge orders. */
@Config(qualifiers = "h3000dp")
public class BookingJobsTest extends AppTest {

    /** Me -> Bookings, as the signed-in user opens it. */
    private BookingActivity myBookings() {
        click(onTab(4), "Bookings");
        return next(main, BookingActivity.class);
    }

    /** The booking of the history list (tour, restaurant or concierge) with the reference. */
    private JSONObject booking(String list, String ref) throws Exception {
        // Rereads the whole history on each call, so each poll in waitForStatus sees the backend's
        // current state; list names one history array such as booking_tour, reservation_restaurant
        // or concierge_order.
        JSONArray all = get("/show?user_id=2").getJSONObject("history").getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("reference_id").equals(ref)) return all.getJSONObject(i);
        }
        // An unknown reference fails with AssertionError rather than returning null, so a wrong
        // list name or reference never passes silently.
        throw new AssertionError("no booking " + ref);
    }

    /**
     * The condition holds only when the status string equals status exactly, e.g. "cancelled"; ref
     * and status together label the wait.
     */
    private void waitForStatus(String list, String ref, String status) {
        waitFor(ref + " " + status, () -> booking(list, ref).getString("status").equals(status));
    }

    @Test
    public void myBookingsByTabAndCancelATourBooking() throws Exception {
        signIn();
        BookingActivity bookings = myBookings();
        // Waiting for one reference first lets the list finish loading before the remaining texts
        // are checked.
        waitForText(bookings, "#T00002");
        // Tours, restaurant reservations and concierge orders show together in one list, past
        // entries such as the May 2024 one included.
        for (String s : new String[]{"Tokyo Halal Food Walk", "Date: 2030-06-15 ・ Time: 10:00", "#R00006", "#C00007",
                "Prayer mat and compass rental", "May 2024", "#R00001", "Warung Pak Ali", "Osaka Street Food Night"}) {
            waitForText(bookings, s);
        }

        click(bookings, "Tokyo Halal Food Walk");
        OrderDetailActivity order = next(bookings, OrderDetailActivity.class);
        // The detail screen writes the reference as "# T00002", with a space, and formats
        // 2030-06-15 10:00 as "15 Jun 2030 at 10:00 AM".
        for (String s : new String[]{"# T00002", "15 Jun 2030 at 10:00 AM", "Exp. Tour", "Standard Plan", "Pending"}) {
            assertTrue(s, shows(order, s));
        }
        click(order, "Cancel Booking");
        // Cancelling closes the detail screen at once, so the backend status is awaited rather
        // than read straight away.
        assertTrue(order.isFinishing());
        waitForStatus("booking_tour", "T00002", "cancelled");
    }

    @Test
    public void cancelAReservationAndAConciergeOrderWithAReason() throws Exception {
        signIn();
        BookingActivity bookings = myBookings();
        click(bookings, "#R00006");
        OrderDetailActivity reservation = next(bookings, OrderDetailActivity.class);
        assertTrue(shows(reservation, "Reservation ID"));
        assertTrue(shows(reservation, "Sakura Halal Ramen"));
        click(reservation, "Cancel Reservation");
        assertTrue(reservation.isFinishing());
        waitForStatus("reservation_restaurant", "R00006", "cancelled");

        click(bookings, "#C00007");
        OrderDetailActivity order = next(bookings, OrderDetailActivity.class);
        assertTrue(shows(order, "RM15.0"));
        // This concierge order shows "-" in statusText.
        assertEquals("-", textOf(order, R.id.statusText));
        // Cancelling a concierge order goes through a reason dialog; choosing reason_4 plus free
        // text is stored as "Other : Changed plans", as checked below.
        Dialog reasons = dialogOf(order.findViewById(R.id.btnSubmit));
        reasons.findViewById(R.id.reason_4).performClick();
        type(reasons, R.id.reason_text, "Changed plans");
        reasons.findViewById(R.id.btn_apply).performClick();
        assertTrue(order.isFinishing());
        waitForStatus("concierge_order", "C00007", "cancelled");
        assertEquals("Other : Changed plans", booking("concierge_order", "C00007").getString("cancelled_reason"));
    }

    @Test
    public void doneBookingsOfferTheGuideOnWhatsApp() throws Exception {
        signIn();
        BookingActivity bookings = myBookings();
        click(bookings, "#R00001");
        OrderDetailActivity order = next(bookings, OrderDetailActivity.class);
        // All the screen's texts serve as the failure message, so a miss shows what was actually
        // displayed.
        assertTrue(allTexts(order), allTexts(order).contains("at 12:30 PM"));
        assertEquals(View.GONE, order.findViewById(R.id.btnReview).getVisibility());
        click(order, "Contact Oasis Guide");
        // The WhatsApp link carries its message in the text query parameter, which ends with the
        // reference and the restaurant name.
        Uri link = started(order).getData();
        assertTrue(link.getQueryParameter("text"), link.getQueryParameter("text").endsWith("booking R00001 (Warung Pak Ali)"));
    }

    @Test
    public void guestBookingsAskToLogIn() {
        // Started without signIn, so the screen shows the login prompt and hides the list.
        BookingActivity bookings = start(BookingActivity.class);
        assertTrue(shows(bookings, "Please log in to see your bookings."));
        assertEquals(View.GONE, bookings.findViewById(R.id.listFragment).getVisibility());
    }

    @Test
    public void orderAConciergeServiceFromHome() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        click(main, "Concierge");
        ConciergeActivity services = next(main, ConciergeActivity.class);
        waitForText(services, "(2/10)");
        assertTrue(shows(services, "RM80.0"));
        click(services, "Prayer mat and compass rental");
        ConciergeOrderActivity form = next(services, ConciergeOrderActivity.class);
        waitForText(form, "Total (0/10)");
        TextView price = form.findViewById(R.id.priceText);
        assertEquals("RM15.0", price.getText().toString());
        // A paid service shows its price struck through; the free booklet at the end of the class
        // has the flag clear.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The email field is filled from the profile; waiting for it keeps the confirmation's
        // email check meaningful.
        waitFor("the profile", () -> ((EditText) form.findViewById(R.id.mEmailEditText)).getText().length() > 0);

        // Validation runs in order: the date is checked before the location.
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please choose date", ShadowToast.getTextOfLatestToast());
        // Accepting the date picker unchanged keeps its default date, which the order later holds
        // as today's date in yyyy-MM-dd.
        press(dialogOf(form.findViewById(R.id.dateTextView)), Dialog.BUTTON_POSITIVE);
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please choose location", ShadowToast.getTextOfLatestToast());

        // the place search: the whole country, as the user picks it there
        form.findViewById(R.id.locationText).performClick();
        SearchLocationsActivity search = next(form, SearchLocationsActivity.class);
        // Choosing the whole country finishes the search screen; Robolectric does not hand the
        // result back by itself, so the test delivers RESULT_CANCELED with null data, and the form
        // still shows Japan.
        search.findViewById(R.id.mCountryLayout).performClick();
        assertTrue(search.isFinishing());
        shadowOf(form).receiveResult(search.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("Japan", textOf(form, R.id.locationText));

        type(form, R.id.mPhoneEditText, "+81 80 0000 1111");
        type(form, R.id.mNoteEditText, "Room 1203");
        form.findViewById(R.id.btnSubmit).performClick();
        // The dialog showing at submit is taken as the progress one; once a different dialog is
        // the latest, the order reply has arrived.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the order", () -> ShadowDialog.getLatestDialog() != progress);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(shows(done, "Prayer mat and compass rental"));
        assertTrue(shows(done, "We have sent you the details of your concierge order to aisha@example.com"));

        // Takes the first concierge order in the history as the one just placed.
        JSONObject order = get("/show?user_id=2").getJSONObject("history").getJSONArray("concierge_order").getJSONObject(0);
        assertEquals("pending", order.getString("status"));
        assertEquals(3, order.getInt("concierge_id"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), order.getString("date"));
        assertEquals("Japan", order.getString("location"));
        assertEquals("Room 1203", order.getString("detail"));
        assertEquals("+81 80 0000 1111", order.getString("phone"));
        done.findViewById(R.id.button_close).performClick();
        assertTrue(form.isFinishing());

        // my orders: the concierge orders, whatever their status
        shadowOf(services).clickMenuItem(R.id.item_order);
        BookingActivity orders = next(services, BookingActivity.class);
        waitForText(orders, "#" + order.getString("reference_id"));
        assertTrue(shows(orders, "#C00003"));
        assertFalse(shows(orders, "Tokyo Halal Food Walk"));
    }

    @Test
    public void searchConciergeServicesAndAFreeOneHasNoCount() throws Exception {
        signIn();
        ConciergeActivity services = start(ConciergeActivity.class);
        settle();
        assertTrue(shows(services, "Airport pickup (Narita/Haneda)"));
        androidx.appcompat.widget.SearchView search = services.findViewById(R.id.searchView);
        search.setQuery("booklet", true);
        settle();
        // Only the booklet matches "booklet", and its name appears exactly once, so the filter
        // hides the other services.
        assertEquals(1, texts(services, "Halal food guide booklet").size());
        assertFalse(shows(services, "Airport pickup"));
        search.setQuery("visa", true);
        settle();
        // "visa" matches no service, so the empty message starting "No concierge" is shown.
        assertTrue(shows(services, "No concierge"));

        Intent intent = new Intent(app, ConciergeOrderActivity.class);
        // Index 1 of concierge_services is the free booklet; the form receives it as a string
        // extra built by Concierge.toString.
        Concierge booklet = new Concierge(get("/concierge").getJSONArray("concierge_services").getJSONObject(1));
        intent.putExtra("concierge_data", Concierge.toString(booklet));
        ConciergeOrderActivity free = start(ConciergeOrderActivity.class, intent);
        // A free service shows a plain "Total" with no count, and its price is not struck through.
        assertEquals("Total", textOf(free, R.id.totalText));
        assertEquals(0, ((TextView) free.findViewById(R.id.priceText)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
