/*
 * Covers the Notifications tab (index 3) for signed-in users and guests: tapping activity rows,
 * reloading on a push, where each kind of notification leads, and the News sub-tab with its
 * article screen. Backend state is seeded with api calls before or while the screen shows. The
 * tests then assert on the notifications, likes and comments rows. newsTab selects the inner tab
 * at index 1 and lays the views out so the news rows can be clicked.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.renronix.screens.MainActivity;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.screens.NewsDetailsActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.start.LoginActivity;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Notifications tab (activities and news) and a news article. */
public class NotificationJobsTest extends AppTest {

    private static void newsTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout_notifications)).getTabAt(1).select();
        // Laying out after the switch makes the newly shown rows available to click.
        layout(main);
    }


    @Test
    public void activityListMarksTheTappedNotificationReadAndOpensTheFollower() {
        signIn();
        MainActivity main = onTab(3);
        click(main, "Yuki Sato is now following you.");
        // Tapping a row marks it read on the server before the follower's profile, user "4",
        // opens.
        waitFor("read", () -> row("notifications", 1).optBoolean("read"));
        assertEquals("4", waitForStarted(main, UserDetailsActivity.class).getStringExtra("user_id"));
        // Showing the list also sets viewed, which is distinct from read.
        assertTrue("the list resets the unseen count", row("notifications", 1).optBoolean("viewed"));
    }

    @Test
    public void aPushWhileTheTabShowsReloadsTheList() {
        signIn();
        MainActivity main = onTab(3);
        waitForText(main, "Yuki Sato is now following you.");
        // The new follow exists on the server, but the shown list must not pick it up until a push
        // arrives.
        api("POST", "/user/follow", "user_id=5&friend_id=2");
        assertFalse(shows(main, "Warung Pak Ali is now following you."));
        // A push of type "activities" makes the visible list reload.
        deliver(push("New follower", "Warung Pak Ali started following you.", "type", "activities"));
        waitForText(main, "Warung Pak Ali is now following you.");
    }

    @Test
    public void eachKindOfNotificationOpensItsScreen() throws Exception {
        // Seed one notification of each kind: a comment on the user's shop photo, a mention in a
        // mosque comment, and a liked review that is then removed.
        api("POST", "/shopphoto/comment/add", "user_id=4&shop_photo_id=1004&comment_text=Nice+bowl");
        // Mentions are sent as a URL-encoded JSON array of id and mention_text pairs.
        api("POST", "/mosque/comment/add", "user_id=4&mosque_id=501&comment_text=See+you+there&mentions="
                + java.net.URLEncoder.encode("[{\"id\":\"2\",\"mention_text\":\"Aisha Rahman\"}]", "UTF-8"));
        api("POST", "/review/remove", "user_id=2&review_id=3");
        signIn();
        MainActivity main = onTab(3);

        click(main, "Yuki Sato commented on your Sakura Halal Ramen's photo.");
        assertTrue(waitForStarted(main, PhotoViewerActivity.class).getExtras() != null);
        click(main, "Yuki Sato mentioned you in a comment on Tokyo Camii");
        waitForStarted(main, MosqueDetailsActivity.class);
        click(main, "Yuki Sato liked your review for Warung Pak Ali");
        // A notification whose review was deleted shows a toast instead of opening a screen.
        assertEquals("The review has been deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guestReadsTheNewsButCannotLikeThem() {
        MainActivity main = onTab(3);
        // For a guest, the activities page shows only a login prompt.
        waitForText(main, "Please log in to see this page.");
        newsTab(main);
        // This news item opens externally: a VIEW intent whose data ends in the news path for id
        // 3.
        click(main, "Prayer spaces at Narita Airport");
        Intent web = started(main);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().endsWith("/link/news/3"));

        // This item opens in the app's article screen instead.
        click(main, "Ramadan opening hours");
        NewsDetailsActivity news = next(main, NewsDetailsActivity.class);
        waitForText(news, "Ramadan opening hours");
        assertTrue(shows(news, "Many restaurants open for iftar this month."));
        // A guest gets no comment box, a like only brings up the login prompt, and no like row is
        // stored for news 2.
        assertFalse(news.findViewById(R.id.edit_comment).isShown());
        news.findViewById(R.id.layout_like).performClick();
        waitForText(news, "You need to login to proceed");
        assertEquals(0, rows("likes").stream().filter(l -> l.optString("kind").equals("news") && l.optInt("target") == 2).count());
    }

    @Test
    public void guestLogsInFromTheActivitiesPageAndSeesTheirNotifications() {
        MainActivity main = onTab(3);
        click(main, "Log in");
        // The login screen is started with the very intent MainActivity sent.
        LoginActivity login = start(LoginActivity.class, started(main, LoginActivity.class));
        type(login, R.id.mEmailEditText, "aisha@example.com");
        type(login, R.id.mPasswordEditText, "password123");
        login.findViewById(R.id.mLoginButton).performClick();
        waitFor("login", login::isFinishing);
        // Selecting the tab again after login makes it show the user's notifications.
        main.mTabLayout.getTabAt(3).select();
        waitForText(main, "Yuki Sato is now following you.");
    }


    @Test
    public void newsArticleIsLikedAndCommented() {
        signIn();
        MainActivity main = onTab(3);
        newsTab(main);
        click(main, "Ramadan opening hours");
        NewsDetailsActivity news = next(main, NewsDetailsActivity.class);
        waitForText(news, "Ramadan opening hours");
        // The label starts as Like because user 2 has not liked news 2.
        assertEquals("Like", textOf(news, R.id.text_comment_like));

        news.findViewById(R.id.layout_like).performClick();
        waitFor("liked", () -> "Liked".equals(textOf(news, R.id.text_comment_like)));
        // The like is stored with kind "news", target 2 and the user's id.
        assertTrue(rows("likes").stream().anyMatch(l -> l.optString("kind").equals("news") && l.optInt("target") == 2 && l.optInt("user_id") == 2));

        type(news, R.id.edit_comment, "Which ones open for suhoor?");
        news.findViewById(R.id.button_post_comment).performClick();
        waitFor("the comment", () -> rows("comments").stream().anyMatch(c -> c.optInt("news_id") == 2
                && c.optInt("user_id") == 2 && c.optString("comment_text").equals("Which ones open for suhoor?")));
        // The comment box clears only after the post succeeds, which is when the new comment
        // appears in the list.
        waitFor("the comment row", () -> ((EditText) news.findViewById(R.id.edit_comment)).length() == 0);
        assertTrue(shows(news, "Which ones open for suhoor?"));

        // A second tap toggles the like off and removes its row.
        news.findViewById(R.id.layout_like).performClick();
        waitFor("unliked", () -> "Like".equals(textOf(news, R.id.text_comment_like)));
        assertTrue(rows("likes").stream().noneMatch(l -> l.optString("kind").equals("news") && l.optInt("target") == 2));
    }
}
