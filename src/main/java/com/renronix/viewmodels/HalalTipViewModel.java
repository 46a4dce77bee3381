/*
 * Renders one halal-tip section of a shop screen as an Epoxy row: the formatted tip text, a
 * view-more/show-less label, optional Submit or Edit buttons and an optional top spacer. The owner
 * builds the model with the shop, text, submitted flag and listener, then flips display flags
 * through the setters before Epoxy binds it. bind() turns those flags into view visibility and
 * wires taps: text and label taps go to the listener, and button taps open the tip list or ask an
 * anonymous user to log in.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.listeners.HalalTipsViewListener;
import com.renronix.models.Shop;
import com.renronix.screens.HalalTipListActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

public class HalalTipViewModel extends EpoxyModelWithHolder<HalalTipViewModel.HalalTipsViewHolder> {

    private Spannable mFormattedText;
    private boolean mHasSubmitHalalTip;
    private Activity mActivity;
    private Shop mShop;
    private HalalTipsViewListener mHalalTipsViewListener;

    /**
     * Display flags default to off, and the show/hide and isExpended/isCollapes setters only
     * change these fields, so a change reaches the screen only when Epoxy next calls bind.
     */
    private boolean mShowButton = false;
    private boolean mShowTopSpace = false;
    private boolean mShowViewMore = false;
    private boolean isExpanded = false;

    public HalalTipViewModel(Activity activity,
                             Shop shop,
                             Spannable formattedText,
                             boolean hasSubmitHalalTip,
                             HalalTipsViewListener halalTipsViewListener) {

        mActivity = activity;
        mShop = shop;
        mFormattedText = formattedText;
        mHasSubmitHalalTip = hasSubmitHalalTip;
        mHalalTipsViewListener = halalTipsViewListener;
    }

    public void showTopSpace() {
        mShowTopSpace = true;
    }

    public void hideTopSpace() {
        mShowTopSpace = false;
    }

    public void showViewMore() {
        mShowViewMore = true;
    }

    public void hideViewMore() {
        mShowViewMore = false;
    }

    public void isExpended() {
        isExpanded = true;
    }

    public void isCollapes() {
        isExpanded = false;
    }

    /**
     * There is no matching reset, so once set the buttons stay enabled for the rest of this
     * model's life.
     */
    public void setShowButton() {
        mShowButton = true;
    }

    @Override
    protected HalalTipsViewHolder createNewHolder() {
        return new HalalTipsViewHolder();
    }

    @Override
    public void bind(HalalTipsViewHolder holder) {

        holder.titleTextView.setText(mFormattedText);
        // Both the formatted text and the label report the same clickedViewMore event; the
        // listener decides what expanding or collapsing means.
        holder.titleTextView.setOnClickListener(view -> mHalalTipsViewListener.clickedViewMore());
        holder.viewMoreTextView.setOnClickListener(view -> mHalalTipsViewListener.clickedViewMore());

        // Every visibility here is set in both branches because holders are reused across models,
        // and a skipped branch would leave the previous item's state showing.
        if (mShowViewMore) {
            holder.viewMoreTextView.setVisibility(View.VISIBLE);
        } else {
            holder.viewMoreTextView.setVisibility(View.GONE);
        }

        if (isExpanded) {
            holder.viewMoreTextView.setText("show less " + "\u25B2");
        } else {
            holder.viewMoreTextView.setText("view more " + "\u25BC");
        }

        if (mShowButton) {

            // One listener serves whichever button is shown: signed-in users are logged and sent
            // to the tip list for this shop, and anonymous users only get the login snackbar.
            View.OnClickListener onClickListener = view -> {
                if (!UserSettings.isAnonymousUser()) {
                    AnalyticsUtils.logHalalTipsButtonTapped(mShop);
                    HalalTipListActivity.openActivity(mActivity,
                            String.valueOf(mShop.getId()),
                            mShop.getName(),
                            mShop.getCountry(),
                            "open_from_shop_details",
                            false);
                } else {
                    Utils.INSTANCE.showLoginSnackbar(mActivity);
                }
            };

            // Edit replaces Submit only when a tip exists and the user is signed in; for example,
            // hasSubmitHalalTip true with an anonymous user shows Submit, and tapping it shows the
            // snackbar.
            if (mHasSubmitHalalTip && !UserSettings.isAnonymousUser()) {
                holder.editButton.setVisibility(View.VISIBLE);
                holder.editButton.setOnClickListener(onClickListener);

                holder.submitButton.setVisibility(View.GONE);

            } else {
                holder.submitButton.setVisibility(View.VISIBLE);
                holder.submitButton.setOnClickListener(onClickListener);

                holder.editButton.setVisibility(View.GONE);
            }
        } else {
            holder.editButton.setVisibility(View.GONE);
            holder.submitButton.setVisibility(View.GONE);
        }

        if (mShowTopSpace) {
            holder.topSpace.setVisibility(View.VISIBLE);
        } else {
            holder.topSpace.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.item_shop_section_halal_tip;
    }

    class HalalTipsViewHolder extends EpoxyHolder {
        TextView titleTextView;
        TextView viewMoreTextView;
        Button editButton;
        Button submitButton;
        View topSpace;

        @Override
        protected void bindView(View itemView) {
            titleTextView = itemView.findViewById(R.id.text_formatted);
            viewMoreTextView = itemView.findViewById(R.id.text_view_more);
            editButton = itemView.findViewById(R.id.button_edit_halal_tip);
            submitButton = itemView.findViewById(R.id.button_submit_halal_tip);
            topSpace = itemView.findViewById(R.id.space_top);
        }
    }
}
