/*
 * Checks ShareReviewActivity, reached through the profile as after a post or opened directly. Each
 * check presses share and reads the text handed to the system chooser. With messagingApp() called
 * the chooser is started; without it the screen shows the Cannot process link toast instead.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renronix.screens.MainActivity;
import com.renronix.screens.ShareReviewActivity;
import com.renronix.screens.UserDetailsActivity;

import org.junit.Test;

/** Job 40: share a review, photo or place from the prompt that follows a post. */
public class ShareJobsTest extends AppTest {

    /** After a post the app opens the profile with the points prompt, which offers to share. */
    private ShareReviewActivity sharePrompt(MainActivity main, String id, String type) {
        // Passes user 2, shop 101 with its name and country, and the item's id and type; the
        // profile then opens the share screen by itself.
        UserDetailsActivity.Companion.openHalalTipListActivity(main, "2", false, false, true, "101",
                "Sakura Halal Ramen", "JP", id, type);
        UserDetailsActivity profile = next(main, UserDetailsActivity.class);
        return next(profile, ShareReviewActivity.class);
    }

    /** Shares the loaded item: the text handed to the share chooser. */
    private static String share(ShareReviewActivity share) {
        share.findViewById(R.id.shareButton).performClick();
        // started(share) returns the chooser intent, and the shared text sits in the intent
        // wrapped in EXTRA_INTENT.
        Intent chooser = started(share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareMyReviewPhotoOrNewPlaceAfterPosting() {
        signIn();
        messagingApp();
        MainActivity main = start(MainActivity.class);
        // A review share is the review text followed by the shop's review link, which ends with r1
        // for review 1.
        ShareReviewActivity review = sharePrompt(main, "1", "review");
        assertTrue(shows(review, "Share review"));
        String shared = share(review);
        assertTrue(shared.startsWith("Rich chicken paitan broth"));
        assertTrue(shared.endsWith("https://www.mapleway.example/restaurant/sakura-halal-ramen/s101?review_id=r1"));

        assertTrue(share(sharePrompt(main, "1001", "photo")).startsWith("Chicken paitan ramen"));
        // A new-shop share is opened directly, without a profile, and its text includes the
        // address.
        ShareReviewActivity place = start(ShareReviewActivity.class, new Intent(app, ShareReviewActivity.class)
                .putExtra("user_id", "2").putExtra("review_id", "103").putExtra("type", "new-shop"));
        assertTrue(share(place).contains("Address: "));
    }

    @Test
    public void nothingToShareWithShowsAMessage() {
        signIn();
        MainActivity main = start(MainActivity.class);
        // This test skips messagingApp(), so pressing share ends in the Cannot process link toast
        // instead of a chooser.
        ShareReviewActivity share = sharePrompt(main, "1", "review");
        share.findViewById(R.id.shareButton).performClick();
        waitFor("the message", () -> "Cannot process link".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }
}
