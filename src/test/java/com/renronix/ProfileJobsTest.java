package com.renronix;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renronix.adapters.CommonPagerAdapter;
import com.renronix.screens.MainActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.UserListActivity;
import com.renronix.utils.UserSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/** Jobs 65 to 67: the ranking tab, a user's profile, and finding and following friends. */
public class ProfileJobsTest extends SocialTestBase {

    /** The rows of a ranking page: "rank name points". */
    private static List<String> ranking(MainActivity main, int page) {
        ViewPager pager = main.findViewById(R.id.mViewPager);
        View v = ((CommonPagerAdapter) pager.getAdapter()).getFragment(page).getView();
        layout(v);
        RecyclerView list = v.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.text_title);
            if (title == null) continue;
            rows.add(((TextView) row.findViewById(R.id.text_ranking_number)).getText() + " " + title.getText() + " "
                    + ((TextView) row.findViewById(R.id.text_description)).getText());
        }
        return rows;
    }

    // ---------------------------------------------------------------- job 65

    @Test
    public void rankingTabShowsThisMonthAllTimeAndMyRanking() {
        signIn();
        MainActivity main = onTab(1);
        waitFor("this month", () -> ranking(main, 0).size() == 2);
        assertEquals(Arrays.asList("1 Aisha Rahman 60 points", "2 Yuki Sato 25 points"), ranking(main, 0));
        click(main, "All Time");
        waitFor("all time", () -> ranking(main, 1).size() == 2);
        assertEquals(Arrays.asList("1 Yuki Sato 310 points", "2 Aisha Rahman 220 points"), ranking(main, 1));
        click(main, "My Ranking");
        ViewPager pager = main.findViewById(R.id.mViewPager);
        View mine = ((CommonPagerAdapter) pager.getAdapter()).getFragment(2).getView();
        waitForText(mine, "Your stats in Japan:");
        assertEquals("3", ((TextView) mine.findViewById(R.id.text_level_count)).getText().toString());
        assertEquals("1", ((TextView) mine.findViewById(R.id.text_ranking_count)).getText().toString());
        assertEquals("2", ((TextView) mine.findViewById(R.id.text_ranking_all_count)).getText().toString());
    }

    // ---------------------------------------------------------------- job 66

    @Test
    public void profileFromRankingFollowsUnfollowsAndListsFollowing() throws Exception {
        signIn();
        MainActivity main = onTab(1);
        waitFor("this month", () -> ranking(main, 0).size() == 2);
        click(main, "Yuki Sato");
        UserDetailsActivity profile = start(UserDetailsActivity.class, waitForStarted(main, UserDetailsActivity.class));
        waitForText(profile, "Following");
        assertEquals("Level 4 in ", ((TextView) profile.findViewById(R.id.mPointsProgressBarTitle)).getText().toString());
        waitForText(profile, "Best halal ramen");

        profile.findViewById(R.id.followLayout).performClick();
        assertEquals("Follow", ((TextView) profile.findViewById(R.id.followTextView)).getText().toString());
        assertEquals("0", ((TextView) profile.findViewById(R.id.followerCountTextView)).getText().toString());
        waitFor("unfollowed", () -> !followers(4).contains("Aisha Rahman"));
        profile.findViewById(R.id.followLayout).performClick();
        waitFor("followed", () -> followers(4).contains("Aisha Rahman"));

        profile.findViewById(R.id.followingLayout).performClick();
        UserListActivity list = next(profile, UserListActivity.class);
        assertEquals("Following", list.getSupportActionBar().getTitle());
        waitForText(list, "Aisha Rahman");
    }

    private List<String> followers(int userId) {
        try {
            JSONArray users = api("GET", "/user/" + userId + "/followers?key=" + Constants.API_KEY, null).getJSONArray("users");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < users.length(); i++) names.add(users.getJSONObject(i).getString("display_name"));
            return names;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
