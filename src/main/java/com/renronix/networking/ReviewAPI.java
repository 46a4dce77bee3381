/*
 * Builds request objects for the review and comment endpoints on top of ApiRequest, each with the
 * key in the query string. Reads are GET with their parameters in the URL, and writes are POST
 * with a field map. Most writes take the caller's map and listeners. Like and unlike requests
 * build their own map from the review or comment and pass listeners that do nothing. Many classes
 * override postEvent with an empty body, so they do nothing on that call.
 */
package com.renronix.networking;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.models.Comment;
import com.renronix.models.Review;
import com.renronix.utils.UserSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReviewAPI {

    public static class Show extends ApiRequest {

        public Show(String placeId, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // placeId and userId are appended without encoding. ShowDeepLink uses the same path
            // and differs only by adding is_public_id=true and by taking the user id from
            // UserSettings.
            super("/review/" + placeId + "/show?key=" + Constants.API_KEY + "&user_id=" + userId, Method.GET, null, listener, errorListener);
        }

    }

    public static class ShowDeepLink extends ApiRequest {

        public ShowDeepLink(String publicId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/review/" + publicId + "/show?key=" + Constants.API_KEY + "&user_id=" + UserSettings.getUserId() + "&is_public_id=true", Method.GET, null, listener, errorListener);
        }
    }

    public static class LikeReview extends ApiRequest {
        private Review review;

        public LikeReview(String userId, Review review) {
            super(
                    "/review/like?key=" + Constants.API_KEY, Method.POST, new HashMap<String, String>() {{
                        put("user_id", userId);
                        put("review_id", String.valueOf(review.id));
                    }}, response -> {
                    }, error -> {
                    }
            );
            this.review = review;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    public static class UnlikeReview extends ApiRequest {
        private Review review;

        public UnlikeReview(String userId, Review review) {
            super(
                    "/review/unlike?key=" + Constants.API_KEY, Method.POST, new HashMap<String, String>() {{
                        put("user_id", userId);
                        put("review_id", String.valueOf(review.id));
                    }}, response -> {
                    }, error -> {
            }
            );
            this.review = review;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    public static class EditReview extends ApiRequest {
        private Review review;

        public EditReview(Map<String, String> fields, Review review, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The caller's fields go out unchanged; the review object is only stored on the
            // request.
            super("/review/edit?key=" + Constants.API_KEY, Method.POST, fields, listener, errorListener);
            this.review = review;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    public static class AddReview extends ApiRequest {

        public AddReview(Map<String, String> fields, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/review/add?key=" + Constants.API_KEY, Method.POST, fields, listener, errorListener);
            // Volley's DefaultRetryPolicy takes an initial timeout in milliseconds, a retry count
            // and a backoff multiplier. Here 180000 ms is three minutes, and with zero retries
            // Volley does not resend a timed-out add.
            setRetryPolicy(new DefaultRetryPolicy(180000, 0, 0f));
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    public static class RemoveReview extends ApiRequest {
        private Review review;

        public RemoveReview(Map<String, String> fields, Review review, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/review/remove?key=" + Constants.API_KEY, Method.POST, fields, listener, errorListener);
            this.review = review;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    public static class GetComments extends ApiRequest {

        public GetComments(int id, String userId, Boolean mostRecent, int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // count is fixed at 15 and replies are always included. mostRecent is turned into
            // text, so a null Boolean yields reverse=null. For id 42, user 7, mostRecent true and
            // page 2, the path is
            // /review/42/comments?key=...&user_id=7&reverse=true&page=2&count=15&include_replies=true.
            super("/review/" + id + "/comments?key=" + Constants.API_KEY + "&user_id=" + userId + "&reverse=" + mostRecent + "&page=" + page + "&count=15&include_replies=true", Method.GET, null, listener, errorListener);
        }
    }

    public static class AddComment extends ApiRequest {
        private Review review;

        public AddComment(Map<String, String> fields, Review review, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/review/comment/add?key=" + Constants.API_KEY, Method.POST, fields, listener, errorListener);
            this.review = review;
            // Gives a one-minute timeout with no retry, shorter than the three minutes AddReview
            // gets.
            setRetryPolicy(new DefaultRetryPolicy(60000, 0, 0f));
        }

        @Override
        public void postEvent(boolean success) {
        }
    }


    public static class LikeComment extends ApiRequest {
        private Comment comment;

        public LikeComment(Map<String, String> fields, Comment comment) {
            // The map is built from comment and the stored user id. comment must be non-null,
            // because its id and reviewId are read while the map is built.
            super("/review/comment/like?key=" + Constants.API_KEY, Method.POST, new HashMap<String, String>() {{
                put("comment_id", String.valueOf(comment.id));
                put("user_id", UserSettings.getUserId());
                put("review_id", String.valueOf(comment.reviewId));
            }}, response -> {
            }, error -> {
            });
            this.comment = comment;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    public static class UnlikeComment extends ApiRequest {
        private Comment comment;

        public UnlikeComment(Map<String, String> fields, Comment comment) {
            // Posts the same three fields as LikeComment to the unlike path, with listeners that
            // do nothing.
            super("/review/comment/unlike?key=" + Constants.API_KEY, Method.POST, new HashMap<String, String>() {{
                put("comment_id", String.valueOf(comment.id));
                put("user_id", UserSettings.getUserId());
                put("review_id", String.valueOf(comment.reviewId));
            }}, response -> {
            }, error -> {
            });
            this.comment = comment;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    public static class EditComment extends ApiRequest {
        private Review review;

        public EditComment(Map<String, String> fields, Review review, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Fields pass through unchanged to the edit path, with the caller's listeners.
            super("/review/comment/edit?key=" + Constants.API_KEY, Method.POST, fields, listener, errorListener);
            this.review = review;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }

    public static class DeleteComment extends ApiRequest {
        private Review review;

        public DeleteComment(Map<String, String> fields, Review review, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Fields pass through unchanged to the delete path. Whatever identifies the comment
            // must therefore be in the caller's map.
            super("/review/comment/delete?key=" + Constants.API_KEY, Method.POST, fields, listener, errorListener);
            this.review = review;
        }

        @Override
        public void postEvent(boolean success) {
        }
    }


    public static class GetCommentLikes extends ApiRequest {

        public GetCommentLikes(String commentId, int page, int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Unlike the other reads, this one sends the current user as app_user_id, and the
            // caller chooses both page and count. commentId is a String appended without encoding.
            super("/review/comment/" + commentId + "/likes?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count + "&app_user_id=" + UserSettings.getUserId(), Method.GET, null, listener, errorListener);
        }
    }

}
