package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.renronix.screens.MainActivity;
import com.renronix.screens.me.CheckInListActivity;
import com.renronix.screens.post.CheckInPostActivity;
import com.renronix.screens.post.SelectShopActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 41 and 42: check in at a shop, my check-ins. */
public class CheckInJobsTest extends PostTestBase {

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
        shadowOf(Looper.getMainLooper()).idle();
        click(select, "Shibuya Kebab House");
        CheckInPostActivity post = next(select, CheckInPostActivity.class);
        assertNotNull(text(post, "Shibuya Kebab House"));

        post.findViewById(R.id.checkInButton).performClick();
        waitFor("the check-in", post::isFinishing);
        assertEquals("Check In success!", ShadowToast.getTextOfLatestToast());
        assertEquals(103, checkIns(2).getJSONObject(0).getJSONObject("shop").getInt("id"));
        waitFor("been here", () -> {
            try {
                return get("/shop/103/show?user_id=2").getJSONObject("social").getBoolean("user_been_here");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void myCheckInsFromMeAndRemoveOne() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        main.mTabLayout.getTabAt(4).select();
        layout(main);
        main.findViewById(R.id.mCheckInButton).performClick();
        CheckInListActivity list = next(main, CheckInListActivity.class);
        waitFor("my check-ins", () -> text(list, "Warung Pak Ali") != null);
        assertNotNull(text(list, "Sakura Halal Ramen"));

        View row = text(list, "Warung Pak Ali");
        while (row.findViewById(R.id.image_edit) == null) row = (View) row.getParent();
        row.findViewById(R.id.image_edit).performClick();
        // The row's menu (an AppCompat popup): its one item, Delete.
        android.widget.PopupWindow popup = shadowOf((android.app.Application) app).getLatestPopupWindow();
        android.widget.ListView items = findList(popup.getContentView());
        items.performItemClick(null, 0, items.getItemIdAtPosition(0));
        waitFor("the removal", () -> text(list, "Warung Pak Ali") == null);
        assertEquals(1, checkIns(2).length());
    }

    @Test
    public void someoneElsesCheckInsCannotBeRemoved() throws Exception {
        signIn();
        CheckInListActivity list = start(CheckInListActivity.class,
                new android.content.Intent(app, CheckInListActivity.class).putExtra("extra_user_id", 3));
        waitFor("Daniel's check-ins", () -> text(list, "Kampong Glam Biryani") != null);
        View row = text(list, "Kampong Glam Biryani");
        while (row.findViewById(R.id.image_edit) == null) row = (View) row.getParent();
        assertEquals(View.GONE, row.findViewById(R.id.image_edit).getVisibility());
    }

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
