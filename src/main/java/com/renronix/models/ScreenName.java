/*
 * Holds fixed string constants, one per screen of the app. There is no behavior; callers read the
 * values directly, and some values differ in wording from their constant names.
 */
package com.renronix.models;

public class ScreenName {
    public static final String FEED = "Feed";
    public static final String RECENTLY_VIEWED = "Recently Viewed";
    public static final String USER_PROFILE = "User Profile";
    public static final String SHOP_DETAILS = "Restaurant Details";
    public static final String USER_LIST = "User List";
    public static final String WELCOME_SCREEN = "Welcome Screen";
    public static final String FIND_FOLLOW = "Find And Follow";
    public static final String SEARCH_USERS = "Search Users";
    public static final String SEARCH_FRIENDS = "Search Friends";
}
