/*
 * Builds web links and short links for shops, mosques, markets, hotels, reviews, photos, check-ins
 * and tours, and shares content through an Android share chooser or straight to Facebook. The
 * text-share methods wrap an ACTION_SEND intent and pass it to createChooserIntent. That method
 * asks the package manager for matching activities, drops those whose package matches a regex, and
 * wraps the rest as labeled intents. If none remain, a toast is shown instead. postToFacebook
 * picks a ShareLinkContent builder by post type, each built on the slug-based URL builders, and on
 * a successful review post reports the post id through UserAPI.
 */
package com.renronix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.renronix.Constants;
import com.renronix.models.CheckIn;
import com.renronix.models.Photo;
import com.renronix.models.Review;
import com.renronix.networking.UserAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import timber.log.Timber;

public class ShareUtils {

    /**
     * Package pattern excluded from share targets. The three-argument createChooserIntent joins it
     * with this app's own quoted package name, and because String.matches is used it must cover
     * the whole package name.
     */
    private static final String APP_PACKAGE_REGEX = "com\\.halal-navi.*";

    /**
     * Returns null if any of the three parts is null, which buildReviewShareLinkContent treats as
     * nothing to share. Otherwise the slug and public id form the shop path, the review id goes in
     * the review_id query parameter, and the whole string goes through UrlUtils.urlDecode.
     */
    public static String buildShareReviewURL(String shopSlug, String shopId, String reviewId) {
        String url;
        if (shopSlug != null && shopId != null && reviewId != null) {
            url = "https://www.mapleway.example/restaurant/" + shopSlug + "/" + shopId + "?review_id=" + reviewId;
            return UrlUtils.urlDecode(url);
        }
        return null;
    }

    /**
     * Short-link form: Constants.BRANCH_URL, then "/r", then the id with no separator, so id 42
     * gives BRANCH_URL + "/r42". An empty id falls back to the site root; reviewId must not be
     * null because isEmpty is called on it.
     */
    public static String buildNewShareReviewURL(String reviewId) {
        if (reviewId.isEmpty()) {
            return UrlUtils.urlDecode("https://www.mapleway.example/");
        }
        return Constants.BRANCH_URL + "/r" + reviewId;
    }

    /**
     * Same shape as buildShareReviewURL but with a photo_id query parameter. Any null part yields
     * null, which makes buildPhotoShareLinkContent skip the share.
     */
    public static String buildSharePhotoURL(String shopSlug, String shopId, String photoId) {
        String url;
        if (shopSlug != null && shopId != null && photoId != null) {
            url = "https://www.mapleway.example/restaurant/" + shopSlug + "/" + shopId + "?photo_id=" + photoId;
            return UrlUtils.urlDecode(url);
        }
        return null;
    }

    /**
     * Uses the "/i" prefix after Constants.BRANCH_URL. Unlike the other short-link builders, an
     * empty id returns null rather than the site root, so callers must handle null.
     */
    public static String buildNewSharePhotoURL(String photoId) {
        if (photoId.isEmpty()) {
            return null;
        }
        return Constants.BRANCH_URL + "/i" + photoId;
    }

    /**
     * Shop page link used for check-in shares. A null slug or id yields null, and
     * buildCheckInShareLinkContent then returns null too.
     */
    public static String buildCheckInURL(String shopSlug, String shopId) {
        String url;
        if (shopSlug != null && shopId != null) {
            url = "https://www.mapleway.example/restaurant/" + shopSlug + "/" + shopId;
            return UrlUtils.urlDecode(url);
        }
        return null;
    }

    /**
     * Unlike the null-checking builders above, this one tests for empty strings, so both arguments
     * must be non-null. An empty slug or id falls back to the site root instead of returning null.
     */
    public static String buildShopURL(String shopSlug, String shopId) {
        String url;
        if (!shopSlug.isEmpty() && !shopId.isEmpty()) {
            url = "https://www.mapleway.example/restaurant/" + shopSlug + "/" + shopId;
            return UrlUtils.urlDecode(url);
        }
        return UrlUtils.urlDecode("https://www.mapleway.example/");
    }

    /**
     * Short shop link with the "/s" prefix; an empty id gives the site root.
     */
    public static String buildNewShopURL(String shopId) {
        if (shopId.isEmpty()) {
            return UrlUtils.urlDecode("https://www.mapleway.example/");
        }
        return Constants.BRANCH_URL + "/s" + shopId;
    }

    /**
     * Mosque pages use the mosque path segment, with the same empty-string fallback to the site
     * root as buildShopURL.
     */
    public static String buildMosqueURL(String mosqueSlug, String mosqueId) {
        String url;
        if (!mosqueSlug.isEmpty() && !mosqueId.isEmpty()) {
            url = "https://www.mapleway.example/mosque/" + mosqueSlug + "/" + mosqueId;
            return UrlUtils.urlDecode(url);
        }
        return UrlUtils.urlDecode("https://www.mapleway.example/");
    }

    /**
     * Short mosque link with the "/m" prefix and the same site-root fallback for an empty id.
     */
    public static String buildNewMosqueURL(String mosqueId) {
        if (mosqueId.isEmpty()) {
            return UrlUtils.urlDecode("https://www.mapleway.example/");
        }
        return Constants.BRANCH_URL + "/m" + mosqueId;
    }

    /**
     * Markets use the store path segment; an empty slug or id falls back to the site root.
     */
    public static String buildMarketURL(String marketSlug, String marketId) {
        String url;
        if (!marketSlug.isEmpty() && !marketId.isEmpty()) {
            url = "https://www.mapleway.example/store/" + marketSlug + "/" + marketId;
            return UrlUtils.urlDecode(url);
        }
        return UrlUtils.urlDecode("https://www.mapleway.example/");
    }

    /**
     * Hotels use the accommodation path segment, with the same empty-input fallback to the site
     * root.
     */
    public static String buildHotelURL(String hotelSlug, String hotelId) {
        String url;
        if (!hotelSlug.isEmpty() && !hotelId.isEmpty()) {
            url = "https://www.mapleway.example/accommodation/" + hotelSlug + "/" + hotelId;
            return UrlUtils.urlDecode(url);
        }
        return UrlUtils.urlDecode("https://www.mapleway.example/");
    }

    /**
     * The url parameter is reused to hold the whole message body: the text, a blank line, a fixed
     * hashtag line, then the link on its own line. The subject goes separately in EXTRA_SUBJECT
     * for targets that read it.
     */
    public static void shareReview(Context context, String subject, String text, String url) {
        url = text + "\n\n#Mapleway\n" + url;

        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        intent.setType("text/plain");

        // A null chooser means every app able to take text/plain was filtered out, so a toast is
        // shown instead of an empty chooser.
        Intent chooserIntent = createChooserIntent(intent, "Share via", context);
        if (chooserIntent == null) {
            showUnresolvableIntentMessage(context);
        } else {
            context.startActivity(chooserIntent);
        }
    }

    /**
     * Short tour link with the "/t" prefix; an empty id falls back to the site root.
     */
    public static String buildShareTourURL(String tourId) {
        if (tourId.isEmpty()) {
            return UrlUtils.urlDecode("https://www.mapleway.example/");
        }
        return Constants.BRANCH_URL + "/t" + tourId;
    }

    /**
     * Shares a fixed invitation text. EXTRA_TITLE repeats the subject for share targets that read
     * a title rather than a subject.
     */
    public static void shareInviteFriend(Context context) {
        final Intent intent;
        final String subject = "Mapleway App";
        final String text = " I found this app useful for finding Halal restaurants! Download and don't forget to follow me on Mapleway! Download for iPhone or Android: download.mapleway.example/app";


        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        intent.putExtra(android.content.Intent.EXTRA_TITLE, subject);
        intent.setType("text/plain");

        Intent chooserIntent = createChooserIntent(intent, "Share via", context);
        if (chooserIntent == null) {
            showUnresolvableIntentMessage(context);
        } else {
            context.startActivity(chooserIntent);
        }
    }

    /**
     * Feedback used by both share methods when no target app remains after filtering.
     */
    public static void showUnresolvableIntentMessage(Context context) {
        Toast.makeText(context, "Cannot process link", Toast.LENGTH_LONG).show();
    }

    /**
     * Excludes both the fixed package pattern and this app's own package, so the app never offers
     * itself as a share target. Pattern.quote makes the dots in the package name literal: for a
     * package a.b the regex becomes APP_PACKAGE_REGEX + "|\Qa.b\E".
     */
    public static Intent createChooserIntent(Intent shareIntent, CharSequence title, Context context) {
        return createChooserIntent(shareIntent, title, context, APP_PACKAGE_REGEX + "|" + Pattern.quote(context.getPackageName()));
    }

    /**
     * Returns null when filtering leaves no activity. The first labeled intent becomes the
     * chooser's target and is removed from the list so it is not listed twice; the rest go in
     * EXTRA_INITIAL_INTENTS. With three matches, one becomes the target and two become initial
     * intents. Each labeled intent is pinned to one activity, so the chooser lists only the
     * filtered set.
     */
    public static Intent createChooserIntent(Intent shareIntent, CharSequence title, Context context, String blackListPackageRegex) {
        List<Intent> targetedShareIntents = queryIntents(context, shareIntent, blackListPackageRegex);
        if (targetedShareIntents.isEmpty()) {
            return null;
        }
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
        return chooserIntent;
    }

    /**
     * Produces one LabeledIntent for each resolved activity whose package does not match the
     * regex, keeping the package manager's order.
     */
    public static List<Intent> queryIntents(Context context, Intent shareIntent, String blackListPackageRegex) {
        List<Intent> targetedShareIntents = new ArrayList<>();
        List<ResolveInfo> resInfos = queryIntentActivities(shareIntent, context);

        for (ResolveInfo resInfo : resInfos) {
            if (!isIntentActivityBlacklisted(resInfo, blackListPackageRegex)) {
                targetedShareIntents.add(buildLabeledIntent(shareIntent, resInfo));
            }
        }
        return targetedShareIntents;
    }

    /**
     * Lists the activities the package manager resolves for the intent's action and MIME type,
     * with no extra query flags.
     */
    public static List<ResolveInfo> queryIntentActivities(Intent shareIntent, Context context) {
        return context.getPackageManager().queryIntentActivities(shareIntent, 0);
    }

    /**
     * String.matches needs the whole package name to match, so com\.x.* covers com.x and com.xyz
     * but not org.com.x. A null regex is replaced by an empty pattern so that matches does not
     * throw.
     */
    private static boolean isIntentActivityBlacklisted(ResolveInfo resInfo, String blackListPackageRegex) {
        return (resInfo != null) && getPackageName(resInfo).matches(StringUtils.emptyIfNull(blackListPackageRegex));
    }

    private static String getPackageName(ResolveInfo resInfo) {
        return resInfo.activityInfo.packageName;
    }

    /**
     * Copies the share intent with the resolved app's label and icon for display in the chooser.
     * It then pins the copy to that package and activity class, so picking it launches exactly
     * that activity.
     */
    private static LabeledIntent buildLabeledIntent(Intent shareIntent, ResolveInfo resInfo) {
        LabeledIntent labeledIntent = new LabeledIntent(shareIntent, resInfo.resolvePackageName, resInfo.labelRes, resInfo.getIconResource());
        labeledIntent.setPackage(getPackageName(resInfo));
        labeledIntent.setClassName(getPackageName(resInfo), resInfo.activityInfo.name);
        return labeledIntent;
    }

    /**
     * Builds content only for the three known post types, and only when entity has the matching
     * model type. Otherwise shareLinkContent stays null, the final check skips ShareApi.share, and
     * nothing is posted. withImage is read only for reviews.
     */
    public static void postToFacebook(final String postType, Object entity, Boolean withImage) {
        ShareLinkContent shareLinkContent = null;

        switch (postType) {
            case "post_type_review":

                if (entity instanceof Review) {
                    Review reviewEntity = (Review) entity;
                    shareLinkContent = buildReviewShareLinkContent(reviewEntity, withImage);
                }

                break;
            case "post_type_photo":

                if (entity instanceof Photo) {
                    Photo photoEntity = (Photo) entity;
                    shareLinkContent = buildPhotoShareLinkContent(photoEntity);

                }

                break;
            case "post_type_check_in":

                if (entity instanceof CheckIn) {
                    CheckIn checkInEntity = (CheckIn) entity;
                    shareLinkContent = buildCheckInShareLinkContent(checkInEntity);
                }
                break;
            default:
                break;
        }

        // Built on every call but handed to ShareApi only when there is content. Cancel and error
        // are only logged.
        FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

            @Override
            public void onCancel() {
                Timber.d("public_actions onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Timber.d("public_actions onError. error=" + error.toString());
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                // Records the share on the server only for reviews and only when a post id came
                // back. The cast to Review holds because the review case builds content only when
                // entity is a Review.
                String postId = result.getPostId();
                Timber.d("public_actions success! result: " + postId);

                if (postId != null) {
                    switch (postType) {
                        case "post_type_review":

                            String userId = UserSettings.getUserId();
                            Review review = (Review) entity;

                            Map<String, String> params = new HashMap<>();
                            params.put("user_id", userId);
                            params.put("review_id", String.valueOf(review.id));
                            params.put("medium", "facebook_share");
                            params.put("post_id", postId);
                            // Sends the user id, review id, a fixed medium value and the returned
                            // post id through UserAPI; start() sends the request, and its outcome
                            // is not passed back to postToFacebook's caller.
                            UserAPI.addFacebookShare addFbShare = new UserAPI.addFacebookShare(params, response -> {
                            }, error -> {

                            });

                            addFbShare.start();
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        if (shareLinkContent != null) {
            ShareApi.share(shareLinkContent, shareCallback);
        }
    }

    /**
     * Returns null when buildShareReviewURL returns null. The title joins shop name and reviewer,
     * so shop "Shop X" and user "User Y" give "Shop X Review by User Y", and the review text
     * becomes the description.
     */
    private static ShareLinkContent buildReviewShareLinkContent(Review review, boolean withImage) {
        ShareLinkContent shareLinkContent = null;
        String contentUrl = buildShareReviewURL(review.shop.getSlug(), review.shop.getPublicId(), review.publicId);
        if (contentUrl != null) {
            String contentTitle = review.shopName + " Review by " + review.user.getDisplayName();
            String contentDescription = review.text;
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentTitle(contentTitle)
                    .setContentDescription(contentDescription)
                    .setContentUrl(Uri.parse(contentUrl));
            // An image is added only when withImage is true and the review has at least one photo;
            // photoUrl1 is used as the picture.
            if (withImage == true && review.photos.size() > 0) {
                String imageUrl = review.photoUrl1;
                builder.setImageUrl(Uri.parse(imageUrl));
            }
            shareLinkContent = builder.build();
        }
        return shareLinkContent;
    }

    /**
     * Uses the caption as description and the photo's own url as the image; returns null when the
     * photo share URL cannot be built.
     */
    private static ShareLinkContent buildPhotoShareLinkContent(Photo photo) {
        ShareLinkContent shareLinkContent = null;
        String contentUrl = buildSharePhotoURL(photo.shop.getSlug(), photo.shop.getPublicId(), photo.publicId);
        if (contentUrl != null) {
            String contentTitle = photo.shop.getName() + " photo posted by " + photo.user.getDisplayName();
            String contentDescription = photo.caption;
            String imageUrl = photo.url;

            shareLinkContent = new ShareLinkContent.Builder()
                    .setContentTitle(contentTitle)
                    .setContentDescription(contentDescription)
                    .setContentUrl(Uri.parse(contentUrl))
                    .setImageUrl(Uri.parse(imageUrl))
                    .build();
        }
        return shareLinkContent;
    }

    /**
     * Uses the shop page link, the shop's cover photo as image and a description signed with the
     * user's display name. Returns null when the shop link cannot be built.
     */
    private static ShareLinkContent buildCheckInShareLinkContent(CheckIn checkInEntity) {
        ShareLinkContent shareLinkContent = null;
        String contentUrl = buildCheckInURL(checkInEntity.getShop().getSlug(), checkInEntity.getShop().getPublicId());
        if (contentUrl != null) {
            String contentTitle = "Checked in at " + checkInEntity.getShop().getName();
            String contentDescription = "Follow me on Mapleway! -" + checkInEntity.getUser().getDisplayName();
            String imageUrl = checkInEntity.getShop().getCoverPhotoUrl();

            shareLinkContent = new ShareLinkContent.Builder()
                    .setContentTitle(contentTitle)
                    .setContentDescription(contentDescription)
                    .setContentUrl(Uri.parse(contentUrl))
                    .setImageUrl(Uri.parse(imageUrl))
                    .build();
        }
        return shareLinkContent;
    }
}
