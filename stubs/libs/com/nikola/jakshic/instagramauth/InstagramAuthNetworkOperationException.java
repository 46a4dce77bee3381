// Stand-in for the Instagram sign-in library's error when the sign-in service fails (not served).
package com.nikola.jakshic.instagramauth;

public class InstagramAuthNetworkOperationException extends InstagramAuthException {

    public InstagramAuthNetworkOperationException(String message) {
        super(message);
    }
}
