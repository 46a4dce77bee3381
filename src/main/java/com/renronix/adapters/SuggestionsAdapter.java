/*
 * Shows a RecyclerView list of suggested users, each row with a name, a profile photo over a
 * letter placeholder, a description and a follow button. The adapter keeps the caller's list
 * itself rather than a copy of it, so removing a followed user here also changes the caller's
 * list. Tapping a row opens that user's details screen. Tapping the follow area sends a follow or
 * unfollow request, flips the user's following flag locally without waiting for the reply, and
 * refreshes the list. Anonymous users get a login prompt instead of any follow change.
 */
package com.renronix.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.User;
import com.renronix.networking.UserAPI;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

import java.util.ArrayList;

public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Shared with the constructor's caller; the follow handler removes entries from it in place.
     */
    private ArrayList<User> mSuggestedUsers;

    public SuggestionsAdapter(Context context, ArrayList<User> suggestedUsers) {
        mContext = context;
        mSuggestedUsers = suggestedUsers;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false so RecyclerView attaches the row itself; passing the parent still
        // lets the row take its layout params from it.
        View v = inflater.inflate(R.layout.suggestion_user_feed, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is captured when the row is bound, and the follow handler later uses it to
        // remove this row from the list.
        final int index = position;
        final User user = mSuggestedUsers.get(index);
        // A null entry skips all binding, so a reused row keeps whatever it showed before.
        if (user != null) {
            String username = user.getDisplayName();
            holder.nameTextView.setText(username);

            GenericDraweeHierarchy hierarchy = holder.userImageView.getHierarchy();
            // The letter image made from the display name shows until the remote profile photo
            // loads, or stays if it never does.
            Drawable placeholder = ImageUtils.createLetterImage(mContext, username);
            hierarchy.setPlaceholderImage(placeholder);
            holder.userImageView.setImageURI(Uri.parse(user.getProfilePhotoUrl()));

            holder.descTextView.setText(user.getInfo());
            holder.descTextView.setVisibility(View.VISIBLE);

            holder.backgroundView.setOnClickListener((v) -> {
                UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(user.getId()));
                AnalyticsUtils.logUserProfileViewedGeneral(user);
            });

            // Hides the follow button on the signed-in user's own row by comparing the stored id
            // string with the numeric id turned into a string, e.g. "42" against 42.
            if (Utils.INSTANCE.equals(UserSettings.getUserId(), String.valueOf(user.getId()))) {
                holder.followImageView.setVisibility(View.GONE);
            } else {
                holder.followImageView.setVisibility(View.VISIBLE);
            }

            if (user.getIsFollowing()) {
                holder.followImageView.setImageResource(R.drawable.ic_button_followed);
            } else {
                holder.followImageView.setImageResource(R.drawable.ic_button_follow);
            }

            holder.followLayout.setOnClickListener(v -> {
                if (UserSettings.isAnonymousUser()) {
                    Utils.INSTANCE.showLoginSnackbar(mContext);
                    return;
                }
                // Unfollowing keeps the row and redraws the whole list so the icon switches back.
                // Following drops the user from the suggestions, then notifies the range after it
                // so the later rows update their positions.
                if (user.getIsFollowing()) {
                    new UserAPI.Unfollow(user).start();
                    // The flag changes as soon as the request starts, not when it answers.
                    user.setIsFollowing(false);
                    notifyDataSetChanged();
                    AnalyticsUtils.logUserUnfollowed(user, "Feed");
                } else {
                    new UserAPI.Follow(user).start();
                    user.setIsFollowing(true);
                    mSuggestedUsers.remove(index);
                    notifyItemRemoved(index);
                    notifyItemRangeChanged(index, getItemCount());
                    AnalyticsUtils.logUserFollowed(user, "Feed");
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return getSuggestedUserCount();
    }

    private int getSuggestedUserCount() {
        return mSuggestedUsers.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        private SimpleDraweeView userImageView;
        private TextView nameTextView;
        private TextView descTextView;
        private ImageView followImageView;
        private LinearLayout followLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            backgroundView = itemView;
            userImageView = (SimpleDraweeView) itemView.findViewById(R.id.image_user);
            nameTextView = (TextView) itemView.findViewById(R.id.text_user_name);
            descTextView = (TextView) itemView.findViewById(R.id.text_country_desc);
            followImageView = (ImageView) itemView.findViewById(R.id.image_follow);
            followLayout = (LinearLayout) itemView.findViewById(R.id.layout_follow);
        }
    }
}
