/*
 * Epoxy model that draws one user post about a mosque, hotel or market as a list row that spans
 * the full grid width. The constructor turns the place into a display name, a numeric post type
 * (3, 4 or 5) and a Place wrapper. bind then fills the PostHolder views and wires the clicks for
 * the profile, photo, like, like list and edit popup. The popup's edit and delete choices report
 * back through PostViewListener. A hotel or market delete first calls the matching remote API and
 * only then tells the listener to drop this model.
 */
package com.renronix.viewmodels;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.listeners.PostViewListener;
import com.renronix.models.Hotel;
import com.renronix.models.Market;
import com.renronix.models.Mosque;
import com.renronix.models.Photo;
import com.renronix.models.Place;
import com.renronix.models.Post;
import com.renronix.models.UserMention;
import com.renronix.networking.HotelAPI;
import com.renronix.networking.MarketAPI;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.UserListActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.MentionUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import timber.log.Timber;

public class PostViewModel extends EpoxyModelWithHolder<PostViewModel.PostHolder> {

    /**
     * Context used to open screens, show snackbars and dialogs, and build mention spans.
     */
    private Context mContext;
    private PostViewListener mListener;
    private Post mPost;
    /**
     * Wrapper built in the constructor from the mosque, hotel or market; the delete callbacks read
     * it for analytics.
     */
    private Place place;
    /**
     * Place name passed to the photo viewer along with the image URL.
     */
    private String mName;
    /**
     * 3 for a mosque, 4 for a hotel, 5 for a market; it picks the like-list type in bind and the
     * delete branch in the popup.
     */
    private int postType;


    /**
     * The place argument is tested by runtime type. Any other object, null included, leaves mName
     * and place null and postType at 0, so the like-count click opens no list and the delete
     * dialog's button does nothing.
     */
    public PostViewModel(Context context, Post post, Object place, PostViewListener listener) {
        mContext = context;
        mListener = listener;
        mPost = post;
        if (place instanceof Mosque) {
            mName = ((Mosque) place).getName();
            postType = 3;
            this.place = new Place((Mosque) place, "");
        } else if (place instanceof Hotel) {
            mName = ((Hotel) place).getName();
            postType = 4;
            this.place = new Place((Hotel) place,"");
        } else if (place instanceof Market) {
            mName = ((Market) place).getName();
            postType = 5;
            this.place = new Place((Market) place,"");
        }
    }

    /**
     * Lets the delete callbacks and the listener reach the post behind a row.
     */
    public Post getPost() {
        return mPost;
    }

    @Override
    protected PostHolder createNewHolder() {
        return new PostHolder();
    }

    @Override
    public void bind(final PostHolder holder) {
        // Epoxy reuses holders across posts, so each view changed here is set on every branch
        // (name badge, image visibility, like state) to clear what an earlier post left.
        holder.userCommentImageView.setImageURI(Uri.parse(mPost.userPhotoUrl));
        // Anonymous users get a login prompt instead of the profile screen, but the profile-view
        // analytics event is logged either way.
        holder.userCommentImageView.setOnClickListener(view -> {
            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(mPost.userId));
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }
            AnalyticsUtils.logUserProfileViewedPost(mPost);
        });
        String userNameText = mPost.userDisplayName;
        // Official status wins over top-user status when both are set; the trailing space
        // separates the name from the right-hand badge drawable.
        if (mPost.userIsOfficial) {
            holder.userNameTextView.setText(userNameText + " ");
            holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
        } else if (mPost.userIsTopUser) {
            holder.userNameTextView.setText(userNameText + " ");
            holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0);
        } else {
            holder.userNameTextView.setText(userNameText);
            holder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        ArrayList<UserMention> mentionedUsers = mPost.mentionedUsers;
        String message = mPost.text;
        // When the post has mentions, MentionUtils renders the text as spans, and the
        // LinkMovementMethod set below makes those spans respond to taps.
        if (mentionedUsers.size() != 0) {
            SpannableStringBuilder stringBuilder = MentionUtils.renderMentionedTextToSpannableString(mContext, message, mentionedUsers);
            holder.userCommentTextView.setText(stringBuilder);
        } else {
            holder.userCommentTextView.setText(message);
        }
        // Same handling as the avatar click: profile or login prompt, then the analytics event.
        holder.userNameTextView.setOnClickListener(view -> {
            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(mPost.userId));
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }
            AnalyticsUtils.logUserProfileViewedPost(mPost);
        });
        holder. userCommentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        holder.dateTextView.setText(mPost.postedDate);
        Photo postImage;
        // Only the first attached photo is shown, and tapping it opens the viewer with that one
        // URL; with no photos the image view is set to GONE so it takes no space.
        if (mPost.images.size() != 0) {
            postImage = mPost.images.get(0);
            holder.commentImageView.setVisibility(View.VISIBLE);
            holder.commentImageView.setImageURI(Uri.parse(postImage.url));
            holder.commentImageView.setOnClickListener(view -> {
                PhotoViewerActivity.openPagerActivity(mContext, mName, postImage.url);
            });
        } else {
            holder.commentImageView.setVisibility(View.GONE);
        }
        // Flips the like in the same click that starts the request: the Post and the views change
        // at once. Example: liked with likeCount 3 starts an unlike request, sets liked false and
        // the count to 2, and shows the label "Like".
        holder.likeLayout.setOnClickListener(view -> {
            if (mPost.liked) {
                new MarketAPI.UnlikePost(UserSettings.getUserId(), mPost).start();
                mPost.liked = false;
                mPost.likeCount--;
                holder.likeTextView.setText("Like");
                holder.likeImageView.setImageResource(R.drawable.social_bar_like);
                holder.likeCountTextView.setText(StringUtils.pluralFromCount("Like", mPost.likeCount));
            } else {
                new MarketAPI.LikePost(UserSettings.getUserId(), mPost).start();
                mPost.liked = true;
                mPost.likeCount++;
                holder.likeTextView.setText("Liked");
                holder.likeImageView.setImageResource(R.drawable.social_bar_like_on);
                holder.likeCountTextView.setText(StringUtils.pluralFromCount("Like", mPost.likeCount));
            }
        });
        // Sets the first label, icon and count text from the stored state; the click handler above
        // changes this same Post, so a later rebind shows the toggled state.
        if (mPost.liked) {
            holder.likeTextView.setText("Liked");
            holder.likeImageView.setImageResource(R.drawable.social_bar_like_on);
            holder.likeCountTextView.setText(StringUtils.pluralFromCount("Like", mPost.likeCount));
        } else {
            holder.likeTextView.setText("Like");
            holder.likeImageView.setImageResource(R.drawable.social_bar_like);
            holder.likeCountTextView.setText(StringUtils.pluralFromCount("Like", mPost.likeCount));
        }
        // Opens the likers list only for a logged-in user and a positive count; the list type
        // follows postType, so an unknown place type does nothing.
        holder.likeCountTextView.setOnClickListener(view -> {
            if (!UserSettings.isAnonymousUser()) {
                Timber.d(postType + " jajajaja");
                if (mPost.likeCount > 0) {
                    if (postType == 3) {
                        UserListActivity.openActivity(mContext, String.valueOf(mPost.id), UserListActivity.UserListTypes.MOSQUE_COMMENT_LIKES);
                    } else if (postType == 4) {
                        UserListActivity.openActivity(mContext, String.valueOf(mPost.id), UserListActivity.UserListTypes.HOTEL_COMMENT_LIKES);
                    } else if (postType == 5) {
                        UserListActivity.openActivity(mContext, String.valueOf(mPost.id), UserListActivity.UserListTypes.MARKET_COMMENT_LIKES);
                    }
                }
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }
        });
        // The edit icon shows for the post's own author, or for an admin on anyone's post; an
        // anonymous user sees it only when isAdmin is true. Ownership is a match between the
        // string form of the author's id and the stored user id.
        if (!String.valueOf(mPost.user.getId()).equals(UserSettings.getUserId()) || UserSettings.isAnonymousUser()) {
            holder.editImageView.setVisibility(UserSettings.isAdmin() ? View.VISIBLE : View.GONE);
        } else {
            holder.editImageView.setVisibility(View.VISIBLE);
        }
        holder.editImageView.setOnClickListener(view -> {
            // The popup receives this model so that edit and delete can hand it back to the
            // listener.
            PopupOptions popup = PopupOptions.newInstance(mContext, view, mPost, mListener, PostViewModel.this, postType);
            if (popup != null) {
                popup.show();
            }
        });

    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_comment;
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    /**
     * Epoxy looks these views up once per inflated row, and bind reuses them for each post.
     */
    static class PostHolder extends EpoxyHolder {

        SimpleDraweeView userCommentImageView;
        TextView userNameTextView;
        TextView userCommentTextView;
        TextView dateTextView;
        SimpleDraweeView commentImageView;
        LinearLayout likeLayout;
        ImageView likeImageView;
        TextView likeTextView;
        TextView likeCountTextView;
        ImageView editImageView;


        @Override
        protected void bindView(View itemView) {
            userCommentImageView = (SimpleDraweeView) itemView.findViewById(R.id.image_user_comment);
            userNameTextView = itemView.findViewById(R.id.text_comment_user_name);
            userCommentTextView = itemView.findViewById(R.id.text_comment_text);
            dateTextView = itemView.findViewById(R.id.text_comment_date);
            commentImageView = (SimpleDraweeView) itemView.findViewById(R.id.image_comment);
            likeLayout = itemView.findViewById(R.id.layout_like);
            likeImageView = itemView.findViewById(R.id.image_comment_like);
            likeTextView = itemView.findViewById(R.id.text_like);
            likeCountTextView = itemView.findViewById(R.id.text_like_count);
            editImageView = itemView.findViewById(R.id.image_edit);
        }
    }

    /**
     * PopupMenu subclass whose newInstance builds the edit and delete menu for one post.
     */
    public static class PopupOptions extends PopupMenu {

        PopupOptions(Context context, View anchor) {
            super(context, anchor);
        }

        /**
         * The popup is held only in a local variable. Returns true from the item
         * handler only for delete and edit.
         */
        public static PopupOptions newInstance(Context context, View anchor, Post deletePost, PostViewListener listener, PostViewModel viewModel, int postType) {
            PopupOptions commentPopup = new PopupOptions(context, anchor);
            commentPopup.inflate(R.menu.menu_popup);
            commentPopup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {

                        // Delete only opens a confirmation dialog; the removal request starts from
                        // that dialog's positive button.
                        case R.id.item_delete:
                            Timber.d("Delete");
                            openDeleteDialog(context, deletePost, postType);
                            return true;

                        case R.id.item_edit:
                            Timber.d("Edit");
                            listener.editPostViewModel(viewModel);
                            return true;


                        default:
                            return false;
                    }
                }

                // The Cancel handler is empty, so it only dismisses the dialog; Delete picks the
                // removal branch from the post type passed in.
                private void openDeleteDialog (Context context, Post deletePost, int type) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle("Delete comment")
                            .setMessage("This cannot be undone?");
                    builder.setNegativeButton("Cancel", (dialog1, which) -> {
                    });
                    builder.setPositiveButton("Delete", (dialog1, which) -> {
                        Timber.d("Start delete");
                        if (type == 3) {
                            startDeleteMosquePost(deletePost);
                        } else if (type == 4) {
                            startDeleteHotelPost(deletePost);
                        } else if (type == 5) {
                            startDeleteSuperMarketPost(deletePost);
                        }
                    });
                    builder.create().show();
                }



                private void startDeleteMosquePost(Post deletePost) {
                }

                // Sends the post id as the only request parameter. On success the listener removes
                // this model and the deletion is logged with the place and the post text; if the
                // listener is null, the server delete still runs but the row stays. On failure
                // only a toast is shown.
                private void startDeleteHotelPost(Post deletePost) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id",String.valueOf(deletePost.id));
                    new HotelAPI.RemovePost(map, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Timber.d("Comment deleted " + response);
                            if (listener != null) {
                                listener.deletePostViewModel(viewModel);
                                AnalyticsUtils.logPlacePostDeleted(viewModel.place, viewModel.getPost().text);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Timber.d("Error " + error);
                            Utils.INSTANCE.showToastWithStatus("Error deleting post.");

                        }
                    }).start();

                }

                // Same flow as the hotel delete, but it goes through MarketAPI.RemovePost.
                private void startDeleteSuperMarketPost(Post deletePost) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id",String.valueOf(deletePost.id));
                    new MarketAPI.RemovePost(map, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Timber.d("Comment deleted " + response);
                            if (listener != null) {
                                listener.deletePostViewModel(viewModel);
                                AnalyticsUtils.logPlacePostDeleted(viewModel.place, viewModel.getPost().text);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Timber.d("Error " + error);
                            Utils.INSTANCE.showToastWithStatus("Error deleting post.");

                        }
                    }).start();
                }
            });

            // The click listener is attached before the return, so callers only need to call
            // show().
            return commentPopup;
        }

    }

}
