package com.renronix.adapters;

import android.app.Activity;
import android.content.Context;

import com.airbnb.epoxy.EpoxyAdapter;
import com.renronix.listeners.HorizontalSpinnerViewListener;
import com.renronix.models.Bento;
import com.renronix.models.Coupon;
import com.renronix.models.Mosque;
import com.renronix.models.Photo;
import com.renronix.models.Review;
import com.renronix.models.Shop;
import com.renronix.models.Tour;
import com.renronix.models.User;
import com.renronix.networking.CommonAPI;
import com.renronix.networking.ShopAPI;
import com.renronix.utils.Utils;
import com.renronix.viewmodels.FeedCouponViewModel;
import com.renronix.viewmodels.FilterButtonViewModel;
import com.renronix.viewmodels.MosqueCarouselViewModel;
import com.renronix.viewmodels.NearbyShopViewModel;
import com.renronix.viewmodels.NewRestaurantCarouselViewModel;
import com.renronix.viewmodels.RecentReviewViewModel;
import com.renronix.viewmodels.RestaurantCarouselViewModel;
import com.renronix.viewmodels.ShopBentoViewModel;
import com.renronix.viewmodels.ShopCarouselPhotoViewModel;
import com.renronix.viewmodels.SpinnerViewModel;
import com.renronix.viewmodels.SuggestedUserViewModel;
import com.renronix.viewmodels.TourCarouselViewModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Items of one horizontal carousel. Each constructor builds the cards of one content kind. The
 * card models take the total for their bottom margin, which leaves room for the carousel's "show
 * all" button. Several lists erase to the same constructor signature, so some constructors carry
 * an extra argument only to tell them apart.
 */
public class CarouselAdapter extends EpoxyAdapter {

    /**
     * Page sizes and radius of the "load more" requests. Bentos page like the shop details screen.
     */
    private static final int SHOP_REQUEST_COUNT = 10;
    private static final int SHOP_REQUEST_RADIUS = 1000;
    private static final int BENTO_REQUEST_COUNT = 5;

    private Context mContext;
    private Activity mActivity;
    /**
     * The place the nearby shops were found around (a Mosque, Hotel or Market).
     */
    private Object mObject;
    /**
     * Last page shown. The first page comes with the list the adapter is built from.
     */
    private int mShopsPage = 1;
    private int mBentosPage = 1;
    private SpinnerViewModel spinnerViewModel = new SpinnerViewModel(SpinnerViewModel.SpinnerType.HORIZONTAL);

    /**
     * Nearby shops of a place, paged with reloadMoreShops.
     */
    public CarouselAdapter(Context context, ArrayList<Shop> shops, Object object) {
        mContext = context;
        mObject = object;
        for (Shop shop : shops) {
            addModel(new NearbyShopViewModel(mContext, shop, mObject));
        }
    }

    /**
     * Bentos of a shop, paged with reloadMoreBentos.
     */
    public CarouselAdapter(Activity activity, ArrayList<Bento> bentos, Shop shop) {
        mActivity = activity;
        mContext = activity;
        for (Bento bento : bentos) {
            addModel(new ShopBentoViewModel(mActivity, bento, shop));
        }
    }

    /**
     * Photos of a shop behind an "add photo" tile. With more photos than shown, the last cell
     * carries the "+N" overlay and opens the photo grid.
     */
    public CarouselAdapter(Activity activity, Shop shop, ArrayList<Photo> photos, String open, boolean hasMore) {
        mActivity = activity;
        mContext = activity;
        // An empty list makes the cell the "add photo" tile.
        addModel(new ShopCarouselPhotoViewModel(mActivity, shop, new ArrayList<>(), 0, open, false));
        for (int i = 0; i < photos.size(); i++) {
            boolean isLast = i == photos.size() - 1;
            addModel(new ShopCarouselPhotoViewModel(mActivity, shop, photos, i, open, hasMore && isLast));
        }
    }

    /**
     * Suggested users. The user argument only tells this constructor apart.
     */
    public CarouselAdapter(Context context, ArrayList<User> users, User user) {
        mContext = context;
        for (User suggestedUser : users) {
            addModel(new SuggestedUserViewModel(mContext, suggestedUser, this, users.size()));
        }
    }

    public CarouselAdapter(Context context, ArrayList<Coupon> coupons, String source) {
        mContext = context;
        for (Coupon coupon : coupons) {
            addModel(new FeedCouponViewModel(mContext, coupon, FeedCouponViewModel.CardType.NORMAL, source, coupons.size()));
        }
    }

    /**
     * Recent reviews. The context must be an Activity.
     */
    public CarouselAdapter(Context context, ArrayList<Review> reviews, int total) {
        mContext = context;
        for (Review review : reviews) {
            addModel(new RecentReviewViewModel((Activity) mContext, review, total, false));
        }
    }

    /**
     * Mosques. The context must be an Activity.
     */
    public CarouselAdapter(Context context, int total, ArrayList<Mosque> mosques) {
        mContext = context;
        for (Mosque mosque : mosques) {
            addModel(new MosqueCarouselViewModel((Activity) mContext, mosque, total));
        }
    }

    /**
     * Restaurants. The context must be an Activity. The flag only tells this constructor apart
     * from the reviews one.
     */
    public CarouselAdapter(Context context, ArrayList<Shop> shops, int total, boolean flag) {
        mContext = context;
        for (Shop shop : shops) {
            addModel(new RestaurantCarouselViewModel((Activity) mContext, shop, total));
        }
    }

    /**
     * The first size tours of the list. The context must be an Activity.
     */
    public CarouselAdapter(Context context, ArrayList<Tour> tours, int total, int size) {
        mContext = context;
        for (int i = 0; i < size; i++) {
            addModel(new TourCarouselViewModel((Activity) mContext, tours.get(i), total));
        }
    }

    /**
     * Filter chips, one per title.
     */
    public CarouselAdapter(ArrayList<String> buttons) {
        for (String title : buttons) {
            addModel(new FilterButtonViewModel(FilterButtonViewModel.ButtonType.HORIZONTAL, title));
        }
    }

    /**
     * Newly listed shops.
     */
    public CarouselAdapter(Context context, Activity activity, ArrayList<Shop> shops) {
        mContext = context;
        mActivity = activity;
        for (Shop shop : shops) {
            addModel(new NewRestaurantCarouselViewModel(mActivity, shop));
        }
    }

    /**
     * Appends the next page of shops around the coordinate, with a spinner at the end while it
     * loads. The listener gets that page's shops and whether another page follows. On an error only
     * the spinner goes.
     */
    public void reloadMoreShops(HorizontalSpinnerViewListener listener, String coordinate) {
        addModel(spinnerViewModel);
        mShopsPage++;

        new ShopAPI.ShopNearby(coordinate, mShopsPage, SHOP_REQUEST_COUNT, SHOP_REQUEST_RADIUS, response -> {
            removeModel(spinnerViewModel);

            ArrayList<Object> shops = new ArrayList<>();
            JSONArray jsonArray = response.optJSONArray("shops");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        Shop shop = new Shop(jsonObject);
                        // A missing distance, or 0, leaves the formatted distance unset.
                        int distance = jsonObject.optInt("distance");
                        if (distance > 0) {
                            shop.setFormattedDistance(Utils.formatDistance(distance));
                        }
                        shops.add(shop);
                        addModel(new NearbyShopViewModel(mContext, shop, mObject));
                    }
                }
            }
            listener.processIsDone(shops, response.optBoolean("has_next_page", false));
        }, error -> removeModel(spinnerViewModel)).start();
    }

    /**
     * Appends the shop's next page of bentos, the same way as reloadMoreShops.
     */
    public void reloadMoreBentos(HorizontalSpinnerViewListener listener, Shop shop) {
        addModel(spinnerViewModel);
        mBentosPage++;

        new CommonAPI.GetBentoList(shop.getPublicId(), mBentosPage, BENTO_REQUEST_COUNT, response -> {
            removeModel(spinnerViewModel);

            ArrayList<Object> bentos = new ArrayList<>();
            JSONArray jsonArray = response.optJSONArray("bentos");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject bentoObj = jsonArray.optJSONObject(i);
                    if (bentoObj != null) {
                        Bento bento = new Bento(bentoObj);
                        bentos.add(bento);
                        addModel(new ShopBentoViewModel(mActivity, bento, shop));
                    }
                }
            }
            listener.processIsDone(bentos, response.optBoolean("has_next_page", false));
        }, error -> removeModel(spinnerViewModel)).start();
    }

    /**
     * Drops a suggested user's card, after a follow or a dismiss.
     */
    public void removeSuggestedUserModelFromAdapter(SuggestedUserViewModel suggestedUserViewModel) {
        removeModel(suggestedUserViewModel);
    }
}
