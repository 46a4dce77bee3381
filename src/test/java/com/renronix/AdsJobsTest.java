/*
 * Checks the in-house ad slot on coupon details. Launching MainActivity fetches the ad settings,
 * which AdsUtils then reports as an active slot. With the slot active, the ad row has height, and
 * tapping it opens a redirect link on the banner host. After a failed fetch the settings are
 * cleared and the row's height drops to zero. Each test waits for the first fetch before it opens
 * coupon details.
 */
package com.renronix;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.renronix.screens.CouponDetailsActivity;
import com.renronix.screens.MainActivity;
import com.renronix.screens.home.CouponListActivity;
import com.renronix.utils.AdsUtils;
import com.renronix.utils.DeviceUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** In-house ads: the launch fetches the ad settings, and screens show the active ad slots. */
public class AdsJobsTest extends AppTest {

    private static final String COUPON_AD = "android-coupon_details-premium";

    @Test
    public void launchFetchesTheAdSettingsAndCouponDetailsShowItsAd() throws Exception {
        signIn();
        start(MainActivity.class);
        waitFor("ad settings", () -> AdsUtils.isActive(COUPON_AD));

        CouponDetailsActivity coupon = couponDetails();
        View ad = coupon.findViewById(R.id.background_layout);
        assertTrue(ad.getHeight() > 0);
        ad.performClick();
        Intent open = waitForView(coupon);
        // The expected link is built from the banner URL, the slot name, "/redirect" and the
        // device's UUID as uid.
        String redirect = Constants.BANNER_API_URL + "/" + COUPON_AD + "/redirect?uid=" + DeviceUtils.getUuid();
        assertEquals(redirect, open.getDataString());
        // the banner host sends the tap on to the advertiser's page
        HttpURLConnection c = (HttpURLConnection) new URL(redirect).openConnection();
        // Redirects are not followed, so the 302 reply itself is read rather than the page it
        // points to.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
    }

    @Test
    public void aFailedSettingsFetchClearsThemAndTheAdRowCollapses() throws Exception {
        signIn();
        start(MainActivity.class);
        waitFor("ad settings", () -> AdsUtils.isActive(COUPON_AD));

        setBackendSetting("ads", "[]"); // the banner host fails
        // A second launch fetches the settings again, this time getting the failing reply.
        start(MainActivity.class);
        waitFor("settings cleared", () -> !AdsUtils.isActive(COUPON_AD));
        assertEquals(0, couponDetails().findViewById(R.id.background_layout).getHeight());
    }

    /** A coupon's details, from the coupon list that Home's "show all" opens. */
    private CouponDetailsActivity couponDetails() {
        CouponListActivity list = start(CouponListActivity.class);
        click(list, "Free gyoza with any ramen");
        CouponDetailsActivity details = next(list, CouponDetailsActivity.class);
        // Layout gives the ad view its measured height; without it getHeight is 0 whether or not
        // the ad shows.
        layout(details);
        return details;
    }
}
