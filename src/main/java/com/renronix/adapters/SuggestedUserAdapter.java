/*
 * Binds suggested users into list rows that show name, photo, info text and a follow button. Items
 * are stored as Object and cast to User in getView, which reuses row views through a
 * UserViewHolder kept in each view's tag. Tapping a row opens the user's profile, or shows a login
 * snackbar for anonymous users. Tapping the follow icon only reports the row index to
 * UserListAdapterListener, which carries out the follow action.
 */
package com.renronix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.User;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

import java.util.ArrayList;
import java.util.Objects;

public class SuggestedUserAdapter extends ArrayAdapter<Object> {

    private Context mContext;
    /**
     * Current user's id, read once at construction and compared with each row's id to hide the
     * follow button on the user's own row.
     */
    private String mAppUserId;
    private UserListAdapterListener mListener;

    public interface UserListAdapterListener {
        void didPushFollowButtonAtIndex(int index);
    }

    private SuggestedUserAdapter(Context context, ArrayList<Object> users) {
        super(context, 0, users);
        this.mContext = context;
        this.mAppUserId = UserSettings.getUserId();
    }

    public SuggestedUserAdapter(Context context, ArrayList<Object> users, UserListAdapterListener listener) {
        this(context, users);
        this.mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Listeners are set again on every bind, so a recycled row reports the position and user it
     * now shows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        final User user = (User) getItem(position);

        final UserViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.section_user, parent, false);
            holder = new UserViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }

        String name = Objects.requireNonNull(user).getDisplayName();
        if (user.isOfficial()) {
            // The trailing space separates the name from the official badge drawn at its right
            // end.
            holder.nameTextView.setText(name + " ");
            holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
        } else {
            holder.nameTextView.setText(name);
            holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        holder.userImageView.setImageURI(Uri.parse(user.getProfilePhotoUrl()));
        // The letter image built from the name serves as the placeholder until the photo loads.
        holder.userImageView.getHierarchy().setPlaceholderImage(ImageUtils.createLetterImage(mContext, name));

        if (StringUtils.isValid(user.getInfo())) {
            holder.descTextView.setText(user.getInfo());
            holder.descTextView.setVisibility(View.VISIBLE);
        } else {
            holder.descTextView.setVisibility(View.GONE);
        }

        holder.backgroundView.setOnClickListener(v -> {
            if (UserSettings.isAnonymousUser()) {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            } else {
                UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(user.getId()));
            }
            // Logged for anonymous and signed-in users alike.
            AnalyticsUtils.logUserProfileViewedGeneral(user);
        });

        // The follow control is hidden on the current user's own row, for anonymous viewers, and
        // for the user with id 1.
        if (!String.valueOf(user.getId()).equals(mAppUserId) && !UserSettings.isAnonymousUser() && user.getId() != 1) {
            holder.followLayout.setVisibility(View.VISIBLE);
        } else {
            holder.followLayout.setVisibility(View.GONE);
        }

        if (user.getIsFollowing()) {
            holder.followImageView.setImageResource(R.drawable.card_followed);
            holder.followLayout.setBackgroundResource(R.drawable.background_followed);
            holder.followImageView.setColorFilter(Color.WHITE);
        } else {
            holder.followImageView.setImageResource(R.drawable.card_follow);
            holder.followLayout.setBackgroundResource(R.drawable.background_follow);
            // A fully transparent filter removes the white tint a recycled row may still carry
            // from a followed state.
            holder.followImageView.setColorFilter(Color.argb(0, 0, 0, 0));
        }

        holder.followImageView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.didPushFollowButtonAtIndex(position);
            }
        });

        return convertView;
    }

    /**
     * Reports four view types to the list, while getItemViewType leaves each row's type to the
     * base class.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Caches the row's child views; descTextView holds the user's info line.
     */
    class UserViewHolder {
        View backgroundView;
        SimpleDraweeView userImageView;
        TextView nameTextView;
        TextView descTextView;
        LinearLayout followLayout;
        ImageView followImageView;

        UserViewHolder(View convertView) {
            this.backgroundView = convertView;
            this.userImageView = convertView.findViewById(R.id.image_user);
            this.nameTextView = convertView.findViewById(R.id.text_user_name);
            this.descTextView = convertView.findViewById(R.id.text_date);
            this.followLayout = convertView.findViewById(R.id.layout_follow);
            this.followImageView = convertView.findViewById(R.id.image_follow);
        }
    }
}
