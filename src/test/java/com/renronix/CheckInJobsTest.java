/*
 * Checks checking in at a shop and the check-in list, driving the screens and reading the results
 * back from the backend's user and shop endpoints. One check-in goes from the add menu through the
 * shop search to the post screen; another is removed from Me through its row menu. Viewing another
 * user's list must hide the remove control. findList walks a popup's views to reach its item list.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.renronix.screens.MainActivity;
import com.renronix.screens.me.CheckInListActivity;
import com.renronix.screens.post.CheckInPostActivity;
import com.renronix.screens.post.SelectShopActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Check in at a shop, my check-ins. */
public class CheckInJobsTest extends AppTest {

    /**
     * User 2 is the user whose check-ins these tests read back after signIn.
     */
    private JSONArray checkIns(int user) throws Exception {
        return get("/user/" + user + "/checkins").getJSONArray("check_ins");
    }

    @Test
    public void checkInFromAddMenu() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        addMenu(main, R.id.fab_check_in);
        SelectShopActivity select = next(main, SelectShopActivity.class);
        ((SearchView) select.findViewById(R.id.mSearchView)).setQuery("Kebab", true);
        // Submitting "Kebab" filters the shops; idling lets the results load before the click.
        idle();
        click(select, "Shibuya Kebab House");
        CheckInPostActivity post = next(select, CheckInPostActivity.class);
        assertTrue(shows(post, "Shibuya Kebab House"));

        post.findViewById(R.id.checkInButton).performClick();
        // The post screen finishes on success and shows the "Check In success!" toast.
        waitFor("the check-in", post::isFinishing);
        assertEquals("Check In success!", ShadowToast.getTextOfLatestToast());
        // The newest check-in comes first, and it is at shop 103.
        assertEquals(103, checkIns(2).getJSONObject(0).getJSONObject("shop").getInt("id"));
        // The shop's social data for user 2 then reports user_been_here.
        waitFor("been here", () -> get("/shop/103/show?user_id=2").getJSONObject("social").getBoolean("user_been_here"));
    }

    @Test
    public void myCheckInsFromMeAndRemoveOne() throws Exception {
        signIn();
        onTab(4).findViewById(R.id.mCheckInButton).performClick();
        CheckInListActivity list = next(main, CheckInListActivity.class);
        waitForText(list, "Warung Pak Ali");
        assertTrue(shows(list, "Sakura Halal Ramen"));

        inRow(list, "Warung Pak Ali", R.id.image_edit).performClick();
        // The row's menu (an AppCompat popup): its one item, Delete.
        android.widget.PopupWindow popup = shadowOf((android.app.Application) app).getLatestPopupWindow();
        // The popup's only item, Delete, sits at position 0 of its list.
        android.widget.ListView items = findList(popup.getContentView());
        items.performItemClick(null, 0, items.getItemIdAtPosition(0));
        waitFor("the removal", () -> !shows(list, "Warung Pak Ali"));
        // Of the two seeded check-ins, only Sakura's remains.
        assertEquals(1, checkIns(2).length());
    }

    @Test
    public void someoneElsesCheckInsCannotBeRemoved() throws Exception {
        signIn();
        // extra_user_id 3 opens another user's list, and there the row's edit icon is GONE.
        CheckInListActivity list = start(CheckInListActivity.class,
                new android.content.Intent(app, CheckInListActivity.class).putExtra("extra_user_id", 3));
        assertEquals(View.GONE, inRow(list, "Kampong Glam Biryani", R.id.image_edit).getVisibility());
    }

    /**
     * Searches depth first and returns the first ListView it finds, or null when there is none.
     */
    private static android.widget.ListView findList(View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
