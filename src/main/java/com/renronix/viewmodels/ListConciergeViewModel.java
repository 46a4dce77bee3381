/*
 * Shows one concierge item as an Epoxy row with cover image, name and price, and opens the order
 * screen when tapped. For a non-zero price, bind starts a booking-count request and updates the
 * count label and price strike-through when the reply arrives. Because the reply is asynchronous
 * and holders are recycled, the count view is tagged with the model, and both callbacks check that
 * tag before touching the views.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Concierge;
import com.renronix.networking.ConciergeAPI;
import com.renronix.screens.home.concierge.ConciergeOrderActivity;
import com.renronix.utils.AnalyticsUtils;

import org.json.JSONObject;

public class ListConciergeViewModel extends EpoxyModelWithHolder<ListConciergeViewModel.ListConciergeViewHolder> {

    private Context mContext;
    private Concierge mConcierge;

    public ListConciergeViewModel(Context context, Concierge concierge) {
        this.mContext = context;
        this.mConcierge = concierge;
    }

    @Override
    protected ListConciergeViewHolder createNewHolder() {
        return new ListConciergeViewHolder();
    }

    @Override
    public void bind(ListConciergeViewHolder holder) {
        super.bind(holder);
        holder.image.setImageURI(mConcierge.getCoverPhotoUrl());
        holder.title.setText(mConcierge.getName());
        holder.price.setText(mConcierge.getPrice());
        // The tag lets the callbacks below detect that this holder was rebound to another
        // concierge before the reply arrived.
        holder.total.setTag(mConcierge);

        // A price string equal to "RM0.0" skips the network call and clears the count and
        // strike-through right away.
        if (!mConcierge.getPrice().equals("RM0.0")) {
            ConciergeAPI.GetTotalBook totalBookRequest = new ConciergeAPI.GetTotalBook(
                    String.valueOf(mConcierge.getId()),
                    (JSONObject response) -> {
                        // Identity check: a reply meant for an earlier binding is dropped, so it
                        // cannot overwrite another item's row.
                        if (holder.total.getTag() != mConcierge) return;
                        String book = response.optString("booking");
                        // Up to 10 bookings the price is shown struck through with the booked count
                        if (Integer.parseInt(book) > 10) {
                            // Setting paint flags to 0 removes the strike-through along with every
                            // other paint flag on the price, for example when booking is "12".
                            holder.total.setText("");
                            holder.price.setPaintFlags(0);
                        } else {
                            // Example: booking "7" shows "(7/10)" and ORs the strike flag onto the
                            // price's existing flags.
                            holder.total.setText("(" + book + "/10)");
                            holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    },
                    (VolleyError error) -> {
                        // On a request error the row falls back to the same plain state used for a
                        // zero price.
                        if (holder.total.getTag() != mConcierge) return;
                        holder.total.setText("");
                        holder.price.setPaintFlags(0);
            });
            totalBookRequest.start();
        } else {
            holder.total.setText("");
            holder.price.setPaintFlags(0);
        }

        holder.background.setOnClickListener((View v) -> {
            AnalyticsUtils.logConciergeTapped(mConcierge);
            // The cast requires that the context passed to the constructor is an Activity.
            ConciergeOrderActivity.Companion.open((Activity) mContext, mConcierge);
        });
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_list_concierge;
    }


    public class ListConciergeViewHolder extends EpoxyHolder {

        private SimpleDraweeView image;
        private TextView title, price, total;
        private RelativeLayout background;

        @Override
        protected void bindView(View itemView) {
            image = (SimpleDraweeView) itemView.findViewById(R.id.concierge_image);
            title = (TextView) itemView.findViewById(R.id.concierge_text);
            price = (TextView) itemView.findViewById(R.id.concierge_price);
            total = (TextView) itemView.findViewById(R.id.current_booked);
            background = (RelativeLayout) itemView.findViewById(R.id.background);
        }
    }
}
