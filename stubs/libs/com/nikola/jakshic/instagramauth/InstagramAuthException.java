// Stand-in for the Instagram sign-in library's base error (not served).
package com.nikola.jakshic.instagramauth;

public class InstagramAuthException extends Exception {

    public InstagramAuthException(String message) {
        super(message);
    }
}
