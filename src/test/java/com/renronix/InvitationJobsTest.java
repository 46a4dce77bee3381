/*
 * Robolectric tests of private invitations: opening and answering one, an expired one, removing
 * one, and how the list behaves at start. openList signs in, starts the main screen, fetches the
 * user's invitations through UserAPI.Invitations, settles, sets the unseen count and then opens
 * the list with them. That order means the count set here is the one the list starts from, not one
 * written by a start-up reply. invitation reads one invitation back from the backend so the tests
 * can check stored state, and respond drives the answer dialog.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renronix.models.Invitation;
import com.renronix.networking.UserAPI;
import com.renronix.screens.MainActivity;
import com.renronix.screens.invitations.InvitationDetailsActivity;
import com.renronix.screens.invitations.InvitationListActivity;
import com.renronix.utils.UserSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Private shop invitations. Nothing in the app opens the list yet, so each test opens it
 * as its own open() does, from the main screen, with the user's invitations (UserAPI.Invitations).
 */
public class InvitationJobsTest extends AppTest {

    @Test
    public void anInvitationIsOpenedAnsweredAndItsAnswerKeptInTheList() throws Exception {
        // False: the list does not open any invitation by itself.
        InvitationListActivity list = openList(false);
        waitForText(list, "Expired in:");
        click(list, "Sakura Halal Ramen");
        InvitationDetailsActivity details = next(list, InvitationDetailsActivity.class);
        waitForText(details, "Join our halal tasting night");
        // Simply opening the details marks the invitation "opened" on the server.
        waitFor("the invitation marked opened", () -> "opened".equals(invitation(1).optString("status")));

        // Choice index 1 is stored as "interested" and shown as "Interested".
        respond(details, 1);
        waitFor("the answer stored", () -> "interested".equals(invitation(1).optString("response")));
        waitForText(details, "Interested");

        // Up hands the answer back to the list; the row opens with it
        shadowOf(details).clickMenuItem(android.R.id.home);
        // After Up, the details screen's result is delivered to the list, which keeps the answer
        // for the row.
        returnResult(list, details);
        click(list, "Sakura Halal Ramen");
        InvitationDetailsActivity again = next(list, InvitationDetailsActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.respondLayout).getVisibility());
        // An answered invitation shows the answer layout in place of the respond button.
        assertEquals(View.GONE, again.findViewById(R.id.respondButton).getVisibility());
        waitForText(again, "Interested");
    }

    @Test
    public void anExpiredInvitationNoLongerOpensAndTakesNoNewAnswer() throws Exception {
        // Starts from an unseen count of 2, and showing the expired row brings it to 1.
        InvitationListActivity list = openList(false, 2);
        waitForText(list, "Expired");
        assertEquals(1, UserSettings.getUnseenInvitationCount());
        // the list shown again (as on return from an invitation) counts the expiry once
        list.<RecyclerView>findViewById(R.id.recycleView).getAdapter().notifyDataSetChanged();
        layout(list);
        assertEquals(1, UserSettings.getUnseenInvitationCount());
        click(list, "Warung Pak Ali");
        // Tapping the expired row starts nothing.
        assertNull(shadowOf(list).getNextStartedActivity());

        // a screen left open past the end shows it, and the server refuses a late answer
        InvitationDetailsActivity.Companion.open(list, invitations().get(1));
        InvitationDetailsActivity details = next(list, InvitationDetailsActivity.class);
        waitForText(details, "Expired");
        respond(details, 1);  // the same answer again: nothing is sent
        // Checks every dialog shown so far, so a progress dialog that was opened and then closed
        // would still fail the test.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && "Updating respond...".equals(String.valueOf(shadowOf((ProgressDialog) shown).getMessage())));
        }
        // Index 0 is a different answer, so a request does go out, and the server refuses it.
        respond(details, 0);
        waitFor("the refusal", () -> "Unexpected error, please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Interested", textOf(details, R.id.respondTextView));
        // Both the screen and the server keep the earlier answer.
        assertEquals("interested", invitation(2).getString("response"));
    }

    @Test
    public void removingAnInvitationDropsItsRowAndTheServersCopy() throws Exception {
        InvitationListActivity list = openList(false, 5);
        int before = UserSettings.getUnseenInvitationCount();
        inRow(list, "Sakura Halal Ramen", R.id.button_option).performClick();
        popup(R.id.item_delete);
        // The count drops by one as soon as removal is chosen (5 to 4), before the row disappears.
        assertEquals(before - 1, UserSettings.getUnseenInvitationCount());
        waitFor("the row gone", () -> !shows(list, "Sakura Halal Ramen"));
        waitFor("the invitation removed", () -> invitation(1) == null);
    }

    @Test
    public void theListOpensTheFirstInvitationWhenAskedAndClosesWithNothingToShow() throws Exception {
        InvitationListActivity list = openList(true);
        ShadowActivity.IntentForResult first = shadowOf(list).getNextStartedActivityForResult();
        // True makes the list start the details of the first invitation for a result, with the
        // invitation serialised into the "obj_invitation" extra.
        assertEquals(InvitationDetailsActivity.REQUEST_RESPOND_VALUE, first.requestCode);
        assertTrue(first.intent.getStringExtra("obj_invitation").contains("Join our halal tasting night"));

        // An empty list makes the screen finish at once.
        InvitationListActivity.Companion.open(main, new ArrayList<>(), false);
        assertTrue(next(main, InvitationListActivity.class).isFinishing());
        // started some other way than open(): no list to show
        assertTrue(start(InvitationListActivity.class).isFinishing());
        assertEquals("Error opening private invitations.", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    private InvitationListActivity openList(boolean openDetails) throws Exception {
        // Unseen count 0 for tests that do not check it.
        return openList(openDetails, 0);
    }

    /** Signs in, starts the app, lets its start-up replies (the unread count among them) land, and opens the list. */
    private InvitationListActivity openList(boolean openDetails, int unseen) throws Exception {
        signIn();
        // Assigns the shared main field, which the last test reuses to open the list itself.
        main = start(MainActivity.class);
        ArrayList<Invitation> invitations = invitations();
        settle();
        UserSettings.setUnseenInvitationCount(unseen);
        InvitationListActivity.Companion.open(main, invitations, openDetails);
        InvitationListActivity list = next(main, InvitationListActivity.class);
        waitForText(list, "Sakura Halal Ramen");
        return list;
    }

    /** The signed-in user's invitations, as the app reads them. */
    private static ArrayList<Invitation> invitations() throws Exception {
        // One-element holder so the callback can store the reply. Any error callback fails the
        // test.
        JSONObject[] reply = {null};
        new UserAPI.Invitations(UserSettings.getUserId(), r -> reply[0] = r, e -> {
            throw new AssertionError(e);
        }).start();
        // Polls until the reply has been stored.
        waitFor("the invitations", () -> reply[0] != null);
        ArrayList<Invitation> out = new ArrayList<>();
        JSONArray items = reply[0].getJSONArray("invitations");
        // Each JSON item becomes an Invitation, in server order.
        for (int i = 0; i < items.length(); i++) out.add(new Invitation(items.getJSONObject(i)));
        return out;
    }

    /** The invitation on the backend, or null. */
    private JSONObject invitation(int id) {
        try {
            // Reads the invitation list of user 2 on the backend and returns the first entry with
            // that id.
            JSONArray items = get("/user/2/invitations").getJSONArray("invitations");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getInt("id") == id) return items.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            // Checked exceptions are turned into AssertionError, so callers can use this inside
            // waitFor conditions.
            throw new AssertionError(e);
        }
    }

    /** Respond, pick the choice, and confirm. */
    private static void respond(InvitationDetailsActivity details, int choice) {
        View button = details.findViewById(R.id.respondButton);
        (button.getVisibility() == View.VISIBLE ? button : details.findViewById(R.id.respondLayout)).performClick();
        AlertDialog dialog = dialog("Respond to invitation");
        // Selects the list choice at that index before confirming.
        shadowOf(dialog).clickOnItem(choice);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
