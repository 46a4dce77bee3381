/*
 * Shows a swipeable coupon carousel row. bind gives the coupon list to a CouponsAdapter on a
 * ViewPager, links a circle page indicator to it, and shows a Show all button that opens the
 * coupon list screen when the total is above five. With an empty coupon list bind sets nothing, so
 * the views keep whatever state they already had.
 */
package com.renronix.viewmodels;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.adapters.CouponsAdapter;
import com.renronix.models.Coupon;
import com.renronix.screens.home.CouponListActivity;
import com.renronix.widgets.CirclePageIndicator;

import java.util.ArrayList;

public class CouponCarouselViewModel extends EpoxyModelWithHolder<CouponCarouselViewModel.CouponCarouselViewHolder> {

    private Context context;
    private ArrayList<Coupon> coupons;
    /**
     * Kept apart from coupons.size() and only compared with five to decide the Show all button.
     */
    private int total;

    public CouponCarouselViewModel (Context context, ArrayList<Coupon> coupons, int total) {
        this.context = context;
        this.coupons = coupons;
        this.total = total;
    }
    @Override
    protected CouponCarouselViewHolder createNewHolder() {
        return new CouponCarouselViewHolder();
    }

    @Override
    public void bind(CouponCarouselViewHolder holder) {
        super.bind(holder);
        if (!coupons.isEmpty()) {


            // Example: total 6 shows the button, total 5 hides it.
            if (total>5) {
                holder.btnShowAll.setVisibility(View.VISIBLE);
                holder.btnShowAll.setOnClickListener(v->CouponListActivity.Companion.openActivity(context));

            } else {
                holder.btnShowAll.setVisibility(View.GONE);
            }


            CouponsAdapter adapter = new CouponsAdapter(context, coupons);
            holder.viewPager.setAdapter(adapter);
            // An offscreen limit equal to the page count keeps every coupon page alive once
            // created, so swiping back does not rebuild it.
            holder.viewPager.setOffscreenPageLimit(adapter.getCount());
            holder.indicator.setViewPager(holder.viewPager);
            // Black fills the dot of the current page; the light grey set next colours the other
            // dots.
            holder.indicator.setFillColor(Color.BLACK);
            holder.indicator.setPageColor(Color.rgb(205, 205, 205));
        }

    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_coupon_carousel;
    }

    @Override
    public int getSpanSize(int spanCount, int position, int itemCount) {
        return spanCount;
    }

    /**
     * Asks Epoxy to save and restore this row's view state, such as the ViewPager's current page,
     * when the row is recycled.
     */
    @Override
    public boolean shouldSaveViewState() {
        return true;
    }

    public class CouponCarouselViewHolder extends EpoxyHolder {

        private ViewPager viewPager;
        private CirclePageIndicator indicator;
        private LinearLayout btnShowAll;

        @Override
        protected void bindView(View itemView) {
            viewPager = itemView.findViewById(R.id.carousel_view_pager);
            indicator = itemView.findViewById(R.id.circle_page_indicator);
            btnShowAll = itemView.findViewById(R.id.button_show_all);
        }

    }
}
