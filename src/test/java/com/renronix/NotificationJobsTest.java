package com.renronix;

import static org.junit.Assert.*;

import com.renronix.screens.MainActivity;
import com.renronix.screens.UserDetailsActivity;

import org.junit.Test;

/** Jobs 63 and 64: the Notifications tab (activities and news) and a news article. */
public class NotificationJobsTest extends SocialTestBase {

    @Test
    public void activityListShowsMarksReadAndOpensTheFollower() throws Exception {
        signIn();
        MainActivity main = onTab(3);
        waitForText(main, "Yuki Sato is now following you.");
        click(main, "Yuki Sato is now following you.");
        waitFor("read", () -> row("notifications", 1).optBoolean("read"));
        waitForStarted(main, UserDetailsActivity.class);
    }
}
