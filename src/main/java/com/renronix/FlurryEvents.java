/*
 * Holds, as string constants, the names of user actions in the app (taps, views, posts, likes,
 * searches) together with the keys for each action's details. There is no logic, state or call
 * order here. Each action's constant sits in a group with its detail keys, and those key constants
 * share the action constant's name as a prefix. Key texts such as "ID", "Name" and "Restaurant"
 * recur across many groups, but each group has its own constant, so changing one group's key
 * leaves the others as they are. Every field is public static final with a literal value, so the
 * compiler copies the string into each class that reads it, and a changed value only reaches
 * classes that are recompiled.
 */
package com.renronix;

public class FlurryEvents {

	/**
	 * The tap on the check-in control and the completed "Checked In" are two separate names, so a
	 * tap that never leads to a check-in still gets its own value.
	 */
	public static final String CHECK_INS_BUTTON_TAPPED = "Check In button tapped";
	public static final String CHECK_INS_BUTTON_CHECKED = "Checked In";
	/**
	 * All keys are plain strings compared with String.equals, which is case-sensitive. "Restaurant
	 * country" here, with a lower-case c, is not equal to "Restaurant Country" as used by the
	 * restaurant added, bookmarked and map-viewed groups, so any code that reads these keys back
	 * must use each group's exact text.
	 */
	public static final String CHECK_INS_BUTTON_CHECKED_PARAM_SHOP_ID = "ID";
	public static final String CHECK_INS_BUTTON_CHECKED_PARAM_SHOP_COUNTRY = "Restaurant country";
	public static final String CHECK_INS_BUTTON_CHECKED_PARAM_SHOP_NAME = "Restaurant";

	/**
	 * The one key, "Keyword", has the same text as the keyword keys of the mosque and restaurant
	 * searches, so all three searches put their search term under an identical key while keeping
	 * separate constants.
	 */
	public static final String PEOPLE_SEARCHED = "People Searched";
	public static final String PEOPLE_SEARCHED_PARAM_SHOP_KEYWORD = "Keyword";

	/**
	 * Like the other names that stand alone in this class, this one has no detail keys, so nothing
	 * but the name itself identifies the action.
	 */
	public static final String MY_CHECK_INS_TAPPED = "My Check Ins tapped";

	/**
	 * The restaurant here is keyed as "Restaurant", the same text the photo and review groups use,
	 * while the restaurant added, bookmarked and viewed groups use "Name" for their restaurant.
	 */
	public static final String PHOTO_VIEWED = "Photo Viewed";
	public static final String PHOTO_VIEWED_PARAM_SHOP_ID = "ID";
	public static final String PHOTO_VIEWED_PARAM_CAPTION = "";
	public static final String PHOTO_VIEWED_PARAM_SHOP_NAME = "Restaurant";

	/**
	 * User details are keyed as "ID" and "User", unlike the follow and profile groups, which use
	 * "ID" and "Display name".
	 */
	public static final String OTHERS_CHECK_INS_BUTTON_VIEWED = "Other Users Check In Viewed";
	public static final String OTHERS_CHECK_INS_BUTTON_VIEWED_PARAM_USER_ID = "ID";
	public static final String OTHERS_CHECK_INS_BUTTON_VIEWED_PARAM_USER_NAME = "User";

	/**
	 * The nearby mosque and nearby restaurant groups both use "ID" as the first key and differ
	 * only in the second key's text, "Mosque Name" versus "Restaurant Name".
	 */
	public static final String NEARBY_MOSQUE_VIEWED = "Nearby Mosque Viewed";
	public static final String NEARBY_MOSQUE_VIEWED_PARAM_MOSQUE_ID = "ID";
	public static final String NEARBY_MOSQUE_VIEWED_PARAM_MOSQUE_NAME = "Mosque Name";

	public static final String NEARBY_SHOP_VIEWED = "Nearby Restaurant Viewed";
	public static final String NEARBY_SHOP_VIEWED_PARAM_MOSQUE_ID = "ID";
	public static final String NEARBY_SHOP_VIEWED_PARAM_MOSQUE_NAME = "Restaurant Name";

	/**
	 * The single "Type" key has the same text as the "Type" keys of the news and front-popup
	 * groups, but it is a separate constant and can be changed alone.
	 */
	public static final String USER_REGISTERED = "User Registered";
	public static final String USER_REGISTERED_PARAM_TYPE = "Type";

	/**
	 * The next three names have no detail keys.
	 */
	public static final String WELCOME_SCREEN_SKIPPED = "Welcome Screen Skipped";

	public static final String NEARBY_SEARCH_HERE_BUTTON_TAPPED = "Nearby Search Here Button Tapped";

	public static final String LIST_VIEW_ICON_TAPPED = "List viewed (List Icon Tapped)";

	/**
	 * The mosque viewed and mosque map viewed groups share "ID" and "Mosque Country", but their
	 * name keys differ: "Mosque Name" here and "Name" for the map. Anything that matches the two
	 * actions by mosque name must therefore read two different keys.
	 */
	public static final String MOSQUE_VIEWED = "Mosque Viewed";
	public static final String MOSQUE_VIEWED_PARAM_MOSQUE_ID = "ID";
	public static final String MOSQUE_VIEWED_PARAM_MOSQUE_NAME = "Mosque Name";
	public static final String MOSQUE_VIEWED_PARAM_MOSQUE_COUNTRY = "Mosque Country";

	public static final String MOSQUE_MAP_VIEWED = "Mosque Map Viewed";
	public static final String MOSQUE_MAP_VIEWED_PARAM_MOSQUE_ID = "ID";
	public static final String MOSQUE_MAP_VIEWED_PARAM_MOSQUE_NAME = "Name";
	public static final String MOSQUE_MAP_VIEWED_PARAM_MOSQUE_COUNTRY = "Mosque Country";

	/**
	 * The key constants for the tips button drop BUTTON_TAPPED from their prefix but belong to
	 * this group; their texts "ID" and "Restaurant" match the photo groups rather than the
	 * submitted-tips group that follows.
	 */
	public static final String HALAL_TIPS_BUTTON_TAPPED = "Submit Halal Tips Button Tapped";
	public static final String HALAL_TIPS_PARAM_SHOP_ID = "ID";
	public static final String HALAL_TIPS_PARAM_SHOP_NAME = "Restaurant";

	/**
	 * The submitted, added and removed tip groups share "Restaurant country", "Restaurant Name"
	 * and "From Screen". Only added and removed carry "Choice".
	 */
	public static final String HALAL_TIPS_SUBMITTED = "Halal Tips Submitted";
	public static final String HALAL_TIPS_SUBMITTED_PARAM_SHOP_COUNTRY = "Restaurant country";
	public static final String HALAL_TIPS_SUBMITTED_PARAM_SHOP_NAME = "Restaurant Name";
	public static final String HALAL_TIPS_SUBMITTED_PARAM_FROM_SCREEN = "From Screen";

	/**
	 * Here and in the removed group, the keys are declared before the action name. Since every
	 * field is an independent constant with a literal value, the order of declaration has no
	 * effect on any value.
	 */
	public static final String HALAL_TIP_ADDED_PARAM_SHOP_COUNTRY = "Restaurant country";
	public static final String HALAL_TIP_ADDED_PARAM_SHOP_NAME = "Restaurant Name";
	public static final String HALAL_TIP_ADDED_PARAM_CHOICE = "Choice";
	public static final String HALAL_TIP_ADDED = "Halal Tip Added";
	public static final String HALAL_TIP_ADDED_PARAM_FROM_SCREEN = "From Screen";

	/**
	 * "From Screen" and "Status" are the same two key texts used by the restaurant and place
	 * add-process groups, so all three add flows report their origin and outcome under identical
	 * keys.
	 */
	public static final String MOSQUE_ADD_PROCESS = "Mosque Add Process";
	public static final String MOSQUE_ADD_PROCESS_PARAM_FROM_SCREEN = "From Screen";
	public static final String MOSQUE_ADD_PROCESS_PARAM_EXIT_STATUS = "Status";

	/**
	 * Besides the "Name" and "ID" keys, "Source" has the same text as the source key of the
	 * restaurant added, bookmarked and follow groups.
	 */
	public static final String MOSQUE_ADDED = "Mosque Added";
	public static final String MOSQUE_ADDED_PARAM_MOSQUE_NAME = "Name";
	public static final String MOSQUE_ADDED_PARAM_MOSQUE_ID = "ID";
	public static final String MOSQUE_ADDED_PARAM_MOSQUE_COUNTRY = "Restaurant Country";
	public static final String MOSQUE_ADDED_PARAM_SOURCE = "Source";

	/**
	 * Mosque search carries "Keyword" and "Sort", the same pair as restaurant search. The
	 * train-station search adds a third key.
	 */
	public static final String MOSQUE_SEARCHED = "Mosque Searched";
	public static final String MOSQUE_SEARCHED_PARAM_MOSQUE_KEYWORD = "Keyword";
	public static final String MOSQUE_SEARCHED_PARAM_SORT = "Sort";

	/**
	 * Restaurant details for a coupon tap use "ID" and "Restaurant".
	 */
	public static final String RESTAURANT_IN_COUPON_TAPPED = "Restaurants In Coupon Tapped";
	public static final String RESTAURANT_IN_COUPON_TAPPED_PARAM_RESTAURANT_ID = "ID";
	public static final String RESTAURANT_IN_COUPON_TAPPED_PARAM_RESTAURANT_NAME = "Restaurant";

	/**
	 * The restaurant added and bookmarked groups use the same four key texts: "Restaurant
	 * Country", "Name", "ID" and "Source". Note the capital C, which sets these apart from the
	 * "Restaurant country" keys elsewhere.
	 */
	public static final String SHOP_ADDED = "Restaurant Added";
	public static final String SHOP_ADDED_PARAM_SHOP_COUNTRY = "Restaurant Country";
	public static final String SHOP_ADDED_PARAM_SHOP_NAME = "Name";
	public static final String SHOP_ADDED_PARAM_SHOP_ID = "ID";
	public static final String SHOP_ADDED_PARAM_SOURCE = "Source";

	public static final String SHOP_BOOKMARKED = "Restaurant Bookmarked";
	public static final String SHOP_BOOKMARKED_PARAM_SHOP_COUNTRY = "Restaurant Country";
	public static final String SHOP_BOOKMARKED_PARAM_SHOP_NAME = "Name";
	public static final String SHOP_BOOKMARKED_PARAM_SHOP_ID = "ID";
	public static final String SHOP_BOOKMARKED_PARAM_SOURCE = "Source";

	/**
	 * Unlike the bookmarked group, unbookmarking has no country key, only "Name", "ID" and
	 * "Source".
	 */
	public static final String SHOP_UNBOOKMARKED = "Restaurant Unbookmarked";
	public static final String SHOP_UNBOOKMARKED_PARAM_SHOP_NAME = "Name";
	public static final String SHOP_UNBOOKMARKED_PARAM_SHOP_ID = "ID";
	public static final String SHOP_UNBOOKMARKED_PARAM_SOURCE = "Source";

	/**
	 * The map view of a restaurant carries the same country, name and id keys as the added group,
	 * but no source.
	 */
	public static final String SHOP_MAP_VIEWED = "Restaurant Map Viewed";
	public static final String SHOP_MAP_VIEWED_PARAM_SHOP_COUNTRY = "Restaurant Country";
	public static final String SHOP_MAP_VIEWED_PARAM_SHOP_NAME = "Name";
	public static final String SHOP_MAP_VIEWED_PARAM_SHOP_ID = "ID";

	/**
	 * The follow and unfollow groups are symmetric: both use "ID", "Display name" and "Source", so
	 * paired actions can be read with one set of keys.
	 */
	public static final String USER_UNFOLLOWED = "User Unfollowed";
	public static final String USER_UNFOLLOWED_PARAM_ID = "ID";
	public static final String USER_UNFOLLOWED_PARAM_DISPLAY_NAME = "Display name";
	public static final String USER_UNFOLLOWED_PARAM_SOURCE = "Source";

	public static final String USER_FOLLOWED = "User Followed";
	public static final String USER_FOLLOWED_PARAM_ID = "ID";
	public static final String USER_FOLLOWED_PARAM_DISPLAY_NAME = "Display name";
	public static final String USER_FOLLOWED_PARAM_SOURCE = "Source";

	/**
	 * The display-name constant here lacks PARAM in its name but holds the same "Display name"
	 * text as the follow groups.
	 */
	public static final String USER_PROFILE_VIEWED = "User Profile Viewed";
	public static final String USER_PROFILE_VIEWED_PARAM_ID = "ID";
	public static final String USER_PROFILE_VIEWED_DISPLAY_NAME = "Display name";

	/**
	 * The button tap keys the review itself as "ID". The posted group that follows has no
	 * review-id key and keys the restaurant id as "Restaurant ID", so "ID" refers to different
	 * things in the two groups.
	 */
	public static final String REVIEW_POST_BUTTON_TAPPED = "Review Post Button Tapped";
	public static final String REVIEW_POST_BUTTON_TAPPED_PARAM_SHOP_NAME = "Restaurant";
	public static final String REVIEW_POST_BUTTON_TAPPED_PARAM_REVIEW_ID = "ID";
	public static final String REVIEW_POST_BUTTON_TAPPED_PARAM_REVIEW_TEXT = "Review text";

	/**
	 * "Social media" has the same text as the key in the review share group.
	 */
	public static final String REVIEW_POSTED = "Review Posted";
	public static final String REVIEW_POSTED_PARAM_SHOP_NAME = "Restaurant";
	public static final String REVIEW_POSTED_PARAM_SHOP_ID = "Restaurant ID";
	public static final String REVIEW_POSTED_PARAM_REVIEW_TEXT = "Review text";
	public static final String REVIEW_POSTED_PARAM_SHOP_COUNTRY = "Restaurant country";
	public static final String REVIEW_POSTED_PARAM_SOCIAL_MEDIA = "Social media";

	/**
	 * Photo comment posting keys both ids with a prefix, "Restaurant ID" and "Photo ID", and
	 * leaves plain "ID" unused.
	 */
	public static final String PHOTO_COMMENT_POSTED = "Photo Comment Posted";
	public static final String PHOTO_COMMENT_POSTED_PARAM_CAPTION_TEXT = "Comment text";
	public static final String PHOTO_COMMENT_POSTED_PARAM_SHOP_ID = "Restaurant ID";
	public static final String PHOTO_COMMENT_POSTED_PARAM_PHOTO_ID = "Photo ID";

	/**
	 * The photo comment like and unlike groups hold identical key texts, "Comment text", "Review
	 * ID" and "ID", so both actions of a pair are read the same way.
	 */
	public static final String PHOTO_COMMENT_LIKED = "Photo Comment Liked";
	public static final String PHOTO_COMMENT_LIKED_PARAM_COMMENT_TEXT = "Comment text";
	public static final String PHOTO_COMMENT_LIKED_PARAM_REVIEW_ID = "Review ID";
	public static final String PHOTO_COMMENT_LIKED_PARAM_COMMENT_ID = "ID";

	public static final String PHOTO_COMMENT_UNLIKED = "Photo Comment Unliked";
	public static final String PHOTO_COMMENT_UNLIKED_PARAM_COMMENT_TEXT = "Comment text";
	public static final String PHOTO_COMMENT_UNLIKED_PARAM_REVIEW_ID = "Review ID";
	public static final String PHOTO_COMMENT_UNLIKED_PARAM_COMMENT_ID = "ID";

	/**
	 * Editing and deleting a photo comment share "Photo ID", "Restaurant ID" and "Restaurant", and
	 * neither carries the comment text.
	 */
	public static final String PHOTO_COMMENT_EDITED = "Photo Comment Edited";
	public static final String PHOTO_COMMENT_EDITED_PARAM_PHOTO_ID = "Photo ID";
	public static final String PHOTO_COMMENT_EDITED_PARAM_SHOP_ID = "Restaurant ID";
	public static final String PHOTO_COMMENT_EDITED_PARAM_SHOP_NAME = "Restaurant";

	public static final String PHOTO_COMMENT_DELETED = "Photo Comment Deleted";
	public static final String PHOTO_COMMENT_DELETED_PARAM_PHOTO_ID = "Photo ID";
	public static final String PHOTO_COMMENT_DELETED_PARAM_SHOP_ID = "Restaurant ID";
	public static final String PHOTO_COMMENT_DELETED_PARAM_SHOP_NAME = "Restaurant";

	/**
	 * The photo deleted, liked, unliked and edited groups each use only "Restaurant" and "ID",
	 * where "ID" is the photo's id.
	 */
	public static final String PHOTO_DELETED = "Photo Deleted";
	public static final String PHOTO_DELETED_PARAM_SHOP_NAME = "Restaurant";
	public static final String PHOTO_DELETED_PARAM_PHOTO_ID = "ID";

	public static final String PHOTO_POP_UP_MENU_TAPPED = "Photo Pop Up Menu Tapped";
	public static final String PHOTO_POP_UP_MENU_TAPPED_PARAM_PHOTO_ID = "ID";
	public static final String PHOTO_POP_UP_MENU_TAPPED_PARAM_CAPTION = "";
	public static final String PHOTO_POP_UP_MENU_TAPPED_PARAM_SHOP_NAME = "Restaurant";

	public static final String PHOTO_LIKED = "Photo Liked";
	public static final String PHOTO_LIKED_PARAM_SHOP_NAME = "Restaurant";
	public static final String PHOTO_LIKED_PARAM_PHOTO_ID = "ID";

	public static final String PHOTO_UNLIKED = "Photo Unliked";
	public static final String PHOTO_UNLIKED_PARAM_SHOP_NAME = "Restaurant";
	public static final String PHOTO_UNLIKED_PARAM_PHOTO_ID = "ID";

	/**
	 * Review edited holds both "ID" for the review and "Restaurant ID" for the restaurant, the
	 * same split as the review like, unlike and deleted groups.
	 */
	public static final String REVIEW_EDITED = "Review Edited";
	public static final String REVIEW_EDITED_PARAM_SHOP_NAME = "Restaurant";
	public static final String REVIEW_EDITED_PARAM_REVIEW_ID = "ID";
	public static final String REVIEW_EDITED_PARAM_REVIEW_TEXT = "Review text";
	public static final String REVIEW_EDITED_PARAM_SHOP_ID = "Restaurant ID";

	public static final String PHOTO_EDITED = "Photo Edited";
	public static final String PHOTO_EDITED_PARAM_SHOP_NAME = "Restaurant";
	public static final String PHOTO_EDITED_PARAM_PHOTO_ID = "ID";

	/**
	 * The three review comment groups (posted, edited, deleted) have identical key texts,
	 * "Restaurant", "ID" and "Review text".
	 */
	public static final String REVIEW_COMMENT_POSTED = "Review Comment Posted";
	public static final String REVIEW_COMMENT_POSTED_PARAM_SHOP_NAME = "Restaurant";
	public static final String REVIEW_COMMENT_POSTED_PARAM_REVIEW_ID = "ID";
	public static final String REVIEW_COMMENT_POSTED_PARAM_REVIEW_TEXT = "Review text";

	public static final String REVIEW_COMMENT_EDITED = "Review Comment Edited";
	public static final String REVIEW_COMMENT_EDITED_PARAM_SHOP_NAME = "Restaurant";
	public static final String REVIEW_COMMENT_EDITED_PARAM_REVIEW_ID = "ID";
	public static final String REVIEW_COMMENT_EDITED_PARAM_REVIEW_TEXT = "Review text";

	public static final String REVIEW_COMMENT_DELETED = "Review Comment Deleted";
	public static final String REVIEW_COMMENT_DELETED_PARAM_SHOP_NAME = "Restaurant";
	public static final String REVIEW_COMMENT_DELETED_PARAM_REVIEW_ID = "ID";
	public static final String REVIEW_COMMENT_DELETED_PARAM_REVIEW_TEXT = "Review text";

	/**
	 * Review comment like and unlike repeat the photo comment like key texts exactly, so key text
	 * alone does not tell a review comment from a photo comment; only the action name does.
	 */
	public static final String REVIEW_COMMENT_LIKED = "Review Comment Liked";
	public static final String REVIEW_COMMENT_LIKED_PARAM_COMMENT_TEXT = "Comment text";
	public static final String REVIEW_COMMENT_LIKED_PARAM_REVIEW_ID = "Review ID";
	public static final String REVIEW_COMMENT_LIKED_PARAM_COMMENT_ID = "ID";

	public static final String REVIEW_COMMENT_UNLIKED = "Review Comment Unliked";
	public static final String REVIEW_COMMENT_UNLIKED_PARAM_COMMENT_TEXT = "Comment text";
	public static final String REVIEW_COMMENT_UNLIKED_PARAM_REVIEW_ID = "Review ID";
	public static final String REVIEW_COMMENT_UNLIKED_PARAM_COMMENT_ID = "ID";

	/**
	 * Review like and unlike have four identical keys, among them both "ID" and "Restaurant ID".
	 */
	public static final String REVIEW_LIKE = "Review Liked";
	public static final String REVIEW_LIKE_PARAM_SHOP_NAME = "Restaurant";
	public static final String REVIEW_LIKE_PARAM_REVIEW_ID = "ID";
	public static final String REVIEW_LIKE_PARAM_REVIEW_TEXT = "Review text";
	public static final String REVIEW_LIKE_PARAM_SHOP_ID = "Restaurant ID";

	public static final String REVIEW_UNLIKE = "Review Unliked";
	public static final String REVIEW_UNLIKE_PARAM_SHOP_NAME = "Restaurant";
	public static final String REVIEW_UNLIKE_PARAM_REVIEW_ID = "ID";
	public static final String REVIEW_UNLIKE_PARAM_REVIEW_TEXT = "Review text";
	public static final String REVIEW_UNLIKE_PARAM_SHOP_ID = "Restaurant ID";

	/**
	 * This action has two keys, "Name" and "ID".
	 */
	public static final String HALAL_TIPS_POSTED_AFTER_REVIEW_POSTED = "Halal Tips Submitted After Submitting Review";
	public static final String HALAL_TIPS_POSTED_AFTER_REVIEW_POSTED_PARAM_SHOP_NAME = "Name";
	public static final String HALAL_TIPS_POSTED_AFTER_REVIEW_POSTED_PARAM_SHOP_ID = "ID";

	/**
	 * The next six names carry no detail keys.
	 */
	public static final String VIEW_IN_AGODA_TAPPED = "View In Agoda Tapped";

	public static final String NEARBY_BUTTON_TAPPED = "Nearby Tapped";
	public static final String ALL_FEED_BUTTON_TAPPED = "All Feed Tapped";
	public static final String MY_FEED_BUTTON_TAPPED = "My Feed Tapped";

	public static final String RANKING_TOOLBAR_TAPPED = "Ranking (on toolbar) Tapped";
	public static final String MOSQUE_TOOLBAR_TAPPED = "Mosques (on toolbar) Tapped";

	/**
	 * The country selector has two keys of its own. The EVENT_PARAM_ keys after them have no
	 * action prefix, so their names tie them to no single action; their texts are distinct from
	 * every other key in this class.
	 */
	public static final String COUNTRY_SELECTOR_SELECTED = "Country selector selected";
	public static final String COUNTRY_SELECTOR_SELECTED_PARAM_USER_ID = "User ID";
	public static final String COUNTRY_SELECTOR_SELECTED_PARAM_SELECTED_COUNTRY_CODE = "Selected Country Code";
	public static final String EVENT_PARAM_USER_TYPE = "User Type";
	public static final String EVENT_PARAM_LOCAL_FROM = "Local from";
	public static final String EVENT_PARAM_TOURIST_FROM = "Tourist from";
	public static final String EVENT_PARAM_DETECTED_LOCATION = "Detected location";
	public static final String EVENT_PARAM_LOCAL_DETECTED_LOCATION = "Detected location for local user";
	public static final String EVENT_PARAM_TOURIST_DETECTED_LOCATION = "Detected location for tourist user";
	public static final String EVENT_PARAM_ANONYMOUS_DETECTED_LOCATION = "Detected location for Anonymous user";

	/**
	 * These banner keys have no action name of their own. Their texts differ by one space after
	 * the slash ("News/ Coupon" against "News/Coupon Title"), and equality checks see that space.
	 */
	public static final String BANNER_BUTTON_TAPPED_PARAM_BANNER_TYPE = "News/ Coupon";
	public static final String BANNER_BUTTON_TAPPED_PARAM_BANNER_TITLE = "News/Coupon Title";

	/**
	 * The news comment posted, edited and deleted groups share "ID", "Title" and "Type". The like
	 * and unlike groups instead copy the comment-like keys, with "Review ID".
	 */
	public static final String NEWS_COMMENT_POSTED = "News Comment Posted";
	public static final String NEWS_COMMENT_POSTED_PARAM_NEWS_ID = "ID";
	public static final String NEWS_COMMENT_POSTED_PARAM_NEWS_TITLE = "Title";
	public static final String NEWS_COMMENT_POSTED_PARAM_NEWS_TYPE = "Type";

	public static final String NEWS_COMMENT_LIKED = "News Comment Liked";
	public static final String NEWS_COMMENT_LIKED_PARAM_COMMENT_TEXT = "Comment text";
	public static final String NEWS_COMMENT_LIKED_PARAM_REVIEW_ID = "Review ID";
	public static final String NEWS_COMMENT_LIKED_PARAM_COMMENT_ID = "ID";

	public static final String NEWS_COMMENT_UNLIKED = "News Comment Unliked";
	public static final String NEWS_COMMENT_UNLIKED_PARAM_COMMENT_TEXT = "Comment text";
	public static final String NEWS_COMMENT_UNLIKED_PARAM_REVIEW_ID = "Review ID";
	public static final String NEWS_COMMENT_UNLIKED_PARAM_COMMENT_ID = "ID";

	public static final String NEWS_COMMENT_EDITED = "News Comment Edited";
	public static final String NEWS_COMMENT_EDITED_PARAM_NEWS_ID = "ID";
	public static final String NEWS_COMMENT_EDITED_PARAM_NEWS_TITLE = "Title";
	public static final String NEWS_COMMENT_EDITED_PARAM_NEWS_TYPE = "Type";

	public static final String NEWS_COMMENT_DELETED = "News Comment Deleted";
	public static final String NEWS_COMMENT_DELETED_PARAM_NEWS_ID = "ID";
	public static final String NEWS_COMMENT_DELETED_PARAM_NEWS_TITLE = "Title";
	public static final String NEWS_COMMENT_DELETED_PARAM_NEWS_TYPE = "Type";

	/**
	 * Two type keys break the naming pattern (NEWS_LIKED_NEWS_PARAM_TYPE and
	 * NEWS_SHARED_NEWS_TYPE), but they hold the same "Type" text as the other news groups.
	 */
	public static final String NEWS_LIKED = "News Liked";
	public static final String NEWS_LIKED_PARAM_NEWS_ID = "ID";
	public static final String NEWS_LIKED_NEWS_PARAM_TYPE = "Type";
	public static final String NEWS_LIKED_PARAM_NEWS_TITLE = "Title";

	public static final String NEWS_UNLIKED = "News Unliked";
	public static final String NEWS_UNLIKED_PARAM_NEWS_ID = "ID";
	public static final String NEWS_UNLIKED_PARAM_NEWS_TYPE = "Type";
	public static final String NEWS_UNLIKED_PARAM_NEWS_TITLE = "Title";

	public static final String NEWS_SHARED = "News Shared";
	public static final String NEWS_SHARED_PARAM_NEWS_ID = "ID";
	public static final String NEWS_SHARED_NEWS_TYPE = "Type";
	public static final String NEWS_SHARED_PARAM_NEWS_TITLE = "Title";

	/**
	 * The banner tap carries only "ID", not the banner type and title keys declared earlier.
	 */
	public static final String BANNER_TAPPED = "Banner Tap";
	public static final String BANNER_TAPPED_PARAM_BANNER_ID = "ID";

	public static final String PHOTO_SHARE_BUTTON_TAPPED = "Photo Share Button Tapped";
	public static final String PHOTO_SHARE_BUTTON_TAPPED_PARAM_PHOTO_ID = "ID";
	public static final String PHOTO_SHARE_BUTTON_TAPPED_PARAM_SHOP_NAME = "Restaurant";

	/**
	 * The removed-tip group mirrors the added-tip group key for key, with the action name again
	 * after its keys.
	 */
	public static final String HALAL_TIP_REMOVED_PARAM_SHOP_COUNTRY = "Restaurant country";
	public static final String HALAL_TIP_REMOVED_PARAM_SHOP_NAME = "Restaurant Name";
	public static final String HALAL_TIP_REMOVED_PARAM_CHOICE = "Choice";
	public static final String HALAL_TIP_REMOVED = "Halal Tip Removed";
	public static final String HALAL_TIP_REMOVED_PARAM_FROM_SCREEN = "From Screen";

	/**
	 * The medium key lacks a PARAM segment in its name but belongs to the invite action.
	 */
	public static final String INVITE_PEOPLE_BUTTON_TAPPED = "Invite People Button Tapped";
	public static final String INVITE_PEOPLE_MEDIUM_TYPE = "Medium";

	/**
	 * The nearby mosque-name and restaurant-name taps both key the id as "ID". The restaurant name
	 * constant is spelled RESRAURANT in its name and holds "Restaurant Name".
	 */
	public static final String NEARBY_MOSQUE_NAME_TAPPED = "Mosque Name (Nearby) Tapped";
	public static final String NEARBY_MOSQUE_NAME_TAPPED_PARAM_MOSQUE_NAME = "Mosque Name";
	public static final String NEARBY_MOSQUE_NAME_TAPPED_PARAM_MOSQUE_ID = "ID";

	public static final String NEARBY_RESTAURANT_NAME_TAPPED = "Restaurant Name (Nearby) Tapped";
	public static final String NEARBY_RESTAURANT_NAME_TAPPED_PARAM_RESTAURANT_ID = "ID";
	public static final String NEARBY_RESTAURANT_NAME_TAPPED_RESRAURANT_NAME = "Restaurant Name";

	public static final String LOG_IN_BUTTON_TAPPED = "Log In Button Tapped";

	/**
	 * The sign-up names follow the flow's steps: the opening tap, then steps 1 and 2 with "Next",
	 * then step 3 with "Done". None of them has keys.
	 */
	public static final String SIGN_UP_BUTTON_TAPPED = "Sign Up Button Tapped";
	public static final String SIGN_UP_1_NEXT_BUTTON_TAPPED = "Sign Up 1 Next Button Tapped";
	public static final String SIGN_UP_2_NEXT_BUTTON_TAPPED = "Sign Up 2 Next Button Tapped";
	public static final String SIGN_UP_3_DONE_BUTTON_TAPPED = "Sign Up 3 Done Button Tapped";

	public static final String ADD_PHOTO_BUTTON_TAPPED = "Add Photo Button Tapped";
	/**
	 * The concierge and experience tour groups share "ID", "Name" and "Country", with no
	 * restaurant prefix on the country key.
	 */
	public static final String CONCIERGE_TAPPED = "Concierge Tapped";
	public static final String CONCIERGE_TAPPED_PARAM_ID = "ID";
	public static final String CONCIERGE_TAPPED_PARAM_NAME = "Name";
	public static final String CONCIERGE_TAPPED_PARAM_COUNTRY = "Country";

	public static final String EXPERIENCE_TOUR_VIEWED = "Experience Tour Viewed";
	public static final String EXPERIENCE_TOUR_VIEWED_PARAM_ID = "ID";
	public static final String EXPERIENCE_TOUR_VIEWED_PARAM_NAME = "Name";
	public static final String EXPERIENCE_TOUR_VIEWED_PARAM_COUNTRY = "Country";

	public static final String TOOLBAR_COUPON_TAPPED = "Coupons (on toolbar) Tapped";

	public static final String EXPLORE_BUTTON_TAPPED = "Explore Button Tapped";

	/**
	 * Restaurant viewed, similar restaurant viewed and claim taps use the same three texts:
	 * "Name", "ID" and "Restaurant country" in lower case.
	 */
	public static final String SHOP_VIEWED = "Restaurant Viewed";
	public static final String SHOP_VIEWED_PARAM_SHOP_NAME = "Name";
	public static final String SHOP_VIEWED_PARAM_SHOP_ID = "ID";
	public static final String SHOP_VIEWED_PARAM_SHOP_COUNTRY = "Restaurant country";

	/**
	 * Review details carry five keys, keeping "ID" for the review and "Restaurant ID" for the
	 * restaurant, as the review like groups do.
	 */
	public static final String REVIEW_DETAILS_VIEWED = "Review Details Viewed";
	public static final String REVIEW_DETAILS_VIEWED_PARAM_REVIEW_ID = "ID";
	public static final String REVIEW_DETAILS_VIEWED_PARAM_REVIEW_TEXT = "Review text";
	public static final String REVIEW_DETAILS_VIEWED_PARAM_SHOP_NAME = "Restaurant";
	public static final String REVIEW_DETAILS_VIEWED_PARAM_SHOP_ID = "Restaurant ID";
	public static final String REVIEW_DETAILS_VIEWED_PARAM_SHOP_COUNTRY = "Restaurant country";

	public static final String REVIEW_DELETED = "Review Deleted";
	public static final String REVIEW_DELETED_PARAM_REVIEW_ID = "ID";
	public static final String REVIEW_DELETED_PARAM_SHOP_NAME = "Restaurant";
	public static final String REVIEW_DELETED_PARAM_SHOP_ID = "Restaurant ID";
	public static final String REVIEW_DELETED_PARAM_REVIEW_TEXT = "Review text";

	/**
	 * The review pop-up menu has review id, text and restaurant name, but no restaurant id.
	 */
	public static final String REVIEW_POP_UP_MENU_TAPPED = "Review Pop Up Menu Tapped";
	public static final String REVIEW_POP_UP_MENU_TAPPED_PARAM_REVIEW_ID = "ID";
	public static final String REVIEW_POP_UP_MENU_TAPPED_PARAM_REVIEW_TEXT = "Review text";
	public static final String REVIEW_POP_UP_MENU_TAPPED_PARAM_SHOP_NAME = "Restaurant";

	/**
	 * Review sharing holds the same five keys as review posted plus the review's own "ID".
	 */
	public static final String REVIEW_SHARE_BUTTON_TAPPED = "Review Share Button Tapped";
	public static final String REVIEW_SHARE_BUTTON_TAPPED_PARAM_REVIEW_ID = "ID";
	public static final String REVIEW_SHARE_BUTTON_TAPPED_PARAM_SHOP_NAME = "Restaurant";
	public static final String REVIEW_SHARE_BUTTON_TAPPED_PARAM_SHOP_ID = "Restaurant ID";
	public static final String REVIEW_SHARE_BUTTON_TAPPED_PARAM_REVIEW_TEXT = "Review text";
	public static final String REVIEW_SHARE_BUTTON_TAPPED_PARAM_SOCIAL_MEDIA = "Social media";

	public static final String SIMILAR_SHOP_VIEWED = "Similar Restaurant Viewed";
	public static final String SIMILAR_SHOP_VIEWED_PARAM_SHOP_NAME = "Name";
	public static final String SIMILAR_SHOP_VIEWED_PARAM_SHOP_ID = "ID";
	public static final String SIMILAR_SHOP_VIEWED_PARAM_SHOP_COUNTRY = "Restaurant country";

	public static final String SHOP_CLAIM_BUTTON_TAPPED = "Claim This Restaurant Tapped";
	public static final String SHOP_CLAIM_BUTTON_TAPPED_PARAM_SHOP_NAME = "Name";
	public static final String SHOP_CLAIM_BUTTON_TAPPED_PARAM_SHOP_ID = "ID";
	public static final String SHOP_CLAIM_BUTTON_TAPPED_PARAM_SHOP_COUNTRY = "Restaurant country";

	/**
	 * The key constants for phone viewing drop VIEWED from their prefix; both phone groups use
	 * "Name" and "ID".
	 */
	public static final String SHOP_PHONE_VIEWED = "Restaurant Phone Viewed";
	public static final String SHOP_PHONE_PARAM_SHOP_NAME = "Name";
	public static final String SHOP_PHONE_PARAM_SHOP_ID = "ID";

	public static final String SHOP_PHONE_CALLED = "Restaurant Phone Called";
	public static final String SHOP_PHONE_CALLED_PARAM_SHOP_NAME = "Name";
	public static final String SHOP_PHONE_CALLED_PARAM_SHOP_ID = "ID";

	public static final String SHOP_SEARCHED = "Restaurant Searched";
	public static final String SHOP_SEARCHED_PARAM_SHOP_KEYWORD = "Keyword";
	public static final String SHOP_SEARCHED_PARAM_SORT = "Sort";

	/**
	 * The station search extends the restaurant search keys with "Station name". "Keyword" and
	 * "Sort" keep the same text as in the plain search.
	 */
	public static final String SHOP_SEARCHED_BY_TRAIN_STATION = "Restaurant Searched By Train Station";
	public static final String SHOP_SEARCHED_BY_TRAIN_STATION_PARAM_KEYWORD = "Keyword";
	public static final String SHOP_SEARCHED_BY_TRAIN_STATION_PARAM_SORT = "Sort";
	public static final String SHOP_SEARCHED_BY_TRAIN_STATION_PARAM_STATION_NAME = "Station name";

	/**
	 * The front popup keys the id as "ID", and the reserve popup adds "State" and "Country".
	 */
	public static final String FRONT_POPUP_TAPPED = "Front Popup Tapped";
	public static final String FRONT_POPUP_TAPPED_PARAM_NAME = "Name";
	public static final String FRONT_POPUP_TAPPED_PARAM_TYPE = "Type";
	public static final String FRONT_POPUP_TAPPED_PARAM_ID = "ID";

	public static final String RESERVE_POPUP_TAPPED = "Reserve Popup Tapped";
	public static final String RESERVE_POPUP_TAPPED_PARAM_NAME = "Name";
	public static final String RESERVE_POPUP_TAPPED_PARAM_ID = "ID";
	public static final String RESERVE_POPUP_TAPPED_PARAM_STATE = "State";
	public static final String RESERVE_POPUP_TAPPED_PARAM_COUNTRY = "Country";

	public static final String NEARBY_RESTAURANT_ICON_TAPPED = "Nearby Restaurant Icon Tapped";
	public static final String NEARBY_MOSQUE_ICON_TAPPED = "Nearby Mosque Icon Tapped";

	/**
	 * A coupon read keys its name as "Title", the same text the news groups use for their titles.
	 */
	public static final String COUPON_READ = "Coupons Read";
	public static final String COUPON_READ_PARAM_COUPON_NAME = "Title";
	public static final String COUPON_READ_PARAM_COUPON_ID = "ID";

	public static final String NEWS_READ = "News Read";
	public static final String NEWS_READ_PARAM_NEWS_TITLE = "Title";
	public static final String NEWS_READ_PARAM_NEWS_TYPE = "Type";
	public static final String NEWS_READ_PARAM_NEWS_ID = "ID";

	public static final String PHOTO_LIKE_LIST_VIEWED = "Photo Like List Viewed";
	public static final String PHOTO_LIKE_LIST_VIEWED_PARAM_SHOP_NAME = "Restaurant";
	public static final String PHOTO_LIKE_LIST_VIEWED_PARAM_PHOTO_ID = "ID";

	/**
	 * Within the mosque post groups the key texts vary: added uses "Mosque Name" and "Mosque ID",
	 * deleted uses "Mosque" and "ID", and edited uses "Mosque Name" and "ID". A reader of these
	 * actions must pick the key per action.
	 */
	public static final String MOSQUE_POST_ADDED = "Mosque Post Added";
	public static final String MOSQUE_POST_ADDED_PARAM_MOSQUE_NAME = "Mosque Name";
	public static final String MOSQUE_POST_ADDED_PARAM_MOSQUE_ID = "Mosque ID";
	public static final String MOSQUE_POST_ADDED_PARAM_POST_TEXT = "Post text";

	/**
	 * Every PLACE_ action value in this class begins with a space. The stored text is exactly the
	 * literal, so trimming or editing it changes the value every reader gets.
	 */
	public static final String PLACE_POST_ADDED = " Post Added";
	public static final String PLACE_POST_ADDED_PARAM_PLACE_ID = "ID";
	public static final String PLACE_POST_ADDED_PARAM_PLACE_NAME = "Name";
	public static final String PLACE_POST_ADDED_PARAM_POST_TEXT = "Post text";

	public static final String MOSQUE_POST_DELETED = "Mosque Post Deleted";
	public static final String MOSQUE_POST_DELETED_PARAM_MOSQUE_NAME = "Mosque";
	public static final String MOSQUE_POST_DELETED_PARAM_MOSQUE_ID = "ID";
	public static final String MOSQUE_POST_DELETED_PARAM_POST_TEXT = "Post text";

	public static final String PLACE_POST_DELETED = " Post Deleted";
	public static final String PLACE_POST_DELETED_PARAM_PLACE_ID = "ID";
	public static final String PLACE_POST_DELETED_PARAM_PLACE_NAME = "Name";
	public static final String PLACE_POST_DELETED_PARAM_POST_TEXT = "Post text";

	public static final String MOSQUE_POST_EDITED = "Mosque Post Edited";
	public static final String MOSQUE_POST_EDITED_PARAM_MOSQUE_NAME = "Mosque Name";
	public static final String MOSQUE_POST_EDITED_PARAM_MOSQUE_ID = "ID";
	public static final String MOSQUE_POST_EDITED_PARAM_POST_TEXT = "Post text";

	public static final String PLACE_POST_EDITED = " Post Edited";
	public static final String PLACE_POST_EDITED_PARAM_PLACE_ID = "ID";
	public static final String PLACE_POST_EDITED_PARAM_PLACE_NAME = "Name";
	public static final String PLACE_POST_EDITED_PARAM_POST_TEXT = "Post text";

	/**
	 * The place viewed, map viewed, nearby shop viewed and offline saved groups share "ID", "Name"
	 * and "Country".
	 */
	public static final String PLACE_VIEWED = " Viewed";
	public static final String PLACE_VIEWED_PARAM_PLACE_ID = "ID";
	public static final String PLACE_VIEWED_PARAM_PLACE_NAME = "Name";
	public static final String PLACE_VIEWED_PARAM_PLACE_COUNTRY = "Country";

	public static final String PLACE_MAP_VIEWED = " Map Viewed";
	public static final String PLACE_MAP_VIEWED_PARAM_PLACE_ID = "ID";
	public static final String PLACE_MAP_VIEWED_PARAM_PLACE_NAME = "Name";
	public static final String PLACE_MAP_VIEWED_PARAM_PLACE_COUNTRY = "Country";

	public static final String PLACE_NEARBY_SHOP_VIEWED = " Nearby Shop Viewed";
	public static final String PLACE_NEARBY_SHOP_VIEWED_PARAM_PLACE_ID = "ID";
	public static final String PLACE_NEARBY_SHOP_VIEWED_PARAM_PLACE_NAME = "Name";
	public static final String PLACE_NEARBY_SHOP_VIEWED_PARAM_PLACE_COUNTRY = "Country";

	public static final String PLACE_OFFLINE_SAVED = " Offline Saved";
	public static final String PLACE_OFFLINE_SAVED_PARAM_PLACE_ID = "ID";
	public static final String PLACE_OFFLINE_SAVED_PARAM_PLACE_NAME = "Name";
	public static final String PLACE_OFFLINE_SAVED_PARAM_PLACE_COUNTRY = "Country";

	/**
	 * The add-process keys for places match those of mosques and restaurants: "From Screen" and
	 * "Status".
	 */
	public static final String PLACE_ADD_PROCESS = " Add Process";
	public static final String PLACE_ADD_PROCESS_PARAM_FROM_SCREEN = "From Screen";
	public static final String PLACE_ADD_PROCESS_PARAM_EXIT_STATUS = "Status";

	public static final String FEED_BUTTON_TAPPED = "Feed Tapped";

	/**
	 * The explore list carries one key, "Title".
	 */
	public static final String EXPLORE_LIST_VIEWED = "Explore List Viewed";
	public static final String EXPLORE_LIST_VIEWED_PARAM_TITLE = "Title";

	/**
	 * The key constants drop TAPPED from their prefix; they are "Restaurant" and "ID".
	 */
	public static final String EXPLORE_POPULAR_PAGE_SHOP_TAPPED = "Explore Page Popular Restaurant Tap";
	public static final String EXPLORE_POPULAR_PAGE_SHOP_PARAM_SHOP_NAME = "Restaurant";
	public static final String EXPLORE_POPULAR_PAGE_SHOP_PARAM_SHOP_ID = "ID";

	public static final String RECEIPT_CALENDAR_BUTTON_TAPPED = "Receipt Calendar Tapped";
	public static final String RECEIPT_LIST_BUTTON_TAPPED = "Receipt List Tapped";

	/**
	 * The restaurant add-process keys are split around the photo-submitted group. Declaration
	 * order does not matter, since each field is independent.
	 */
	public static final String SHOP_ADD_PROCESS_PARAM_FROM_SCREEN = "From Screen";
	public static final String SHOP_ADD_PROCESS = "Restaurant Add Process";
	/**
	 * Photo submitted uses "Restaurant", "Restaurant country" and "ID", where "ID" is the
	 * restaurant id.
	 */
	public static final String PHOTO_BUTTON_POSTED = "Photo Submitted";
	public static final String PHOTO_BUTTON_POSTED_PARAM_SHOP_NAME = "Restaurant";
	public static final String PHOTO_BUTTON_POSTED_PARAM_SHOP_COUNTRY = "Restaurant country";
	public static final String PHOTO_BUTTON_POSTED_PARAM_SHOP_ID = "ID";

	public static final String SHOP_ADD_PROCESS_PARAM_EXIT_STATUS = "Status";

	/**
	 * The value is the same text as PHOTO_VIEWED, "Photo Viewed", so the two constants give equal
	 * strings. The keys differ: here the ids are "Shop ID" and "Photo ID" rather than a single
	 * "ID".
	 */
	public static final String EXPLORE_PHOTO_VIEWED = "Photo Viewed";
	public static final String EXPLORE_PHOTO_VIEWED_PARAM_SHOP_NAME = "Restaurant";
	public static final String EXPLORE_PHOTO_VIEWED_PARAM_SHOP_ID = "Shop ID";
	public static final String EXPLORE_PHOTO_VIEWED_PARAM_PHOTO_ID = "Photo ID";
	public static final String EXPLORE_PHOTO_VIEWED_PARAM_CAPTION = "";

	/**
	 * Place added uses "Source", "Name", "ID" and "Country", the same key texts as restaurant
	 * added except for the country key, whose text is plain "Country".
	 */
	public static final String PLACE_ADDED = " Added";
	public static final String PLACE_ADDED_PARAM_SOURCE = "Source";
	public static final String PLACE_ADDED_PARAM_PLACE_NAME = "Name";
	public static final String PLACE_ADDED_PARAM_PLACE_ID = "ID";
	public static final String PLACE_ADDED_PARAM_PLACE_COUNTRY = "Country";
}
