// Stand-in for the Instagram sign-in library's error when the user refuses access (not served).
package com.nikola.jakshic.instagramauth;

public class InstagramAuthAccessDeniedException extends InstagramAuthException {

    public InstagramAuthAccessDeniedException(String message) {
        super(message);
    }
}
