package com.renronix.widgets.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Opens web pages in a Chrome Custom Tab, or in whatever handles ACTION_VIEW when the default
 * browser offers no Custom Tabs service. As a ServiceConnectionCallback it keeps the client of a
 * bound ServiceConnection.
 */
public class CustomTabActivityHelper implements ServiceConnectionCallback {

    private CustomTabsClient mClient;

    /**
     * The url is parsed as given; a url without a scheme is passed on as it is.
     */
    public static void openCustomTab(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        // Only the default browser is asked; null means it has no Custom Tabs service.
        String packageName = CustomTabsClient.getPackageName(activity, null);

        if (packageName == null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        mClient = client;
    }

    @Override
    public void onServiceDisconnected() {
        mClient = null;
    }
}
