/*
 * Renders one friend-activity card in an Epoxy list: a header line with the friend's name in bold,
 * followed by whichever shop, user, review and photo sections the activity type calls for. bind
 * first hides all four sections, then switches on the Type and calls configure helpers, each of
 * which makes its own section visible. The review and photo helpers also fill the shop and user
 * sections from the review's or photo's own shop and user. Click listeners open shop details, user
 * details (or a login snackbar for anonymous users), or the photo viewer, all through the context
 * given to the constructor.
 */
package com.renronix.viewmodels

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Photo
import com.renronix.models.Review
import com.renronix.models.Shop
import com.renronix.models.User
import com.renronix.screens.UserDetailsActivity
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.ImageUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.photoviewer.PhotoViewerActivity

class FriendActivityViewModel : EpoxyModelWithHolder<FriendActivityViewModel.ViewHolder> {

    /**
     * Selects the header wording and the sections shown; the first three values need a non-null
     * shop and FRIEND_FOLLOW_SOMEONE needs a non-null followedUser, otherwise bind returns with
     * every section hidden.
     */
    enum class Type {
        FRIEND_LIKE_POST, FRIEND_CHECKED_IN, FRIEND_ADDED_PLACE, FRIEND_FOLLOW_SOMEONE
    }

    /**
     * Used at click time to start activities and at bind time to build the letter placeholder
     * image.
     */
    private val context: Context
    private val type: Type
    /**
     * Declared var, so Kotlin cannot smart-cast it after a null check, which is why bind reads it
     * with !! right after testing for null.
     */
    private var shop: Shop?
    private val followedUser: User?
    private val friend: User
    /**
     * Only read for FRIEND_LIKE_POST, along with photo; the other types ignore both.
     */
    private val review: Review?
    private val photo: Photo?

    constructor(context: Context, type: Type, shop: Shop?, friend: User, followedUser: User?, review: Review?, photo: Photo?) : super() {
        this.context = context;
        this.type = type;
        this.shop = shop;
        this.friend = friend;
        this.followedUser = followedUser;
        this.review = review;
        this.photo = photo;
    }

    /**
     * Epoxy reuses holders across models, so every section is hidden first; otherwise sections
     * shown for an earlier card would stay visible on this one.
     */
    override fun bind(holder: ViewHolder) {

        // Hide all sections
        holder.photoSection.visibility = View.GONE
        holder.reviewSection.visibility = View.GONE
        holder.userSection.visibility = View.GONE
        holder.shopSection.visibility = View.GONE

        when (type) {
            FriendActivityViewModel.Type.FRIEND_LIKE_POST -> {
                if (shop == null) {
                    return
                }

                // The friend's name starts the string, so the bold span from 0 to its length
                // covers exactly the name: "Ann liked post for Cafe" bolds characters 0 to 3,
                // "Ann".
                val activitySpannable = SpannableString(friend.displayName + " liked post for " + shop!!.name);
                activitySpannable.setSpan(StyleSpan(Typeface.BOLD), 0, friend.displayName.length, 0);
                holder.activityTextView.text = activitySpannable;

                // Both may be present; photo is configured second, so its shop and user overwrite
                // the ones the review wrote into the shared shop and user sections.
                review?.let { configureReviewSection(holder, it) }
                photo?.let { configurePhotoSection(holder, it) }
            }
            FriendActivityViewModel.Type.FRIEND_CHECKED_IN -> {
                if (shop == null) {
                    return;
                }

                val activitySpannable = SpannableString(friend.displayName + " checked in at " + shop!!.name);
                activitySpannable.setSpan(StyleSpan(Typeface.BOLD), 0, friend.displayName.length, 0);
                holder.activityTextView.text = activitySpannable;

                // A check-in shows the activity's own shop, not one taken from a review or photo.
                configureShopSection(holder, shop!!)
            }
            FriendActivityViewModel.Type.FRIEND_ADDED_PLACE -> {
                if (shop == null) {
                    return;
                }

                // The header omits the shop name here; the shop appears only in the shop section
                // below it.
                val activitySpannable = SpannableString(friend.displayName + " added a new place");
                activitySpannable.setSpan(StyleSpan(Typeface.BOLD), 0, friend.displayName.length, 0);
                holder.activityTextView.text = activitySpannable;

                configureShopSection(holder, shop!!)
            }
            FriendActivityViewModel.Type.FRIEND_FOLLOW_SOMEONE -> {
                if (followedUser == null) {
                    return;
                }

                // followedUser is a val, so the null check above lets it be used without !!.
                val activitySpannable = SpannableString(friend.displayName + " followed " + followedUser.displayName);
                activitySpannable.setSpan(StyleSpan(Typeface.BOLD), 0, friend.displayName.length, 0);
                holder.activityTextView.text = activitySpannable;

                configureUserSection(holder, followedUser)
            }
        }
    }

    // Logic to configure shop info
    private fun configureShopSection(holder: ViewHolder, shop: Shop) {
        // Called from bind and again from the review and photo helpers, so the last call wins for
        // the shared shop views.
        holder.shopSection.visibility = View.VISIBLE;

        ImageUtils.setDraweeImage(holder.shopImageView, shop.coverPhotoUrl, 80);
        holder.shopNameTextView.text = shop.name;
        holder.shopAddressTextView.text = shop.formattedAddress;
        holder.bookmarkButton.visibility = View.VISIBLE;
        // The bookmark icon reflects isBookmarked at bind time and is not refreshed after that.
        holder.bookmarkButton.setImageResource(if (shop.isBookmarked()) R.drawable.card_bookmarked else R.drawable.card_bookmark);

        // On click - open shop details
        holder.shopSection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The listener captures this call's shop, and rebinding replaces it, so a reused
                // holder opens the shop it was last bound to.
                ShopDetailsActivity.open(context, shop);
            }
        })
    }

    // Logic to configure user
    private fun configureUserSection(holder: ViewHolder, user: User) {
        holder.userSection.visibility = View.VISIBLE

        val name = user.displayName;
        holder.userNameTextView.text = name;

        ImageUtils.setDraweeImage(holder.userImageView, user.profilePhotoUrl, 80);
        // The placeholder is a letter image built from the display name, drawn by the Drawee
        // hierarchy while no profile photo is shown.
        holder.userImageView.hierarchy.setPlaceholderImage(ImageUtils.createLetterImage(context, name));

        // On click open user profile
        holder.userSection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Anonymity is checked when the user taps, not when the card is bound, so signing
                // in later takes effect without a rebind.
                if (!UserSettings.isAnonymousUser()) {
                    UserDetailsActivity.openActivity(context, user.id.toString());
                } else {
                    Utils.showLoginSnackbar(context);
                }
            }
        })

        // TODO: User count
        holder.dateTextView.text = "5 posts, 34 follower";
    }

    // Logic to configure review
    private fun configureReviewSection(holder: ViewHolder, review: Review) {
        // Besides the review text, this fills the shop and user sections from the review's own
        // shop and user.
        holder.reviewSection.visibility = View.VISIBLE
        // Shop
        configureShopSection(holder, review.shop);

        // User
        configureUserSection(holder, review.user);

        // Review text
        holder.reviewTextView.text = review.text;

        // With no photos the whole image container is hidden and none of the image views or
        // listeners are touched.
        if (review.photos.size > 0) {
            holder.reviewImagesContainer.visibility = View.VISIBLE

            val photoCount = review.photos.size;
            // Slots 1 and 2 are always populated; populateImage hides a slot whose URL is empty,
            // and slot 2's layout is hidden below when there is only one photo.
            populateImage(review.photoUrl1, holder.reviewImageView1);
            populateImage(review.photoUrl2, holder.reviewImageView2);

            holder.reviewImageView2Layout.visibility = if (photoCount >= 2) View.VISIBLE else View.GONE
            holder.reviewImageView3Layout.visibility = if (photoCount >= 3) View.VISIBLE else View.GONE

            // With five or more photos, photoUrl4 goes into reviewImageView3, which carries the
            // overlay, and photoUrl3 into reviewImageView4. With 6 photos the overlay reads "+2"
            // (6 - 4). With 3 photos there is no overlay and both URLs go to their matching views.
            if (photoCount >= 5) {
                // Show count overlay
                holder.reviewImageView3Text.text = "+" + (photoCount - 4);
                holder.reviewImageView3Text.visibility = View.VISIBLE;
                holder.reviewImageView3OverLay.visibility = View.VISIBLE
                populateImage(review.photoUrl3, holder.reviewImageView4);
                populateImage(review.photoUrl4, holder.reviewImageView3);
            } else {
                holder.reviewImageView3Text.visibility = View.GONE;
                holder.reviewImageView3OverLay.visibility = View.GONE
                populateImage(review.photoUrl3, holder.reviewImageView3);
                populateImage(review.photoUrl4, holder.reviewImageView4);
            }

            holder.reviewImageView1.setOnClickListener {
                PhotoViewerActivity.openPagerActivity(context, review.photos, 0);
            }
            holder.reviewImageView2.setOnClickListener {
                PhotoViewerActivity.openPagerActivity(context, review.photos, 1);
            }
            // The pager index follows the swap above, so a tap always opens the index paired with
            // the URL slot shown: photoUrl3 with 2, photoUrl4 with 3.
            holder.reviewImageView3.setOnClickListener {
                if (photoCount >= 5) {
                    PhotoViewerActivity.openPagerActivity(context, review.photos, 3);
                } else {
                    PhotoViewerActivity.openPagerActivity(context, review.photos, 2);
                }
            }
            holder.reviewImageView4.setOnClickListener {
                if (photoCount >= 5) {
                    PhotoViewerActivity.openPagerActivity(context, review.photos, 2);
                } else {
                    PhotoViewerActivity.openPagerActivity(context, review.photos, 3);
                }
            }

        } else {
            holder.reviewImagesContainer.visibility = View.GONE;
        }
    }

    /**
     * A non-empty URL makes the view visible and loads it at size 240; an empty string hides the
     * view, so missing slots take no space.
     */
    private fun populateImage(url: String, imageview: SimpleDraweeView) {
        if (url.length > 0) {
            imageview.visibility = View.VISIBLE;
            ImageUtils.setDraweeImage(imageview, url, 240);
        } else {
            imageview.visibility = View.GONE;
        }
    }

    // Logic to configure photo
    private fun configurePhotoSection(holder: ViewHolder, photo: Photo) {
        // As with reviews, the shop and user sections are filled from the photo's own shop and
        // user, not from the activity's.
        holder.photoSection.visibility = View.VISIBLE
        // Shop
        configureShopSection(holder, photo.shop)

        // User
        configureUserSection(holder, photo.user)

        // The caption is hidden whenever StringUtils.isValid rejects it, so a stale caption from a
        // reused holder never stays on screen.
        if (StringUtils.isValid(photo.caption)) {
            holder.captionTextView.visibility = View.VISIBLE;
            holder.captionTextView.text = photo.caption;
        } else {
            holder.captionTextView.visibility = View.GONE;
        }

        // Load photo
        val photoUrl = photo.url;
        if (StringUtils.isValid(photoUrl)) {
            ImageUtils.setDraweeImage(holder.photoImageView, photoUrl, 600);
            holder.photoImageView.visibility = View.VISIBLE;
        } else {
            holder.photoImageView.visibility = View.GONE;
        }

        // The listener is set even when the image is hidden; it opens the viewer for this single
        // photo rather than a list with an index.
        holder.photoImageView.setOnClickListener { PhotoViewerActivity.openPagerActivity(context, photo, false); }
    }

    /**
     * The view ids that ViewHolder binds must exist in this layout.
     */
    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_friend_activity;
    }

    /**
     * Epoxy calls this for each new view it inflates; the holder's views are then bound from that
     * view.
     */
    override fun createNewHolder(): ViewHolder {
        return ViewHolder();
    }

    /**
     * Each property is delegated to bind with a view id from viewmodel_friend_activity, so a
     * renamed id in the layout breaks the matching property here.
     */
    class ViewHolder : NewBaseEpoxyHolder() {
        val activityTextView: TextView by bind(R.id.text_activity)

        val shopImageView: SimpleDraweeView by bind(R.id.image_shop)
        val shopNameTextView: TextView by bind(R.id.text_name)
        val shopAddressTextView: TextView by bind(R.id.text_address)
        val bookmarkButton: ImageView by bind(R.id.bookmarkButton)

        val userImageView: SimpleDraweeView by bind(R.id.image_user)
        val userNameTextView: TextView by bind(R.id.text_user_name)
        val dateTextView: TextView by bind(R.id.text_date)
        val followImageView: ImageView by bind(R.id.image_follow)

        val reviewTextView: TextView by bind(R.id.text_review)
        val reviewImageView1: SimpleDraweeView by bind(R.id.image_review_1)
        val reviewImageView2: SimpleDraweeView by bind(R.id.image_review_2)
        val reviewImageView2Layout: LinearLayout by bind(R.id.image_review_2_layout)
        val reviewImageView3: SimpleDraweeView by bind(R.id.image_review_3)
        val reviewImageView3Layout: FrameLayout by bind(R.id.image_review_3_layout)
        val reviewImageView3OverLay: View by bind(R.id.image_review_3_overlay)
        val reviewImageView3Text: TextView by bind(R.id.image_review_3_text)
        val reviewImageView4: SimpleDraweeView by bind(R.id.image_review_4)
        val reviewImageView5: SimpleDraweeView by bind(R.id.image_review_5)

        val reviewImagesContainer: View by bind(R.id.container_review_images)

        val photoImageView: SimpleDraweeView by bind(R.id.image_photo)
        val captionTextView: TextView by bind(R.id.text_caption)

        /**
         * These four containers are the sections that bind hides first and the configure helpers
         * show again.
         */
        val shopSection: View by bind(R.id.section_shop)
        val userSection: View by bind(R.id.section_user)
        val reviewSection: View by bind(R.id.layout_review)
        val photoSection: View by bind(R.id.layout_photo)
    }
}
