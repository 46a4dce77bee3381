/*
 * Builds Volley requests for the news feed, single news items, their likes and comments, and
 * comment likes. Reads put every argument in the query string; writes post a caller-built map,
 * except like and unlike of a news item, which build a user_id and news_id map from their
 * arguments. Every request here passes the caller's listeners on, so all outcomes reach the
 * caller. The comment add, edit and delete requests and the news like and unlike requests override
 * postEvent with an empty body.
 */
package com.renronix.networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.models.News;
import com.renronix.utils.UserSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewsAPI {
	static public class GetCommentLikes extends ApiRequest {
		public GetCommentLikes(String newsId, final int page, final int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// The newsId argument is placed in the /news/comment/ path segment, so it selects the
			// comment whose likers are listed.
			super("/news/comment/" + newsId + "/likes?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count
					+ "&app_user_id=" + UserSettings.getUserId(),
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class DeleteComment extends ApiRequest {
		public DeleteComment(Map<String, String> params, News news, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Only params reach ApiRequest, so the comment to delete must be named there; the News
			// argument is not passed on.
			super(String.format("/news/comment/delete?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
		}

		/**
		 * Empty body, so postEvent does nothing for this request.
		 */
		@Override
		public void postEvent(boolean isSuccess) {

		}
	}

	static public class EditComment extends ApiRequest {
		public EditComment(Map<String, String> params, News news, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/news/comment/edit?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
		}

		@Override
		public void postEvent(boolean isSuccess) {

		}
	}

	static public class UnlikeComment extends ApiRequest {
		public UnlikeComment(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Unlike the mosque comment unlike, this takes a caller-built params map and real
			// listeners, so the caller sees the result.
			super(String.format("/news/comment/unlike?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
		}
	}

	static public class LikeComment extends ApiRequest {
		public LikeComment(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/news/comment/like?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
		}
	}

	static public class AddComment extends ApiRequest {
		public AddComment(Map<String, String> params, News news, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/news/comment/add?key=%s",
					Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
		}

		@Override
		public void postEvent(boolean isSuccess) {

		}
	}

	static public class UnlikeNews extends ApiRequest {
		public UnlikeNews(final String userId, final News news, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(String.format("/news/unlike?key=%s",
					Constants.API_KEY), Request.Method.POST, new HashMap<String, String>() {{
						put("user_id", userId);
						put("news_id", String.valueOf(news.id));
					}}, listener, errorListener);

		}

		@Override
		public void postEvent(boolean isSuccess) {

		}
	}

	static public class LikeNews extends ApiRequest {
		public LikeNews(final String userId, final News news, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Same body as UnlikeNews; only the path differs.
			super(String.format("/news/like?key=%s",
					Constants.API_KEY), Request.Method.POST, new HashMap<String, String>() {{
						put("user_id", userId);
						put("news_id", String.valueOf(news.id));
					}}, listener, errorListener);
		}

		@Override
		public void postEvent(boolean isSuccess) {

		}
	}

	static public class GetComments extends ApiRequest {
		public GetComments(String newsId, String userId, Boolean reverse, int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// reverse is a boxed Boolean concatenated as text, so it sends true, false or null;
			// the page size is fixed at 5.
			super("/news/" + newsId + "/comments?key=" + Constants.API_KEY + "&user_id=" + userId + "&reverse=" + reverse
					+ "&page=" + page + "&count=5",
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class GetLikes extends ApiRequest {
		public GetLikes(String newsId, Integer page, final Integer count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Integer page and count are concatenated, so a null sends the text null rather than
			// throwing, unlike the mosque Photos request, which calls toString.
			super("/news/" + newsId + "/likes?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count
					+ "&app_user_id=" + UserSettings.getUserId(),
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class GetNewsFeed extends ApiRequest {
		public GetNewsFeed(String userId, String uuid, int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// Page size is fixed at 20 and reset_unviewed_count=true is sent with every page, not
			// only the first; uuid is added unencoded beside the user id.
			super("/news/feed?key=" + Constants.API_KEY + "&user_id=" + userId + "&uuid=" + uuid + "&page=" + page
					+ "&count=20&reset_unviewed_count=true",
					Request.Method.GET, null, listener, errorListener);
		}
	}

	static public class GetNews extends ApiRequest {
		public GetNews(String newsId, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			// newsId and userId are concatenated unencoded; a null renders as the text null.
			super("/news/" + newsId + "/show?key=" + Constants.API_KEY + "&user_id=" + userId,
					Request.Method.GET, null, listener, errorListener);
		}
	}

}
