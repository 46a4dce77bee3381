package com.renronix.widgets.customtabs;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * ServiceConnection holds implementers weakly, so someone else must keep a strong reference.
 */
public interface ServiceConnectionCallback {
    // Called when the service is connected.
    void onServiceConnected(CustomTabsClient client);

    // Called when the service is disconnected.
    void onServiceDisconnected();
}
