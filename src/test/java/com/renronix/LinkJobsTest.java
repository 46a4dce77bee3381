/*
 * Exercises MainActivity's deep-link handling without a live Branch session. Each test starts
 * MainActivity and then feeds referring params straight into the listener its onStart gives
 * Branch.initSession. It then checks which screen is started and what that screen receives,
 * through intent extras or sticky EventBus events. link turns single-quoted JSON text into a
 * JSONObject and sends it with a null error. listener finds the handler among MainActivity's
 * declared methods and adapts it to Branch.BranchReferralInitListener.
 */
package com.renronix;

import static org.junit.Assert.*;

import com.renronix.models.Photo;
import com.renronix.models.Review;
import com.renronix.screens.HotelDetailsActivity;
import com.renronix.screens.MainActivity;
import com.renronix.screens.MarketDetailsActivity;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.screens.ReviewDetailsActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.home.concierge.OrderDetailActivity;
import com.renronix.screens.home.experience.TourDetailsActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.UserSettings;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Deep links. Branch's session can't reach its service here (the served SDK reports no
 * network to MainActivity's listener); the tests hand that listener the referring params Branch
 * gives for a clicked link.
 */
public class LinkJobsTest extends AppTest {

    @Test
    public void reviewLinkOpensTheReview() throws Exception {
        // The activity must exist first, because every call made through listener invokes the
        // handler on this instance.
        MainActivity main = start(MainActivity.class);
        // Ids carry a one-letter prefix that the handler drops: review_id 'r2' becomes the Review
        // with id 2 checked below.
        link(main, "{'+clicked_branch_link':true,'type':'restaurant','pid':'s101','review_id':'r2'}");
        waitForStarted(main, ReviewDetailsActivity.class);
        // The review reaches ReviewDetailsActivity as a sticky EventBus event rather than an
        // extra, so the posted event is read back here.
        assertEquals(2, EventBus.getDefault().getStickyEvent(Review.class).id);
        // an in-app screen, so leaving it does not end the UXCam session
        assertFalse(UserSettings.getFinishState());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachKindOfLinkOpensItsScreen() throws Exception {
        MainActivity main = start(MainActivity.class);
        // A restaurant link with no photo or review id opens the shop screen, with the shop passed
        // as text under "obj_shop"; the check only looks for the shop's name in it.
        link(main, "{'type':'restaurant','pid':'s101'}");
        assertTrue(waitForStarted(main, ShopDetailsActivity.class).getStringExtra("obj_shop").contains("Sakura Halal Ramen"));

        // Adding photo_id changes the target to the photo viewer, and 'p1003' becomes the first
        // photo, id 1003, of a sticky list.
        link(main, "{'type':'restaurant','pid':'s101','photo_id':'p1003'}");
        waitForStarted(main, PhotoViewerActivity.class);
        // The cast is unchecked because the sticky event is looked up by the raw ArrayList class.
        assertEquals(1003, ((ArrayList<Photo>) EventBus.getDefault().getStickyEvent(ArrayList.class)).get(0).id);

        // For a user link, pid 'u4' is passed on as the string extra "4".
        link(main, "{'type':'user','pid':'u4'}");
        assertEquals("4", waitForStarted(main, UserDetailsActivity.class).getStringExtra("user_id"));

        link(main, "{'type':'mosque','pid':'m501'}");
        // Mosque, hotel, market and tour links each pass their object as text under their own
        // extra key, so each check searches that text for the place's name.
        assertTrue(waitForStarted(main, MosqueDetailsActivity.class).getStringExtra("obj_mosque").contains("Tokyo Camii"));

        link(main, "{'type':'hotel','pid':'h601'}");
        assertTrue(waitForStarted(main, HotelDetailsActivity.class).getStringExtra("obj_hotel").contains("Shinjuku Crescent Hotel"));

        link(main, "{'type':'market','pid':'k701'}");
        assertTrue(waitForStarted(main, MarketDetailsActivity.class).getStringExtra("obj_market").contains("Tokyo Halal Mart"));

        link(main, "{'type':'experience_tour','pid':'t1'}");
        assertTrue(waitForStarted(main, TourDetailsActivity.class).getStringExtra("tour").contains("Tokyo Halal Food Walk"));
    }

    @Test
    public void bookingLinkOpensTheUsersBookingWithThatReference() throws Exception {
        // Booking links are resolved against the signed-in user's bookings, so the user must be
        // signed in before MainActivity starts.
        signIn();
        MainActivity main = start(MainActivity.class);
        link(main, "{'type':'booking_history_tour','reference_id':'T00002'}");
        // The booking is found by reference_id, and the data handed to the order screen contains
        // that reference.
        assertTrue(waitForStarted(main, OrderDetailActivity.class).getStringExtra("booking_data").contains("T00002"));

        // a reference the user has no tour booking under (the reservation's) opens nothing
        link(main, "{'type':'booking_history_tour','reference_id':'R00001'}");
        // An empty list means no activity was started once pending replies had been handled.
        assertEquals(new ArrayList<>(), startedAfterReplies(main));
    }

    @Test
    public void aFailedSessionAPlainLaunchOrAnUnknownPlaceOpenNothing() throws Exception {
        // No link is fed here; only the session's own failed callback arrives.
        MainActivity main = start(MainActivity.class);
        // what the served SDK gives here: no network, so an error and no params
        assertEquals(new ArrayList<>(), startedAfterReplies(main));

        // Params that would open a user screen are sent together with a no-connectivity error; the
        // final assertion requires that nothing opens, so the error outweighs the params.
        listener(main).onInitFinished(new JSONObject("{\"type\":\"user\",\"pid\":\"u4\"}"), new BranchError("Trouble initializing Branch.", BranchError.ERR_BRANCH_NO_CONNECTIVITY));
        // With '+clicked_branch_link' false, this is a plain launch and not a link click.
        link(main, "{'+clicked_branch_link':false,'+is_first_session':false}");
        // s999 names no known restaurant; the next line names a known restaurant with an unknown
        // review.
        link(main, "{'type':'restaurant','pid':'s999'}");
        link(main, "{'type':'restaurant','pid':'s101','review_id':'r999'}");
        assertEquals(new ArrayList<>(), startedAfterReplies(main));
    }

    /** Hands MainActivity's listener the referring params Branch gives for a clicked link. */
    private static void link(MainActivity main, String params) throws Exception {
        // Swapping single for double quotes lets tests write JSON inside Java strings without
        // escaping, so params must not contain a literal apostrophe. A null error is the success
        // path.
        listener(main).onInitFinished(new JSONObject(params.replace('\'', '"')), null);
    }

    /**
     * The listener MainActivity.onStart passes to Branch.initSession (a lambda, reached through
     * the method it compiles to).
     */
    private static Branch.BranchReferralInitListener listener(MainActivity main) {
        // Several declared methods can match the name prefix; the parameter-type check keeps only
        // one taking (JSONObject, BranchError), and the first such method wins.
        for (Method m : MainActivity.class.getDeclaredMethods()) {
            if (m.getName().startsWith("lambda$onStart$")
                    && Arrays.equals(m.getParameterTypes(), new Class<?>[]{JSONObject.class, BranchError.class})) {
                // The matched method is private, so it has to be made accessible before it can be
                // invoked.
                m.setAccessible(true);
                // The returned lambda adapts the found method to the listener interface, so tests
                // call onInitFinished exactly as Branch would.
                return (params, error) -> {
                    try {
                        // Any ReflectiveOperationException, including an exception thrown inside
                        // the handler, is rethrown as an AssertionError so the test fails.
                        m.invoke(main, params, error);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                };
            }
        }
        // If no method matches, every test that sends a link fails here rather than silently
        // passing.
        throw new AssertionError("no Branch listener in MainActivity.onStart");
    }
}
