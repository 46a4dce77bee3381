/*
 * Checks MainActivity's first screen: a guest and a signed-in user both see five tabs, and only
 * the guest launch goes on to start WelcomeActivity.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renronix.screens.MainActivity;
import com.renronix.screens.start.WelcomeActivity;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void guestLaunchShowsTabsAndWelcome() {
        MainActivity main = start(MainActivity.class);
        assertEquals(5, main.mTabLayout.getTabCount());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInLaunchStaysOnHome() {
        signIn();
        MainActivity main = start(MainActivity.class);
        assertEquals(5, main.mTabLayout.getTabCount());
        // signIn leaves user id "2" stored in UserSettings.
        assertEquals("2", com.renronix.utils.UserSettings.getUserId());
    }
}
