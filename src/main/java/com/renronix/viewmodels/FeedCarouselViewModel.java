/*
 * Builds one full-width feed row that holds a horizontal carousel of users, coupons, reviews,
 * mosques, shops or tours. Each constructor fills one of the six lists, plus a total count, a
 * source tag or flags where given, and leaves the other lists empty. bind walks the lists in a
 * fixed order. For each non-empty list it decides whether the "show all" button is visible, points
 * that button at a list screen, and installs a new CarouselAdapter with a horizontal layout
 * manager. processIsDone refills the user list from a listener callback.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.adapters.CarouselAdapter;
import com.renronix.listeners.HorizontalSpinnerViewListener;
import com.renronix.models.Coupon;
import com.renronix.models.Mosque;
import com.renronix.models.Review;
import com.renronix.models.Shop;
import com.renronix.models.Tour;
import com.renronix.models.User;
import com.renronix.screens.home.CarouselListActivity;
import com.renronix.screens.home.CouponListActivity;
import com.renronix.screens.home.experience.TourListActivity;
import com.renronix.screens.me.FindAndFollowFriendActivity;
import com.renronix.utils.LocationUtils;
import com.renronix.utils.UserSettings;
import com.renronix.widgets.SpacesItemDecoration;

import java.util.ArrayList;

public class FeedCarouselViewModel extends EpoxyModelWithHolder<FeedCarouselViewModel.FeedCarouselViewHolder> implements HorizontalSpinnerViewListener {

    /**
     * Public loading flag that processIsDone resets to false once a page of users arrives.
     */
    public boolean isLoading = false;

    private boolean hasNextPage = false;

    private Context mContext;
    private int reviewTotal = 0;
    /**
     * Passed to the coupon adapter as its source tag; only the coupon constructor replaces this
     * default.
     */
    private String mSource = "feed";
    private ArrayList<User> mUsers = new ArrayList<>();
    private ArrayList<Coupon> mCoupons = new ArrayList<>();
    private ArrayList<Review> mReviews = new ArrayList<>();
    private ArrayList<Mosque> mMosques = new ArrayList<>();
    private ArrayList<Shop> mShops = new ArrayList<>();
    private ArrayList<Tour> mTours = new ArrayList<>();
    private int shopsTotal = 0;
    private int mosquesTotal = 0;
    private int toursTotal = 0;
    private boolean condition = false;
    /**
     * The RecyclerView from the most recent bind, kept so the item decoration can be removed
     * later.
     */
    private RecyclerView mRecyclerView;

    private SpacesItemDecoration usersDecoration;

    /**
     * Does nothing until bind has run at least once and stored a RecyclerView.
     */
    public void removeRecycleViewItemDecoration(){
        if (mRecyclerView != null){
            mRecyclerView.removeItemDecoration(usersDecoration);
        }
    }

    /**
     * This is the only constructor that requires an Activity, and the tours "show all" click casts
     * mContext back to Activity.
     */
    public FeedCarouselViewModel(Activity context, ArrayList<Tour> mTours, int toursTotal) {
        this.mContext = context;
        this.mTours = mTours;
        this.toursTotal = toursTotal;
    }

    /**
     * The count comes before the list here, which keeps this constructor's erased signature
     * (Context, int, ArrayList) apart from the review constructor's (Context, ArrayList, int).
     */
    public FeedCarouselViewModel(Context context, int mosquesTotal, ArrayList<Mosque> mMosques) {
        this.mContext = context;
        this.mMosques = mMosques;
        this.mosquesTotal = mosquesTotal;
    }

    public FeedCarouselViewModel(Context context, ArrayList<Shop> mShops) {
        this.mContext = context;
        this.mShops = mShops;
    }

    public FeedCarouselViewModel(Context context, ArrayList<Review> mReviews, int reviewTotal) {
        this.mContext = context;
        this.mReviews = mReviews;
        this.reviewTotal = reviewTotal;
    }

    /**
     * condition only affects which title the shops "show all" button opens with; the adapter
     * itself always receives false.
     */
    public FeedCarouselViewModel(Context context, ArrayList<Shop> mShops, int shopsTotal, boolean condition) {
        this.mContext = context;
        this.mShops = mShops;
        this.shopsTotal = shopsTotal;
        this.condition = condition;
    }


    public FeedCarouselViewModel(Context context, ArrayList<Coupon> mCoupons, String mSource) {
        this.mContext = context;
        this.mCoupons = mCoupons;
        this.mSource = mSource;
    }

    public FeedCarouselViewModel(Context context, ArrayList<User> mUsers, boolean hasNextPage) {
        this.mContext = context;
        this.mUsers = mUsers;
        this.hasNextPage = hasNextPage;
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_feed_carousel;
    }

    @Override
    protected FeedCarouselViewHolder createNewHolder() {
        return new FeedCarouselViewHolder();
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        // Returning the full span count makes the carousel fill a whole row in a grid layout.
        return  totalSpanCount;
    }

    /**
     * Lets Epoxy save and restore this row's view state, such as the nested carousel's scroll
     * position, when the row is recycled.
     */
    @Override
    public boolean shouldSaveViewState() {
        return true;
    }



    @Override
    public void bind(@NonNull FeedCarouselViewHolder holder) {
        // Stored on every bind, so removeRecycleViewItemDecoration acts on whichever view this
        // model was bound to last.
        mRecyclerView = holder.recyclerView;

        // The bottom separator is hidden for every list type; the repeated GONE calls below do not
        // change that.
        holder.bottomView.setVisibility(View.GONE);

        if(!mUsers.isEmpty()){
            holder.bottomView.setVisibility(View.GONE);
            // Users and coupons are compared by loaded list size, while the other types use their
            // stored totals. For example, 11 users show the button and 10 hide it.
            if (mUsers.size() > 10){
                holder.showAllButton.setVisibility(View.VISIBLE);

                holder.showAllButton.setOnClickListener(v -> {
                    UserSettings.setFinishState(false);
                    FindAndFollowFriendActivity.Companion.openActivity(mContext);
                });
            } else {
                holder.showAllButton.setVisibility(View.GONE);
            }


            // The null argument is cast to User so that the compiler picks the user overload of
            // CarouselAdapter.
            CarouselAdapter carouselAdapter = new CarouselAdapter(mContext, mUsers, (User) null);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
            // Each block builds a new adapter and layout manager. If more than one list were
            // non-empty, a later block would replace the adapter and button state set by an
            // earlier one.
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setAdapter(carouselAdapter);

        }

        if(!mCoupons.isEmpty()){
            holder.bottomView.setVisibility(View.GONE);
            // Coupons use a lower threshold: 6 loaded coupons show "show all", 5 do not.
            if (mCoupons.size() > 5){
                holder.showAllButton.setVisibility(View.VISIBLE);

                holder.showAllButton.setOnClickListener(v -> {
                    UserSettings.setFinishState(false);
                    CouponListActivity.Companion.openActivity(mContext);
                });
            } else {
                holder.showAllButton.setVisibility(View.GONE);
            }

            CarouselAdapter couponCarouselAdapter = new CarouselAdapter(mContext, mCoupons, mSource);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setAdapter(couponCarouselAdapter);
        }

        if(!mReviews.isEmpty()){
            // The review total, not the number loaded, decides the button. Three loaded reviews
            // with reviewTotal 25 still show it.
            if (reviewTotal > 10){
                holder.showAllButton.setVisibility(View.VISIBLE);

                holder.showAllButton.setOnClickListener(v -> {
                    UserSettings.setFinishState(false);
                    CarouselListActivity.Companion.openActivity(mContext, "Recents");
                });
            } else {
                holder.showAllButton.setVisibility(View.GONE);
            }

            CarouselAdapter carouselAdapter = new CarouselAdapter(mContext, mReviews, reviewTotal);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setAdapter(carouselAdapter);

        }

        if(!mMosques.isEmpty()){
            holder.bottomView.setVisibility(View.GONE);
            if (mosquesTotal > 10){
                holder.showAllButton.setVisibility(View.VISIBLE);

                holder.showAllButton.setOnClickListener(v -> {
                    UserSettings.setFinishState(false);
                    CarouselListActivity.Companion.openActivity(mContext, "Mosques");
                });
            } else {
                holder.showAllButton.setVisibility(View.GONE);
            }


            CarouselAdapter carouselAdapter = new CarouselAdapter(mContext, mosquesTotal, mMosques);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setAdapter(carouselAdapter);

        }

        if(!mShops.isEmpty()){
            holder.bottomView.setVisibility(View.GONE);
            if (shopsTotal > 10){
                holder.showAllButton.setVisibility(View.VISIBLE);

                // When condition is set, the title names the narrowest location chosen: city, then
                // state, then country. The three branches together cover every combination of
                // "none" values.
                if (condition) {
                    if (!UserSettings.getSelectedCity().equals("none")){
                        holder.showAllButton.setOnClickListener(v -> {
                            UserSettings.setFinishState(false);
                            // The city is read again when the button is clicked, so the title
                            // reflects the setting at click time even though the branch was chosen
                            // at bind time.
                            CarouselListActivity.Companion.openActivity(mContext, "Restaurant in " + UserSettings.getSelectedCity());
                        });
                    } else if (!UserSettings.getSelectedState().equals("none") && UserSettings.getSelectedCity().equals("none")){
                        holder.showAllButton.setOnClickListener(v -> {
                            UserSettings.setFinishState(false);
                            CarouselListActivity.Companion.openActivity(mContext, "Restaurant in " + UserSettings.getSelectedState());
                        });
                    } else if (UserSettings.getSelectedCity().equals("none") && UserSettings.getSelectedState().equals("none")){
                        holder.showAllButton.setOnClickListener(v -> {
                            UserSettings.setFinishState(false);
                            // Looks up the country name from the selected country code. This needs
                            // mContext to be an Activity.
                            CarouselListActivity.Companion.openActivity(mContext, "Restaurant in " + LocationUtils.getCountryNameByCode((Activity) mContext, UserSettings.getSelectedCountryCode()));
                        });
                    }
                } else {
                    // Unlike the other "show all" handlers, this one does not reset the finish
                    // state before opening the list.
                    holder.showAllButton.setOnClickListener(v -> CarouselListActivity.Companion.openActivity(mContext, "Recommended restaurants"));
                }
            } else {
                holder.showAllButton.setVisibility(View.GONE);
            }


            // Passes false no matter what condition holds.
            CarouselAdapter carouselAdapter = new CarouselAdapter(mContext, mShops, shopsTotal, false);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setAdapter(carouselAdapter);
        }

        if(!mTours.isEmpty()){
            holder.bottomView.setVisibility(View.GONE);
            // With toursTotal 6 the button shows; with 5 it stays hidden.
            if (toursTotal > 5){
                holder.showAllButton.setVisibility(View.VISIBLE);

                holder.showAllButton.setOnClickListener(v -> {
                    UserSettings.setFinishState(false);
                    TourListActivity.Companion.open((Activity) mContext);
                });
            } else {
                holder.showAllButton.setVisibility(View.GONE);
            }


            // The fourth argument is the number of tours currently loaded.
            CarouselAdapter carouselAdapter = new CarouselAdapter(mContext, mTours, toursTotal, mTours.size());

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setAdapter(carouselAdapter);
        }
    }


    @Override
    public void processIsDone(ArrayList<Object> users, boolean hasNextPage) {
        // Replaces the users rather than appending to them. Nothing is redrawn here, so the
        // carousel shows the new list only after the next bind.
        mUsers.clear();

        // Items that are not User instances are silently skipped.
        for (Object object : users) {
            if (object instanceof User) {
                mUsers.add((User)object);
            }
        }
        this.hasNextPage = hasNextPage;
        // Cleared last, after the list and the page flag are updated, which lets a caller start
        // another request.
        isLoading = false;
    }

    /**
     * Looks up the carousel, the "show all" button and the bottom separator once per inflated
     * view, for reuse by bind.
     */
    static class FeedCarouselViewHolder extends EpoxyHolder {

        RecyclerView recyclerView;
        LinearLayout showAllButton;
        View bottomView;

        @Override
        protected void bindView(@NonNull View itemView) {
            recyclerView = itemView.findViewById(R.id.recycler_view);
            showAllButton = itemView.findViewById(R.id.button_show_all);
            bottomView = itemView.findViewById(R.id.btm_separator);
        }
    }
}
