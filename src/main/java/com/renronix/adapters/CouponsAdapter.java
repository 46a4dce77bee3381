/*
 * ViewPager adapter that shows coupons as image pages and opens coupon details on a tap. It shows
 * at most five pages. Each page is inflated and added to the container on request, and the page
 * view itself serves as the key that isViewFromObject and destroyItem use.
 */
package com.renronix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Coupon;
import com.renronix.screens.CouponDetailsActivity;
import com.renronix.utils.ImageUtils;

import java.util.ArrayList;

public class CouponsAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<Coupon> coupons;

    public CouponsAdapter(Context context, ArrayList<Coupon> coupons) {
        this.context = context;
        this.coupons = coupons;
    }

    @Override
    public int getCount() {
        // Caps the pager at five pages: eight coupons give 5 pages, while three coupons give 3.
        if (coupons.size() > 5)
            return 5;
        else
            return coupons.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.viewmodel_feed_coupon, container, false);
        SimpleDraweeView couponImageView = view.findViewById(R.id.image_coupon);
        FrameLayout containerLayout = view.findViewById(R.id.layout_background);
        Coupon coupon = coupons.get(position);
        // A null coupon still gets an inflated page, but with no image and no click handler.
        if(coupon != null){
            // The coupon's default photo is used first; without one, the shop's cover photo is
            // shown instead, both loaded with the value 240.
            if(coupon.getDefaultPhoto() != null)
                ImageUtils.setDraweeImage(couponImageView, coupon.getDefaultPhoto().url, 240);
            else
                ImageUtils.setDraweeImage(couponImageView, coupon.getShop().getCoverPhotoUrl(), 240);

            // Passes true to the details screen along with the tapped coupon.
            containerLayout.setOnClickListener(view1 -> CouponDetailsActivity.Companion.openActivity(context,coupon,true));
        }
        // The pager expects the page added to the container here, and the returned view is its key
        // for later removal.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A page matches its key only when it is that same view, because instantiateItem returns
        // the page view itself.
        return view.equals(object);
    }
}
