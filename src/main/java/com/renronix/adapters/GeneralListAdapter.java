/*
 * Shows a mixed list of shops, mosques, users and halal tips in a ListView, choosing the layout
 * and view holder from each item's class. Shops and mosques share the shop layout and holder and
 * open their own detail screens when tapped. User rows show a badge, a letter placeholder image,
 * optional country and info texts and a follow button, whose taps go to an optional listener by
 * position. Halal tip rows flip the tip's submitted flag and icon in place. Each view keeps its
 * holder in its tag so recycled views skip the findViewById lookups.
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
import com.renronix.models.HalalTip;
import com.renronix.models.Mosque;
import com.renronix.models.Shop;
import com.renronix.models.User;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

import java.util.ArrayList;
import java.util.Objects;

public class GeneralListAdapter extends ArrayAdapter<Object> {

    /**
     * Receives the list position whose follow image was tapped; the caller decides what to do with
     * it.
     */
    public interface GeneralListAdapterListener {
        void didPushFollowButtonAtIndex(int index);
    }

    /**
     * These codes must stay from 0 to 3 to fit the count returned by getViewTypeCount.
     */
    private final int SHOP = 0;
    private final int MOSQUE = 1;
    private final int USER = 2;
    private final int HALAL_TIP = 3;

    /**
     * Optional; set only by the three-argument constructor, and follow taps do nothing while it is
     * null.
     */
    private GeneralListAdapterListener mListener;
    private Context mContext;
    /**
     * Read once when the adapter is built and compared with each user's id to hide the follow
     * button on the app user's own row.
     */
    private String mAppUserId;

    public GeneralListAdapter(Context context, ArrayList<Object> data) {
        super(context, 0, data);
        mContext = context;
        mAppUserId = UserSettings.getUserId();
    }

    public GeneralListAdapter(Context context, ArrayList<Object> data, GeneralListAdapterListener listener) {
        this(context, data);
        mListener = listener;
    }

    // Must be overriden to indicate the amount of total different types of views that make up the list
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Classes are checked in this order; an item of any other class gets -1, and getView then
     * binds nothing and returns convertView as given.
     */
    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof Shop) return SHOP;
        else if (getItem(position) instanceof Mosque) return MOSQUE;
        else if (getItem(position) instanceof User) return USER;
        else if (getItem(position) instanceof HalalTip) return HALAL_TIP;
        else return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = convertView;

        // Because the type decides the layout, a recycled view passed in for this position came
        // from the same layout, so casting its tag to this type's holder matches.
        final int type = getItemViewType(position);
        if (type == SHOP) {
            final Shop shop = (Shop) getItem(position);

            ShopViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.section_shop, parent, false);
                holder = new ShopViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ShopViewHolder) view.getTag();
            }
            // requireNonNull throws if the item at this position is null.
            final Uri shopImage = Uri.parse(Objects.requireNonNull(shop).getCoverPhotoUrl());
            if (shopImage != null)
                holder.shopImageView.setImageURI(shopImage);

            holder.nameTextView.setText(shop.getName());
            holder.addressTextView.setText(shop.getFormattedAddress());

            holder.backgroundView.setOnClickListener(v -> ShopDetailsActivity.Companion.open(mContext, shop));
        } else if (type == MOSQUE) {
            // Mosques reuse the shop layout and holder; only the detail screen opened on tap
            // differs.
            final Mosque mosque = (Mosque) getItem(position);

            ShopViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.section_shop, parent, false);
                holder = new ShopViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ShopViewHolder) view.getTag();
            }
            final Uri shopImage = Uri.parse(Objects.requireNonNull(mosque).getCoverPhotoUrl());
            if (shopImage != null)
                holder.shopImageView.setImageURI(shopImage);

            holder.nameTextView.setText(mosque.getName());
            holder.addressTextView.setText(mosque.getFormattedAddress());

            holder.backgroundView.setOnClickListener(v -> MosqueDetailsActivity.open(mContext, mosque));
        } else if (type == USER) {
            final User user = (User) getItem(position);
            UserViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.section_user, parent, false);
                holder = new UserViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (UserViewHolder) view.getTag();
            }
            String userName = user.getDisplayName();
            // An official user's badge wins over a top user's; the trailing space sets the name
            // off from the badge drawn at its end. The last branch clears drawables so a recycled
            // row does not keep an earlier user's badge.
            if (user.isOfficial()) {
                holder.nameTextView.setText(userName + " ");
                holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_official, 0);
            } else if (user.isTopUser()) {
                holder.nameTextView.setText(userName + " ");
                holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_top_user, 0);
            } else {
                holder.nameTextView.setText(userName);
                holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            final Uri userImage = Uri.parse(user.getProfilePhotoUrl());
            if (userImage != null)
                holder.userImageView.setImageURI(userImage);
            // The letter image made from the display name is the placeholder shown while no
            // profile photo is displayed.
            holder.userImageView.getHierarchy()
                    .setPlaceholderImage(ImageUtils.createLetterImage(mContext, userName));

            // Each text row is set GONE when StringUtils does not find it valid, so the row takes
            // no space.
            if (StringUtils.isValid(user.getCountryDescription())) {
                holder.countryDescTextView.setText(user.getCountryDescription());
                holder.countryDescTextView.setVisibility(View.VISIBLE);
            } else {
                holder.countryDescTextView.setVisibility(View.GONE);
            }
            if (StringUtils.isValid(user.getInfo())) {
                holder.descTextView.setText(user.getInfo());
                holder.descTextView.setVisibility(View.VISIBLE);
            } else {
                holder.descTextView.setVisibility(View.GONE);
            }

            // Anonymous users get a login snackbar instead of the profile screen; the analytics
            // event is logged in both cases.
            holder.backgroundView.setOnClickListener(v -> {
                if (!UserSettings.isAnonymousUser())
                    UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(user.getId()));
                else Utils.INSTANCE.showLoginSnackbar(mContext);
                AnalyticsUtils.logUserProfileViewedGeneral(user);
            });

            // The follow button is hidden on the app user's own row, for anonymous users, and for
            // the user whose id is 1.
            if (String.valueOf(user.getId()).equals(mAppUserId) || UserSettings.isAnonymousUser()
                    || user.getId() == 1)
                holder.followLayout.setVisibility(View.GONE);
            else holder.followLayout.setVisibility(View.VISIBLE);

            // Both branches set the image, background and color filter, so a recycled row never
            // keeps the previous user's follow look; an argb of 0,0,0,0 is fully transparent and
            // leaves the icon untinted.
            if (user.getIsFollowing()) {
                holder.followImageView.setImageResource(R.drawable.card_followed);
                holder.followLayout.setBackgroundResource(R.drawable.background_followed);
                holder.followImageView.setColorFilter(Color.argb(255, 255, 255, 255));
            } else {
                holder.followImageView.setImageResource(R.drawable.card_follow);
                holder.followLayout.setBackgroundResource(R.drawable.background_follow);
                holder.followImageView.setColorFilter(Color.argb(0, 0, 0, 0));
            }

            // position is captured at bind time, and each bind sets a fresh listener, so a
            // recycled row reports its current position.
            holder.followImageView.setOnClickListener(v -> {
                if (mListener != null)
                    mListener.didPushFollowButtonAtIndex(position);
            });
        } else if (type == HALAL_TIP) {
            final HalalTip halalTip = (HalalTip) getItem(position);
            // Final so the tap lambda can change this row's icon.
            final HalalTipViewHolder holder;

            if (convertView == null) {
                view = inflater.inflate(R.layout.section_halal_tip, parent, false);
                holder = new HalalTipViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HalalTipViewHolder) view.getTag();
            }

            holder.halalTipTextView.setText(Objects.requireNonNull(halalTip).title);

            if (halalTip.submitted)
                holder.followImageView.setImageResource(R.drawable.ic_tip_on);
            else
                holder.followImageView.setImageResource(R.drawable.ic_tip);

            // The tap flips the flag on the HalalTip object itself, so the state stays when the
            // row is bound again.
            holder.backgroundView.setOnClickListener(v -> {

                if (halalTip.submitted) {
                    holder.followImageView.setImageResource(R.drawable.ic_tip);
                    halalTip.submitted = false;
                } else {
                    holder.followImageView.setImageResource(R.drawable.ic_tip_on);
                    halalTip.submitted = true;
                }
            });
        }

        return view;
    }

    /**
     * Shared by shop and mosque rows; backgroundView is the row root and the tap target.
     */
    class ShopViewHolder {
        private SimpleDraweeView shopImageView;
        private TextView nameTextView;
        private TextView addressTextView;
        View backgroundView;

        ShopViewHolder(final View view) {
            backgroundView = view;
            shopImageView = (SimpleDraweeView) view.findViewById(R.id.image_shop);
            nameTextView = (TextView) view.findViewById(R.id.text_shop_name);
            addressTextView = (TextView) view.findViewById(R.id.text_shop_address);
        }
    }

    /**
     * backgroundView is the row root and opens the profile; followImageView takes follow taps.
     */
    class UserViewHolder {
        View backgroundView;
        private SimpleDraweeView userImageView;
        private TextView nameTextView;
        private TextView countryDescTextView;
        private TextView descTextView;
        private LinearLayout followLayout;
        private ImageView followImageView;

        UserViewHolder(final View view) {
            backgroundView = view;
            userImageView = (SimpleDraweeView) view.findViewById(R.id.image_user);
            nameTextView = (TextView) view.findViewById(R.id.text_user_name);
            countryDescTextView = (TextView) view.findViewById(R.id.text_country_desc);
            // The user's info text is shown in the view with id text_date.
            descTextView = (TextView) view.findViewById(R.id.text_date);
            followLayout = (LinearLayout) view.findViewById(R.id.layout_follow);
            followImageView = (ImageView) view.findViewById(R.id.image_follow);
        }
    }

    /**
     * Unlike the other holders, the tap target is the inner layout_halal_tip view rather than the
     * row root.
     */
    class HalalTipViewHolder {
        private TextView halalTipTextView;
        private ImageView followImageView;
        private View backgroundView;

        HalalTipViewHolder(final View view) {
            halalTipTextView = (TextView) view.findViewById(R.id.text_halal_tip);
            followImageView = (ImageView) view.findViewById(R.id.image_follow);
            backgroundView = view.findViewById(R.id.layout_halal_tip);
        }
    }
}
