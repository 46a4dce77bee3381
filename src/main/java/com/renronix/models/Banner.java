/*
 * Turns one promotional banner entry from JSON into a title, an image address and a typed payload,
 * then routes a tap on it to the matching screen. The constructor picks the payload class from the
 * type string, and openDetailsView later picks the screen by checking the payload's runtime class,
 * so the two must stay in step: a type with no constructor case leaves item null and a tap does
 * nothing. Every branch that opens a screen first calls UserSettings.setFinishState(false).
 */
package com.renronix.models;

import android.app.Activity;
import android.content.Context;

import com.renronix.screens.CouponDetailsActivity;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.screens.NewsDetailsActivity;
import com.renronix.screens.ReviewDetailsActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.widgets.customtabs.CustomTabActivityHelper;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import org.json.JSONObject;

public class Banner {

    /**
     * Type strings matched against the banner's "type" field; each selects one payload class in
     * the constructor.
     */
    public static final String NEWS = "news";
    public static final String COUPON = "coupon";
    public static final String SHOP = "shop";
    public static final String MOSQUE = "mosque";
    public static final String REVIEW = "review";
    public static final String USER = "user";
    public static final String SHOP_PHOTO = "shop_photo";
    public static final String WEB_URL = "web_url";

    public String type;
    public String title;
    public String bannerPhotoUrl;
    /**
     * Holds a News, Coupon, Shop, Mosque, Review, Photo, User or WebUrl depending on type, or null
     * when the type is unmatched or the "item" object is absent.
     */
    public Object item;

    public Banner(JSONObject jsonObject) {
        type = jsonObject.optString("type");
        title = jsonObject.optString("title");
        bannerPhotoUrl = jsonObject.optString("banner");

        JSONObject itemObject = jsonObject.optJSONObject("item");
        if (itemObject != null) {
            // optString never yields null, so a missing type reaches the switch as a string that
            // matches no case and item stays null; SHOP_PHOTO maps to Photo, not Shop.
            switch (type) {
                case NEWS:
                    item = new News(itemObject);
                    break;
                case COUPON:
                    item = new Coupon(itemObject);
                    break;
                case SHOP:
                    item = new Shop(itemObject);
                    break;
                case MOSQUE:
                    item = new Mosque(itemObject);
                    break;
                case REVIEW:
                    item = new Review(itemObject);
                    break;
                case SHOP_PHOTO:
                    item = new Photo(itemObject);
                    break;
                case USER:
                    item = new User(itemObject);
                    break;
                case WEB_URL:
                    item = new WebUrl(itemObject);
                    break;
            }
        }
    }

    /**
     * Dispatches on the payload's class, not on type; analytics are logged only for news, coupons
     * (with source "explore_banner") and users.
     */
    public void openDetailsView(Context context) {
        if (item != null) {
            if (item instanceof News) {
                News news = (News) item;
                UserSettings.setFinishState(false);
                NewsDetailsActivity.openActivity(context, news);
                AnalyticsUtils.logBannerTapped(news);

            } else if (item instanceof Coupon) {
                Coupon coupon = (Coupon) item;
                UserSettings.setFinishState(false);
                CouponDetailsActivity.Companion.openActivity(context, coupon, true);
                AnalyticsUtils.logCouponRead(coupon, "explore_banner");

            } else if (item instanceof Shop) {
                UserSettings.setFinishState(false);
                ShopDetailsActivity.Companion.open(context, (Shop) item);

            } else if (item instanceof Mosque) {
                UserSettings.setFinishState(false);
                MosqueDetailsActivity.open(context, (Mosque) item);

            } else if (item instanceof User) {
                User user = (User) item;
                UserSettings.setFinishState(false);
                // The user screen takes the id as a string, so the numeric id is converted here.
                UserDetailsActivity.Companion.openActivity(context, String.valueOf(user.getId()));
                AnalyticsUtils.logUserProfileViewedGeneral(user);

            } else if (item instanceof Review) {
                Review review = (Review) item;

                UserSettings.setFinishState(false);
                ReviewDetailsActivity.openActivity(context, review);

            } else if (item instanceof Photo) {
                Photo photo = (Photo) item;
                UserSettings.setFinishState(false);
                PhotoViewerActivity.openPagerActivity(context, photo,false);

            } else if (item instanceof WebUrl) {
                WebUrl webUrl = (WebUrl) item;
                // A web link opens only when its URL passes StringUtils.isValid; the context is
                // cast to Activity because the custom tab helper takes an Activity.
                if (StringUtils.isValid(webUrl.getUrl())) {
                    Activity parentActivity = (Activity) context;
                    if (parentActivity != null) {
                        UserSettings.setFinishState(false);
                        CustomTabActivityHelper.openCustomTab(parentActivity, webUrl.getUrl());
                    }
                }

            }
        }
    }
}
