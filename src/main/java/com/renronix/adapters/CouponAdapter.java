/*
 * Epoxy adapter for the coupon list that starts with only a loading spinner. Each added coupon
 * becomes a row after the spinner is taken out, while the empty and login placeholders replace
 * every row with a single message. The login placeholder's button opens the login screen.
 */
package com.renronix.adapters;

import android.content.Context;
import android.view.View;

import com.airbnb.epoxy.EpoxyAdapter;
import com.renronix.models.Coupon;
import com.renronix.screens.start.LoginActivity;
import com.renronix.viewmodels.CouponViewModel;
import com.renronix.viewmodels.EmptyDataViewModel;
import com.renronix.viewmodels.SpinnerViewModel;

public class CouponAdapter extends EpoxyAdapter {

    private SpinnerViewModel spinnerView;
    private EmptyDataViewModel noDataView, loginView;
    private Context mContext;

    public CouponAdapter(Context context) {
        super();
        this.mContext = context;
        // Both placeholders are built once and reused each time a show method swaps them in.
        noDataView = new EmptyDataViewModel("No coupons available");
        loginView = new EmptyDataViewModel("Please login to view coupon",
                "Login Now", (View view) -> pushLoginButton());

        spinnerView = new SpinnerViewModel();
        // The spinner is the first model, so the list shows loading until the first coupon or a
        // placeholder arrives.
        addModel(spinnerView);
    }

    public void addCoupon(Coupon coupon) {

        // Taking out the spinner before each append keeps loading from showing above or among
        // coupon rows once data comes in.
        removeModel(spinnerView);
        addModel(new CouponViewModel(mContext, coupon));
    }

    public void addSpinner() {
        addModel(spinnerView);
    }

    public void removeSpinner() {
        removeModel(spinnerView);
    }

    public void showNoDataView() {
        // Drops coupons and spinner alike so the message is the only row.
        removeAllModels();
        addModel(noDataView);
    }

    public void showLoginView() {
        removeAllModels();
        addModel(loginView);
    }

    public void clearAll() {
        removeAllModels();
    }

    private void pushLoginButton() {

        // The click does nothing when no context was given.
        if (mContext != null) {
            LoginActivity.Companion.openActivity(mContext);
        }
    }
}
