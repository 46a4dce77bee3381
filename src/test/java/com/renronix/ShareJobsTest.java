package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.renronix.screens.MainActivity;
import com.renronix.screens.ShareReviewActivity;
import com.renronix.screens.UserDetailsActivity;

import org.junit.Test;

/** Job 40: share a review, photo or place from the prompt that follows a post. */
public class ShareJobsTest extends PostTestBase {

    /** An app that takes shared text is installed. */
    private void messagingApp() {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "messaging.example";
        app.activityInfo.name = "messaging.example.Share";
        shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
    }

    /** After a post the app opens the profile with the points prompt, which offers to share. */
    private ShareReviewActivity sharePrompt(MainActivity main, String id, String type) {
        UserDetailsActivity.Companion.openHalalTipListActivity(main, "2", false, false, true, "101",
                "Sakura Halal Ramen", "JP", id, type);
        UserDetailsActivity profile = next(main, UserDetailsActivity.class);
        return next(profile, ShareReviewActivity.class);
    }

    private static String sharedText(ShareReviewActivity share) {
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareMyReviewAfterPosting() throws Exception {
        signIn();
        messagingApp();
        MainActivity main = start(MainActivity.class);
        ShareReviewActivity share = sharePrompt(main, "1", "review");
        assertNotNull(text(share, "Share review"));
        share.findViewById(R.id.shareButton).performClick();
        waitFor("the share chooser", () -> shadowOf(share).peekNextStartedActivity() != null);
        String shared = sharedText(share);
        assertTrue(shared.startsWith("Rich chicken paitan broth"));
        assertTrue(shared.endsWith("https://www.mapleway.example/restaurant/sakura-halal-ramen/s101?review_id=r1"));
    }

    @Test
    public void sharePhotoAndPlace() throws Exception {
        signIn();
        messagingApp();
        MainActivity main = start(MainActivity.class);
        ShareReviewActivity photo = sharePrompt(main, "1001", "photo");
        photo.findViewById(R.id.shareButton).performClick();
        waitFor("the share chooser", () -> shadowOf(photo).peekNextStartedActivity() != null);
        assertTrue(sharedText(photo).startsWith("Chicken paitan ramen"));

        ShareReviewActivity place = start(ShareReviewActivity.class, new Intent(app, ShareReviewActivity.class)
                .putExtra("user_id", "2").putExtra("review_id", "103").putExtra("type", "new-shop"));
        place.findViewById(R.id.shareButton).performClick();
        waitFor("the share chooser", () -> shadowOf(place).peekNextStartedActivity() != null);
        assertTrue(sharedText(place).contains("Address: "));
    }

    @Test
    public void nothingToShareWithShowsAMessage() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        ShareReviewActivity share = sharePrompt(main, "1", "review");
        share.findViewById(R.id.shareButton).performClick();
        waitFor("the message", () -> "Cannot process link".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }
}
