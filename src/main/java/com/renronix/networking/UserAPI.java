/*
 * Builds the app's user-related HTTP calls as small request types, each a subclass of ApiRequest
 * that fixes a path, an HTTP method, form fields and two listeners in its constructor. GET types
 * put every argument into the query string. POST types pass a map of form fields, either built
 * inline from the arguments or handed in by the caller. Most URLs carry Constants.API_KEY, and
 * many also carry the signed-in user id, read from UserSettings when the request is constructed.
 * Bookmark and Unbookmark use their own success listeners to update the local Realm store, and
 * Login hashes the password and supplies it through getParams.
 */
package com.renronix.networking;

import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.AppApplication;
import com.renronix.Constants;
import com.renronix.models.Place;
import com.renronix.models.Shop;
import com.renronix.models.User;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.RealmUtils;
import com.renronix.utils.RegisterMethod;
import com.renronix.utils.UserSettings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the request types only as static nested classes, so a caller builds one with new
 * UserAPI.X(...) and never needs a UserAPI instance.
 */
public class UserAPI {

    /**
     * Asks for one page of a user's photos for the signed-in viewer, with the page size fixed at
     * 19 and include_review_photos=true so photos attached to reviews are listed too.
     */
    public static class Photos extends ApiRequest {

        public Photos(String id, int page, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + id + "/photos?app_user_id=" + UserSettings.getUserId() + "&key=" + Constants.API_KEY + "&page=" + page + "&count=19&include_review_photos=true", Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Reads a user's feed in pages of 20, where id can be any user while app_user_id is always the
     * signed-in user.
     */
    public static class PhotoAndReviews extends ApiRequest {

        public PhotoAndReviews(String id, int page, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + id + "/feed?app_user_id=" + UserSettings.getUserId() + "&key=" + Constants.API_KEY + "&page=" + page + "&count=20", Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Uses the same photos path as Photos but takes an int id, pages by 20 and sends neither the
     * API key nor the review-photos flag.
     */
    public static class GetPhotos extends ApiRequest {
        public GetPhotos(int user_id, int page, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + user_id + "/photos?app_user_id="+UserSettings.getUserId()+"&page=" + page + "&count=20", Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Lists a user's check-ins in pages of 20, with only the key and paging in the query and no
     * app_user_id.
     */
    public static class GetCheckIns extends ApiRequest {
        public GetCheckIns(int user_id, int page, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + user_id + "/checkins?key=" + Constants.API_KEY+"&page=" + page + "&count=20", Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Posts a single form field, check_in_id, as a decimal string; for example 42 becomes "42".
     */
    public static class RemoveCheckIn extends ApiRequest {
        public RemoveCheckIn(final int check_in_id, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/removecheckin?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>() {{
                put("check_in_id", String.valueOf(check_in_id));
            }}, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Records a check-in for the signed-in user at shop_id.
     */
    public static class AddCheckIn extends ApiRequest {
        public AddCheckIn(final int shop_id, final boolean send_notification, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/addcheckin?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>() {{
                // The user id is read when the map is built, which is during construction, so a
                // later change in UserSettings does not affect a request already built.
                put("user_id", UserSettings.getUserId());
                put("shop_id", String.valueOf(shop_id));
                // String.valueOf turns the flag into "true" or "false".
                put("notify", String.valueOf(send_notification));
            }}, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Always lists the signed-in user's bookmarks. Any user id passed elsewhere in this file is
     * not used here.
     */
    public static class BookmarkList extends ApiRequest {
        public BookmarkList(Integer page, Integer count, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            // count.toString() and page.toString() throw NullPointerException during construction
            // if either Integer is null, whereas Likes joins its Integers with + and would send
            // the text "null".
            super("/user/" + UserSettings.getUserId() + "/bookmarks?key=" + Constants.API_KEY + "&count=" + count.toString() + "&page=" + page.toString(), Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Posts user_id and shop_id and drops the server's answer, since both listeners are empty.
     */
    public static class UndoBeenHere extends ApiRequest {
        private Shop shop;
        public UndoBeenHere(final String user_id, final Shop shop) {
            super("/user/undobeenhere?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>() {{
                put("user_id", user_id);
                put("shop_id", String.valueOf(shop.getId()));
            }}, response -> {

            }, error -> {

            });
            // Set after super because Java allows no use of this before the superclass constructor
            // returns; the form map has already captured shop through the final parameter.
            this.shop = shop;
        }

        /**
         * Replaces the inherited postEvent with an empty body for this request type.
         */
        @Override
        public void postEvent(boolean success) {
        }
    }
    /**
     * Mirrors UndoBeenHere against /user/beenhere, with the same empty listeners and the same
     * empty postEvent.
     */
    public static class BeenHere extends ApiRequest {
        private Shop shop;
        public BeenHere(final String user_id, final Shop shop) {
            super("/user/beenhere?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>() {{
                put("user_id", user_id);
                put("shop_id", String.valueOf(shop.getId()));
            }}, response -> {

            }, error -> {

            });
            // Same ordering as in UndoBeenHere: the field can only be assigned once super has
            // returned.
            this.shop = shop;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    /**
     * Sends both ids in the query of a GET, while Bookmark and Unbookmark post them as form
     * fields.
     */
    public static class GetBookmarkStatus extends ApiRequest {
        public GetBookmarkStatus(final String user_id, final String shop_id, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/hasbookmark?key=" + Constants.API_KEY + "&user_id=" + user_id + "&shop_id="+shop_id, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Hits the same endpoint with the same fields as Unbookmark but takes a Place, and its success
     * listener is empty, so nothing is removed from the local Realm store.
     */
    public static class UnbookmarkPlace extends ApiRequest {
        private Shop shop;

        public UnbookmarkPlace(final String user_id, final Place place) {
            super("/user/unbookmark?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>() {{
                put("user_id", user_id);
                put("shop_id", String.valueOf(place.getId()));
            }}, response -> {

            }, error -> {
            });
            this.shop = shop;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    /**
     * Removes a bookmark on the server and, on success, the locally stored copy of the shop.
     */
    public static class Unbookmark extends ApiRequest {
        private Shop shop;

        public Unbookmark(final String user_id, final Shop shop) {
            super("/user/unbookmark?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>() {{
                put("user_id", user_id);
                put("shop_id", String.valueOf(shop.getId()));
            }}, response -> {
                // Runs only on a successful response, so after a failed call the locally stored
                // place remains; the id is the same one sent as shop_id.
                RealmUtils.deletePlace(shop.getId());
            }, error -> {
            });
            this.shop = shop;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    /**
     * Bookmarks a shop on the server and, on success, stores it locally along with its cover
     * image.
     */
    public static class Bookmark extends ApiRequest {
        private Shop shop;

        public Bookmark(final String user_id, final Shop shop) {
            super("/user/bookmark?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>() {{
                put("user_id", user_id);
                put("shop_id", String.valueOf(shop.getId()));
            }}, response -> {
                // Skips the local save when the shop is already stored, so repeating a bookmark
                // does not fetch the cover image again.
                if(!RealmUtils.isExistInDatabase(shop.getId())) {
                    // The image arrives through a callback, so RealmUtils.save runs only after the
                    // cover photo has been returned as a Base64 string; until then nothing is
                    // written for this shop.
                    ImageUtils.getBase64Image(AppApplication.getContext(), shop.getCoverPhotoUrl(), (image) -> {
                        RealmUtils.save(shop, image);
                    });
                }
            }, error -> {

            });
            this.shop = shop;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    /**
     * Posts a caller-built map to the share endpoint, which lives under /review rather than /user.
     */
    public static class addFacebookShare extends ApiRequest {
        public addFacebookShare(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/review/addshare?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Puts the signed-in user's id in the query to fetch the unviewed notification count.
     */
    public static class CountUnReadNotification extends ApiRequest {
        public CountUnReadNotification(Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/unviewedcountnotifications?key=" + Constants.API_KEY + "&user_id=" + UserSettings.getUserId(), Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }


    /**
     * Marks notifications read using whatever form fields the caller puts in params.
     */
    public static class SetNotificationsAsRead extends ApiRequest {
        public SetNotificationsAsRead(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/readnotifications?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Fetches one notification of the signed-in user; set_as_read becomes read=true or read=false.
     */
    public static class NotificationShow extends ApiRequest {
        public NotificationShow(String notification_id, boolean set_as_read, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + UserSettings.getUserId() + "/notification/" + notification_id + "/show?key=" + Constants.API_KEY + "&read=" + set_as_read, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }


    /**
     * Pages notifications 15 at a time for the given user and device uuid, and sends
     * reset_unviewed_count=true with every page fetched.
     */
    public static class NotificationList extends ApiRequest {
        public NotificationList(String user_id, String uuid, int page, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + user_id + "/notifications?key=" + Constants.API_KEY + "&count=15&page=" + page + "&uuid=" + uuid + "&reset_unviewed_count=true", Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Differs from AllTimeRanking only by adding period=thismonth to the query.
     */
    public static class ThisMonthRanking extends ApiRequest {
        public ThisMonthRanking(String app_user_id, String selectedCountry, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/ranking?key=" + Constants.API_KEY + "&app_user_id=" + app_user_id + "&selected_country=" + selectedCountry + "&period=thismonth", Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Leaves out the period parameter that ThisMonthRanking sends.
     */
    public static class AllTimeRanking extends ApiRequest {
        public AllTimeRanking(String app_user_id, String selectedCountry, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/ranking?key=" + Constants.API_KEY + "&app_user_id=" + app_user_id + "&selected_country=" + selectedCountry, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Lists likes on a review, under the /review path. A null page or count is joined by + as the
     * text "null", not thrown.
     */
    public static class Likes extends ApiRequest {
        public Likes(String feed_id, Integer page, Integer count, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/review/" + feed_id + "/likes?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count + "&app_user_id=" + UserSettings.getUserId(), Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Lists a user's followers as seen by the signed-in user, whose id goes in app_user_id.
     */
    public static class Followers extends ApiRequest {
        /**
         * userId fills the user id slot of the path.
         */
        public Followers(String userId, Integer page, Integer count, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + userId + "/followers?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count + "&app_user_id=" + UserSettings.getUserId(), Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Has the same shape as Followers but targets the friends list.
     */
    public static class Friends extends ApiRequest {
        public Friends(String userId, Integer page, Integer count, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + userId + "/friends?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count + "&app_user_id=" + UserSettings.getUserId(), Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }


    /**
     * Sends only the API key, so the endpoint itself decides which users are returned.
     */
    public static class WithInvites extends ApiRequest {
        public WithInvites(Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/withinvites?key=" + Constants.API_KEY, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Lists invites for the user whose id fills the path.
     */
    public static class InviteList extends ApiRequest {
        public InviteList(String id, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + id + "/invites?key=" + Constants.API_KEY, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }

    }

    /**
     * Posts the caller's map unchanged to the follow-all endpoint.
     */
    public static class FollowAllFbFriends extends ApiRequest {
        public FollowAllFbFriends(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/followall?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Uses the same /user/edit endpoint as Edit but keeps the inherited retry policy.
     */
    public static class UpdateFbId extends ApiRequest {
        public UpdateFbId(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/edit?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Fixes medium=facebook. The show and account_id values are passed through as given, with page
     * and count for paging.
     */
    public static class FacebookFriends extends ApiRequest {
        public FacebookFriends(String app_user_id, String show, String account_id, int page, int count, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + app_user_id + "/socialfriends?key=" + Constants.API_KEY + "&medium=facebook" + "&show=" + show + "&page=" + page + "&count=" + count + "&account_id=" + account_id, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Uri.encode percent-encodes the query, so "ann lee" is sent as "ann%20lee". There is no page
     * parameter, count is 20 and fullname=false.
     */
    public static class SearchListMention extends ApiRequest {
        public SearchListMention(String user_id, String query, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/search?key=" + Constants.API_KEY + "&user_id=" + user_id + "&count=20&query=" + Uri.encode(query) + "&fullname=false", Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Searches users on behalf of the signed-in user.
     */
    public static class SearchList extends ApiRequest {
        public SearchList(String query, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            // The short form always asks for page 1 with 10 results.
            super("/user/search?key=" + Constants.API_KEY + "&user_id=" + UserSettings.getUserId() + "&page=1&count=10&query=" + Uri.encode(query), Request.Method.GET, null, onSuccessListener, onErrorListener);
        }

        /**
         * The paged form takes an explicit user id and page, and returns 20 results per page.
         */
        public SearchList(String user_id, String query, int page, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/search?key=" + Constants.API_KEY + "&user_id=" + user_id + "&page=" + page + "&count=20&query=" + Uri.encode(query), Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    public static class SuggestedRandomList extends ApiRequest {
        public SuggestedRandomList(String userId, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            // The argument named userId goes in the path where a user id sits. SuggestedList adds
            // the selected country, this one does not.
            super("/user/" + userId + "/suggestedusers?key=" + Constants.API_KEY, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Reads the selected country code from UserSettings at construction and adds it to the
     * suggested-users query.
     */
    public static class SuggestedList extends ApiRequest {
        public SuggestedList(String userId, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + userId + "/suggestedusers?key=" + Constants.API_KEY + "&selected_country=" + UserSettings.getSelectedCountryCode(), Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Posts the caller's map unchanged to remove an invite.
     */
    public static class RemoveInvite extends ApiRequest {
        public RemoveInvite(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/removeinvite?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Posts the caller's map unchanged to add an invite.
     */
    public static class AddInvite extends ApiRequest {
        public AddInvite(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/addinvite?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Pages a user's reviews with the signed-in user as user_id; a null page or count throws here
     * for the same reason as in BookmarkList.
     */
    public static class Reviews extends ApiRequest {
        public Reviews(String id, Integer page, Integer count, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + id + "/reviews?key=" + Constants.API_KEY + "&count=" + count.toString() + "&page=" + page.toString() + "&user_id=" + UserSettings.getUserId(), Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Posts user_id as the signed-in user and friend_id as the target user, with empty listeners.
     */
    public static class Unfollow extends ApiRequest {
        private User user;

        public Unfollow(User user) {
            super("/user/unfollow?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>() {{
                put("user_id", UserSettings.getUserId());
                put("friend_id", String.valueOf(user.getId()));
            }}, response -> {

            }, error -> {

            });
            this.user = user;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    /**
     * Mirrors Unfollow against /user/follow, using the same two form fields.
     */
    public static class Follow extends ApiRequest {

        private User user;

        public Follow(User user) {
            super("/user/follow?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>() {{
                put("user_id", UserSettings.getUserId());
                put("friend_id", String.valueOf(user.getId()));
            }}, response -> {

            }, error -> {

            });
            this.user = user;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    /**
     * Posts the email as the only form field to ask for a reset mail.
     */
    public static class ResetPassword extends ApiRequest {

        public ResetPassword(final String email, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/sendpasswordresetmail?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>() {{
                put("email", email);
            }}, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Requests an access token from an email and password. The password is sent as a lowercase
     * SHA-256 hex digest, never as plain text.
     */
    public static class Login extends ApiRequest {

        /**
         * Maps a nibble value from 0 to 15 to its hex digit; index 10 gives 'A'.
         */
        protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

        private String email;
        private String hashedPassword;

        public Login(String email, String password, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            // Passes null form fields to super because getParams below builds the body from the
            // fields set after this call.
            super("/user/accesstoken?key=" + Constants.API_KEY, Request.Method.POST, null, onSuccessListener, onErrorListener);
            this.email = email;
            // Hashes once at construction, so the plain password is never kept in a field.
            hashedPassword = getSHA256Hash(password);
        }

        /**
         * Volley calls getParams to build a POST body, and this method returns a new map on each
         * call.
         */
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("password", hashedPassword);
            // Logs only the key names, so neither the email nor the hash reaches the log.
            Log.d("ApiRequest", "params ~> " + params.keySet().toString());
            return params;
        }

        /**
         * Hashes the UTF-8 bytes of the password into 32 bytes, which become 64 hex characters. If
         * the digest throws, the exception is printed and null is returned, and that null is then
         * put into params.
         */
        private String getSHA256Hash(String password) {
            String hash = null;
            try {
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                final byte[] hashbytes = digest.digest(password.getBytes(StandardCharsets.UTF_8));
                hash = bytesToHex(hashbytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return hash;
        }

        /**
         * Writes two characters per byte: the high nibble first, then the low nibble.
         */
        public static String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                // Masking with 0xFF turns the signed byte into a value from 0 to 255; for example
                // (byte) 0xAB is -85, which becomes 171.
                int v = bytes[j] & 0xFF;
                // 171 >>> 4 is 10, giving 'A', and 171 & 0x0F is 11, giving 'B'.
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            // Lowercases because the table holds uppercase digits, so 0xAB comes out as "ab".
            return new String(hexChars).toLowerCase();
        }
    }

    /**
     * Uses the same access-token endpoint as Login, but the caller builds all form fields.
     */
    public static class FacebookLogin extends ApiRequest {

        public FacebookLogin(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/accesstoken?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
            // DefaultRetryPolicy takes an initial timeout of 0 ms, one retry (so at most two
            // attempts) and a backoff multiplier of 1.0, which leaves the timeout unscaled between
            // attempts.
            setRetryPolicy(new DefaultRetryPolicy(0,
                    1,
                    1.0f));
        }
    }

    /**
     * This overload adds selected_country=code to the query.
     */
    public static class PointDetails extends ApiRequest {
        public PointDetails(String app_user_id, String code, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + app_user_id + "/pointdetails?key=" + Constants.API_KEY + "&selected_country=" + code, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }

        /**
         * This overload leaves selected_country out of the query.
         */
        public PointDetails(String app_user_id, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + app_user_id + "/pointdetails?key=" + Constants.API_KEY, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Posts the caller's map unchanged to remove an invitation.
     */
    public static class RemoveInvitation extends ApiRequest {
        public RemoveInvitation(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/removeinvitation?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Posts the caller's map unchanged to update an invitation.
     */
    public static class UpdateInvitation extends ApiRequest {
        public UpdateInvitation(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/updateinvitation?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Lists invitations for the user whose id fills the path.
     */
    public static class Invitations extends ApiRequest {
        public Invitations(String userId, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + userId + "/invitations?key=" + Constants.API_KEY, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Puts no user id in the URL, only the API key.
     */
    public static class Me extends ApiRequest {
        public Me(Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/me?key=" + Constants.API_KEY, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Sends is_public_id as the Boolean's text, so true, false or null become "true", "false" or
     * "null".
     */
    public static class PublicShow extends ApiRequest {
        public PublicShow(String userId, Boolean isPublic, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + userId + "/show?key=" + Constants.API_KEY + "&is_public_id=" + isPublic, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Adds the signed-in user's id as user_id next to the viewed user's id in the path.
     */
    public static class Show extends ApiRequest {
        public Show(String userId, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/" + userId + "/show?key=" + Constants.API_KEY + "&user_id=" + UserSettings.getUserId(), Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Posts the caller's profile fields to /user/edit.
     */
    public static class Edit extends ApiRequest {
        public Edit(Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/edit?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
            // Same policy as FacebookLogin: a 0 ms initial timeout, one retry and no backoff
            // growth.
            setRetryPolicy(new DefaultRetryPolicy(0,
                    1,
                    1.0f));
        }
    }

    /**
     * Posts the caller's map, with the same retry policy as Edit.
     */
    public static class SendVerificationEmail extends ApiRequest {

        public SendVerificationEmail(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/sendverificationemail?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
            setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        }
    }

    /**
     * Posts the caller's map to change the password, with the same retry policy as Edit.
     */
    public static class ChangePassword extends ApiRequest {
        public ChangePassword(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/changepassword?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
            setRetryPolicy(new DefaultRetryPolicy(0,
                    1,
                    1.0f));
        }
    }

    /**
     * Posts the caller's map to set a password, with the same retry policy as Edit.
     */
    public static class SetPassword extends ApiRequest {
        public SetPassword(final Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/setpassword?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
            setRetryPolicy(new DefaultRetryPolicy(0,
                    1,
                    1.0f));
        }
    }

    /**
     * Posts the caller's registration fields unchanged.
     */
    public static class Register extends ApiRequest {
        public Register(Map<String, String> params, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/register?key=" + Constants.API_KEY, Request.Method.POST, params, onSuccessListener, onErrorListener);
        }

        /**
         * Replaces the inherited postEvent with an empty body, as the bookmark and follow types
         * do.
         */
        @Override
        public void postEvent(boolean success) {
        }
    }

    /**
     * Looks up a user id by email, placing the email in the query as passed in.
     */
    public static class GetIdByEmail extends ApiRequest {
        public GetIdByEmail(String email, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/getid?key=" + Constants.API_KEY + "&email=" + email, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }
    /**
     * Posts email and password as form fields. Unlike Login, no hashing is done in this class, so
     * the password goes into the form as passed in.
     */
    public static class ValidateStep1Register extends ApiRequest {
        public ValidateStep1Register(String email, String password, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/validateregister?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>(){{
                put("email", email);
                put("password", password);
            }}, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Hits the same lookup as GetIdByEmail and likewise sends the value as email=.
     */
    public static class GetIdByFacebookEmail extends ApiRequest {
        public GetIdByFacebookEmail(String facebookEmail, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/getid?key=" + Constants.API_KEY + "&email=" + facebookEmail, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Looks up a user id by Facebook id through the facebook_id query parameter.
     */
    public static class GetIdByFacebookId extends ApiRequest {
        public GetIdByFacebookId(String facebookId, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/getid?key=" + Constants.API_KEY + "&facebook_id=" + facebookId, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Appends registerMethod.paramName directly after the key and then the raw value, so the URL
     * only takes the form GetIdByEmail builds when paramName carries its own separator and equals
     * sign, such as &email=.
     */
    public static class GetIdByType extends ApiRequest {
        public GetIdByType(String value, RegisterMethod registerMethod, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
            super("/user/getid?key=" + Constants.API_KEY + registerMethod.paramName + value, Request.Method.GET, null, onSuccessListener, onErrorListener);
        }
    }
}
