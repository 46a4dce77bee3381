/*
 * Robolectric tests for what happens at launch. They check that the application sets up its
 * libraries, and that MainActivity registers the device, logs it in for a signed-in user and drops
 * a stored user who has no token. They also cover how the five tabs map onto the pager pages, the
 * "+" add menu, the welcome pager, and when an update prompt appears. The update tests read an
 * "app_versions" backend setting and compare it with the version stored in UserSettings as last
 * shown. State that a test sets before starting MainActivity, whether through signIn or
 * UserSettings, decides which path the launch takes.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.renronix.networking.RequestManager;
import com.renronix.screens.MainActivity;
import com.renronix.screens.post.SelectShopActivity;
import com.renronix.screens.start.LoginActivity;
import com.renronix.screens.start.WelcomeActivity;
import com.renronix.utils.DeviceUtils;
import com.renronix.utils.FcmUtils;
import com.renronix.utils.UserSettings;
import com.renronix.widgets.mediaselector.MediaSelectorActivity;

import java.time.Duration;

import io.realm.Realm;

import org.junit.Test;

/** Start jobs: application start-up, launch bootstrap, main screen, welcome pager, update prompt. */
public class StartJobsTest extends AppTest {


    @Test
    public void applicationSetsUpWhatTheLaunchUses() {
        // The application must have set up its context, the Volley queue, Fresco, the Facebook SDK
        // and WorkManager before any screen starts.
        assertSame(app, AppApplication.getContext());
        assertNotNull(RequestManager.getRequestQueue());
        assertTrue(Fresco.hasBeenInitialized());
        assertTrue(FacebookSdk.isInitialized());
        assertNotNull(WorkManager.getInstance(app));
        // Opening and closing the default Realm proves that a default configuration has been set.
        Realm.getDefaultInstance().close();
        // the launch screen uses all of them (Realm for pending uploads, WorkManager, Volley)
        MainActivity main = start(MainActivity.class);
        assertFalse(main.isFinishing());
    }


    @Test
    public void launchRegistersTheDeviceAndSignedInLaunchLogsItInAndShowsTheUnreadBadge() {
        String uuid = DeviceUtils.getUuid();
        // The token is stored first so the later device login can carry it.
        FcmUtils.storeFcmToken("fcm-token-1"); // as the messaging service keeps it
        start(MainActivity.class);
        // A launch without signIn registers the device for user 1, the guest.
        waitFor("device registered", () -> deviceUser(uuid) == 1);
        assertEquals("1", UserSettings.getUserId());

        signIn();
        // After signIn the same device uuid is linked to user 2 and keeps the stored token.
        waitFor("device logged in for user 2", () -> deviceUser(uuid) == 2);
        assertEquals("fcm-token-1", device(uuid).optString("token"));
        waitFor("unread count", () -> UserSettings.getUnseenPNCount("pn_type_activity") == 1);

        MainActivity main = start(MainActivity.class);
        assertEquals("Aisha Rahman", UserSettings.getDisplayName());
        // Tab 3, Notifications, shows a badge for the unread count.
        assertTrue(badge(main, 3).isShown());
        // the Notifications tab clears its badge
        main.mTabLayout.setSelectedTabPosition(3);
        // Tab 3 maps to page 2, because tab 2 is the "+" menu and has no page.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertFalse(badge(main, 3).isShown());
        // Selecting the tab also resets the stored unread count to zero.
        assertEquals(0, UserSettings.getUnseenPNCount("pn_type_activity"));
    }

    @Test
    public void launchWithoutTokenDropsTheStoredUser() {
        // The user id and name are stored without a token, which the launch treats as not signed
        // in.
        UserSettings.setUserId("2");
        UserSettings.setDisplayName("Aisha Rahman");
        MainActivity main = start(MainActivity.class);
        // The launch falls back to the guest id 1 and opens the welcome pager.
        assertEquals("1", UserSettings.getUserId());
        assertNotEquals("Aisha Rahman", UserSettings.getDisplayName()); // the guest's own name may come back
        started(main, WelcomeActivity.class);
    }


    @Test
    public void tabsSwitchPagesAndAddMenuOpensTheAddScreens() {
        signIn();
        MainActivity main = start(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.view_pager);
        View addMenu = main.findViewById(R.id.layout_add_menu);

        main.mTabLayout.setSelectedTabPosition(4);
        // Tab 4 maps to page 3, one lower because of the "+" tab.
        assertEquals(3, pager.getCurrentItem());
        main.mTabLayout.setSelectedTabPosition(1);
        assertEquals(1, pager.getCurrentItem());

        main.mTabLayout.setSelectedTabPosition(2);
        // Selecting "+" shows the add menu and leaves the pager on the page it was on.
        assertEquals(View.VISIBLE, addMenu.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        tap(main, R.id.fab_write_review);
        Intent review = started(main, SelectShopActivity.class);
        // The review button opens SelectShopActivity with REVIEW as its destination.
        assertEquals(SelectShopActivity.REVIEW, review.getIntExtra("extra_destination_activity", 0));
        // back on the tab left for the menu, and the menu fades out
        assertEquals(1, main.mTabLayout.getSelectedTabPosition());
        // The menu hides only after its fade, so the looper is idled for a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, addMenu.getVisibility());

        main.mTabLayout.setSelectedTabPosition(2);
        tap(main, R.id.fab_check_in);
        Intent checkIn = started(main);
        // Check-in uses the same screen with CHECKIN as the destination.
        assertEquals(SelectShopActivity.CHECKIN, checkIn.getIntExtra("extra_destination_activity", 0));

        main.mTabLayout.setSelectedTabPosition(2);
        tap(main, R.id.fab_add_photo);
        started(main, MediaSelectorActivity.class);
    }

    @Test
    public void addMenuAsksAGuestToLogInAndReselectingClosesIt() {
        MainActivity main = start(MainActivity.class);
        // The welcome pager that a guest launch starts is drained first.
        shadowOf(main).getNextStartedActivity(); // the welcome pager
        main.mTabLayout.setSelectedTabPosition(3);
        main.mTabLayout.setSelectedTabPosition(2);
        // tapping "+" again closes the menu and returns to Notifications
        main.mTabLayout.setSelectedTabPosition(2);
        // Selecting "+" again closes the menu and returns to tab 3, the tab selected before it.
        assertEquals(3, main.mTabLayout.getSelectedTabPosition());

        main.mTabLayout.setSelectedTabPosition(2);
        tap(main, R.id.fab_write_review);
        // A guest's tap starts nothing and shows the login prompt instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(allTexts(main).contains("You need to login to proceed|LOGIN NOW|"));
        click(main, "LOGIN NOW");
        // "LOGIN NOW" leads to the welcome pager.
        next(main, WelcomeActivity.class);
    }


    @Test
    public void welcomeSkipStaysGuestAndLogInOpensLogin() {
        MainActivity main = start(MainActivity.class);
        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        tap(welcome, R.id.skipButton);
        assertTrue(welcome.isFinishing());
        // Skip closes the pager, and the user stays anonymous.
        assertTrue(UserSettings.isAnonymousUser());

        welcome = start(WelcomeActivity.class);
        tap(welcome, R.id.loginButton);
        assertTrue(welcome.isFinishing());
        next(welcome, LoginActivity.class);
    }


    @Test
    public void newerVersionIsOfferedOnceAndUpdateOpensTheStore() {
        setBackendSetting("app_versions", "{\"android\":{\"latest_version\":\"3.4.0\",\"compulsory\":false,"
                + "\"title\":\"Update available\",\"content\":\"Bug fixes.\"}}");
        signIn();
        MainActivity main = start(MainActivity.class);
        // The dialog's title and content come from the setting.
        AlertDialog dialog = dialog("Update available|Bug fixes.|");
        // The version is recorded when the dialog is shown, which is what stops a second offer.
        assertEquals("3.4.0", UserSettings.getLastUpdateDialogShownVersion());
        // A non-compulsory update has a visible negative button, so it can be declined.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = started(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URL ends with the app's package id.
        assertTrue(store.getDataString().endsWith("id=" + app.getPackageName()));
        assertFalse(dialog.isShowing());

        // the same version is not offered again
        start(MainActivity.class);
        settle();
        // A second launch with the same latest version shows no dialog.
        assertNull(findDialog("Update available"));
    }

    @Test
    public void compulsoryUpdateCannotBeDismissed() {
        setBackendSetting("app_versions", "{\"android\":{\"latest_version\":\"3.4.0\",\"compulsory\":true}}");
        // The version is already recorded as shown, yet a compulsory update is shown anyway.
        UserSettings.setLastUpdateDialogShownVersion("3.4.0");
        MainActivity main = start(MainActivity.class);
        // The setting has no title or content, so the default text is shown.
        AlertDialog dialog = dialog("New version available|Please update on the Google Play Store.|");
        while (shadowOf(main).getNextStartedActivity() != null) ; // the welcome pager
        // A compulsory dialog hides its negative button and can't be cancelled.
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_VIEW, started(main).getAction());
        // The dialog stays open after the store has been opened.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void sameVersionIsNotOfferedAtLaunchButWelcomeOffersACompulsoryOne() {
        // the launch compares with 3.3.0, the welcome pager (compulsory updates only) with 3.2.0
        setBackendSetting("app_versions", "{\"android\":{\"latest_version\":\"3.3.0\",\"compulsory\":true}}");
        MainActivity main = start(MainActivity.class);
        // The launch records 3.3.0 without showing a dialog, and the test waits for that record
        // before checking that no dialog appeared.
        waitFor("the version recorded", () -> "3.3.0".equals(UserSettings.getLastUpdateDialogShownVersion()));
        settle();
        assertNull(findDialog("New version available"));

        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        // The welcome pager then offers the same compulsory version on its own.
        AlertDialog dialog = dialog("New version available");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_VIEW, started(welcome).getAction());
    }

    private static View badge(MainActivity main, int tab) {
        // The badge is a view inside the tab's custom view.
        return main.mTabLayout.getTabAt(tab).getCustomView().findViewById(R.id.view_main_tab_badge);
    }
}
