/*
 * Drives the ranking tab, user profiles and the friend-finding screens through Robolectric, using
 * helpers inherited from AppTest such as signIn, onTab, waitFor, start and next. Assertions cover
 * the views the screens show and the data read back from the server. The private helpers reach
 * into a screen's ViewPager: page resolves one fragment's root view through CommonPagerAdapter,
 * and ranking turns each leaderboard row into a "rank name points" string so that whole lists
 * compare with one assertEquals. followers asks the server for a user's follower names, so a
 * follow or unfollow click is checked against stored state as well as the button label. Most tests
 * sign in first, and the rest exercise what a guest sees.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.renronix.adapters.CommonPagerAdapter;
import com.renronix.models.PointCounts;
import com.renronix.networking.RequestManager;
import com.renronix.screens.CelebrationActivity;
import com.renronix.screens.MainActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.UserListActivity;
import com.renronix.screens.me.FindAndFollowFriendActivity;
import com.renronix.screens.me.FindFriendsActivity;
import com.renronix.screens.me.SearchFriendActivity;
import com.renronix.screens.post.AddReviewPhotoActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.screens.start.LoginActivity;
import com.renronix.utils.UserSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The ranking tab, a user's profile, and finding and following friends. */
public class ProfileJobsTest extends AppTest {

    /** A page of a pager: its fragment's view. */
    private static View page(Object screen, int pagerId, int page) {
        // The cast assumes the pager's adapter is a CommonPagerAdapter.
        ViewPager pager = root(screen).findViewById(pagerId);
        // The fragment is fetched by page index from the adapter, not by walking the pager's
        // children. getView is null if that fragment has not created its view yet.
        return ((CommonPagerAdapter) pager.getAdapter()).getFragment(page).getView();
    }

    /** The rows of a ranking page (0 this month, 1 all time): "rank name points". */
    private static List<String> ranking(MainActivity main, int page) {
        View v = page(main, R.id.mViewPager, page);
        // Laid out first so the RecyclerView has attached its rows before they are counted;
        // without this the returned list could be empty even after the data has loaded.
        layout(v);
        RecyclerView list = v.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.text_title);
            // Children without a text_title view are skipped, so any row of another layout adds no
            // entry and causes no NullPointerException.
            if (title == null) continue;
            // Joins ranking number, title and description with single spaces. For example, rank 1
            // with description "60 points" becomes "1 <name> 60 points".
            rows.add(((TextView) row.findViewById(R.id.text_ranking_number)).getText() + " " + title.getText() + " "
                    + ((TextView) row.findViewById(R.id.text_description)).getText());
        }
        // Only rows currently attached as children are read, so a list longer than the visible
        // area would come back cut short. The lists in these tests hold one or two rows.
        return rows;
    }


    @Test
    public void rankingTabShowsThisMonthAllTimeAndMyRanking() {
        signIn();
        MainActivity main = onTab(1);
        // The size is polled first because the list fills asynchronously. The exact contents are
        // compared only once two rows are there.
        waitFor("this month", () -> ranking(main, 0).size() == 2);
        assertEquals(Arrays.asList("1 Aisha Rahman 60 points", "2 Yuki Sato 25 points"), ranking(main, 0));
        // "All Time" is pager page 1. The month page stays at index 0 and "My Ranking" is index 2,
        // the indexes the page helper is given below.
        click(main, "All Time");
        waitFor("all time", () -> ranking(main, 1).size() == 2);
        assertEquals(Arrays.asList("1 Yuki Sato 310 points", "2 Aisha Rahman 220 points"), ranking(main, 1));
        click(main, "My Ranking");
        View mine = page(main, R.id.mViewPager, 2);
        waitForText(mine, "Your stats in Japan:");
        // These agree with the lists above for the signed-in user: level 3, first this month and
        // second all time.
        assertEquals("3", textOf(mine, R.id.text_level_count));
        assertEquals("1", textOf(mine, R.id.text_ranking_count));
        assertEquals("2", textOf(mine, R.id.text_ranking_all_count));
    }

    @Test
    public void rankingFollowsTheSelectedCountryAndAGuestIsAskedToLogIn() {
        // No signIn, so this whole test runs as a guest.
        MainActivity main = onTab(1);
        // The country is changed while the activity is open, and the waits below rely on the pages
        // following it without a restart.
        UserSettings.setSelectedCountryCode("TH");
        View month = page(main, R.id.mViewPager, 0);
        // With no rows for that country, the month page shows its empty layout, whose message ends
        // with the country's name.
        waitFor("the empty list", () -> month.findViewById(R.id.mEmptyLayout).isShown());
        assertEquals("Start contribute something\nand be a top leader board\nin Thailand", textOf(month, R.id.mEmptyTextView));

        UserSettings.setSelectedCountryCode("MY");
        // Each waitFor re-reads the rows on every poll, so these pass only once the reloaded lists
        // for the new country are bound.
        waitFor("the Malaysian ranking", () -> ranking(main, 1).equals(Arrays.asList("1 Aisha Rahman 140 points", "2 Daniel Tan 40 points")));
        waitFor("the Malaysian month", () -> ranking(main, 0).equals(Arrays.asList("1 Aisha Rahman 30 points")));

        View mine = page(main, R.id.mViewPager, 2);
        // As a guest, the My Ranking page offers a login button in place of stats, and it starts
        // LoginActivity.
        click(mine, "Login Now");
        started(main, LoginActivity.class);
    }

    @Test
    public void myRankingDialogsListPointsByCountryAndWhatEachActionEarns() {
        signIn();
        MainActivity main = onTab(1);
        click(main, "My Ranking");
        View mine = page(main, R.id.mViewPager, 2);
        waitForText(mine, "Your stats in Japan:");
        // The points dialog is found by its total_point view. The expected text joins the dialog's
        // texts with "|", and 220 + 140 gives the 360 total.
        mine.findViewById(R.id.layout_points).performClick();
        Dialog points = dialogWith(R.id.total_point);
        waitFor("the points by country", () -> allTexts(points).contains("Total: 360 points"));
        assertTrue(allTexts(points), allTexts(points).contains("Level 3 in Japan|220 pts|Level 2 in Malaysia|140 pts"));
        // what each action earns, as the backend counts it
        waitFor("the point counts", () -> "5".equals(new PointCounts().getErrorReportPoints()));
        // Opened only after the counts arrived, so the dialog reads filled values and not blanks.
        mine.findViewById(R.id.layout_about).performClick();
        Dialog about = dialogWith(R.id.review_point);
        assertEquals("5 pts", textOf(about, R.id.error_point));
        assertEquals("10 pts", textOf(about, R.id.review_point));
        assertEquals("30 pts", textOf(about, R.id.first_review_point));
    }


    @Test
    public void profileFromRankingFollowsUnfollowsAndListsFollowing() throws Exception {
        signIn();
        MainActivity main = onTab(1);
        waitFor("this month", () -> ranking(main, 0).size() == 2);
        // Opening a profile only records a start intent. waitForStarted returns that intent and
        // start launches it, which is the pattern used for every screen change below.
        click(main, "Yuki Sato");
        UserDetailsActivity profile = start(UserDetailsActivity.class, waitForStarted(main, UserDetailsActivity.class));
        // "Following" on the button means the signed-in user already follows this profile.
        waitForText(profile, "Following");
        // The title ends in "in " because the country name sits in a separate view, mCountryText,
        // checked after the country switch below.
        waitFor("the level", () -> "Level 4 in ".equals(textOf(profile, R.id.mPointsProgressBarTitle)));
        waitForText(profile, "Best halal ramen");
        profile.findViewById(R.id.photosTextView).performClick();
        // The photos grid is page 1 of the profile's own pager, fetched through the same page
        // helper.
        RecyclerView grid = page(profile, R.id.viewPager, 1).findViewById(R.id.mRecycleView);
        waitFor("the photos", () -> grid.getAdapter().getItemCount() == 3);
        profile.findViewById(R.id.mCountrySelectorLayout).performClick();
        // The country picker dialog is found by its list_view and the entry is picked by its
        // label.
        click(dialogWith(R.id.list_view), "Malaysia");
        waitFor("the level in Malaysia", () -> "Level 1 in ".equals(textOf(profile, R.id.mPointsProgressBarTitle))
                && "Malaysia".equals(textOf(profile, R.id.mCountryText)));

        // The first click unfollows. The label and the follower count change at once, before the
        // server is checked.
        profile.findViewById(R.id.followLayout).performClick();
        assertEquals("Follow", textOf(profile, R.id.followTextView));
        assertEquals("0", textOf(profile, R.id.followerCountTextView));
        // User 4 is the opened profile. Its server-side follower list is polled until the
        // signed-in user is gone.
        waitFor("unfollowed", () -> !followers(4).contains("Aisha Rahman"));
        // A second click follows again, so the test ends in the state it started in.
        profile.findViewById(R.id.followLayout).performClick();
        waitFor("followed", () -> followers(4).contains("Aisha Rahman"));

        profile.findViewById(R.id.followingLayout).performClick();
        // The following count opens UserListActivity, titled "Following".
        UserListActivity list = next(profile, UserListActivity.class);
        assertEquals("Following", list.getSupportActionBar().getTitle());
        waitForText(list, "Aisha Rahman");
    }

    @Test
    public void aGuestWhoLogsInOnTheirProfileSeesItRefreshedForThem() {
        // Opened directly with user_id "2" and no one signed in, so that user's review shows no
        // edit menu.
        UserDetailsActivity profile = start(UserDetailsActivity.class, new Intent(app, UserDetailsActivity.class).putExtra("user_id", "2"));
        assertFalse(inRow(profile, "Rich chicken paitan broth", R.id.layout_edit).isShown());
        signIn();
        // the profile hears of the login and reloads its feed: the own review offers its menu
        waitFor("the review's menu", () -> inRow(profile, "Rich chicken paitan broth", R.id.layout_edit).isShown());
    }

    @Test
    public void officialUserOpensTheirShopAndBadIdsOpenNoProfile() {
        MainActivity main = start(MainActivity.class);
        // User "7" opens ShopDetailsActivity instead of a profile.
        UserDetailsActivity.Companion.openActivity(main, "7");
        waitForStarted(main, ShopDetailsActivity.class);
        // For user "1" nothing starts. idle drains the main looper first, so a late start would
        // still be caught by the null check.
        UserDetailsActivity.Companion.openActivity(main, "1");
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        // an unknown user: the lookup fails, the profile opens and stays empty
        UserDetailsActivity.Companion.openActivity(main, "999");
        // The profile still opens for an unknown id, but without the follow control.
        UserDetailsActivity unknown = start(UserDetailsActivity.class, waitForStarted(main, UserDetailsActivity.class));
        assertFalse(unknown.findViewById(R.id.followLayout).isShown());

        // Started with no user_id extra, the activity finishes at once and shows a toast.
        UserDetailsActivity none = start(UserDetailsActivity.class);
        assertTrue(none.isFinishing());
        assertEquals("Failed to open user profile.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guestCannotFollowAndOnlyAnAdminFlagsAUser() {
        UserDetailsActivity profile = start(UserDetailsActivity.class, new Intent(app, UserDetailsActivity.class).putExtra("user_id", "3"));
        waitForText(profile, "Daniel Tan");
        // The flag button stays hidden while the admin setting is off.
        assertFalse(profile.findViewById(R.id.flagUser).isShown());
        profile.findViewById(R.id.followLayout).performClick();
        // A guest's follow click only shows the login prompt, and the label stays "Follow".
        waitForText(profile, "You need to login to proceed");
        assertEquals("Follow", textOf(profile, R.id.followTextView));

        UserSettings.setAdmin(true);
        // A second activity is started after the admin setting is turned on, and the flag checks
        // use that one.
        UserDetailsActivity asAdmin = start(UserDetailsActivity.class, new Intent(app, UserDetailsActivity.class).putExtra("user_id", "3"));
        waitFor("the flag button", () -> asAdmin.findViewById(R.id.flagUser).isShown());
        asAdmin.findViewById(R.id.flagUser).performClick();
        waitFor("the flags", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Flag this user as".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog flags = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks list positions 1 and 2 before the positive button submits them. The stored flags
        // are compared as JSON text, so their order matters.
        flags.getListView().performItemClick(null, 1, 1);
        flags.getListView().performItemClick(null, 2, 2);
        flags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("flagged", () -> "[\"spammer\",\"fake_reviews\"]".equals(row("users", 3).optJSONArray("flags") + ""));
    }


    @Test
    public void findAndFollowFromOwnProfileFollowsASuggestionAndSearchesPeople() {
        signIn();
        MainActivity main = onTab(4);
        // Tab 4's profile row opens the signed-in user's own profile, where the follow button
        // reads "Find & Follow Friends".
        main.findViewById(R.id.mProfileLayout).performClick();
        UserDetailsActivity own = start(UserDetailsActivity.class, waitForStarted(main, UserDetailsActivity.class));
        waitForText(own, "Find & Follow Friends");
        own.findViewById(R.id.followLayout).performClick();
        FindAndFollowFriendActivity find = next(own, FindAndFollowFriendActivity.class);
        // Follows the suggested user, then confirms on user 3's follower list on the server.
        inRow(find, "Daniel Tan", R.id.image_follow).performClick();
        waitFor("followed", () -> followers(3).contains("Aisha Rahman"));

        find.findViewById(R.id.findFriendsLayout).performClick();
        SearchFriendActivity search = next(find, SearchFriendActivity.class);
        SearchView box = search.findViewById(R.id.search_view_keyword);
        box.setQuery("siti", false);
        // The main looper is advanced 500 ms so any delayed work the query change schedules runs
        // before the results are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitForText(search, "Siti Nurhaliza");
        // a search cleared before its answer comes drops the answer
        RequestManager.getRequestQueue().stop();
        // With the queue stopped, this query's request stays pending. The box is cleared before
        // the queue restarts.
        box.setQuery("daniel", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        box.setQuery("", false);
        idle();
        // Restarting lets the held request finish, and settle drains what follows. The suggestions
        // fragment still being visible shows the late answer did not replace it.
        RequestManager.getRequestQueue().start();
        settle();
        assertTrue(search.mPeopleResultsSuggestionsFragment.isVisible());

        messagingApp();
        find.findViewById(R.id.inviteFriendsLayout).performClick();
        Intent invite = shadowOf(find).getNextStartedActivity();
        // The invite starts a chooser. It wraps a text-sharing intent whose EXTRA_TEXT holds the
        // invitation.
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
        assertTrue(((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("follow me"));
    }

    @Test
    public void facebookFriendsAreListedByTabAndAllFollowed() {
        signIn();
        MainActivity main = onTab(4);
        main.findViewById(R.id.mFindFriendsLayout).performClick();
        FindFriendsActivity before = next(main, FindFriendsActivity.class);
        // Without a Facebook token, the connect layout is shown.
        assertTrue(before.findViewById(R.id.mFacebookConnectLayout).isShown());

        // signed in to Facebook before (its host can't be had here) with the friends permission
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-aisha", FacebookSdk.getApplicationId(), "20002",
                Arrays.asList("user_friends", "email"), new ArrayList<>(), new ArrayList<>(),
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
        // The finally block clears the token, so the static Facebook state doesn't carry into
        // later tests.
        try {
            // A fresh activity is started after the token is set, so this one is created with the
            // token present.
            FindFriendsActivity find = start(FindFriendsActivity.class);
            assertFalse(find.findViewById(R.id.mFacebookConnectLayout).isShown());
            waitForText(find, "1 friend on Halal Navi");
            assertTrue(shows(find, "Siti Nurhaliza"));
            find.findViewById(R.id.mFollowAllButton).performClick();
            // After following all, the count drops from 1 to 0. The toast and user 6's follower
            // list confirm the follow.
            waitForText(find, "0 friend on Halal Navi");
            assertEquals("Success following all Facebook friends", ShadowToast.getTextOfLatestToast());
            assertTrue(followers(6).contains("Aisha Rahman"));
            // The followed button lists the friends already followed, where the friend shows
            // again.
            find.findViewById(R.id.followedButton).performClick();
            waitForText(find, "Siti Nurhaliza");
        } finally {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void levelUpFromAPhotoOnMyReviewShowsTheCelebration() throws Exception {
        // Daniel has earned 95 points in Singapore; one more photo takes him to level 2
        api("POST", "/shopphoto/add", "user_id=3&shop_id=401&type=dish&image=" + java.util.Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}));
        // Signs in as the user who owns the seeded photo's shop review.
        signIn("daniel@example.com", "password123");
        MainActivity main = onTab(4);
        main.findViewById(R.id.mProfileLayout).performClick();
        UserDetailsActivity profile = start(UserDetailsActivity.class, waitForStarted(main, UserDetailsActivity.class));
        // The own review's edit menu offers "add photo", which starts a picker for result.
        inRow(profile, "Huge portions of mutton biryani", R.id.layout_edit).performClick();
        popup(R.id.item_add_photo);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // Feeds back the picked media with review 4 and shop 401, the shop the seeded photo used.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data_media_uri", png("picture").toString())
                .putExtra("data_review_id", "4").putExtra("data_shop_id", "401"));
        AddReviewPhotoActivity add = next(profile, AddReviewPhotoActivity.class);
        add.findViewById(R.id.radio_dish).performClick();
        add.findViewById(R.id.submitButton).performClick();
        waitFor("the upload", add::isFinishing);
        CelebrationActivity party = next(add, CelebrationActivity.class);
        // 95 points plus 5 for this photo gives 100, which the screen shows as level 2.
        assertEquals("LEVEL 2 IN Singapore", textOf(party, R.id.textLevel));
        assertEquals("Points earned: 5", textOf(party, R.id.textPointsEarned));
        assertEquals("Total points: 100", textOf(party, R.id.textTotalPoints));
        // Tapping the background finishes the celebration screen.
        party.findViewById(R.id.backgroundView).performClick();
        assertTrue(party.isFinishing());
    }

    private List<String> followers(int userId) {
        // Builds the followers path for the id and returns the names userNames reads from it.
        return userNames("/user/" + userId + "/followers");
    }
}
