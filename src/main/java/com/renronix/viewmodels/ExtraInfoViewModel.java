/*
 * Shows one labelled detail row for a shop, with text that collapses to three lines and expands on
 * tap. Behaviour depends on the exact title string: "Website" and "Email" get linkified text, and
 * "Halal status" gets an icon. updateHalalStatus turns the shop's halal enum into a label, and
 * getHalalStatusImage maps that same label back to a drawable, so the two sets of strings must
 * stay in step. An optional info button and an optional row click listener change the default tap
 * handling.
 */
package com.renronix.viewmodels;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.models.Shop;
import com.renronix.utils.StringUtils;

public class ExtraInfoViewModel extends EpoxyModelWithHolder<ExtraInfoViewModel.ExtraInfoViewHolder> {

    private String mTitle;
    private String mDetails;
    /**
     * Toggle state for the default row click; false means the next tap expands the text.
     */
    private boolean clicked;
    /**
     * The measured line count of the details text, filled in after layout by the runnable posted
     * in bind.
     */
    private int lineCount = 0;
    private boolean showBackgroundHighlight;
    private View.OnClickListener infoButtonListener;
    private View.OnClickListener clickListener;

    public ExtraInfoViewModel(String title, String details) {
        mTitle = title;
        mDetails = details;
    }

    public ExtraInfoViewModel(String title, String details, View.OnClickListener listener) {
        mTitle = title;
        mDetails = details;
        infoButtonListener = listener;
    }

    /**
     * Only this constructor sets clickListener and the highlight flag. The listener replaces the
     * expand/collapse toggle, and the highlight keeps the default background on short text.
     */
    public ExtraInfoViewModel(String title, String details, boolean showHighlight, View.OnClickListener listener) {
        mTitle = title;
        mDetails = details;
        showBackgroundHighlight = showHighlight;
        clickListener = listener;
    }

    /**
     * Overwrites mDetails with a label. Null halal info or a null status gives "Not Available",
     * and any enum value outside the six listed gives "Others". Because bind reads mDetails, the
     * new label shows only on the next bind.
     */
    public void updateHalalStatus(Shop shop) {
        String status;
        Shop.HalalInfo halalInfo = shop.getHalalInfo();

        if (halalInfo != null && halalInfo.getStatus() != null) {
            switch (halalInfo.getStatus()) {
                case HALAL_CERTIFIED:
                    status = "Halal Certified";
                    break;
                case HALAL:
                    status = "Halal";
                    break;
                case HALAL_FRIENDLY:
                    status = "Halal Friendly";
                    break;
                case VEGETARIAN:
                    status = "Vegetarian";
                    break;
                case VEGAN:
                    status = "Vegan";
                    break;
                case VEGAN_FRIENDLY:
                    status = "Vegan Friendly";
                    break;
                default:
                    status = "Others";
                    break;
            }
        } else {
            status = "Not Available";

        }
        mDetails = status;
    }

    @Override
    public void bind(ExtraInfoViewHolder holder) {
        holder.titleTextView.setText(mTitle);
        holder.detailsTextView.setText(mDetails);
        holder.imageChat.setVisibility(View.GONE);
        holder.imagePhone.setVisibility(View.GONE);

        if (mTitle.equals("Website")) {
            // The text is set again as spannable so Linkify can attach URL spans, and the view's
            // own spannable text is then passed to StringUtils.removeUnderlines.
            holder.detailsTextView.setText(mDetails, TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.detailsTextView, Linkify.WEB_URLS);
            Spannable spannable = (Spannable) holder.detailsTextView.getText();
            StringUtils.removeUnderlines(spannable);
        }

        if (mTitle.equals("Email")) {
            holder.detailsTextView.setText(mDetails, TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.detailsTextView, Linkify.EMAIL_ADDRESSES);
            Spannable spannable = (Spannable) holder.detailsTextView.getText();
            StringUtils.removeUnderlines(spannable);
        }

        // Any label except "Others" shows the icon. "Not Available" has no entry in
        // getHalalStatusImage, so it gets resource id 0.
        if (mTitle.equals("Halal status")) {
            if (!mDetails.equals("Others")) {
                holder.imageHalal.setVisibility(View.VISIBLE);
                holder.imageHalal.setImageResource(getHalalStatusImage(mDetails));
            } else {
                holder.imageHalal.setVisibility(View.GONE);
            }
        } else {
            holder.imageHalal.setVisibility(View.GONE);
        }

        // Reset before measuring: a recycled holder may still carry setLines(3) from an earlier
        // bind, which would cap the line count. The default background is restored for the same
        // reason.
        holder.detailsTextView.setMinLines(0);
        holder.detailsTextView.setMaxLines(Integer.MAX_VALUE);
        holder.infoLayout.setBackground(holder.defaultBackground);

        // Runs after layout, so getLineCount reflects the wrapped text. More than three lines are
        // cut to three. Shorter text loses its row background unless showBackgroundHighlight is
        // set. For example, five wrapped lines give lineCount 5 and a three-line view.
        holder.detailsTextView.post(() -> {
            lineCount = holder.detailsTextView.getLineCount();
            if (lineCount > 3) {
                holder.detailsTextView.setLines(3);
            } else {
                if (!showBackgroundHighlight) {
                    holder.infoLayout.setBackground(ContextCompat.getDrawable(holder.infoLayout.getContext(),R.drawable.background_transparent));
                }
            }
        });

        if (clickListener != null) {
            holder.infoLayout.setOnClickListener(clickListener);
        } else {
            // The first tap sets exactly lineCount lines. The next tap returns to three lines only
            // when the text is longer than three, so short text never changes height.
            holder.infoLayout.setOnClickListener(v -> {
                if (!clicked) {
                    holder.detailsTextView.setLines(lineCount);
                } else {
                    if (lineCount > 3) {
                        holder.detailsTextView.setLines(3);
                    }
                }
                clicked = !clicked;
            });
        }

        // Shown only when a listener was given, which only the three-argument constructor does.
        holder.infoButton.setVisibility((infoButtonListener != null) ? View.VISIBLE : View.GONE);
        holder.infoButton.setOnClickListener(infoButtonListener);
    }

    /**
     * Returns 0 for null or for any label other than the six matched strings.
     */
    private int getHalalStatusImage(String halalStatus) {
        int halalStatusImage = 0;

        if (halalStatus != null) {
            switch (halalStatus) {
                case "Halal Certified":
                    halalStatusImage = R.drawable.ic_halal_certified;
                    break;
                case "Halal":
                    halalStatusImage = R.drawable.ic_halal;
                    break;
                case "Halal Friendly":
                    halalStatusImage = R.drawable.ic_halal_friendly;
                    break;
                case "Vegetarian":
                    halalStatusImage = R.drawable.ic_vegetarian;
                    break;
                case "Vegan":
                    halalStatusImage = R.drawable.ic_vegan;
                    break;
                case "Vegan Friendly":
                    halalStatusImage = R.drawable.ic_vegan_friendly;
                    break;
            }
        }

        return halalStatusImage;
    }

    @Override
    protected ExtraInfoViewHolder createNewHolder() {
        return new ExtraInfoViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_info;
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    static class ExtraInfoViewHolder extends EpoxyHolder {
        TextView titleTextView;
        TextView detailsTextView;
        RelativeLayout infoLayout;
        ImageView imageHalal;
        ImageView imagePhone;
        ImageView imageChat;
        Button infoButton;
        /**
         * Captured once per inflated view, so bind can restore the layout's original background
         * after a previous bind made it transparent.
         */
        Drawable defaultBackground;

        @Override
        protected void bindView(View itemView) {
            titleTextView = itemView.findViewById(R.id.text_title);
            detailsTextView = itemView.findViewById(R.id.text_details);
            infoLayout = itemView.findViewById(R.id.info_layout);
            defaultBackground = infoLayout.getBackground();
            imageHalal = itemView.findViewById(R.id.image_view);
            imagePhone = itemView.findViewById(R.id.image_add_phone);
            imageChat = itemView.findViewById(R.id.image_add_chat);
            infoButton = itemView.findViewById(R.id.button_info);

        }
    }
}
