/*
 * Feeds push messages to the app through AppTest's deliver and push helpers. push takes a title
 * and body (null for none) followed by data key/value pairs. The tests then check the unseen
 * counters in UserSettings, the tab badge, the notifications posted, and what a MainActivity
 * started from the tapped notification's intent opens in turn. Redirect pushes name an item type
 * and id, and MainActivity is expected to start the matching screen. It often hands over the item
 * as an EventBus sticky event. open wraps the deliver-then-tap sequence for one redirect type.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.renronix.models.Coupon;
import com.renronix.models.News;
import com.renronix.models.Photo;
import com.renronix.models.Review;
import com.renronix.screens.CouponDetailsActivity;
import com.renronix.screens.MainActivity;
import com.renronix.screens.NewsDetailsActivity;
import com.renronix.screens.ReviewDetailsActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.chat.ChatListActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.services.fcm.MyFirebaseMessagingService;
import com.renronix.utils.DeviceUtils;
import com.renronix.utils.FcmUtils;
import com.renronix.utils.UserSettings;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Push jobs: the messaging service and the routing of a tapped push in MainActivity. */
public class PushJobsTest extends AppTest {


    @Test
    public void pushRaisesTheBadgeAndItsNotificationOpensTheNotificationItNames() {
        signIn();
        MainActivity running = start(MainActivity.class);
        // The count is read before delivery, so the check is relative and assumes no starting
        // value.
        int before = UserSettings.getUnseenPNCount("pn_type_activity");
        // The badge is hidden first, so its later visibility can only come from this push.
        running.mTabLayout.hideNotifyBadge("Notifications");

        deliver(push("New follower", "Yuki Sato started following you.", "type", "activities", "notification_id", "1"));
        assertEquals(before + 1, UserSettings.getUnseenPNCount("pn_type_activity"));
        // The badge checked sits in the custom view of tab 3.
        assertTrue(running.mTabLayout.getTabAt(3).getCustomView().findViewById(R.id.view_main_tab_badge).isShown());
        Notification n = posted().get(0);
        assertEquals("New follower", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yuki Sato started following you.", n.extras.getString(Notification.EXTRA_TEXT));

        // tapping it opens the app on the Notifications tab, which opens that notification
        Intent tapped = tapNotification("Yuki Sato started following you.");
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        MainActivity main = start(MainActivity.class, tapped);
        // Launched with this intent, MainActivity selects pager page 2. The named notification
        // then opens user 4's profile.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        Intent profile = waitForStarted(main, UserDetailsActivity.class);
        assertEquals("4", profile.getStringExtra("user_id"));
    }

    @Test
    public void newTokenIsStoredAndSentAtLaunch() {
        // The service is built and created by Robolectric, then onNewToken is called on it
        // directly.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-73");
        assertEquals("fcm-token-73", FcmUtils.getFcmToken());
        start(MainActivity.class);
        // Launching MainActivity sends the stored token. The device record, keyed by this device's
        // UUID, is polled until it holds the token.
        waitFor("token on the device", () -> "fcm-token-73".equals(device(DeviceUtils.getUuid()).optString("token")));
    }

    @Test
    public void facebookCardBecomesANotificationAndABrokenCardNone() {
        // The card is JSON whose alert body becomes the notification text.
        deliver(push(null, null, "fb_push_card", "{\"alert\":{\"title\":\"Card\",\"body\":\"See the new card\"}}"));
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals("See the new card", n.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent carries the original push as an extra intent under
        // notification_push_payload_intent.
        Intent card = tapNotification("See the new card").getParcelableExtra("notification_push_payload_intent");
        assertTrue(card.getStringExtra("fb_push_card").contains("See the new card"));
        // A card does not count as an unseen activity.
        assertEquals(0, UserSettings.getUnseenPNCount("pn_type_activity"));

        // A card that is not valid JSON posts nothing, so the count stays at the one from before.
        deliver(push(null, null, "fb_push_card", "not json"));
        assertEquals(1, posted().size());
    }

    @Test
    public void aPushWithoutBodyOnlyCountsAndADataOnlyMessageShowsItsOwnText() {
        // A "news" push with no title or body only raises the news counter and posts no
        // notification.
        deliver(push(null, null, "type", "news", "redirect_item_id", "1"));
        assertEquals(1, UserSettings.getUnseenPNCount("pn_type_news"));
        assertEquals(0, UserSettings.getUnseenPNCount("pn_type_activity"));
        assertTrue(posted().isEmpty());

        // Title and body passed only as data keys still produce a notification that opens
        // MainActivity.
        deliver(push(null, null, "title", "Ramadan hours", "body", "Many restaurants open for iftar"));
        assertEquals("Ramadan hours", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), tapNotification("Many restaurants open for iftar").getComponent().getClassName());

        // one with neither text nor a payload shows nothing
        deliver(push(null, null, "title", "Ramadan hours"));
        // Still one: the notification from before, with nothing added for this push.
        assertEquals(1, posted().size());
    }


    @Test
    public void redirectPushOpensTheReviewItNames() {
        deliver(push("Your review", "Someone liked your review", "type", "activities",
                "redirect_item_type", "review", "redirect_item_id", "1"));
        // Launching from the tap makes MainActivity start ReviewDetailsActivity for review 1.
        MainActivity main = start(MainActivity.class, tapNotification("Someone liked your review"));
        waitForStarted(main, ReviewDetailsActivity.class);
        // The review is handed over as a sticky EventBus event, not as an intent extra.
        assertEquals(1, EventBus.getDefault().getStickyEvent(Review.class).id);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachRedirectTypeOpensItsItemAndAnUnknownTypeNothing() {
        // Each open call delivers a new push and starts a new MainActivity, so every check reads
        // that activity's own started intents.
        MainActivity main = open("user", "4");
        assertEquals("4", waitForStarted(main, UserDetailsActivity.class).getStringExtra("user_id"));

        main = open("shop", "101");
        // The shop travels as a serialized obj_shop extra, matched here by its name.
        assertTrue(waitForStarted(main, ShopDetailsActivity.class).getStringExtra("obj_shop").contains("Sakura Halal Ramen"));

        main = open("shop_photo", "1001");
        waitForStarted(main, PhotoViewerActivity.class);
        // The photos go out as a sticky ArrayList. The cast is unchecked, hence the
        // SuppressWarnings.
        assertEquals(1001, ((ArrayList<Photo>) EventBus.getDefault().getStickyEvent(ArrayList.class)).get(0).id);

        main = open("coupon", "1");
        waitForStarted(main, CouponDetailsActivity.class);
        assertEquals(1, EventBus.getDefault().getStickyEvent(Coupon.class).getId());

        main = open("news", "2");
        waitForStarted(main, NewsDetailsActivity.class);
        assertEquals("Ramadan opening hours", EventBus.getDefault().getStickyEvent(News.class).title);

        main = open("web_url", "http://127.0.0.1/link/news/3");
        // A web_url redirect ends in an intent whose data is the URL itself.
        assertEquals(Uri.parse("http://127.0.0.1/link/news/3"), waitForView(main).getData());

        main = open("mosque", "501");
        // "mosque" is not a redirect type MainActivity acts on, so nothing is started.
        assertEquals(new ArrayList<>(), startedAfterReplies(main));
    }

    /** The app's next check then asks about the kept conversation (ChatJobsTest). */
    @Test
    public void chatInvitationIsKeptForTheNextCheckAndItsNotificationOpensTheConversation() {
        signIn();
        deliver(push("Chat", "Warung Pak Ali invites you to chat", "type", "chat_invitation", "conversation_id", "1"));
        // The invitation's conversation id is stored as the unopened one.
        assertEquals("1", UserSettings.getUnopenedConversationId());
        MainActivity main = start(MainActivity.class, tapNotification("Warung Pak Ali invites you to chat"));
        // ChatListActivity receives the conversation serialized in obj_conversation.
        assertTrue(waitForStarted(main, ChatListActivity.class).getStringExtra("obj_conversation").contains("Warung Pak Ali"));
    }

    @Test
    public void aShopMessageWithoutConversationShowsNewsAndAnActivityWithoutIdStaysHome() {
        signIn();
        deliver(push("Shop", "A message from a shop", "type", "shop_message"));
        MainActivity main = start(MainActivity.class, tapNotification("A message from a shop"));
        // A shop_message without a conversation_id selects tab 3 and starts nothing.
        assertEquals(3, main.mTabLayout.getSelectedTabPosition());
        assertEquals(new ArrayList<>(), startedAfterReplies(main));

        deliver(push("Hi", "Something happened", "type", "activities"));
        main = start(MainActivity.class, tapNotification("Something happened"));
        // An "activities" push without an item id leaves MainActivity on tab 0.
        assertEquals(0, main.mTabLayout.getSelectedTabPosition());
        // both notifications went to one channel
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().size());
    }

    /** The app opened from a push that names an item. */
    private MainActivity open(String type, String id) {
        // The body "Open <type>" is unique for each type, so tapNotification finds this
        // notification even though earlier ones stay posted.
        deliver(push("Look", "Open " + type, "type", "activities", "redirect_item_type", type, "redirect_item_id", id));
        return start(MainActivity.class, tapNotification("Open " + type));
    }
}
