/*
 * Builds Volley requests for the mosque endpoints: searches, suggestions, listings, detail pages,
 * photos, and comments with their likes. Each constructor fixes the path, method and parameters
 * and passes the caller's listeners to ApiRequest, except comment like and unlike, which build
 * their own body and ignore the outcome. Several requests read the selected country, the user id
 * or the search centre from shared settings while being constructed, so those values are frozen
 * into the URL at that moment. The comment add, edit and remove requests override postEvent with
 * an empty body.
 */
package com.renronix.networking;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.models.Comment;
import com.renronix.utils.SearchUtils;
import com.renronix.utils.UserSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Request classes for mosque endpoints. Queries are built by plain concatenation; only keywords
 * and place names are URL encoded, so callers must pass ids that are already safe in a query
 * string.
 */
public class MosqueAPI {
	static public class GetMosqueCommentLikeUsers extends ApiRequest {
		public GetMosqueCommentLikeUsers(String id, final int page, final int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// The comment id goes into the path; page and count are ints, so comment 12, page 1,
			// count 10 ends the query with &page=1&count=10&app_user_id= and the current settings
			// user id.
			super("/mosque/comment/" + id + "/likes?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count
					+ "&app_user_id=" + UserSettings.getUserId(),
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class AddFoursquareMosque extends ApiRequest {
		public AddFoursquareMosque(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/mosque/addbyfoursquare?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);

		}
	}

	static public class AddNewMosque extends ApiRequest {
		public AddNewMosque(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// The source=user flag is fixed in the query string rather than taken from params.
			super(String.format("/mosque/add?key=%s&source=user",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);

		}
	}

	static public class MosqueSearchInCountry extends ApiRequest {
		public MosqueSearchInCountry(String keyword, int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Page size is fixed at 20 and the scope is the selected country read from
			// UserSettings at construction; no coordinates are sent.
			super("/mosque/search?key=" + Constants.API_KEY + "&query=" + Uri.encode(keyword) + "&page=" + page
					+ "&selected_country=" + UserSettings.getSelectedCountryCode() + "&count=20",
					Request.Method.GET, null, listener, errorListener);
			Timber.d("/shop/search?query=%s", keyword);
		}
	}

	static public class MosqueSearch extends ApiRequest {
		public MosqueSearch(String keyword, int page, int radius, int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// The centre point is taken from SearchUtils at construction, and radius bounds the
			// search around that point. Page size is the given count.
			super("/mosque/search?key=" + Constants.API_KEY + "&query=" + Uri.encode(keyword) + "&page=" + page
					+ "&search_latlng=" + SearchUtils.getSearchLocationCoordinate() + "&count=" + count + "&radius=" + radius,
					Request.Method.GET, null, listener, errorListener);
			// Logs the raw keyword, not the encoded form that goes into the URL.
			Timber.d("/mosque/search?query=" + keyword);
		}
	}

	static public class MosqueSuggestion extends ApiRequest {
		public MosqueSuggestion(String keyword, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Sends only the encoded keyword, with no page, count, country or location, so
			// suggestions do not depend on the settings the other searches read.
			super("/mosque/search/suggest?key=" + Constants.API_KEY + "&query=" + Uri.encode(keyword),
					Request.Method.GET, null, listener, errorListener);
			Timber.d("/mosque/search/suggest?query=" + keyword);
		}
	}

	static public class AddComment extends ApiRequest {
		@SuppressWarnings("unused")
		//TODO Check if this property is actually needed
		private Comment commentObject;

		public AddComment(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/mosque/comment/add?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
			this.commentObject = commentObject;
			// DefaultRetryPolicy takes the initial timeout in ms, the retry count and the backoff
			// multiplier; here 0 ms, one retry and a multiplier of 1, so a comment post can be
			// sent a second time after a failed first attempt.
			setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
		}

		/**
		 * Empty override, so postEvent does nothing for this request whatever isSuccess is;
		 * RemoveComment and EditComment do the same.
		 */
		@Override
		public void postEvent(boolean isSuccess) {
		}
	}

	static public class RemoveComment extends ApiRequest {
		@SuppressWarnings("unused")
		//TODO Check if this property is actually needed
		private Comment commentObject;

		/**
		 * The Comment is stored on the request, but only params reach ApiRequest, so the id of the
		 * comment to delete must be in params.
		 */
		public RemoveComment(Map<String, String> params, final Comment commentObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/mosque/comment/delete?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
			this.commentObject = commentObject;
		}

		@Override
		public void postEvent(boolean isSuccess) {
		}
	}

	static public class EditComment extends ApiRequest {
		@SuppressWarnings("unused")
		//TODO Check if this property is actually needed
		private Comment commentObject;

		public EditComment(Map<String, String> params, final Comment commentObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/mosque/comment/edit?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
			this.commentObject = commentObject;
		}

		@Override
		public void postEvent(boolean isSuccess) {
		}
	}

	static public class UnlikeComment extends ApiRequest {
		/**
		 * commentObject.id is read during construction, so a null comment throws there; both
		 * listeners are empty, so the server's answer and any error are never seen.
		 */
		public UnlikeComment(final String userId, final Comment commentObject) {
			super(String.format("/mosque/comment/unlike?key=%s",
					Constants.API_KEY), Request.Method.POST, new HashMap<String, String>() {{
						put("user_id", userId);
						put("comment_id", String.valueOf(commentObject.id));
					}}, (object) -> {
			}, (error) -> {
			});
		}
	}

	static public class LikeComment extends ApiRequest {
		/**
		 * Same user_id and comment_id body as UnlikeComment; only the path differs.
		 */
		public LikeComment(final String userId, final Comment commentObject) {
			super(String.format("/mosque/comment/like?key=%s",
					Constants.API_KEY), Request.Method.POST, new HashMap<String, String>() {{
						put("user_id", userId);
						put("comment_id", String.valueOf(commentObject.id));
					}}, (object) -> {
			}, (error) -> {
			});
		}
	}

	static public class CommentsList extends ApiRequest {
		public CommentsList(int id, String userId, int page, int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Unlike the comment-like list, no app_user_id is sent; the viewer is given only by
			// the caller's userId.
			super("/mosque/" + id + "/comments?key=" + Constants.API_KEY + "&user_id=" + userId + "&page=" + page
					+ "&count=" + count,
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class Photos extends ApiRequest {
		public Photos(String mosqueId, String type, Integer page, Integer count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// page and count are boxed and converted with toString, so a null page or count throws
			// NullPointerException here instead of sending the text null; type is sent unencoded.
			super("/mosque/" + mosqueId + "/photos?key=" + Constants.API_KEY +
					"&type=" + type +
					"&page=" + page.toString()
					+ "&count=" + count.toString(),
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class ShowDeepLink extends ApiRequest {
		public ShowDeepLink(String publicId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// publicId is a string placed in the path together with is_public_id=true, whereas
			// Show takes the numeric id and sends no flag.
			super("/mosque/" + publicId + "/show?key=" + Constants.API_KEY + "&is_public_id=true",
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class Show extends ApiRequest {
		public Show(int mosqueId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super("/mosque/" + mosqueId + "/show?key=" + Constants.API_KEY,
					Request.Method.GET, null, listener, errorListener);
		}
	}
	static public class NearbyMosque extends ApiRequest {
		public NearbyMosque(String lat_lng, int page, int count, int radius, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// The same lat_lng string is sent unencoded as both search_latlng and sort_latlng, so
			// it must already be in the form the server parses.
			super("/mosque/list?key=" + Constants.API_KEY
					+ "&search_latlng=" + lat_lng
					+ "&sort_latlng=" + lat_lng
					+ "&page=" + page
					+ "&count=" + count
					+ "&radius=" + radius,
					Request.Method.GET, null, listener, errorListener);
		}
		public NearbyMosque(int page, String state, String city, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Lists by location without coordinates. Page size is fixed at 10, the country is read
			// from UserSettings at construction, and city and state are URL encoded.
			super("/mosque/listbylocation?key=" + Constants.API_KEY
					+ "&page=" + page
					+ "&count=10&selected_city=" + Uri.encode(city)
					+ "&selected_state=" + Uri.encode(state)
					+ "&selected_country=" + UserSettings.getSelectedCountryCode(),
					Request.Method.GET, null, listener, errorListener);

		}
	}
}
