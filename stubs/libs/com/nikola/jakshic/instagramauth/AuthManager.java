// Stand-in for the Instagram sign-in library's AuthManager (not served).
package com.nikola.jakshic.instagramauth;

import android.app.Activity;
import android.content.Intent;

/**
 * Instagram's sign-in service cannot be reached from here, so no one is ever logged in and a
 * login fails.
 */
public class AuthManager {

    private static final AuthManager INSTANCE = new AuthManager();

    public interface LoginCallback {

        void onSuccess();

        void onError(InstagramAuthException error);
    }

    public static AuthManager getInstance() {
        return INSTANCE;
    }

    public boolean isLoggedIn() {
        return false;
    }

    public String getToken() {
        return null;
    }

    public void login(Activity activity, LoginCallback callback) {
        callback.onError(new InstagramAuthNetworkOperationException("Instagram sign-in service unreachable"));
    }

    /** No sign-in screen was started, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
