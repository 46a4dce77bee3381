/*
 * Builds Volley requests for shop photos: showing, adding, editing and removing photos, their
 * comments, and likes on photos and comments. Reads carry ids and paging in the query string,
 * while writes send a caller-built map, except photo like and unlike, which build their own
 * user_id and shop_photo_id map and drop the outcome through empty listeners. Uploads come in two
 * forms on the same add path, a multipart request carrying JPEG bytes and a plain form post, each
 * allowed one attempt of up to three minutes. Comment adds get a single one-minute attempt.
 */
package com.renronix.networking;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.models.Photo;
import com.renronix.utils.UserSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhotoAPI {
	static public class GetPhotoCommentLikeUsers extends ApiRequest {
		public GetPhotoCommentLikeUsers(String id, final int page, final int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Builds exactly the same URL as GetCommentLikes below; both send an app_user_id read
			// from UserSettings at construction.
			super("/shopphoto/comment/" + id + "/likes?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count
					+ "&app_user_id=" + UserSettings.getUserId(),
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class GetLikeUsers extends ApiRequest {
		public GetLikeUsers(String id, final int page, final int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Lists likers of the photo itself, under /shopphoto/{id}/likes rather than the
			// comment path.
			super("/shopphoto/" + id + "/likes?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count
					+ "&app_user_id=" + UserSettings.getUserId(),
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class GetCommentLikes extends ApiRequest {
		public GetCommentLikes(String id, final int page, final int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super("/shopphoto/comment/" + id + "/likes?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count
					+ "&app_user_id=" + UserSettings.getUserId(),
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class UnlikeComment extends ApiRequest {
		public UnlikeComment(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/shopphoto/comment/unlike?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
		}
	}

	static public class LikeComment extends ApiRequest {
		public LikeComment(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/shopphoto/comment/like?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);

		}
	}

	static public class DeleteComment extends ApiRequest {
		public DeleteComment(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/shopphoto/comment/delete?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
		}
	}

	static public class EditComment extends ApiRequest {
		public EditComment(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/shopphoto/comment/edit?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
		}
	}

	static public class AddComment extends ApiRequest {
		public AddComment(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/shopphoto/comment/add?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
			// DefaultRetryPolicy(60000, 0, 0.0F) gives a 60 s timeout and no retries, so a slow
			// comment post fails once rather than being sent again; the multiplier only matters
			// when there are retries.
			setRetryPolicy(new DefaultRetryPolicy(60000, 0, 0.0F));
		}
	}

	static public class GetComments extends ApiRequest {
		public GetComments(int photoId, String userId, Boolean reverse, int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Page size is fixed at 15 with include_replies=true; reverse is a Boolean, so null
			// sends the text null.
			super("/shopphoto/" + photoId + "/comments?key=" + Constants.API_KEY + "&user_id=" + userId + "&reverse=" + reverse
					+ "&page=" + page + "&count=15&include_replies=true",
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class UnlikePhoto extends ApiRequest {
		/**
		 * photo.id is read during construction, so a null photo throws there; both listeners are
		 * empty, so the server's reply and any error are discarded.
		 */
		public UnlikePhoto(final String userId, final Photo photo) {
			super(String.format("/shopphoto/unlike?key=%s",
					Constants.API_KEY), Request.Method.POST, new HashMap<String, String>() {{
						put("user_id", userId);
						put("shop_photo_id", String.valueOf(photo.id));
					}}, (object) -> {
			}, (error) -> {
			});
		}
	}

	static public class LikePhoto extends ApiRequest {
		public LikePhoto(final String userId, final Photo photo) {
			// Same user_id and shop_photo_id body as UnlikePhoto; only the path differs.
			super(String.format("/shopphoto/like?key=%s",
					Constants.API_KEY), Request.Method.POST, new HashMap<String, String>() {{
						put("user_id", userId);
						put("shop_photo_id", String.valueOf(photo.id));
					}}, (object) -> {
			}, (error) -> {
			});
		}
	}

	static public class RotatePhoto extends ApiRequest {
		public RotatePhoto(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/user/updatedata?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);

		}
	}

	static public class EditPhoto extends ApiRequest {
		public EditPhoto(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/shopphoto/edit?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
		}
	}

	static public class RemovePhoto extends ApiRequest {
		public RemovePhoto(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/shopphoto/remove?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
		}
	}

	static public class AddPhotoMultipart extends APIMultipartRequest {
		public AddPhotoMultipart(Map<String, String> params, byte[] image, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Only the URL, params and listeners go to the multipart base; the image bytes are
			// attached afterwards in this constructor.
			super(String.format("/shopphoto/add?key=%s",
					Constants.API_KEY), params, listener, errorListener);
			// Attaches the bytes under form field image with file name photo.jpg and type
			// image/jpeg; nothing here converts or checks them, so they must already be JPEG data.
			putData("image", "photo.jpg", image, "image/jpeg");
			// 180000 ms is three minutes for the single attempt; with zero retries the multiplier
			// never applies.
			setRetryPolicy(new DefaultRetryPolicy(180000, 0, 0.0F));
		}
	}

	static public class AddPhoto extends ApiRequest {
		public AddPhoto(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Same add path and timeout as AddPhotoMultipart but sent as an ordinary POST, so
			// anything the server needs must travel inside params.
			super(String.format("/shopphoto/add?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
			setRetryPolicy(new DefaultRetryPolicy(180000, 0, 0.0F));

		}
	}


	static public class ShowDeepLink extends ApiRequest {
		public ShowDeepLink(String publicId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Reads the user id from UserSettings at construction, whereas Show takes it from the
			// caller; publicId goes into the path with is_public_id=true.
			super("/shopphoto/" + publicId + "/show?key=" + Constants.API_KEY +
					"&user_id="+ UserSettings.getUserId()+ "&is_public_id=true",
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class Show extends ApiRequest {
		public Show(String id, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// id and userId are concatenated unencoded, and a null renders as the text null.
			super("/shopphoto/" + id + "/show?key=" + Constants.API_KEY + "&user_id=" + userId,
					Request.Method.GET, null, listener, errorListener);
		}
	}
}
